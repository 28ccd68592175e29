/*
 * Contract for turning profile data into JSON request bodies and parsing JSON responses. The three
 * gen methods build bodies from RequestParams, a printer list or a UserProfileInfo; the four parse
 * methods read profile options, profile info, a user UUID or a printer id. Every method may throw
 * JSONException.
 */
package com.hp.esupplies.userprofile;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Convertor between UserProfile and JSON input.
 */
interface UserProfileJSONConvertor {

    String genInsertNewUserProfileInfo(RequestParams aRequestParams,
                                       List<UserProfilePrinter> aPrinters)
            throws JSONException;

    String genInsertUserProfilePrinter(RequestParams aRequestParams,
                                       List<UserProfilePrinter> aPrinters)
            throws JSONException;

    String genUpdateUserProfileInfo(UserProfileInfo aUserProfileInfo,
                                    RequestParams aRequestParams)
            throws JSONException;

    UserProfileOptions parseUserProfileOptions(String aJSON)
            throws JSONException;

    UserProfileInfo parseUserProfileInfo(String aJSON)
            throws JSONException;

    /**
     * The boxed UUID and Long return types allow null results, which the mock implementation
     * returns.
     */
    UUID parseUserUUID(String aJSON)
            throws JSONException;

    Long parsePrinterId(String aJSON)
            throws JSONException;

}
