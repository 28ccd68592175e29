/*
 * Sends user-profile requests to one fixed service endpoint and turns the JSON replies into domain
 * objects. Write calls serialize their input with UserProfileJSONConvertor into a request body,
 * while read calls put the request params into the query string through UrlBuilder. Every call
 * then goes through sendRequest, which logs the exchange, and hands any response body back to the
 * convertor for parsing. Each call picks its remote operation with a service query parameter. A
 * null result means the reply had no body, or its body failed to parse while the status was not a
 * success code; a parse failure on a success status becomes a WebClientException.
 */
package com.hp.esupplies.userprofile;

import android.text.TextUtils;
import android.util.Pair;

import com.dalmelia.util.L;
import com.hp.esupplies.util.ServiceEndpoint;
import com.hp.esupplies.util.http.DefaultSimpleHttpClient;
import com.hp.esupplies.util.http.SimpleHttpClient;
import com.hp.esupplies.util.http.SimpleHttpRequest;
import com.hp.esupplies.util.http.SimpleHttpResponse;
import com.hp.esupplies.util.http.WebClientException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

class UserProfileWebClientImpl implements UserProfileWebClient {
    /**
     * Values for the service query parameter; each one selects a remote operation on the same base
     * URL.
     */
    private static final String SERVICE_GET_USER_PROFILE_INFO = "getuserprofileinfo";
    private static final String SERVICE_GET_USER_PROFILE_OPTIONS = "getuserprofileoptions";
    private static final String SERVICE_UPDATE_USER_PROFILE_INFO = "updateuserprofileinfo";
    private static final String SERVICE_INSERT_NEW_USER_PROFILE_INFO = "insertnewuserprofileinfo";
    private static final String SERVICE_INSERT_USER_PROFILE_PRINTER = "insertuserprofileprinter";

    private static final String ENCODING = "UTF-8";

    private final UserProfileJSONConvertor fUserProfileJSONConvertor;
    private final SimpleHttpClient fWebClient;
    /**
     * Built once per instance with a fixed base URL, so only the query string differs between
     * calls.
     */
    private final UrlBuilder fUrlBuilder = new UrlBuilder(ServiceEndpoint.of("https://api.example/SureServices/SSUserProfile"));

    /**
     * Lets a caller supply the HTTP client, such as a test double; the one-argument constructor
     * falls back to DefaultSimpleHttpClient.
     */
    public UserProfileWebClientImpl(UserProfileJSONConvertor aUserProfileJSONConvertor, SimpleHttpClient fHttpClient) {
        fUserProfileJSONConvertor = aUserProfileJSONConvertor;
        fWebClient = fHttpClient;
    }

    public UserProfileWebClientImpl(UserProfileJSONConvertor aUserProfileJSONConvertor) {
        this(aUserProfileJSONConvertor, new DefaultSimpleHttpClient());
    }

    @Override
    public UUID postInsertNewUserProfileInfo(RequestParams aRequestParams, List<UserProfilePrinter> aPrinters)
            throws WebClientException, IOException {
        final String requestData;
        // Serializing first means bad input fails with WebClientException before any network
        // traffic happens.
        try {
            requestData = fUserProfileJSONConvertor.genInsertNewUserProfileInfo(aRequestParams, aPrinters);
        } catch (JSONException e) {
            throw new WebClientException("Bad input data", e);
        }

        // Write URLs carry only the service parameter, because the request params were already
        // passed to the convertor to build the JSON body.
        final URL url = getUrlPost(SERVICE_INSERT_NEW_USER_PROFILE_INFO);
        SimpleHttpResponse response = sendRequest(SERVICE_INSERT_NEW_USER_PROFILE_INFO,
                new SimpleHttpRequest.Builder()
                        .setURL(url)
                        .setMethod(SimpleHttpRequest.Method.POST)
                        .setContentType(SimpleHttpRequest.ContentType.JSON)
                        .setContent(requestData)
                        .build());

        // A reply with no body yields null without the status code being checked.
        if (response.getContent() != null) {
            try {
                return fUserProfileJSONConvertor.parseUserUUID(response.getContent());
            } catch (JSONException e) {
                // Unparseable content counts as an error only on 201 or 200. Any other status,
                // such as an error page, falls through to return null.
                if (response.getStatusCode() == HttpURLConnection.HTTP_CREATED ||
                        response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    throw new WebClientException("Bad output data", e);
                }
            }
        }

        return null;
    }

