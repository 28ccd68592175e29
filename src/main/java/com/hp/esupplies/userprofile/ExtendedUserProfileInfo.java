/*
 * Holds a loaded user profile together with its express reseller model and preferred reseller
 * display name.
 */
package com.hp.esupplies.userprofile;

import com.hp.esupplies.express.proto.ResellerModel;

public class ExtendedUserProfileInfo {
    public UserProfileInfo userProfileInfo;
    public ResellerModel expressReseller;
    public String preferredResellerName;

    public ExtendedUserProfileInfo() {
    }
}
