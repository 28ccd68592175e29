/*
 * Declares five profile calls that all take the request parameters and may throw
 * WebClientException or IOException. The two profile writes return a UUID and the printer insert
 * returns a Long, the same types parseUserUUID and parsePrinterId produce. The two reads return
 * the UserProfileInfo and UserProfileOptions types that the JSON convertor builds.
 */
package com.hp.esupplies.userprofile;

import com.hp.esupplies.util.http.WebClientException;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Web client methods related to the user profile.
 */
interface UserProfileWebClient {

    // Interface Methods

    UUID postUpdateUserProfileInfo(UserProfileInfo aUserProfileInfo,
                                   RequestParams aRequestParams)
                                                              throws WebClientException, IOException;

    /**
     * Takes the same inputs as the convertor's genInsertNewUserProfileInfo: request parameters
     * plus an optional list of printers.
     */
    UUID postInsertNewUserProfileInfo(RequestParams aRequestParams, List<UserProfilePrinter> aPrinters)
                                                                                                       throws WebClientException,
                                                                                                       IOException;

    /**
     * Takes the same inputs as genInsertUserProfilePrinter; the Long result matches the type
     * parsePrinterId returns.
     */
    Long postInsertUserProfilePrinter(RequestParams aRequestParams,
                                      List<UserProfilePrinter> aPrinters)
                                                                         throws WebClientException, IOException;

    /**
     * Needs only the request parameters and returns a whole profile, printers included.
     */
    UserProfileInfo getUserProfileInfo(RequestParams aRequestParams)
                                                                    throws WebClientException, IOException;

    UserProfileOptions getUserProfileOptions(RequestParams aRequestParams)
                                                                          throws WebClientException, IOException;

}
