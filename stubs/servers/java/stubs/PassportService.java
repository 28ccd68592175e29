package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-in for the sign-in service (host services.vendor.example, path
 * /SuSuServices/SuSuPassword/rest/...): accounts kept in memory; create, sign in with the right
 * password, session look-up, reset, change password, name, email and user id. Refusals come as
 * an "exception" body with faults, the way the app reads them.
 */
public final class PassportService implements HttpHandler {
    private static final String API = "/SuSuServices/SuSuPassword/rest/";

    private static final class Account {
        String profileId, userId, email, password, firstName, lastName;
    }

    private final Map<String, Account> accountsByUser = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new LinkedHashMap<>();
    /** User ids a password reset mail was asked for, in order. */
    public final List<String> resetRequests = new ArrayList<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf(API);
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            WebServices.send(exchange, 404, "text/plain", "unknown sign-in call " + path);
            return;
        }
        try {
            JSONObject request = new JSONObject(WebServices.body(exchange));
            JSONObject reply = answer(path.substring(at + API.length()), request);
            if (reply == null) {
                WebServices.send(exchange, 404, "text/plain", "unknown sign-in call " + path);
            } else {
                WebServices.send(exchange, 200, "application/json", reply.toString());
            }
        } catch (JSONException e) {
            WebServices.send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
        }
    }

    private JSONObject answer(String function, JSONObject request) throws JSONException {
        JSONObject context = request.optJSONObject("requestContext");
        String token = context == null ? "" : context.optString("sessionToken");
        JSONObject identity = request.optJSONObject("profileIdentity");
        JSONObject credentials = request.optJSONObject("profileCredentials");
        switch (function) {
            case "CreateUser": {
                JSONObject core = request.getJSONObject("coreProfile");
                String userId = core.getJSONObject("identity").optString("userId").trim();
                if (userId.isEmpty() || accountsByUser.containsKey(key(userId))) {
                    return fault("user.exists", "An account with this email address already exists.");
                }
                if (!credentials.optString("newPassword").equals(credentials.optString("confirmPassword"))) {
                    return fault("password.mismatch", "The passwords do not match.");
                }
                Account account = new Account();
                account.profileId = UUID.randomUUID().toString();
                account.userId = userId;
                account.email = core.getJSONObject("identity").optString("emailAddress", userId);
                account.password = credentials.optString("newPassword");
                account.firstName = core.optString("firstName");
                account.lastName = core.optString("lastName");
                accountsByUser.put(key(userId), account);
                return profileIdentity(account);
            }
            case "login": {
                Account account = accountsByUser.get(key(identity.optString("userId")));
                if (account == null || !account.password.equals(credentials.optString("currentPassword"))) {
                    return fault("login.failed", "Invalid user ID or password.");
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, account);
                return new JSONObject().put("sessionToken", session);
            }
            case "getUser": {
                Account account = sessions.get(token);
                if (account == null) {
                    return fault("token.expired", "The session has expired.");
                }
                return new JSONObject().put("coreProfile", new JSONObject()
                        .put("firstName", account.firstName).put("lastName", account.lastName)
                        .put("identity", new JSONObject().put("profileId", account.profileId)
                                .put("userId", account.userId).put("emailAddress", account.email)));
            }
            case "validateSession": {
                Account account = sessions.get(token);
                return account == null ? fault("token.expired", "The session has expired.")
                        : new JSONObject().put("userId", account.userId);
            }
            case "resetPassword": {
                Account account = accountsByUser.get(key(identity.optString("userId")));
                if (account == null) {
                    return fault("user.notfound", "No account with this email address.");
                }
                resetRequests.add(account.userId);
                return profileIdentity(account);
            }
            case "changePassword": {
                Account account = accountsByUser.get(key(identity.optString("userId")));
                if (account == null || !account.password.equals(credentials.optString("currentPassword"))) {
                    return fault("password.invalid", "The current password is not correct.");
                }
                String newPassword = credentials.optString("newPassword");
                if (newPassword.isEmpty() || !newPassword.equals(credentials.optString("confirmPassword"))) {
                    return fault("password.mismatch", "The passwords do not match.");
                }
                account.password = newPassword;
                return profileIdentity(account);
            }
            case "modifyUser": {
                Account account = sessions.get(token);
                if (account == null) {
                    return fault("token.expired", "The session has expired.");
                }
                JSONObject core = request.getJSONObject("coreProfile");
                account.firstName = core.optString("firstName", account.firstName);
                account.lastName = core.optString("lastName", account.lastName);
                return profileIdentity(account);
            }
            case "changeEmail": {
                Account account = accountsByUser.get(key(identity.optString("userId")));
                if (account == null || !account.password.equals(credentials.optString("currentPassword"))) {
                    return fault("password.invalid", "The current password is not correct.");
                }
                account.email = request.optString("newEmailAddress", account.email);
                return profileIdentity(account);
            }
            case "changeUserId": {
                Account account = sessions.get(token);
                if (account == null) {
                    return fault("token.expired", "The session has expired.");
                }
                if (!account.password.equals(credentials.optString("currentPassword"))) {
                    return fault("password.invalid", "The current password is not correct.");
                }
                String newUserId = identity.optString("userId").trim();
                if (accountsByUser.containsKey(key(newUserId)) && accountsByUser.get(key(newUserId)) != account) {
                    return fault("user.exists", "An account with this email address already exists.");
                }
                accountsByUser.remove(key(account.userId));
                account.userId = newUserId;
                accountsByUser.put(key(newUserId), account);
                return profileIdentity(account);
            }
            default:
                return null;
        }
    }

    /** The stored password of a user id, or null (for checks of a change). */
    public synchronized String passwordOf(String userId) {
        Account account = accountsByUser.get(key(userId));
        return account == null ? null : account.password;
    }

    private static String key(String userId) {
        return userId.trim().toLowerCase();
    }

    private static JSONObject profileIdentity(Account account) throws JSONException {
        return new JSONObject().put("profileIdentity", new JSONObject().put("profileId", account.profileId));
    }

    private static JSONObject fault(String code, String message) throws JSONException {
        return new JSONObject().put("exception", new JSONObject().put("faults",
                new JSONArray().put(new JSONObject().put("faultCode", code).put("faultMessage", message))));
    }
}
