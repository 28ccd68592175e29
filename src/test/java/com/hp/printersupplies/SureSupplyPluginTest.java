package com.hp.printersupplies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.hp.esupplies.TestSupport;
import com.hp.printersupplies.backgroundservice.SureSupplyService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.printer.LedmPrinter;
import stubs.printer.MdnsPrinter;
import stubs.printer.SnmpPrinter;

/**
 * The Cordova MainActivity with SureSupplyPlugin (res/xml/config.xml), each action sent through its
 * plugin manager as the web app's cordova.exec does and answered through the bridge's message queue
 * (read with the prompt bridge's gap_init and gap_poll); the stand-in printer (mDNS, LEDM, SNMP on
 * 127.0.0.1) and the web API stand-in answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SureSupplyPluginTest {
    /**
     * The start page reported to the WebView client callbacks in setUp and passed with every
     * prompt.
     */
    private static final String PAGE = "file:///android_asset/www/index.html";
    /**
     * Appended to the SNMP data in setUp and expected back as the found printer's serialNumber, so
     * both sides follow this one value.
     */
    private static final String SERIAL = "CN48L1P0QZ";

    @Rule
    public final TestSupport.Web web = new TestSupport.Web();
    private String webApiRoot;
    private LedmPrinter ledm;
    private SnmpPrinter snmp;
    private MdnsPrinter mdns;
    private MainActivity activity;
    private WebView webView;
    private CordovaWebView appView;
    /**
     * Bridge secret returned by gap_init. Every gap_poll must carry it, so no exec can run before
     * setUp has set it.
     */
    private int secret;
    /**
     * Counter behind the callback ids: the first exec in a test uses SureSupplyPlugin1, the next
     * SureSupplyPlugin2, so each answer can be told apart.
     */
    private int nextCallback;
    /**
     * Answers by callback id, each as {status, payload}. decode fills it with whatever the queue
     * held, and exec removes only its own id, so answers for other ids stay until they are asked
     * for.
     */
    private final Map<String, String[]> answers = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        webApiRoot = web.base() + "/webapi.example/api/";
        ledm = LedmPrinter.standard(LedmPrinter.Behaviour.LEDM).start();
        // The Printer MIB data of the SNMP side, plus the printer's serial number (prtGeneralSerialNumber).
        snmp = new SnmpPrinter(new SequenceInputStream(SnmpPrinter.class.getResourceAsStream("/stubs/printer/snmp-mib.txt"),
                new ByteArrayInputStream(("\n1.3.6.1.2.1.43.5.1.1.17.1 str " + SERIAL + "\n").getBytes(StandardCharsets.UTF_8))));
        snmp.start(161);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        // The Cordova view behind the WebView, whose plugin manager exec drives.
        appView = ((SystemWebView) webView).getCordovaWebView();
        // What the WebView reports while the start page loads, then cordova.js's bridge start.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        // An empty message with gap_init:0 asks the bridge to start. The reply is parsed as an
        // int, so a null or non-numeric reply fails setUp with NumberFormatException.
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    @After
    public void tearDown() {
        if (mdns != null) mdns.close();
        System.clearProperty("net.mdns.interface");
        if (snmp != null) snmp.close();
        if (ledm != null) ledm.close();
    }

    /** Sends an action as cordova.exec does and waits for its answer: {"S" or "F", payload}. */
    private String[] exec(String action, Object... args) throws Exception {
        String callbackId = "SureSupplyPlugin" + (++nextCallback);
        // The arguments travel as a JSON array string, as cordova.exec sends them. For example,
        // exec("GetSupplies") with no arguments sends "[]".
        appView.getPluginManager().exec("SureSupplyPlugin", action, callbackId, new JSONArray(args).toString());
        // The answer can come after the plugin manager returns, so the queue is polled every 20 ms
        // for up to 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!answers.containsKey(callbackId) && System.currentTimeMillis() < end) {
            // Each poll returns the messages queued since the last one; decode takes a null reply
            // as no messages.
            decode(prompt("0", "gap_poll:" + secret));
            Thread.sleep(20);
        }
        // On timeout the test fails here, naming the action, instead of returning null.
        assertTrue(action + " answered", answers.containsKey(callbackId));
        return answers.remove(callbackId);
    }

    private String prompt(String message, String defaultValue) {
        String[] answer = new String[1];
        // The receiver stores the text the chrome client confirms with. prompt relies on
        // onJsPrompt confirming before it returns; otherwise prompt returns null.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, message, defaultValue, result);
        return answer[0];
    }

    /** The bridge's packed messages: "length message" each; a message is status, keep, code, id, payload. */
    private void decode(String packed) {
        int at = 0;
        // Parsing stops at the end of the text or at a '*'; nothing after a '*' is read.
        while (packed != null && at < packed.length() && packed.charAt(at) != '*') {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            String[] parts = message.split(" ", 3);
            // A leading s marks a string and is stripped, N becomes null, and any other encoding
            // is kept as written, so JSON object or array payloads reach callers as their JSON
            // text.
            String payload = parts[2].startsWith("s") ? parts[2].substring(1) : parts[2].equals("N") ? null : parts[2];
            // The status is the message's first character, S or F. A later message for the same id
            // replaces an earlier one.
            answers.put(parts[1], new String[] {message.substring(0, 1), payload});
        }
    }

    /**
     * Sends SetConfiguration with the current webApiRoot and requires it to succeed.
     */
    private void configure() throws Exception {
        JSONObject configuration = new JSONObject().put("appName", "Printer Supplies").put("webApiRoot", webApiRoot)
                .put("mnsPostData", new JSONObject().put("language", "en").put("country", "US"));
        assertEquals("S", exec("SetConfiguration", configuration)[0]);
    }

    /**
     * A fresh SureSupplyUtilities on the activity, through which the tests read and write what the
     * plugin stores.
     */
    private SureSupplyUtilities utils() {
        return new SureSupplyUtilities(activity);
    }

    @Test
    public void startPageLoadsCordovaJsWhoseBridgeThisTestPlays() throws Exception {
        // cordova.js comes from cordova-android into the built assets; it starts the bridge with gap_init.
        assertTrue(new String(activity.getAssets().open("www/index.html").readAllBytes(), StandardCharsets.UTF_8).contains("<script src=\"cordova.js\">"));
        // The quoted 'gap_init:' literal shows that cordova.js sends the same prompt that setUp
        // imitates.
        assertTrue(new String(activity.getAssets().open("www/cordova.js").readAllBytes(), StandardCharsets.UTF_8).contains("'gap_init:'"));
    }

    @Test
    public void setConfigurationIsStoredAndPrinterCacheIsDownloadedOnceThenRebuilt() throws Exception {
        configure();
        // The saved value is read back through a new SureSupplyUtilities, not taken from the
        // plugin's answer.
        assertEquals(webApiRoot, utils().getSavedConfiguration().getString("webApiRoot"));

        JSONObject cache = new JSONObject(exec("GetPrinterCache", false)[1]);
        assertEquals(3, cache.getJSONArray("printers").length());
        assertEquals("HP Stand-in Inkjet", cache.getJSONArray("printers").getJSONObject(0).getString("name"));
        assertTrue(new File(activity.getFilesDir(), "SureSupplyPrinterCache.zip").exists());

        // Without the web API the cache comes from its file; a rebuild needs the web API again.
        web.stop();
        // Compared as strings, so the cache read from the file must match the downloaded one in
        // key order too.
        assertEquals(cache.toString(), new JSONObject(exec("GetPrinterCache", false)[1]).toString());
        assertEquals("F", exec("GetPrinterCache", true)[0]);
        web.start();
    }

    @Test
    public void webApiOnPlainHttpWhoseAddressHoldsHttpsIsReached() throws Exception {
        // Served over plain http. The path segment https must not make the plugin switch to https.
        webApiRoot = web.base() + "/webapi.example/https/api/";
        configure();
        String[] answer = exec("GetPrinterCache", true);
        assertEquals("S", answer[0]);
        assertEquals(3, new JSONObject(answer[1]).getJSONArray("printers").length());
    }

    @Test
    public void getPrintersFindsTheStandInAndAddNotifyRemoveChangeTheSavedPrinters() throws Exception {
        configure();
        mdns = new MdnsPrinter("HP Stand-in Inkjet [5F8A10]", "hp stand-in inkjet", InetAddress.getByName("127.0.0.1"), LedmPrinter.LEDM_PORT)
                .txt("UUID", "1c852a4d-b800-1f08-abcd-3863bb5f8a10").start();
        // jmdns's own settings: browse on loopback, on the stand-in's mDNS port.
        System.setProperty("net.mdns.interface", "127.0.0.1");
        // System.setProperty throws NullPointerException if esupplies.mdns.port is not set for the
        // test run.
        System.setProperty("net.mdns.port", System.getProperty("esupplies.mdns.port"));

        JSONArray printers = new JSONArray(exec("GetPrinters")[1]);
        assertEquals(1, printers.length());
        JSONObject printer = printers.getJSONObject(0);
        assertEquals("HP Stand-in Inkjet", printer.getString("name"));
        assertEquals("127.0.0.1", printer.getString("ip"));
        assertEquals("1c852a4d-b800-1f08-abcd-3863bb5f8a10", printer.getString("uuid"));
        assertEquals(SERIAL, printer.getString("serialNumber"));

        // Added once, stored at once; its usage ticket's send time is stored once the ticket reached the web API.
        assertEquals("S", exec("AddPrinter", "127.0.0.1")[0]);
        assertEquals(1, utils().getSavedPrinters().length());
        // Waits up to a minute for ticketLastSent before adding again. The second add then shows
        // that a duplicate keeps one entry, with its ticketLastSent and notify intact.
        long end = System.currentTimeMillis() + 60000;
        while (!utils().getSavedPrinters().getJSONObject(0).has("ticketLastSent") && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("S", exec("AddPrinter", "127.0.0.1")[0]);
        JSONArray saved = utils().getSavedPrinters();
        assertEquals(1, saved.length());
        // notify is true after AddPrinter without ever being set.
        assertTrue(saved.getJSONObject(0).getBoolean("notify"));
        assertTrue(saved.getJSONObject(0).has("ticketLastSent"));

        assertEquals("S", exec("SetPrinterNotifySetting", "127.0.0.1", false)[0]);
        assertFalse(utils().getSavedPrinters().getJSONObject(0).getBoolean("notify"));
        // Removing an address that is not saved still succeeds and leaves the list as it was.
        assertEquals("S", exec("RemovePrinter", "127.0.0.9")[0]);
        assertEquals(1, utils().getSavedPrinters().length());
        assertEquals("S", exec("RemovePrinter", "127.0.0.1")[0]);
        assertEquals(0, utils().getSavedPrinters().length());
    }

    @Test
    public void getSuppliesReturnsTheStandInsInkLevels() throws Exception {
        JSONArray supplies = new JSONArray(exec("GetSupplies", "127.0.0.1")[1]);
        // The waste ink unit is not a supported type.
        assertEquals(4, supplies.length());
        String[] colors = {"Black", "Cyan", "Magenta", "Yellow"};
        // Magenta at 8 is the level the service test later reports as VERY_LOW.
        int[] levels = {62, 35, 8, 91};
        for (int i = 0; i < 4; i++) {
            JSONObject supply = supplies.getJSONObject(i);
            assertEquals(colors[i], supply.getString("color"));
            assertEquals(levels[i], supply.getInt("level"));
            assertEquals("ink cartridge", supply.getString("type"));
            assertEquals(100, supply.getInt("capacity"));
        }
    }

    @Test
    public void badArgumentAnswersWithError() throws Exception {
        // Without the address argument the plugin answers F with a non-null message instead of
        // leaving the call unanswered.
        String[] answer = exec("GetSupplies");
        assertEquals("F", answer[0]);
        assertNotNull(answer[1]);
    }

    @Test
    public void serviceWorkRunsOnceNotifiesAndStoresMessagesThatGetMnsMessagesHandsOverOnce() throws Exception {
        configure();
        // The printer is saved directly with notify true, without AddPrinter, so the service has
        // exactly one printer to check.
        utils().savePrinters(new JSONArray().put(new JSONObject().put("name", "HP Stand-in Inkjet").put("ip", "127.0.0.1").put("notify", true)));
        // The launcher the notifications open.
        ComponentName launcher = new ComponentName(activity, MainActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without this filter the package manager resolves no launcher activity for the
        // notifications to open.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // startCommand(0, 1) passes no flags and start id 1. The result is waited for below
        // because it is set after startCommand returns.
        SureSupplyService service = Robolectric.buildService(SureSupplyService.class).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 60000;
        while (service.getLatestResult() == null && System.currentTimeMillis() < end) Thread.sleep(50);
        assertNotNull(service.getLatestResult());

        JSONObject printer = utils().getSavedPrinters().getJSONObject(0);
        assertTrue(printer.has("ticketLastSent"));
        // Only Magenta, at 8, is recorded, with type VERY_LOW.
        JSONArray notified = printer.getJSONArray("notifications");
        assertEquals(1, notified.length());
        assertEquals("Magenta", notified.getJSONObject(0).getString("color"));
        assertEquals("VERY_LOW", notified.getJSONObject(0).getString("type"));
        List<Notification> notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, notifications.size());

        // Within 24 hours the same level notifies nothing, and the web API builds no message twice.
        service.runOnce();
        // The count stays at two after the second run.
        assertEquals(2, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());

        JSONArray messages = new JSONArray(exec("GetMnsMessages")[1]);
        assertEquals(1, messages.length());
        assertEquals("HP Stand-in Inkjet: cartridge 951 is at 8%, time to order", messages.getJSONObject(0).getString("messageTitle"));
        assertTrue(messages.getJSONObject(0).has("dateReceived"));
        // The second call gets an empty array, because the stored messages are handed over only
        // once.
        assertEquals("[]", exec("GetMnsMessages")[1]);
        // Destroyed by hand, since the controller from buildService is not kept.
        service.onDestroy();
    }
}
