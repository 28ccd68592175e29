/*
 * Backs a printer supplies app with four kinds of work: SNMP walks that read a printer's serial
 * number and supply rows, web API calls, SharedPreferences storage, and Android notifications with
 * a launcher badge. The web API calls fetch a printer catalogue cached in a file, and exchange
 * usage tickets and messages with the message service. Storage holds printers, configuration,
 * messages and the badge count. Configuration lives in static fields shared by every instance; the
 * first constructor loads it from preferences and saveConfiguration replaces it. Until a
 * configuration with mnsPostData is loaded, webApiRoot is null and the public web API methods send
 * nothing. Polled messages flow into the saved message list, a notification each and the badge
 * count, and getSavedMessagesAndClear hands them out once.
 */
package com.hp.printersupplies;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * <p>
 * File: com.hp.printersupplies.SureSupplyUtilities.java
 * </p>
 */
public class SureSupplyUtilities {
    private static final String LOG_KEY = "SuSuHyApp";
    private static final String PREFERENCES_KEY = "SureSupplyAppPreferences";
    private static final String MESSAGES_KEY = "SureSupplyAppMessages";
    private static final String BADGE_KEY = "badge";
    /**
     * SNMP column roots; sendSnmpRequest walks each with GETNEXT, so every row under the root
     * comes back in agent order, not just one value.
     */
    private static final String OID_SERIAL_NUMBER = "1.3.6.1.2.1.43.5.1.1.17";
    private static final String OID_SUPPLY_DESCRIPTION = "1.3.6.1.2.1.43.11.1.1.6";
    private static final String OID_SUPPLY_TYPE = "1.3.6.1.2.1.43.11.1.1.5";
    private static final String OID_SUPPLY_CAPACITY = "1.3.6.1.2.1.43.11.1.1.8";
    private static final String OID_SUPPLY_LEVEL = "1.3.6.1.2.1.43.11.1.1.9";
    /**
     * getType indexes this by supply type code minus one, so code 1 gives "other", 3 gives "toner"
     * and 5 gives "ink"; the order must stay as is.
     */
    private static final String[] KNOWN_SUPPLY_TYPES = {"other", "unknown", "toner",
            "waste toner", "ink", "ink cartridge", "ink ribbon", "waste ink",
            "opc", "developer", "fuser oil", "solid wax", "ribbon wax", "waste wax"};
    /**
     * getSupplies reports only supplies whose type name from getType is one of these, by exact,
     * case-sensitive match.
     */
    private static final String[] SUPPORTED_SUPPLY_TYPES = {"toner", "ink", "ink cartridge"};
    /**
     * getType maps this code straight to "toner" before its code-minus-one lookup, which would
     * otherwise give "other" for it.
     */
    private static final int TONER_CARTRIDGE_SUPPLY_TYPE = 21;
    /**
     * getColor searches this list in order, and the first entry contained in the lower-cased
     * description wins. Compound and qualified names therefore sit before the single colours they
     * contain, so "light cyan ink" matches "light cyan" rather than "cyan". Every entry needs a
     * key in COLOR_MAP, or getColor returns null.
     */
    private static final String[] KNOWN_COLORS = {"black-cyan-magenta", "cyan-magenta-black",
            "black-gray-light gray", "cyan-magenta-blue", "cyan-magenta-yellow",
            "photo-blue", "photo blue", "blue-photo", "blue photo",
            "photo-gray", "photo gray", "gray-photo", "gray photo",
            "tri-color", "tri color",
            "light cyan", "light-cyan", "light magenta", "light-magenta",
            "cyan light", "cyan-light", "magenta light", "magenta-light",
            "light gray", "light-gray",
            "light black", "light-black", "photo black", "photo-black", "matte black", "matte-black",
            "dark gray", "dark-gray",
            "gloss enhancer", "gloss-enhancer",
            "metallic red", "metallic-red",
            "cyan", "magenta", "yellow", "black", "red", "green", "blue",
            "orange", "gray", "violet", "gold", "silver", "bronze", "photo", "unknown"
    };

