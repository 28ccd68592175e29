/*
 * Implements UserProfileWebClient with every request method returning null and no network traffic.
 */
package com.hp.esupplies.userprofile;

import java.util.List;
import java.util.UUID;

class MockUserProfileWebClient implements UserProfileWebClient {

    public UUID postInsertNewUserProfileInfo(RequestParams aRequestParams,
                                             List<UserProfilePrinter> aPrinters) {
        return null;
    }


    public Long postInsertUserProfilePrinter(RequestParams aRequestParams,
                                             List<UserProfilePrinter> aPrinters) {
        return null;
    }


    public UUID postUpdateUserProfileInfo(UserProfileInfo aUserProfileInfo,
                                          RequestParams aRequestParams) {
        return null;
    }

    /**
     * Given this result, ExtendedUserProfileLoader.getUserProfileOptions calls onError on its
     * options callback if one is set.
     */
    @Override
    public UserProfileOptions getUserProfileOptions(RequestParams aRequestParams) {
        return null;
    }


    /**
     * With this client, getExtendedProfileInfo gets null here and null from the insert, so it
     * skips the second fetch and ends in onFailure.
     */
    public UserProfileInfo getUserProfileInfo(RequestParams aRequestParams) {
        return null;
    }

}
