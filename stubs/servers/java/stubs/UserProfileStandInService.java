/*
 * Serves a user-profile API from memory: the service query parameter picks the call, and GET calls
 * take apiKey and profileId from the query while other methods take them from a JSON body. Every
 * non-empty apiKey is appended to apiKeys. Because handle is synchronized, profiles and the
 * printer-id counter change one call at a time. Insert creates a profile with a random userUUID
 * and default fields, update overwrites the six profile fields, and all three writing calls merge
 * printers through addPrinters, whose ids come from one counter shared by every profile. The
 * options reply is the resource text read once in the constructor.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the user-profile service (host api.example, path /SureServices/SSUserProfile,
 * call chosen by ?service=): profiles kept in memory as they were stored (insert, update, printers)
 * and read back; the options come from stubs/accounts/profile_options.json. A call without an
 * apiKey is refused with 401.
 */
public final class UserProfileStandInService implements HttpHandler {
    private static final String[] PROFILE_FIELDS = {"emailCommunication", "preferredResellerId",
            "reminderIntervalId", "supplyPreferenceId", "expressLiteUser", "expressLiteResellerId"};

    private final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    /** The apiKeys the calls brought, oldest first. */
    public final List<String> apiKeys = new CopyOnWriteArrayList<>();
    private final String options;
    private long nextPrinterId = 1;

    public UserProfileStandInService() {
        try (InputStream in = UserProfileStandInService.class.getResourceAsStream("/stubs/accounts/profile_options.json")) {
            options = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = WebServices.query(exchange.getRequestURI().getRawQuery());
        String service = query.getOrDefault("service", "");
        try {
            boolean get = "GET".equals(exchange.getRequestMethod());
            JSONObject body = get ? new JSONObject() : new JSONObject(WebServices.body(exchange));
            String apiKey = get ? query.get("apiKey") : body.optString("apiKey", null);
            String profileId = get ? query.get("profileId") : body.optString("profileId", null);
            if (apiKey != null && !apiKey.isEmpty()) {
                apiKeys.add(apiKey);
            }
            JSONObject profile = profileId == null ? null : profiles.get(profileId);
            switch (service) {
                case "getuserprofileinfo":
                    if (profile == null) {
                        reply(exchange, 404, new JSONObject().put("error", "profile not found"));
                    } else {
                        reply(exchange, 200, profile);
                    }
                    return;
                case "getuserprofileoptions":
                    WebServices.send(exchange, 200, "application/json", options);
                    return;
                case "insertnewuserprofileinfo":
                    if (profileId == null || profile != null) {
                        reply(exchange, 409, new JSONObject().put("error", "profile exists or has no id"));
                        return;
                    }
                    profile = new JSONObject().put("profileId", profileId)
                            .put("userUUID", UUID.randomUUID().toString())
                            .put("emailCommunication", false).put("expressLiteUser", false)
                            .put("expressLiteResellerId", "").put("printersList", new JSONArray());
                    profiles.put(profileId, profile);
                    addPrinters(profile, body.optJSONArray("printersList"));
                    reply(exchange, 201, new JSONObject().put("userUUID", profile.getString("userUUID")));
                    return;
                case "updateuserprofileinfo":
                    if (profile == null) {
                        reply(exchange, 404, new JSONObject().put("error", "profile not found"));
                        return;
                    }
                    for (String field : PROFILE_FIELDS) {
                        // A field the request leaves out is cleared, as the app sends the whole profile.
                        profile.put(field, body.opt(field));
                    }
                    addPrinters(profile, body.optJSONArray("printersList"));
                    reply(exchange, 200, new JSONObject().put("userUUID", profile.getString("userUUID")));
                    return;
                case "insertuserprofileprinter":
                    if (profile == null) {
                        reply(exchange, 404, new JSONObject().put("error", "profile not found"));
                        return;
                    }
                    long last = addPrinters(profile, body.optJSONArray("printersList"));
                    reply(exchange, 200, new JSONObject().put("printerId", last));
                    return;
                default:
                    reply(exchange, 400, new JSONObject().put("error", "unknown service " + service));
            }
        } catch (JSONException e) {
            WebServices.send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
        }
    }

    /** The stored profile of an id as the service would answer it, or null. */
    public synchronized JSONObject profile(String profileId) {
        return profiles.get(profileId);
    }

    /**
     * Adds each printer (keyed by serial number, else SKU) or, with deletePrinter, removes it;
     * returns the id of the last printer kept.
     */
    private long addPrinters(JSONObject profile, JSONArray printers) throws JSONException {
        long last = 0;
        if (printers == null) {
            return last;
        }
        JSONArray stored = profile.getJSONArray("printersList");
        for (int i = 0; i < printers.length(); i++) {
            JSONObject printer = printers.getJSONObject(i);
            String key = printer.optString("serialNumber", printer.optString("sku"));
            JSONArray kept = new JSONArray();
            JSONObject existing = null;
            for (int j = 0; j < stored.length(); j++) {
                JSONObject s = stored.getJSONObject(j);
                if (key.equals(s.optString("serialNumber", s.optString("sku")))) {
                    existing = s;
                } else {
                    kept.put(s);
                }
            }
            if (!printer.optBoolean("deletePrinter", false)) {
                printer.put("printerId", existing != null ? existing.getLong("printerId") : nextPrinterId++);
                last = printer.getLong("printerId");
                kept.put(printer);
            }
            stored = kept;
        }
        profile.put("printersList", stored);
        return last;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        WebServices.send(exchange, status, "application/json", json.toString());
    }
}