    /**
     * Maps each matched KNOWN_COLORS entry to the display name stored in a supply's "color".
     * Several spellings share one name, e.g. "photo-gray" and "black-gray-light gray" both give
     * "Gray Photo".
     */
    private static final HashMap<String, String> COLOR_MAP = new HashMap<>();
    static {
        COLOR_MAP.put("black", "Black");
        COLOR_MAP.put("blue photo", "Blue Photo");
        COLOR_MAP.put("blue-photo", "Blue Photo");
        COLOR_MAP.put("cyan-magenta-blue", "Blue Photo");
        COLOR_MAP.put("photo blue", "Blue Photo");
        COLOR_MAP.put("photo-blue", "Blue Photo");
        COLOR_MAP.put("blue", "Blue");
        COLOR_MAP.put("bronze", "Bronze");
        COLOR_MAP.put("cyan", "Cyan");
        COLOR_MAP.put("dark gray", "Dark Gray");
        COLOR_MAP.put("dark-gray", "Dark Gray");
        COLOR_MAP.put("gloss enhancer", "Gloss Enhancer");
        COLOR_MAP.put("gloss-enhancer", "Gloss Enhancer");
        COLOR_MAP.put("gold", "Gold");
        COLOR_MAP.put("black-gray-light gray", "Gray Photo");
        COLOR_MAP.put("gray photo", "Gray Photo");
        COLOR_MAP.put("gray-photo", "Gray Photo");
        COLOR_MAP.put("photo gray", "Gray Photo");
        COLOR_MAP.put("photo-gray", "Gray Photo");
        COLOR_MAP.put("gray", "Gray");
        COLOR_MAP.put("green", "Green");
        COLOR_MAP.put("cyan light", "Light Cyan");
        COLOR_MAP.put("cyan-light", "Light Cyan");
        COLOR_MAP.put("light cyan", "Light Cyan");
        COLOR_MAP.put("light-cyan", "Light Cyan");
        COLOR_MAP.put("light gray", "Light Gray");
        COLOR_MAP.put("light-gray", "Light Gray");
        COLOR_MAP.put("light magenta", "Light Magenta");
        COLOR_MAP.put("light-magenta", "Light Magenta");
        COLOR_MAP.put("magenta light", "Light Magenta");
        COLOR_MAP.put("magenta-light", "Light Magenta");
        COLOR_MAP.put("magenta", "Magenta");
        COLOR_MAP.put("matte black", "Matte Black");
        COLOR_MAP.put("matte-black", "Matte Black");
        COLOR_MAP.put("metallic red", "Metallic Red");
        COLOR_MAP.put("metallic-red", "Metallic Red");
        COLOR_MAP.put("orange", "Orange");
        COLOR_MAP.put("black-cyan-magenta", "Photo");
        COLOR_MAP.put("cyan-magenta-black", "Photo");
        COLOR_MAP.put("photo black", "Photo");
        COLOR_MAP.put("photo", "Photo");
        COLOR_MAP.put("light-black", "Photo");
        COLOR_MAP.put("light black", "Photo");
        COLOR_MAP.put("photo-black", "Photo");
        COLOR_MAP.put("red", "Red");
        COLOR_MAP.put("silver", "Silver");
        COLOR_MAP.put("cyan-magenta-yellow", "Tri-Color");
        COLOR_MAP.put("tri color", "Tri-Color");
        COLOR_MAP.put("tri-color", "Tri-Color");
        COLOR_MAP.put("unknown", "Unknown");
        COLOR_MAP.put("violet", "Violet");
        COLOR_MAP.put("yellow", "Yellow");
    }

