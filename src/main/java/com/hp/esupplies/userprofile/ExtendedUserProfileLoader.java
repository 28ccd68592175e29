package com.hp.esupplies.userprofile;

import com.dalmelia.util.Callback;
import com.dalmelia.util.SimpleObserver;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.EnrollmentLiteService;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.express.proto.ResellerModel;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.util.http.WebClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class is a singleton object that loads the UserProfile object and its extended data from multiple
 * sources asyncronously
 */

public class ExtendedUserProfileLoader {
    /**
     * Eagerly created single instance; every caller shares the callbacks and the last loaded
     * result.
     */
    private static ExtendedUserProfileLoader instance = new ExtendedUserProfileLoader();
    private ExtendedUserProfileLoaderCallback mCallback;
    private UserProfileOptionsCallback userProfileCallback;
    private ExtendedUserProfileInfo mExtUserProfileInfo;
    private String mProfileId;


    private ExtendedUserProfileLoader() {
    }

    public static ExtendedUserProfileLoader i() {
        return instance;
    }

    /**
     * Replaces any earlier callback and returns the shared instance, so setup calls can be chained
     * before loading.
     */
    public ExtendedUserProfileLoader callback(ExtendedUserProfileLoaderCallback aCallback) {
        mCallback = aCallback;
        return i();
    }

    public ExtendedUserProfileLoader userProfileOptionsCallback(UserProfileOptionsCallback aCallback) {
        userProfileCallback = aCallback;
        return i();
    }

    /**
     * Profile requests run synchronously on the calling thread. The result is reported through
     * mCallback, either directly or later from the reseller lookups. Network and parsing failures
     * propagate as exceptions rather than reaching onError.
     */
    public void getExtendedProfileInfo(RequestParams aRequestParams,
                                       UserProfileWebClient aWebClient)
            throws IOException, WebClientException {
        mProfileId = aRequestParams.profileId;
        UserProfileInfo resultInfo = aWebClient.getUserProfileInfo(
                aRequestParams
        );
        // If null and key is valid, user doesn't exist, add user.
        if (resultInfo == null) {
            // The new profile is created with an empty printer list, then read back so the result
            // holds the server's values.
            UUID userUUID = aWebClient.postInsertNewUserProfileInfo(aRequestParams,
                    new ArrayList<UserProfilePrinter>());
            if (userUUID != null) {
                // if extendedUserData key is invalid, this will return null and
                // onFailure will be called.
                resultInfo = aWebClient.getUserProfileInfo(aRequestParams);
            }
        }

        if (resultInfo != null) {
            mExtUserProfileInfo = new ExtendedUserProfileInfo();
            mExtUserProfileInfo.userProfileInfo = resultInfo;
            boolean loadResellerName = false;

            // Reuses the signed-in user's enrollment when it has no reseller id or the same one as
            // the server; otherwise the reseller list must be fetched. With no signed-in user,
            // nothing is loaded for the express reseller.
            if (resultInfo.expressLiteResellerId != null &&
                    !resultInfo.expressLiteResellerId.isEmpty()) {
                User user = AppServices.i().getUserService().get();
                if (user != null) {
                    if (user.getExpressLiteEnrollment() != null &&
                            (user.getExpressLiteEnrollment().getResellerId() == null ||
                                    user.getExpressLiteEnrollment().getResellerId().isEmpty() ||
                                    resultInfo.expressLiteResellerId
                                            .equals(user.getExpressLiteEnrollment().getResellerId()))) {
                        mExtUserProfileInfo.expressReseller = user.getExpressLiteEnrollment();
                    } else {
                        //local and remote ids are different hence load the extended information for preferredReseller
                        //will update the object
                        loadResellerName = true;
                    }
                } else {
                    // we have the id on argus, but I dont have a user logged in
                    // no need to fetchResellers on this point
                }
            }

            // The stored name is reused only when the local preferred id is non-empty and equals
            // the server id; a missing or empty local id triggers the reseller lookup.
            if (resultInfo.preferredResellerId != null && !resultInfo.preferredResellerId.isEmpty()) {
                String localId =
                        AppServices.i().getLocalPreferenceManager().getPreferredResellerId();
                if (localId != null && !localId.isEmpty() &&
                        (localId == null ||
                                localId.isEmpty() ||
                                resultInfo.preferredResellerId.equals(localId))) {
                    // all good, populate from local storage
                    mExtUserProfileInfo.preferredResellerName =
                            AppServices.i().getLocalPreferenceManager().getPreferredReSellerName();

                } else {
                    //local and remote ids are different hence load the extended information for preferredReseller
                    //will update the object
                    loadResellerName = true;
                }


            }

            // When a lookup is needed, onSuccess is deferred to the asynchronous reseller
            // callbacks.
            if (loadResellerName) {
                fetchResellers();
            } else {
                onSuccess(mExtUserProfileInfo);
            }
        } else {
            onFailure();
        }
    }

