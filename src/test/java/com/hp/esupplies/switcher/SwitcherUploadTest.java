/*
 * Builds an SFSPrinterController from an SFSRCollector whose resolver always returns loopback, a
 * SwitcherWebClient over DefaultSimpleHttpClient, and the app preferences, and runs checkPrinter
 * against a locally served LedmPrinter. A supported printer's model, serial and supplies must
 * reach the switcher service, with the check time stored under the printer's ID. A second check an
 * hour later sends nothing, and one 25 hours later sends again. A printer without LEDM yields no
 * SFSR, no report and no stored time. The last case checks that the alarm handler schedules
 * SwitcherService's check-printer-list action hourly.
 */
package com.hp.esupplies.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.text.format.DateUtils;

import com.hp.esupplies.ILocalPreferenceManager;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.switcher.client.SwitcherWebClient;
import com.hp.esupplies.switcher.data.SFSRCollector;
import com.hp.esupplies.util.http.DefaultSimpleHttpClient;
import com.hp.esupplies.wifidiscover.NetworkPrinterAddressResolver;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.AndroidUrlConnector;
import stubs.SwitcherUsageService;
import stubs.printer.LedmPrinter;

/**
 * The background check of one printer, as SwitcherService runs it: SFSRCollector reads the stand-in
 * printer over LEDM, SwitcherWebClient posts the SFSR to the switcher stand-in, at most once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitcherUploadTest {
    /**
     * A fixed time in epoch milliseconds is passed to checkPrinter as the current time, so the
     * daily limit is tested without the real clock.
     */
    private static final long NOW = 1_800_000_000_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SwitcherUsageService switcher = new SwitcherUsageService();
    @Rule
    public final TestSupport.Web services = new TestSupport.Web().host("switcher.vendor.example", switcher);
    private LedmPrinter printer;
    private ILocalPreferenceManager preferences;
    private SFSPrinterController controller;
    private INetworkPrinter networkPrinter;

    /** Discovery's resolver, answering with the address the stand-in printer listens on. */
    private static final class LoopbackResolver extends NetworkPrinterAddressResolver {
        LoopbackResolver(Context context) {
            super(context);
        }

        @Override
        public InetAddress[] resolve(INetworkPrinter printer, long timeout) {
            // The collector has to reach the printer even though the first address in the list is
            // null.
            return new InetAddress[]{null, InetAddress.getLoopbackAddress()};
        }
    }

    @Before
    public void setUp() throws Exception {
        // Installed before anything opens a URL and removed again in tearDown.
        AndroidUrlConnector.install();
        try {
            // The exception is swallowed so every test after the first reuses the container
            // already built.
            AppServices.init(context);
        } catch (RuntimeException alreadyInitialized) {
            // one container per process
        }
        preferences = AppServices.i().getLocalPreferenceManager();
        controller = new SFSPrinterController(new SFSRCollector(context, new LoopbackResolver(context)),
                new SwitcherWebClient(new DefaultSimpleHttpClient()), preferences);
        // Fields are written in the order NetworkPrinter.CREATOR reads them; the ID
        // "printer-ledm-1" is the key under which the last update time is stored, and the serial
        // is the one the report must carry.
        Parcel parcel = Parcel.obtain();
        parcel.writeStringList(Collections.singletonList("HP Stand-in Inkjet._pdl-datastream._tcp.local."));
        parcel.writeString("printer-ledm-1");
        parcel.writeString("HP Stand-in Inkjet");
        parcel.writeString("A7F64A");
        parcel.writeString("CN48L1P0QZ");
        // Rewinds the parcel so createFromParcel starts reading at the first field.
        parcel.setDataPosition(0);
        networkPrinter = NetworkPrinter.CREATOR.createFromParcel(parcel);
        parcel.recycle();
    }

    @After
    public void tearDown() {
        if (printer != null) {
            printer.close();
        }
        AndroidUrlConnector.uninstall();
    }

    @Test
    public void sendsPrinterSfsrToSwitcherOncePerDay() throws Exception {
        printer = LedmPrinter.standard(LedmPrinter.Behaviour.LEDM).start();

        // true means a report was sent for this printer.
        assertTrue(controller.checkPrinter(networkPrinter, NOW));

        List<SwitcherUsageService.Report> reports = switcher.reports();
        assertEquals(1, reports.size());
        assertEquals("HP Stand-in Inkjet", reports.get(0).model);
        assertEquals("CN48L1P0QZ", reports.get(0).serial);
        assertEquals(4, reports.get(0).supplies.size());
        // Each supply entry is an array whose first element is the model ID and second the level.
        assertEquals("950XL", reports.get(0).supplies.get(0)[0]);
        assertEquals("62", reports.get(0).supplies.get(0)[1]);
        assertEquals(NOW, preferences.getSwitcherLastUpdateTime("printer-ledm-1"));
        // within a day nothing more is sent; after a day it is sent again
        assertFalse(controller.checkPrinter(networkPrinter, NOW + 60 * 60 * 1000L));
        assertEquals(1, switcher.reports().size());
        assertTrue(controller.checkPrinter(networkPrinter, NOW + 25 * 60 * 60 * 1000L));
        assertEquals(2, switcher.reports().size());
    }

    @Test
    public void unsupportedPrinterSendsNothingAndIsRetried() throws Exception {
        printer = LedmPrinter.standard(LedmPrinter.Behaviour.NOT_LEDM).start();
        SFSRCollector collector = new SFSRCollector(context, new LoopbackResolver(context));

        // A printer that does not speak LEDM yields no SFSR at all.
        assertNull(collector.loadSFSR(networkPrinter));
        assertFalse(controller.checkPrinter(networkPrinter, NOW));
        assertTrue(switcher.reports().isEmpty());
        // 0 means nothing was ever recorded, so the next check tries this printer again.
        assertEquals(0, preferences.getSwitcherLastUpdateTime("printer-ledm-1"));
    }

    @Test
    public void alarmSchedulesHourlyCheckOfAllPrinters() {
        new SwitcherServiceAlarmHandler(context).ensureAlarmIsSet();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent check = null;
        long interval = 0;
        // Keeps the alarm whose intent targets SwitcherService, taking its repeat interval along
        // with it; other alarms are ignored.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && SwitcherService.class.getName().equals(intent.getComponent().getClassName())) {
                check = intent;
                interval = alarm.getIntervalMs();
            }
        }
        assertEquals(SwitcherService.ACTION_CHECK_PRINTER_LIST, check.getAction());
        // The check repeats every hour.
        assertEquals(DateUtils.HOUR_IN_MILLIS, interval);
    }
}