    /**
     * postData appends these suffixes directly to webApiRoot, with no separator added.
     */
    private static final String GET_ALL_PRINTERS_URL_SUFFIX = "printers/getAllPrinters";
    private static final String MNS_BUILD_MESSAGES_URL_SUFFIX = "mns/buildMessages";
    private static final String MNS_BUILD_MESSAGES_WITH_REFERENCE_ID_URL_SUFFIX = "mns/buildMessagesWithReferenceId";
    private static final String MNS_RETRIEVE_MESSAGES_URL_SUFFIX = "mns/retrieveMessages";
    private static final String UPDATE_USAGE_EVENT_TYPE = "UpdateUsage";
    private static final String MESSAGE_POLL_EVENT_TYPE = "MessagePoll";
    /**
     * Minimum gap per printer between usage tickets, compared with hoursSinceLastTicketSent.
     */
    private static final float HOURS_BETWEEN_TICKETS = 24;
    private static final String ENCODING = "UTF-8";
    private static final String PRINTER_CACHE_FILE_NAME = "SureSupplyPrinterCache.zip";

    /**
     * Shared by all instances and decremented after each notify, so ids run -1, -2, -3 and a new
     * notification does not replace an earlier one.
     */
    private static int notificationID = -1;
    /**
     * loadConfiguration copies these static fields from the saved configuration. webApiRoot stays
     * null until a configuration with mnsPostData is loaded, and each public web API method checks
     * it first.
     */
    private static String webApiRoot;
    private static JSONObject mnsPostData;
    private static String appName;

    private final Context context;
    private final SureSupplyFileUtilities fileUtils;

    /**
     * Keeps the wrapper's base context. The static configuration is read from preferences only
     * while mnsPostData is null, so later instances reuse what the first one loaded or what
     * saveConfiguration set.
     */
    public SureSupplyUtilities(ContextWrapper context) {
        this.context = context.getBaseContext();
        fileUtils = new SureSupplyFileUtilities(this.context);

        if (mnsPostData == null) {
            JSONObject configuration = getSavedConfiguration();
            loadConfiguration(configuration);
        }
    }

    /**
     * Returns the printer catalogue JSON, read from the cache file when present, else fetched from
     * the web API, with a 200 response written to the file for next time. Returns null when no web
     * API root is configured or the request does not answer 200, and then nothing is cached.
     * Passing true deletes the file first, forcing a fresh download. Synchronized on the instance,
     * so two calls on it do not read and write the file at once.
     */
    synchronized public String getPrinterCache(boolean rebuildCache) throws IOException, JSONException {
        String jsonString = null;

        if (webApiRoot != null) {
            if (rebuildCache) {
                fileUtils.deleteFile(PRINTER_CACHE_FILE_NAME);
            }

            if (fileUtils.fileExists(PRINTER_CACHE_FILE_NAME)) {
                log("Reading printer cache from " + fileUtils.fullPath(PRINTER_CACHE_FILE_NAME));
                jsonString = fileUtils.readStringFromFile(PRINTER_CACHE_FILE_NAME);
                log("Json string length = " + String.valueOf(jsonString.length()));
            } else {
                log("Requesting printer cache from web api");
                // With every optional argument null, postData sends only the language and country.
                SimpleHttpResponse response = postData(GET_ALL_PRINTERS_URL_SUFFIX, null, null, null);

                if (response.getStatusCode() == 200) {
                    jsonString = response.getContent();
                    log("Json string length = " + String.valueOf(jsonString.length()));
                    fileUtils.writeStringToFile(PRINTER_CACHE_FILE_NAME, jsonString);
                    log("Printer cache written to " + fileUtils.fullPath(PRINTER_CACHE_FILE_NAME));
                }
            }
        }

        return jsonString;
    }

