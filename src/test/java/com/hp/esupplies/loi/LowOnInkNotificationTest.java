/*
 * Tests low-on-ink notifications at two levels. The first test finds the hourly periodic sync
 * registered for the app's account and runs it through AppDriver against SNMP printers served on
 * local ports. It expects notification 100 only after the port property points at the low printer.
 * The other tests call LOINotificationHelper.handlePrinterLevelsForNotifications directly with
 * printers built from parcels. They check that a printer still low is not notified twice, that a
 * good reading re-arms it, and that several low printers share one notification.
 */
package com.hp.esupplies.loi;

import static com.hp.esupplies.TestSupport.await;
import static com.hp.esupplies.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Parcel;

import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.R;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.start.AppDriver;
import com.hp.esupplies.supplyState.SNMP.SNMPRequestProcessor;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyLevelInfo;
import com.hp.esupplies.wifidiscover.NetworkPrintersDiscoveryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import stubs.printer.MdnsPrinter;
import stubs.printer.SnmpPrinter;

/**
 * A printer low on ink raises one notification that opens it; it is raised again only after the ink was fine.
 * The check runs as Android runs the hourly sync that the app's start schedules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class LowOnInkNotificationTest extends TestSupport.WebBeforeApp {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** No screen of the app is showing (else a toast replaces the notification). */
    @org.junit.Before
    public void inTheBackground() {
        com.hp.esupplies.application.Application.activityPaused();
    }

    private static CuratedPrinter printer(String id, int black, int cyan) {
        // The write order must match the order in which NetworkPrinter.CREATOR reads, and
        // setDataPosition(0) rewinds the parcel before reading. The black and cyan levels become
        // the printer's last supplies state, which is what the helper judges.
        Parcel p = Parcel.obtain();
        p.writeStringList(Collections.singletonList(id + "._pdl-datastream._tcp.local."));
        p.writeString(id);
        p.writeString("OfficeJet 6600");
        p.writeString("CZ155A");
        p.writeString("SN-" + id);
        p.setDataPosition(0);
        NetworkPrinter np = NetworkPrinter.CREATOR.createFromParcel(p);
        // The parcel is recycled once createFromParcel has read from it.
        p.recycle();
        np.updateLastSuppliesState(new SuppliesState("", Arrays.asList(
                new SupplyLevelInfo("black cartridge", "K", "ink", 0, 100, black),
                new SupplyLevelInfo("cyan cartridge", "C", "ink", 0, 100, cyan))));
        return new CuratedPrinter(np).setFriendlyName(id);
    }

    @Test
    public void theHourlySyncReadsTheSavedPrinterAndNotifiesOnlyWhenItIsLow() throws Exception {
        Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];
        // The authority registered by the app's start. PeriodicSync.period is in seconds, so 3600
        // is hourly.
        PeriodicSync hourly = ContentResolver.getPeriodicSyncs(account, "com.hp.esupplies.loi").get(0);
        assertEquals(3600, hourly.period);

        // The stand-in printer on Wi-Fi, saved among my printers: its magenta at 8 % (low) or 80 % (full).
        String mib = new String(SnmpPrinter.class.getResourceAsStream("/stubs/printer/snmp-mib.txt").readAllBytes(), StandardCharsets.UTF_8);
        SnmpPrinter low = SnmpPrinter.fromResource("snmp-mib.txt");
        // The same MIB with that one line's value changed from 8 to 80. The trailing newline makes
        // the match cover the whole value, so 8 cannot match inside a longer number.
        SnmpPrinter full = new SnmpPrinter(new ByteArrayInputStream(mib.replace(".9.1.3 int 8\n", ".9.1.3 int 80\n").getBytes(StandardCharsets.UTF_8)));
        // Port 0 lets each printer take a free port. The low one's port is kept aside while the
        // property first sends the app's SNMP requests to the full printer.
        int lowPort = low.start(0);
        System.setProperty(SNMPRequestProcessor.kPORT_PROPERTY, Integer.toString(full.start(0)));
        // Announced over mDNS on loopback so the discovery service made bindable below can find
        // the printer on the simulated Wi-Fi.
        MdnsPrinter mdns = new MdnsPrinter("Office [5F8A10]", "OfficeJet 6600", InetAddress.getByName("127.0.0.1"), 8080).start();
        AppDriver.onWifi();
        AppDriver driver = new AppDriver();
        driver.bindable(NetworkPrintersDiscoveryService.class);
        ICuratedPrinterList mine = AppServices.i().getCuratedPrinterList();
        await(mine.load());
        // The saved printer starts at 90 on both inks, so only the levels read over SNMP during
        // the sync decide whether to notify.
        await(mine.save(printer("Office [5F8A10]", 90, 90)));
        try {
            // The check service stops itself when done. Waiting for that means no notification is
            // a final outcome, not a pending one.
            Service check = driver.sync(hourly.account, hourly.authority).get(0);
            waitFor(() -> shadowOf(check).isStoppedBySelf());
            assertNull(shadowOf(nm).getNotification(100));

            // With the port moved to the low printer, the next sync reads 8, and the notification
            // must open that printer.
            System.setProperty(SNMPRequestProcessor.kPORT_PROPERTY, Integer.toString(lowPort));
            driver.sync(hourly.account, hourly.authority);
            Notification n = waitFor(() -> shadowOf(nm).getNotification(100));
            assertEquals("Office [5F8A10]", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("EXTRA_PRINTER_ID"));
        } finally {
            low.close();
            full.close();
            mdns.close();
            System.clearProperty(SNMPRequestProcessor.kPORT_PROPERTY);
        }
    }

    @Test
    public void lowPrinterIsNotifiedOnceAndTheNotificationOpensIt() {
        CuratedPrinter office = printer("office", 8, 60);
        LOINotificationHelper.handlePrinterLevelsForNotifications(Collections.singletonList(office), app);
        Notification n = shadowOf(nm).getNotification(100);
        assertNotNull(n);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION_OPEN_PRINTER, open.getAction());
        assertEquals("office", open.getStringExtra("EXTRA_PRINTER_ID"));
        assertEquals("Very low on ink", n.extras.getString(Notification.EXTRA_TITLE));

        // still low: no second notification
        nm.cancelAll();
        LOINotificationHelper.handlePrinterLevelsForNotifications(Collections.singletonList(printer("office", 8, 60)), app);
        assertNull(shadowOf(nm).getNotification(100));

        // refilled, then low again: notified again
        LOINotificationHelper.handlePrinterLevelsForNotifications(Collections.singletonList(printer("office", 90, 90)), app);
        assertNull(shadowOf(nm).getNotification(100));
        // After the good reading re-arms the printer, cyan at 15 gives the milder title, where
        // black at 8 gave Very low on ink.
        LOINotificationHelper.handlePrinterLevelsForNotifications(Collections.singletonList(printer("office", 90, 15)), app);
        assertEquals("Low on ink", shadowOf(nm).getNotification(100).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void severalLowPrintersShareOneNotificationAndPrintersWithoutLOIAreLeftOut() {
        CuratedPrinter home = printer("home", 15, 60);
        // With LOI disabled, this printer is left out even at 5 on both inks.
        CuratedPrinter quiet = printer("quiet", 5, 5).setLOIEnabled(false);
        LOINotificationHelper.handlePrinterLevelsForNotifications(Arrays.asList(printer("office", 8, 60), home, quiet), app);
        Notification n = shadowOf(nm).getNotification(100);
        // A no-break space in the subtext is turned into a plain space before comparing. The count
        // is 2 because the quiet printer is excluded.
        assertEquals("2 printers low on ink", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString().replace('\u00A0', ' '));
        assertEquals("office", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("EXTRA_PRINTER_ID"));
    }
}
