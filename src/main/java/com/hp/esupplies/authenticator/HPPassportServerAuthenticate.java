/*
 * Runs account operations against a remote JSON REST service. Each public method asks
 * mHpPassportRequest for a JSON body, posts it through getHPPassportHTTPPost to the base URL plus
 * a function suffix, and passes the reply to executeHttpRequest. That method sends the request on
 * a fresh client with short timeouts, and turns HTTP errors, network and parse failures and
 * server-reported exceptions into thrown exceptions. Good replies are parsed by
 * mHpPassportResponse, or read directly for sessionToken and userId. userSignUp chains into
 * userSignIn, and a successful sign-in schedules a background API key refresh.
 */
package com.hp.esupplies.authenticator;

import android.content.Context;

import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.util.AppExecutors;
import com.hp.esupplies.util.ServiceEndpoint;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:
 * Perform HTTP requests in order to authenticate the user using the configured backend URL.
 */
public class HPPassportServerAuthenticate implements ServerAuthenticate {
    private final static L sLog = new L(HPPassportServerAuthenticate.class, 3);

    /**
     * Builds every JSON request body; this one instance is reused by all calls made through this
     * object.
     */
    private final HPPassportRequest mHpPassportRequest = new HPPassportRequest();

    /**
     * Judges the HTTP status and parses replies inside executeHttpRequest and the public methods;
     * it is shared like mHpPassportRequest.
     */
    private final HPPassportResponse mHpPassportResponse = new HPPassportResponse();

    /**
     * Applied to every client from getDefaultHttpClient: up to 3000 ms to connect and 5000 ms of
     * socket silence while waiting for data. Either timeout raises an IOException, which
     * executeHttpRequest reports as the network error.
     */
    private static final int SOCKET_TIMEOUT_MSEC = 5000;
    private static final int CONNECTION_TIMEOUT_MSEC = 3000;

    /**
     * The only fault code that isSessionInvalidResponse treats as an expired session;
     * executeHttpRequest returns such a reply instead of throwing.
     */
    private final static String FAULTCODE_TOKEN_EXPIRED = "token.expired";

    public static final String HP_PASSPORT_URL = "https://auth-ws.example/hpp-ws/rest/";
    public static final String HP_PASSPORT_URL_DEVELOPMENT = "http://dev-host.example:9080/hpp-ws/rest";
    private static final String HP_PASSPORT_URL_PREPRODUCTION = "https://staging-ws.example/hpp-ws/rest/";
    public static final String HP_PASSPORT_URL_SYSTEST = "https://systest-ws.example/hpp-ws/rest/";
    private static final String HP_PASSPORT_URL_PREPRODUCTION_NEW = "https://preprod-host.example/SuSuServices/SuSuPassword.svc/rest/";
    public static final int HP_PASSPORT_VERSION = 1;
    public static final int HP_PASSPORT_VERSION_CREATE_USER = 4;
    public static final String HP_PASSPORT_APPLICATIONID =  "YOUR_APPLICATION_ID";
    private static final String HP_PASSPORT_SERVICE_USERID = "YOUR_SERVICE_USER_ID";
    public static final String HP_PASSPORT_TRANSACTIONID = "transaction_id";

    /**
     * Each suffix is appended to the base URL in getHPPassportHTTPPost with no separator added, so
     * any slash must come from here; a base ending in /rest plus /login gives /rest/login.
     */
    private static final String HP_PASSPORT_FUNCTION_CREATEUSER = "/CreateUser";
    private static final String HP_PASSPORT_FUNCTION_CHECKUSEREXISTS = "checkUserExists";
    private static final String HP_PASSPORT_FUNCTION_GETPROFILEID = "getProfileId";
    private static final String HP_PASSPORT_FUNCTION_LOGIN = "/login";
    private static final String HP_PASSPORT_FUNCTION_GETUSERCORE = "getUserCore";
    private static final String HP_PASSPORT_FUNCTION_RESET_PASSWORD = "/resetPassword";
    private static final String HP_PASSPORT_FUNCTION_GETAPIACCESSKEY = "/getAPIAccessKey";
    private static final String HP_PASSPORT_FUNCTION_GETUSERBYTOKEN = "/getUser";
    private static final String HP_PASSPORT_FUNCTION_CHANGED_PASSWORD = "/changePassword";
    private static final String HP_PASSPORT_FUNCTION_CHANGED_USERID = "/changeUserId";
    private static final String HP_PASSPORT_FUNCTION_CHANGE_EMAIL = "/changeEmail";
    private static final String HP_PASSPORT_FUNCTION_MODIFY_USER = "/modifyUser";
    private static final String HP_PASSPORT_FUNCTION_VALIDATESESSION = "/validateSession";
    private static final String HP_PASSPORT_FUNCTION_DELETEUSER = "deleteUser";

