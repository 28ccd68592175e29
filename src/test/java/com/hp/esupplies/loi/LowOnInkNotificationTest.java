package com.hp.esupplies.loi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.hp.esupplies.MainActivity;
import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** A printer low on ink raises one notification that opens it; it is raised again only after the ink was fine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class LowOnInkNotificationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** No screen of the app is showing (else a toast replaces the notification). */
    @org.junit.Before
    public void inTheBackground() {
        com.hp.esupplies.application.Application.activityPaused();
    }

    private static CuratedPrinter printer(String id, int black, int cyan) {
        Parcel p = Parcel.obtain();
        p.writeStringList(Collections.singletonList(id + "._pdl-datastream._tcp.local."));
        p.writeString(id);
        p.writeString("OfficeJet 6600");
        p.writeString("CZ155A");
        p.writeString("SN-" + id);
        p.setDataPosition(0);
        NetworkPrinter np = NetworkPrinter.CREATOR.createFromParcel(p);
        p.recycle();
        np.updateLastSuppliesState(new SuppliesState("", Arrays.asList(
                new SupplyLevelInfo("black cartridge", "K", "ink", 0, 100, black),
                new SupplyLevelInfo("cyan cartridge", "C", "ink", 0, 100, cyan))));
        return new CuratedPrinter(np).setFriendlyName(id);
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
        LOINotificationHelper.handlePrinterLevelsForNotifications(Collections.singletonList(printer("office", 90, 15)), app);
        assertEquals("Low on ink", shadowOf(nm).getNotification(100).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void severalLowPrintersShareOneNotificationAndPrintersWithoutLOIAreLeftOut() {
        CuratedPrinter home = printer("home", 15, 60);
        CuratedPrinter quiet = printer("quiet", 5, 5).setLOIEnabled(false);
        LOINotificationHelper.handlePrinterLevelsForNotifications(Arrays.asList(printer("office", 8, 60), home, quiet), app);
        Notification n = shadowOf(nm).getNotification(100);
        assertEquals("2 printers low on ink", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString().replace('\u00A0', ' '));
        assertEquals("office", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("EXTRA_PRINTER_ID"));
    }
}
