/*
 * Id and name pair for one reseller, built either by the convertor from availableResellerList
 * entries or through the two-argument constructor. Equality and hashing use both fields, and
 * toCIDealer copies them into a new CIDealer.
 */
package com.hp.esupplies.userprofile;

import com.hp.esupplies.shoppingServices.CI.CIDealer;

public final class UserProfileReseller {

    // Instance Fields

    public String resellerId;
    public String resellerName;



    // Constructors

    public UserProfileReseller() {}



    public UserProfileReseller(final String aResellerId, final String aResellerName) {

        this.resellerId = aResellerId;
        this.resellerName = aResellerName;
    }



    // Instance Methods

    @Override
    public boolean equals(Object aObject) {
        boolean lRetVal = true;
        if (this == aObject) {
            lRetVal = true;
        } else if (aObject == null || getClass() != aObject.getClass()) {
            lRetVal = false;
        } else {

            final UserProfileReseller that = (UserProfileReseller)aObject;
            // Both fields must match, with null matching only null, and the name is compared only
            // once the ids agree.
            lRetVal = !(resellerId != null ? !resellerId.equals(that.resellerId) : that.resellerId != null);
            if (lRetVal) {
                lRetVal = !(resellerName != null ? !resellerName.equals(that.resellerName) : that.resellerName != null);
            }

        }
        return lRetVal;
    }



    @Override
    public int hashCode() {
        // Worked example: id "a" (hash 97) with a null name gives 97 * 31 + 0 = 3007.
        final int lResult = (resellerId != null ? resellerId.hashCode() : 0) * 31
                            + (resellerName != null ? resellerName.hashCode() : 0);
        return lResult;
    }



    public CIDealer toCIDealer() {

        // Each call returns a new CIDealer holding references to the same id and name strings.
        final CIDealer lCIDealer = new CIDealer();
        lCIDealer.setDealerID(this.resellerId);
        lCIDealer.setDealerName(this.resellerName);
        return lCIDealer;
    }

}