    /**
     * Used only for the localized network_error message and by the reset-password request builder.
     */
    private final Context fContext;

    public HPPassportServerAuthenticate(Context aContext) {
        this.fContext = aContext;
    }

    /**
     * Creates the user, then signs them in with a FULL_ACCESS auth token.
     *
     * @return the profile id and the auth token
     */
    @Override
    public String[] userSignUp(String fName, String lName, String email, String password, String authType) throws Exception {
        sLog.d("HPP", "userSignUp");
        // Slot 0 receives the profile id from the create reply, and slot 1 the session token from
        // the follow-up login.
        String[] data = new String[2];

        HttpPost httpPost = getHPPassportHTTPPost(HP_PASSPORT_FUNCTION_CREATEUSER);

        String jsonString = mHpPassportRequest.getUserSignUpRequest(fName, lName, email, password, authType);
        HttpEntity jsonRequest = new StringEntity(jsonString, "UTF-8");
        httpPost.setEntity(jsonRequest);

        sLog.d("HPP", "userSignUp request built");

        JSONObject json = executeHttpRequest(httpPost,HP_PASSPORT_FUNCTION_CREATEUSER);
        String result = mHpPassportResponse.parseProfileId(json);
        data[0] = result; // profile id
        sLog.d("HPP", "userSignUp profileId " + result);

        // Logs in with the email and password just registered. If this throws, the account already
        // exists on the server, but the caller gets the exception and no profile id.
        String authtoken = userSignIn(email, password, "FULL_ACCESS");
        sLog.d("HPP", "userSignUp auth token received");
        data[1] = authtoken; // auth token
        return data;
    }

    @Override
    public String resetPassword(final String user, String emailAddress) throws Exception {
        sLog.d("HPP", "resetPassword");

        HttpPost httpPost = getHPPassportHTTPPost(HP_PASSPORT_FUNCTION_RESET_PASSWORD);

        String jsonString = mHpPassportRequest.getResetPasswordRequest(fContext, user, emailAddress);
        sLog.d("HPP-resetPassword jsonRequest : ", jsonString);
        HttpEntity jsonRequest = new StringEntity(jsonString, "UTF-8");
        httpPost.setEntity(jsonRequest);

        JSONObject json = executeHttpRequest(httpPost,HP_PASSPORT_FUNCTION_RESET_PASSWORD);
        // Returns whatever parseProfileId reads from the reply, as the other account-change
        // methods do.
        String result = mHpPassportResponse.parseProfileId(json);

        return result;

    }

    @Override
    public String changePassword(String username, String currentpassword, String newPassword, String confirmPassword) throws Exception {
        sLog.d("HPP", "changePassword");

        HttpPost httpPost = getHPPassportHTTPPost(HP_PASSPORT_FUNCTION_CHANGED_PASSWORD);

        String jsonString = mHpPassportRequest.getChangePasswordRequest(username, currentpassword, newPassword, confirmPassword);
        sLog.d("HPP", "changePassword request built");
        HttpEntity jsonRequest = new StringEntity(jsonString, "UTF-8");
        httpPost.setEntity(jsonRequest);

        JSONObject json = executeHttpRequest(httpPost,HP_PASSPORT_FUNCTION_CHANGED_PASSWORD);
        String result = mHpPassportResponse.parseProfileId(json);

        return result;

    }

    @Override
    public User getUser(String sessionToken) throws Exception {
        sLog.d("HPP", "getUser");

        HttpPost httpPost = getHPPassportHTTPPost(HP_PASSPORT_FUNCTION_GETUSERBYTOKEN);

        // Only the session token goes into this body, and parseUser builds the returned User from
        // the reply.
        String jsonString = mHpPassportRequest.getUserCoreRequest(sessionToken);
        sLog.d("HPP", "getUser request built");
        HttpEntity jsonRequest = new StringEntity(jsonString);
        httpPost.setEntity(jsonRequest);

        JSONObject json = executeHttpRequest(httpPost,HP_PASSPORT_FUNCTION_GETUSERBYTOKEN);
        User result = mHpPassportResponse.parseUser(json);

        return result;

    }