    /**
     * The result goes only to userProfileCallback; nothing is reported when it is unset.
     */
    public void getUserProfileOptions(RequestParams aRequestParams,
                                      UserProfileWebClient aWebClient)
            throws IOException, WebClientException {
        UserProfileOptions audit = aWebClient.getUserProfileOptions(
                aRequestParams
        );
        if (audit != null) {
            if (userProfileCallback != null) {
                userProfileCallback.onResult(audit);
            }
        } else {
            if (userProfileCallback != null) {
                userProfileCallback.onError();
            }
        }
    }

    /**
     * On a lookup error or a null list, both reseller ids are dropped and expressLiteUser is
     * cleared, but the profile is still reported as a success.
     */
    private void fetchResellers() {
        final ExtendedUserProfileInfo info = mExtUserProfileInfo;
        AppServices.i().getShoppingService().fetchReSeller(new Callback<List<CIDealer>>() {
            @Override
            public void done(List<CIDealer> ciDealers, Exception e) {
                if (info != mExtUserProfileInfo) {
                    return;
                }
                if (e == null && ciDealers != null) {
                    updateUserProfile(ciDealers);
                } else {
                    // We have an issue communicating with CI servers.
                    // Drop the reseller IDs retrieved from argus.
                    mExtUserProfileInfo.userProfileInfo.preferredResellerId = null;
                    mExtUserProfileInfo.userProfileInfo.expressLiteResellerId = null;
                    mExtUserProfileInfo.userProfileInfo.expressLiteUser = false;
                    onSuccess(mExtUserProfileInfo);
                }
            }
        });
    }

    /**
     * Matches the server reseller ids against the dealer list, and nulls any id with no match. A
     * matching express id is verified only when the in-app experience is EXPRESS. In that case the
     * verification callback reports success; otherwise success is reported here.
     */
    private void updateUserProfile(List<CIDealer> ciDealers) {
        boolean foundPreferred = false;
        boolean foundExpress = false;

        for (CIDealer cid : ciDealers) {

            if (cid.getDealerID().equals(mExtUserProfileInfo.userProfileInfo.preferredResellerId)) {
                foundPreferred = true;
                mExtUserProfileInfo.preferredResellerName = cid.getDealerName();
            }

            if (cid.getDealerID().equals(mExtUserProfileInfo.userProfileInfo.expressLiteResellerId) &&
                    AppServices.i().getLocalPreferenceManager().getInAppExp() == InAppExp.EXPRESS) {
                foundExpress = true;
                verifyExpressResellerById(mExtUserProfileInfo.userProfileInfo.expressLiteResellerId);
            }
        }

        //If preferred reseller id coming form Argus API does not exists in the CI and
        // Express Lite reseller Id also does not exists in CI, We have two issues:
        //  1. One is to set to null the preferredResellerId
        //  2. second is to futher verify if Express Lite data exist in Argus User Profile Information

        if (!foundPreferred) {
            // resetting this to null so that the user can enter the exp flow and pick a valid reseller
            mExtUserProfileInfo.userProfileInfo.preferredResellerId = null;
        }

        if (!foundExpress) {
            mExtUserProfileInfo.userProfileInfo.expressLiteResellerId = null;
            onSuccess(mExtUserProfileInfo);
        }
    }

    /**
     * Every verification outcome reports success. An error, a null model or a model carrying
     * errors clears the express id and expressLiteUser. The returned model is stored even when it
     * carries errors.
     */
    private void verifyExpressResellerById(String expressLiteResellerId) {
        final ExtendedUserProfileInfo info = mExtUserProfileInfo;
        EnrollmentLiteService.i().verifyResellerId(expressLiteResellerId).
                subscribe(new SimpleObserver<ResellerModel>() {

                    @Override
                    public void onCompleted(ResellerModel resellerModel) {
                        if (info != mExtUserProfileInfo) {
                            return;
                        }
                        if (resellerModel == null || resellerModel.getErrors() != null) {
                            mExtUserProfileInfo.userProfileInfo.expressLiteResellerId = null;
                            mExtUserProfileInfo.userProfileInfo.expressLiteUser = false;
                        }
                        mExtUserProfileInfo.expressReseller = resellerModel;
                        onSuccess(mExtUserProfileInfo);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (info != mExtUserProfileInfo) {
                            return;
                        }
                        mExtUserProfileInfo.userProfileInfo.expressLiteResellerId = null;
                        mExtUserProfileInfo.userProfileInfo.expressLiteUser = false;
                        onSuccess(mExtUserProfileInfo);
                    }
                });
    }

    /**
     * Delivers the shared mExtUserProfileInfo to mCallback, if one is set.
     */
    private void onSuccess(Object aResult) {

        if (mCallback != null) {
            mCallback.onResult(mExtUserProfileInfo);
        }

    }

    private void onFailure() {
        if (mCallback != null) {
            mCallback.onError();
        }
    }

    /**
     * Receives the loaded profile, or onError when no profile could be read or created.
     */
    public interface ExtendedUserProfileLoaderCallback {
        void onResult(ExtendedUserProfileInfo aResults);

        void onError();
    }


    public interface UserProfileOptionsCallback {
        void onResult(UserProfileOptions aResults);

        void onError();
    }

}