    /**
     * Sends at most one usage ticket per printer per HOURS_BETWEEN_TICKETS. The last-sent time is
     * read from and written to the printer object itself, so it persists only if the caller later
     * stores that object, for example through savePrinters. Every exception, including a failed
     * address lookup or HTTP error, is caught and printed, so the caller is not told of failure.
     */
    public void sendPrinterUsageTicketToMns(JSONObject printer) {
        try {
            if (webApiRoot != null) {
                // Example: a ticket stamped 10 hours ago gives 10 < 24 and is skipped. A printer
                // with no stamp counts from time 0 and is sent.
                if (hoursSinceLastTicketSent(printer) < HOURS_BETWEEN_TICKETS) {
                    log("Ticket interval not exceeded");
                } else {
                    String ipAddress = printer.getString("ip");
                    ISFSRCollector sfsrc = new SFSRCollector(context);
                    InetAddress inetAddress = InetAddress.getByName(ipAddress);
                    String sfsr = sfsrc.loadSFSR(inetAddress);

                    // Only a result starting with '<' is posted as the ticket; any other text is
                    // logged and no ticket is sent.
                    if (sfsr.startsWith("<")) {
                        SimpleHttpResponse response = postData(MNS_BUILD_MESSAGES_URL_SUFFIX, UPDATE_USAGE_EVENT_TYPE, sfsr, null);
                        log(String.valueOf(response.getStatusCode()));

                        if (response.getStatusCode() == 200) {
                            // The stamp is set only on a 200 answer, so a failed post is tried
                            // again on the next call.
                            printer.put("ticketLastSent", new Date().getTime());
                        }
                    } else {
                        log("Unable to send printer usage ticket to MNS");
                        log(sfsr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-step exchange sharing one fresh reference id: the first call asks the service to build
     * messages for it, and the second retrieves them. Retrieved messages are stamped with the
     * receipt time, appended to the saved list, shown as one notification each and added to the
     * badge count, in that order. Exceptions are caught and printed.
     */
    public void pollForMnsMessages() {
        try {
            if (webApiRoot != null) {
                UUID referenceId = UUID.randomUUID();
                SimpleHttpResponse response = postData(MNS_BUILD_MESSAGES_WITH_REFERENCE_ID_URL_SUFFIX, MESSAGE_POLL_EVENT_TYPE, null, referenceId);

                if (response.getStatusCode() == 200) {
                    response = postData(MNS_RETRIEVE_MESSAGES_URL_SUFFIX, null, null, referenceId);

                    if (response.getStatusCode() == 200) {
                        String responseString = response.getContent();
                        // The response must be an object holding a "messages" array; otherwise a
                        // JSONException ends the poll before anything is saved.
                        JSONArray messages = new JSONObject(responseString).getJSONArray("messages");
                        long currentTime = new Date().getTime();

                        for (int i = 0; i < messages.length(); i++) {
                            messages.getJSONObject(i).put("dateReceived", currentTime);
                        }

                        appendToSavedMessages(messages);
                        sendMessageNotifications(messages);
                        incrementBadge(messages.length());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Printers are stored as one JSON array string; an absent key yields an empty array.
     */
    public JSONArray getSavedPrinters() throws JSONException {
        String savedPrinters = getPreferences().getString("savedPrinters", "[]");
        return new JSONArray(savedPrinters);
    }

    /**
     * commit writes synchronously, so the value is stored when this returns.
     */
    public void savePrinters(JSONArray printers) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("savedPrinters", printers.toString());
        editor.commit();
    }

    /**
     * Returns an empty object when nothing is saved, and null only if the stored text is not valid
     * JSON.
     */
    public JSONObject getSavedConfiguration() {
        String savedConfiguration = getPreferences().getString("configuration", "{}");
        JSONObject jsonConfiguration = null;

        try {
            jsonConfiguration = new JSONObject(savedConfiguration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonConfiguration;
    }

    /**
     * Stores the configuration, then applies it to the static fields at once. When it contains
     * mnsPostData, every instance switches to the new web API root and post data.
     */
    public void saveConfiguration(JSONObject configuration) {
        log(configuration.toString());
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("configuration", configuration.toString());
        editor.commit();
        loadConfiguration(configuration);
    }

    /**
     * Returns the first value of the serial number walk, or null when the walk yields nothing or
     * fails in any way. Both the empty-list get and SNMP errors are swallowed.
     */
    public static String getSerialNumber(String ipAddress) {
        String serialNumber = null;

        try {
            ArrayList<String> serialNumbers = new ArrayList<>();
            sendSnmpRequest(serialNumbers, ipAddress, OID_SERIAL_NUMBER);
            serialNumber = serialNumbers.get(0);
        } catch (Exception e) {
            // ignored
        }

        return serialNumber;
    }

    /**
     * Walks four columns of the supply table and joins them by position, so row i of each list
     * must describe the same supply. A type, level or capacity list shorter than the descriptions
     * throws. Only supported types are kept. Each kept supply becomes an object with description,
     * colour display name, type name, capacity and a level clamped at 0, e.g. a reported level of
     * -3 is stored as 0.
     */
    public static JSONArray getSupplies(String ipAddress) throws JSONException, Exception {
        ArrayList<String> descriptions = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        ArrayList<String> capacities = new ArrayList<>();
        ArrayList<String> levels = new ArrayList<>();

        sendSnmpRequest(descriptions, ipAddress, OID_SUPPLY_DESCRIPTION);
        sendSnmpRequest(types, ipAddress, OID_SUPPLY_TYPE);
        sendSnmpRequest(capacities, ipAddress, OID_SUPPLY_CAPACITY);
        sendSnmpRequest(levels, ipAddress, OID_SUPPLY_LEVEL);

        JSONArray jsonSupplies = new JSONArray();

        for (int i = 0; i < descriptions.size(); i++) {
            // Type code 5 gives "ink" and code 21 gives "toner"; unknown codes give "other", which
            // is then dropped.
            String type = getType(Integer.parseInt(types.get(i)));

            if (isSupportedType(type)) {
                JSONObject jsonSupply = new JSONObject();
                String description = getDescription(descriptions.get(i));
                int level = Integer.parseInt(levels.get(i));

                if (level < 0) {
                    level = 0;
                }

                jsonSupply.put("description", description);
                jsonSupply.put("color", getColor(description));
                jsonSupply.put("type", type);
                jsonSupply.put("capacity", Integer.parseInt(capacities.get(i)));
                jsonSupply.put("level", level);
                jsonSupplies.put(jsonSupply);
                log(jsonSupply.toString());
            }
        }

        return jsonSupplies;
    }

    /**
     * Returns the stored messages and empties the store, writing only when there was something to
     * clear, so each message is handed out once.
     */
    public JSONArray getSavedMessagesAndClear() throws JSONException {
        JSONArray messages = getSavedMessages();

        if (messages.length() > 0) {
            saveMessages(new JSONArray());
        }

        return messages;
    }

    /**
     * Posts a notification that reopens the app's launch activity, bringing an existing instance
     * to the front rather than stacking a new one. A random request code keeps each PendingIntent
     * distinct, and FLAG_CANCEL_CURRENT replaces any earlier one with a matching intent and code.
     */
    public void sendNotification(String title, String text) throws JSONException {
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        int iconId = context.getApplicationInfo().icon;
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(text);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int requestId = new Random().nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestId, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).setContentTitle(title).
                setContentText(text).setContentIntent(contentIntent).setTicker(text).setSmallIcon(iconId).
                setLargeIcon(largeIcon).setAutoCancel(true).setStyle(bigTextStyle).build();

        // Post-decrement: this notification uses the current id and the next one gets one less.
        mNotificationManager.notify(notificationID--, notification);
        log(text);
    }

    /**
     * Stores the count in its own preferences file, then shows it on the launcher icon. apply
     * writes in the background. A ShortcutBadger exception reaches the caller only after the value
     * is stored.
     */
    public void setBadge(int count) throws ShortcutBadgeException {
        SharedPreferences settings = context.getSharedPreferences(BADGE_KEY, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("badge", count);
        editor.apply();
        ShortcutBadger.applyCount(context.getApplicationContext(), count);
    }

    public static void log(String text) {
        Log.d(LOG_KEY, text);
    }

    /**
     * Builds the JSON body in one of three shapes and posts it to webApiRoot plus the suffix. With
     * every optional argument null, the body is just language and country from mnsPostData. With
     * no event type but a ticket or reference id, it starts empty. With an event type, it starts
     * as a copy of mnsPostData plus eventType; the copy is made by reparsing its text, so the
     * shared static object is not changed. The ticket is URL-encoded as UTF-8.
     */
    private SimpleHttpResponse postData(String urlSuffix, String eventType, String ticket, UUID referenceId)
            throws JSONException, UnsupportedEncodingException, MalformedURLException, IOException {
        JSONObject postData;

        if (null == eventType && null == ticket && null == referenceId) {
            postData = new JSONObject();
            postData.put("hybridAppLang", mnsPostData.getString("language"));
            postData.put("hybridAppLoc", mnsPostData.getString("country"));
        } else if (null == eventType) {
            postData = new JSONObject();
        } else {
            postData = new JSONObject(mnsPostData.toString());
            postData.put("eventType", eventType);
        }

        if (null != ticket) {
            postData.put("ticket", URLEncoder.encode(ticket, ENCODING));
        }

        if (null != referenceId) {
            postData.put("referenceId", referenceId.toString());
        }

        // Uses a new client per call and returns the response whatever its status; callers check
        // the code.
        SimpleHttpClient httpClient = new DefaultSimpleHttpClient();
        SimpleHttpRequest request = new SimpleHttpRequest.Builder().setURL(new URL(webApiRoot + urlSuffix))
                .setMethod(SimpleHttpRequest.Method.POST).setContentType(SimpleHttpRequest.ContentType.JSON)
                .setContent(postData.toString()).setDoInput(true).build();
        log(request.toString());
        return httpClient.sendRequest(request);
    }

    /**
     * Sends one notification per message, titled with the configured app name and showing the
     * message's messageTitle. A message without that field throws and stops the loop.
     */
    private void sendMessageNotifications(JSONArray messages) throws JSONException {
        if (messages.length() > 0) {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                String title = appName;
                String text = message.getString("messageTitle");
                sendNotification(title, text);
            }
        }
    }

    /**
     * Messages use their own preferences file, separate from printers and configuration.
     */
    private SharedPreferences getMessages() {
        return context.getSharedPreferences(MESSAGES_KEY, Context.MODE_MULTI_PROCESS);
    }

    private JSONArray getSavedMessages() throws JSONException {
        String savedMessages = getMessages().getString("savedMessages", "[]");
        return new JSONArray(savedMessages);
    }

    private void saveMessages(JSONArray messages) {
        SharedPreferences preferences = getMessages();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("savedMessages", messages.toString());
        editor.commit();
    }

    /**
     * Reads the stored list, appends the new messages after the existing ones and writes it back
     * once; an empty batch writes nothing.
     */
    private void appendToSavedMessages(JSONArray messages) throws JSONException {
        if (messages.length() > 0) {
            JSONArray savedMessages = getSavedMessages();

            for (int i = 0; i < messages.length(); i++) {
                savedMessages.put(messages.get(i));
            }

            saveMessages(savedMessages);
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Adds to the stored count, e.g. a stored 2 plus 3 new messages sets 5. An increment of zero
     * leaves both the store and the icon untouched.
     */
    private void incrementBadge(int increment) throws ShortcutBadgeException {
        if (increment != 0) {
            int count = getBadgeCount() + increment;
            setBadge(count);
        }
    }

    private int getBadgeCount() {
        return context.getSharedPreferences(BADGE_KEY, 0).getInt("badge", 0);
    }

    /**
     * Assigns the three static fields only when mnsPostData is present. mnsPostData is set first,
     * so a missing appName or webApiRoot leaves the later fields at their earlier values while the
     * JSONException is just printed.
     */
    private void loadConfiguration(JSONObject configuration) {
        try {
            if (configuration.has("mnsPostData")) {
                mnsPostData = configuration.getJSONObject("mnsPostData");
                appName = configuration.getString("appName");
                webApiRoot = configuration.getString("webApiRoot");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the subtree under oid with SNMP v1 GETNEXT requests to UDP port 161 using the "public"
     * community, appending each value as a string to containerArray. Each request has a 1000 ms
     * timeout and 2 retries, so an unreachable host costs about three seconds before the walk ends
     * with an empty list. Values already gathered stay in the list if a later step throws.
     */
    private static void sendSnmpRequest(ArrayList<String> containerArray, String ipAddress, String oid) throws Exception {
        TransportMapping<UdpAddress> transport  = new DefaultUdpTransportMapping();
        Snmp snmp = null;

        try {
            transport.listen();
            CommunityTarget comtarget = new CommunityTarget();
            comtarget.setCommunity(new OctetString("public"));
            comtarget.setVersion(SnmpConstants.version1);
            comtarget.setAddress(new UdpAddress(ipAddress + "/" + 161));
            comtarget.setRetries(2);
            comtarget.setTimeout(1000);
            snmp = new Snmp(transport);
            OID targetOID = new OID(oid);
            PDU requestPDU = new PDU();
            requestPDU.add(new VariableBinding(targetOID));
            requestPDU.setType(PDU.GETNEXT);

            // walk the subtree until the agent answers with an OID outside of it
            while (true) {
                VariableBinding vb = null;
                ResponseEvent responseEvent = snmp.send(requestPDU, comtarget);
                PDU responsePDU = responseEvent.getResponse();

                if (responsePDU != null) {
                    vb = responsePDU.get(0);
                }

                // Ends on timeout, an error status, an OID outside the requested subtree, or an
                // exception value such as end of view.
                if (responsePDU == null ||
                        responsePDU.getErrorStatus() != 0 ||
                        vb.getOid() == null ||
                        vb.getOid().size() < targetOID.size() ||
                        targetOID.leftMostCompare(targetOID.size(), vb.getOid()) != 0 ||
                        Null.isExceptionSyntax(vb.getVariable().getSyntax())) {
                    break;
                } else if (vb.getOid().compareTo(targetOID) <= 0) {
                    break;
                }

                containerArray.add(vb.getVariable().toString());
                // The request id is cleared so the next send gets a new one, and the returned
                // binding becomes the starting point of the next GETNEXT.
                requestPDU.setRequestID(new Integer32(0));
                requestPDU.set(0, vb);
            }
        } finally {
            // Closing Snmp also closes the transport it was built on; otherwise the transport
            // opened by listen is closed here.
            if (snmp != null) {
                snmp.close();
            } else {
                transport.close();
            }
        }
    }

    /**
     * Values containing ':' are read as colon-separated hex bytes and turned into text, with
     * unprintable bytes shown as spaces and the ends trimmed. If parsing fails, the value is
     * returned unchanged.
     */
    private static String getDescription(String description) {
        if (description.contains(":")) {
            try {
                description = OctetString.fromHexString(description, ':').toASCII((char)32).trim();
            } catch (Exception e) {
                // do nothing
            }
        }

        return description;
    }
    /**
     * Example: "Tri-Color Ink" lower-cases to "tri-color ink", first matches "tri-color" and gives
     * "Tri-Color". With no match the result is "Unknown".
     */
    private static String getColor(String description) {
        String color = "unknown";
        String d = description.toLowerCase();

        for (String c : KNOWN_COLORS) {
            if (d.contains(c)) {
                color = c;
                break;
            }
        }

        return COLOR_MAP.get(color);
    }

    private static String getType(int typeCode) {
        String typeName;

        if (typeCode == TONER_CARTRIDGE_SUPPLY_TYPE) {
            typeName = KNOWN_SUPPLY_TYPES[2];
        } else {
            // Type codes start at 1, so code 1 is index 0; codes below 1 or past the table fall
            // back to "other".
            int index = typeCode - 1;

            if (index < 0 || index >= KNOWN_SUPPLY_TYPES.length) {
                typeName = KNOWN_SUPPLY_TYPES[0];
            } else {
                typeName = KNOWN_SUPPLY_TYPES[index];
            }
        }

        return typeName;
    }

    private static boolean isSupportedType(String type) {
        return Arrays.asList(SUPPORTED_SUPPLY_TYPES).contains(type);
    }

    /**
     * Milliseconds since the printer's ticketLastSent stamp, divided by 3,600,000 ms per hour,
     * e.g. 7,200,000 ms gives 2.0. A missing stamp counts from 0 and gives a very large value.
     */
    private static float hoursSinceLastTicketSent(JSONObject printer) throws JSONException {
        long previousTime = printer.optLong("ticketLastSent", 0);
        long currentTime = new Date().getTime();
        return ((float) currentTime - previousTime) / 3.6e6f;
    }
}