    @Override
    public String changeUserID(String newUserName, String sessionToken, String currentPassword) throws Exception {
        sLog.d("HPP", "changeUserID");

        HttpPost httpPost = getHPPassportHTTPPost(HP_PASSPORT_FUNCTION_CHANGED_USERID);
        String jsonString = mHpPassportRequest.getChangeUserIDRequest(newUserName, sessionToken, currentPassword);
        sLog.d("HPP", "changeUserID request built");
        HttpEntity jsonRequest = new StringEntity(jsonString, "UTF-8");
        httpPost.setEntity(jsonRequest);

        JSONObject json = executeHttpRequest(httpPost,HP_PASSPORT_FUNCTION_CHANGED_USERID);
        String result = mHpPassportResponse.parseProfileId(json);
        return result;

    }

    @Override
    public String changeEmail(String userID, String newEmail, String currentPassword) throws Exception {
        sLog.d("HPP", "changeEmail");

        HttpPost httpPost = getHPPassportHTTPPost(HP_PASSPORT_FUNCTION_CHANGE_EMAIL);

        String jsonString = mHpPassportRequest.getChangeEmailRequest(userID, newEmail, currentPassword);
        sLog.d("HPP", "changeEmail request built");
        HttpEntity jsonRequest = new StringEntity(jsonString, "UTF-8");
        httpPost.setEntity(jsonRequest);

        JSONObject json = executeHttpRequest(httpPost,HP_PASSPORT_FUNCTION_CHANGE_EMAIL);
        String result = mHpPassportResponse.parseProfileId(json);

        return result;

    }

    @Override
    public String modifyUser(String firstName, String lastName, String sessionToken) throws Exception {
        sLog.d("HPP", "modifyUser");

        HttpPost httpPost = getHPPassportHTTPPost(HP_PASSPORT_FUNCTION_MODIFY_USER);

        String jsonString = mHpPassportRequest.getModifyUserRequest(firstName, lastName, sessionToken);
        sLog.d("HPP", "modifyUser request built");
        HttpEntity jsonRequest = new StringEntity(jsonString, "UTF-8");
        httpPost.setEntity(jsonRequest);

        JSONObject json = executeHttpRequest(httpPost,HP_PASSPORT_FUNCTION_MODIFY_USER);
        String result = mHpPassportResponse.parseProfileId(json);

        return result;

    }

    @Override
    public String userSignIn(String user, String pass, String authType) throws Exception {
        sLog.d("HPP","userSignIn");
        HttpPost httpPost = getHPPassportHTTPPost(HP_PASSPORT_FUNCTION_LOGIN);

        // Only user and pass go into the body; authType is accepted but is not sent.
        String jsonString = mHpPassportRequest.getUserSignRequest(user, pass);
        sLog.d("HPP","userSignIn request built");
        HttpEntity jsonRequest = new StringEntity(jsonString, "UTF-8");
        httpPost.setEntity(jsonRequest);

        JSONObject json = executeHttpRequest(httpPost,HP_PASSPORT_FUNCTION_LOGIN);
        // getString throws JSONException when the reply has no sessionToken. That exception
        // propagates unwrapped, because it lies outside executeHttpRequest's catch blocks.
        String authtoken = json.getString("sessionToken");

        // Fire-and-forget: the API key refresh runs on the standard-priority executor once a token
        // is obtained. This method returns without waiting for it and never sees its failures.
        AppExecutors.stdPrio().execute(new Runnable() {
            @Override
            public void run() {
                AppServices.i().getLoyaltyEngine().refreshAPIKey();
            }
        });

        sLog.d("auth token received");
        return authtoken;
    }

    @Override
    public boolean isUserTokenValid(String userName, String token) throws Exception {
        boolean isLoggedIn = false;
        sLog.d("HPP","isUserTokenValid");

        HttpPost httpPost = getHPPassportHTTPPost(HP_PASSPORT_FUNCTION_VALIDATESESSION);
        String jsonString = mHpPassportRequest.getUserTokenValidRequest(userName, token);
        sLog.d("HPP", "isUserTokenValid request built");

        HttpEntity jsonRequest = new StringEntity(jsonString, "UTF-8");
        httpPost.setEntity(jsonRequest);
        JSONObject json = executeHttpRequest(httpPost,HP_PASSPORT_FUNCTION_VALIDATESESSION);
        sLog.d("HPP", "isUserTokenValid response received");
        // A token.expired fault comes back from executeHttpRequest as JSON instead of an
        // exception. If that reply, or any other, lacks userId, getString throws JSONException to
        // the caller.
        String resUserName = json.getString("userId");
        // The match ignores case, so a reply of JSmith validates a check for jsmith; any other
        // userId gives false.
        if (resUserName.equalsIgnoreCase(userName))
            isLoggedIn = true;
        return isLoggedIn;
    }

