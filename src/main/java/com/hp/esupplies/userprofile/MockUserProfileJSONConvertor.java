/*
 * Implements UserProfileJSONConvertor with every generator and parser returning null, so no JSON
 * text is ever built or read.
 */
package com.hp.esupplies.userprofile;

import java.util.List;
import java.util.UUID;

class MockUserProfileJSONConvertor
        implements UserProfileJSONConvertor {

    public String genInsertNewUserProfileInfo(RequestParams aRequestParams,
                                              List<UserProfilePrinter> aPrinters) {
        return null;
    }


    public String genInsertUserProfilePrinter(RequestParams aRequestParams,
                                              List<UserProfilePrinter> aPrinters) {
        return null;
    }


    public String genUpdateUserProfileInfo(UserProfileInfo aUserProfileInfo,
                                           RequestParams aRequestParams) {
        return null;
    }


    /**
     * None of these methods declares JSONException; an overriding method may declare fewer checked
     * exceptions than the interface, so callers holding this concrete type need not catch it.
     */
    public UserProfileOptions parseUserProfileOptions(String aJSON) {
        return null;
    }


    public UserProfileInfo parseUserProfileInfo(String aJSON) {
        return null;
    }


    public UUID parseUserUUID(String aJSON) {
        return null;
    }


    public Long parsePrinterId(String aJSON) {
        return null;
    }

}
