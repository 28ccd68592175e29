/*
 * Plain mutable record of the current user: names, username, email, profile id, session token,
 * guest flags, email consent, a single-reseller flag and an optional enrollment. UserService
 * stores it with Gson, which maps these fields by name. Renaming or retyping a field therefore
 * changes the saved JSON, and older files lose that value when loaded.
 */
package com.hp.esupplies.authenticator;

import com.hp.esupplies.express.proto.ResellerModel;

public class User {
    private boolean mRSSIGuest;
    private boolean mIsGuest;
    /**
     * Strings start empty, not null. Gson creates instances through the default constructor, so
     * fields absent from a saved file keep these defaults.
     */
    private String mFirstName = "";
    private String mLastName = "";
    private String mUsername = "";
    private String mEmailAddress = "";
    private String mProfileId = "";
    private String mSessionToken = "";
    private boolean mEmailConsent = false;
    private boolean singleReseller = false;
    /**
     * Null means not enrolled; isEnrolledWithExpressLite tests exactly this.
     */
    private ResellerModel mExpressLiteEnrollment = null;

    public void setExpressLiteEnrollment(ResellerModel enrollment) {
        this.mExpressLiteEnrollment = enrollment;
    }

    public ResellerModel getExpressLiteEnrollment() {
        return mExpressLiteEnrollment;
    }

    public boolean isEnrolledWithExpressLite() {
        return mExpressLiteEnrollment != null;
    }

    public boolean isRSSIGuest ()  {return  mRSSIGuest;}

    /**
     * Unlike the other setters, the two guest setters return this so calls can be chained, as in
     * new User().setGuest(true).setRSSIGuest(false).
     */
    public User setRSSIGuest (boolean rssiGuest)  {
      this.mRSSIGuest =  rssiGuest;
        return this;
        }

    public boolean isGuest() {
        return mIsGuest;
    }

    public User setGuest(boolean guest) {
        this.mIsGuest = guest;
        return this;
    }

    public String getFirstName(){
        return mFirstName;
    }

    public void setFirstName(final String firstName){
        mFirstName = firstName;
    }

    public String getLastName(){
        return mLastName;
    }

    public void setLastName(final String lastName){
        mLastName = lastName;
    }


    public String getUsername(){
        return mUsername;
    }

    public void setUsername(final String username){
        mUsername = username;
    }

    public String getEmailAddress(){
        return mEmailAddress;
    }

    public void setEmailAddress(final String emailAddress){
        mEmailAddress = emailAddress;
    }

    public String getProfileId(){
        return mProfileId;
    }

    public void setProfileId(final String profileId){
        mProfileId = profileId;
    }

    public String getSessionToken(){
        return mSessionToken;
    }

    public void setSessionToken(final String sessionToken){
        mSessionToken = sessionToken;
    }

    public void setEmailConsent(boolean consent){
        mEmailConsent = consent;
    }

    public boolean getEmailConsent(){
        return mEmailConsent;
    }

    public boolean isSingleReseller() {
        return singleReseller;
    }

    public void setSingleReseller(boolean singleReseller) {
        this.singleReseller = singleReseller;
    }

    @Override
    public String toString() {
        return "User{" +
                "mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mUsername='" + mUsername + '\'' +
                ", mEmailAddress='" + mEmailAddress + '\'' +
                ", mProfileId='" + mProfileId + '\'' +
                ", mSessionToken='" + mSessionToken + '\'' +
                ", mIsGuest=" + mIsGuest +
                ", mRSSIGuest=" + mRSSIGuest +
                '}';
    }
}