    @Override
    public Long postInsertUserProfilePrinter(RequestParams aRequestParams, List<UserProfilePrinter> aPrinters)
            throws WebClientException, IOException {
        final String requestData;
        try {
            requestData = fUserProfileJSONConvertor.genInsertUserProfilePrinter(aRequestParams, aPrinters);
        } catch (JSONException e) {
            throw new WebClientException("Bad input data", e);
        }

        final URL url = getUrlPost(SERVICE_INSERT_USER_PROFILE_PRINTER);
        SimpleHttpResponse response = sendRequest(SERVICE_INSERT_USER_PROFILE_PRINTER,
                new SimpleHttpRequest.Builder()
                        .setURL(url)
                        .setMethod(SimpleHttpRequest.Method.POST)
                        .setContentType(SimpleHttpRequest.ContentType.JSON)
                        .setContent(requestData)
                        .build());

        if (response.getContent() != null) {
            try {
                return fUserProfileJSONConvertor.parsePrinterId(response.getContent());
            } catch (JSONException e) {
                // Unlike the profile insert, only 200 counts as success here, so a 201 whose body
                // cannot be parsed returns null.
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    throw new WebClientException("Bad output data", e);
                }
            }
        }

        return null;
    }

    @Override
    public UUID postUpdateUserProfileInfo(UserProfileInfo aUserProfileInfo, RequestParams aRequestParams)
            throws WebClientException, IOException {
        final String requestData;
        try {
            requestData = fUserProfileJSONConvertor.genUpdateUserProfileInfo(aUserProfileInfo, aRequestParams);
        } catch (JSONException e) {
            throw new WebClientException("Bad input data", e);
        }

        final URL url = getUrlPost(SERVICE_UPDATE_USER_PROFILE_INFO);
        // Sent with PUT rather than POST; the reply is parsed for the user UUID, the same way as
        // the profile insert.
        SimpleHttpResponse response = sendRequest(SERVICE_UPDATE_USER_PROFILE_INFO,
                new SimpleHttpRequest.Builder()
                        .setURL(url)
                        .setMethod(SimpleHttpRequest.Method.PUT)
                        .setContentType(SimpleHttpRequest.ContentType.JSON)
                        .setContent(requestData)
                        .build());

        if (response.getContent() != null) {
            try {
                return fUserProfileJSONConvertor.parseUserUUID(response.getContent());
            } catch (JSONException e) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    throw new WebClientException("Bad output data", e);
                }
            }
        }

        return null;
    }

    @Override
    public UserProfileOptions getUserProfileOptions(RequestParams aRequestParams) throws WebClientException, IOException {
        // Read calls put the request params into the query string instead of a body; with an en_US
        // locale this adds service=getuserprofileoptions&loc=us&lang=en.
        final URL url = getUrlGet(SERVICE_GET_USER_PROFILE_OPTIONS, aRequestParams);
        SimpleHttpResponse response = sendRequest(SERVICE_GET_USER_PROFILE_OPTIONS,
                new SimpleHttpRequest.Builder()
                        .setURL(url)
                        .setMethod(SimpleHttpRequest.Method.GET)
                        .build());

        if (response.getContent() != null) {
            try {
                return fUserProfileJSONConvertor.parseUserProfileOptions(response.getContent());
            } catch (JSONException e) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    throw new WebClientException("Bad output data", e);
                }
            }
        }

        return null;
    }

    @Override
    public UserProfileInfo getUserProfileInfo(RequestParams aRequestParams) throws WebClientException, IOException {
        final URL url = getUrlGet(SERVICE_GET_USER_PROFILE_INFO, aRequestParams);
        SimpleHttpResponse response = sendRequest(SERVICE_GET_USER_PROFILE_INFO,
                new SimpleHttpRequest.Builder()
                        .setURL(url)
                        .setMethod(SimpleHttpRequest.Method.GET)
                        .build());

        if (response.getContent() != null) {
            try {
                return fUserProfileJSONConvertor.parseUserProfileInfo(response.getContent());
            } catch (JSONException e) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    throw new WebClientException("Bad output data", e);
                }
            }
        }

        return null;
    }

    /**
     * Central send point. The finally block logs the service name, request and response even when
     * the client throws IOException, in which case the response is logged as null. The exception
     * still propagates to the caller.
     */
    private SimpleHttpResponse sendRequest(String aServiceName, SimpleHttpRequest aRequest)
            throws IOException {
        SimpleHttpResponse response = null;
        try {
            return (response = fWebClient.sendRequest(aRequest));
        } finally {
            L.D(this, String.format("Service: %s,\nRequest: %s,\nResponse: %s", aServiceName, aRequest, response));
        }
    }

    /**
     * The checked MalformedURLException is rethrown as an unchecked IllegalArgumentException, so
     * the public methods only declare the web and IO exceptions.
     */
    private URL getUrlPost(String aService) {
        try {
            return fUrlBuilder.createUrl(aService);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Can`t create url from provided params");
        }
    }

    private URL getUrlGet(String aService, RequestParams aRequestParams) {
        try {
            return fUrlBuilder.createUrl(aService, aRequestParams);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Can`t create url from provided params");
        }
    }

    /**
     * Assembles service URLs as the base URL plus a query string. Keys are fixed constants
     * appended as they are, while values are URL-encoded as UTF-8.
     */
    static class UrlBuilder {
        private static final String API_KEY_PARAM_KEY = "apiKey";
        private static final String USER_PROFILE_ID_PARAM_KEY = "profileId";
        private static final String SERVICE_PARAM_KEY = "service";
        private static final String LOCATION_PARAM_KEY = "loc";
        private static final String LANG_PARAM_KEY = "lang";
        private static final String PLATFORM_PARAM_KEY = "platform";

        private final String fBaseUrl;

        UrlBuilder(String aBaseUrl) {
            fBaseUrl = aBaseUrl;
        }

        /**
         * Same as passing null params, so the query holds only the service name.
         */
        URL createUrl(String aServiceName) throws MalformedURLException {
            return createUrl(aServiceName, null);
        }

        /**
         * Service is always added first, so the list handed on is never empty on this path. Each
         * optional field is skipped when it is null or empty. A locale adds both loc and lang,
         * lowercased; for example, Locale.CANADA_FRENCH gives loc=ca and lang=fr.
         */
        URL createUrl(String aServiceName, RequestParams aRequestParams) throws MalformedURLException {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>(SERVICE_PARAM_KEY, aServiceName));

            if (aRequestParams != null) {
                if (!TextUtils.isEmpty(aRequestParams.apiKey)) {
                    params.add(new Pair<String, String>(API_KEY_PARAM_KEY, aRequestParams.apiKey));
                }

                if (!TextUtils.isEmpty(aRequestParams.profileId)) {
                    params.add(new Pair<String, String>(USER_PROFILE_ID_PARAM_KEY, aRequestParams.profileId));
                }

                if (aRequestParams.locale != null) {
                    params.add(new Pair<String, String>(LOCATION_PARAM_KEY, aRequestParams.locale.getCountry().toLowerCase()));
                    params.add(new Pair<String, String>(LANG_PARAM_KEY, aRequestParams.locale.getLanguage().toLowerCase()));
                }

                if (!TextUtils.isEmpty(aRequestParams.platform)) {
                    params.add(new Pair<String, String>(PLATFORM_PARAM_KEY, aRequestParams.platform));
                }
            }

            return createUrl(params);
        }

        /**
         * A null or empty list gives the bare base URL. Otherwise the first pair follows '?' and
         * the rest are joined with '&', so [(service,a),(loc,us)] yields base?service=a&loc=us.
         */
        URL createUrl(List<Pair<String, String>> params) throws MalformedURLException {
            final URL url;

            if (params == null || params.isEmpty()) {
                url = new URL(fBaseUrl);
            } else {
                final StringBuilder stringBuilder = new StringBuilder(fBaseUrl).append("?");

                final int size = params.size();
                stringBuilder.append(toStringParam(params.get(0)));

                for (int i = 1; i < size; i++) {
                    stringBuilder.append("&").append(toStringParam(params.get(i)));
                }
                url = new URL(stringBuilder.toString());
            }

            return url;
        }

        private String toStringParam(Pair<String, String> param) {
            return param.first + "=" + encode(param.second);
        }

        /**
         * URLEncoder turns spaces into '+' and percent-escapes reserved characters; for example,
         * "a b&c" becomes "a+b%26c".
         */
        private String encode(String aData) {
            String s = null;
            try {
                s = URLEncoder.encode(aData, ENCODING);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return s;
        }
    }
}