    private HttpPost getHPPassportHTTPPost(String function) throws Exception {

        L.E("HP- Passport Start ");
        // The base URL is read on every call, so a changed value from the marcom service applies
        // to the next request. ServiceEndpoint.of then transforms the joined string before the
        // post is built.
        String urlstr = AppServices.i().getMarcomService().getHpPassportBaseUrl();

        urlstr = ServiceEndpoint.of(urlstr + function);

        L.E("HP- Passport Url final  "+urlstr);
        HttpPost httppost = new HttpPost(urlstr);
        // Both headers declare JSON, matching the StringEntity bodies built from the request JSON
        // strings.
        httppost.addHeader("Content-Type","application/json");
        httppost.addHeader("Accept","application/json");
        L.E("HP- Passport Url http post done");
        return httppost;
    }

    /**
     * Creates a new client on each call. executeHttpRequest shuts its connection manager down
     * after one request, so a client is never reused.
     */
    public static DefaultHttpClient getDefaultHttpClient() {

        HttpParams httpParameters = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MSEC);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_MSEC);

        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        return client;
    }

    private boolean isSessionInvalidResponse(final JSONObject exceptionJson) {
        boolean result = false;

        // Returns true only for a faults array of exactly one object whose faultCode is
        // token.expired. Two faults, even if both are token.expired, give false, and so does a
        // missing faultCode, which optString turns into an empty string.
        final JSONArray faults = exceptionJson.optJSONArray("faults");
        if ((faults != null) && (faults.length() == 1)) {
            final JSONObject fault = faults.optJSONObject(0);

            if (fault != null) {
                final String faultCode = fault.optString("faultCode");
                result = FAULTCODE_TOKEN_EXPIRED.equals(faultCode);
            }
        }

        return result;
    }

    private JSONObject executeHttpRequest(HttpPost httppost, String hpPassportFunction) throws HPPassportException, IOException {
        DefaultHttpClient httpclient = getDefaultHttpClient();
        JSONObject json = null;

        // Read before the request so the message is ready for both catch blocks.
        String errorNetwork_Error = fContext.getString(R.string.network_error);

        try{
            HttpResponse response = httpclient.execute(httppost);

            // A status that isErrorResponse rejects is thrown as a SERVER error naming the
            // function and the reason phrase; the body is not read.
            if(mHpPassportResponse.isErrorResponse(response)){

                sLog.d("HPP-isErrorResponse StatusCode " + hpPassportFunction+"  " + response.getStatusLine().getStatusCode());

                String error = "Error:"+hpPassportFunction+"  "+response.getStatusLine().getReasonPhrase();
                throw new HPPassportException(error, HPPassportException.Type.SERVER);

            }

            // The body is read as UTF-8 text and must be a JSON object. Any other body raises
            // JSONException, which is reported below as the network error.
            String responseString = IOUtils.readAllDefensive(response.getEntity().getContent(),"UTF-8");
            sLog.d("HPP-Response"+hpPassportFunction+"  ", "received");
            json = new JSONObject(responseString);

            // A present, non-null exception member marks a failure even on an accepted HTTP
            // status. If that member is not a JSON object, getJSONObject throws JSONException,
            // which also becomes the network error.
            if(json.has("exception")&&!json.isNull("exception")){
                // An expired session token is not thrown here; the JSON is returned
                // so the caller can handle session tokens generically.
                if (!isSessionInvalidResponse(json.getJSONObject("exception"))) {
                    sLog.d("HPP-exception"+hpPassportFunction+"  ", json.getString("exception"));
                    String error = HPPassportResponse.parseError(json.getJSONObject("exception"));
                    throw new HPPassportException(error, HPPassportException.Type.USER);
                }
            }


        } catch(IOException e){
            L.W(this,"Error: "+hpPassportFunction, e);
            // Network and parse failures both surface as an IOException carrying the localized
            // message for display, with the original exception kept as the cause.
            throw new IOException(errorNetwork_Error, e);
        } catch (JSONException e) {
            L.W(this,"Error: "+hpPassportFunction, e);
            throw new IOException(errorNetwork_Error, e);
        } finally {
            // Runs on every path, including a thrown HPPassportException, and releases the
            // connections of this single-use client.
            httpclient.getConnectionManager().shutdown();
        }
        // The parsed reply may still hold an exception member in the token-expired case.
        return json;
    }

}
