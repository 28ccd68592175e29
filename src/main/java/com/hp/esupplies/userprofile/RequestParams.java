/*
 * Groups the profile id, API key, platform and locale passed to each user-profile web call.
 */
package com.hp.esupplies.userprofile;

import java.util.Locale;

final class RequestParams {

    public String profileId;
    public String apiKey;
    public String platform;
    public Locale locale;

}
