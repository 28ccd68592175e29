package com.hp.esupplies.wifidiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.hp.esupplies.CatalogTestApp;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrintersStorage;
import com.hp.esupplies.supplyState.SNMP.SNMPRequestProcessor;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observer;
import stubs.printer.MdnsPrinter;
import stubs.printer.SnmpPrinter;

/**
 * A printer known from before (its services only: no host, or a host record past its time, as after
 * a restart) is refreshed over mDNS before its levels are read; one that is gone ends in an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CatalogTestApp.class)
public class StoredPrinterRefreshTest {
    /**
     * Serves as the mDNS instance name, the printer id in the parcel and the storage key, so all
     * three agree.
     */
    private static final String NAME = "HP Officejet 6500 E709a [7C1D22]";

    private MdnsPrinter mMdns;
    private SnmpPrinter mSnmp;
    private ServiceController<NetworkPrintersDiscoveryService> mService;
    /**
     * Keeps only the first outcome, because compareAndSet stops a later value or error from
     * replacing it. It must be reset to null before a second retrieve.
     */
    private final AtomicReference<Object> mOutcome = new AtomicReference<>();

    @Before
    public void start() throws Exception {
        mSnmp = SnmpPrinter.fromResource("snmp-mib.txt");
        // start(0) picks a free port, which reaches the SNMP client through the system property.
        System.setProperty(SNMPRequestProcessor.kPORT_PROPERTY, Integer.toString(mSnmp.start(0)));
        mMdns = new MdnsPrinter(NAME, "HP Officejet 6500 E709a", InetAddress.getByName("127.0.0.1"), 8080).start();
        // Only created, not bound; the tests call its methods directly.
        mService = Robolectric.buildService(NetworkPrintersDiscoveryService.class).create();
    }

    @After
    public void stop() {
        mService.destroy();
        mMdns.close();
        mSnmp.close();
        System.clearProperty(SNMPRequestProcessor.kPORT_PROPERTY);
    }

    /** The printer as a parcel brings it: its services, id, model and part number, no host. */
    private static NetworkPrinter knownPrinter() {
        // Fields are written in the order NetworkPrinter.CREATOR reads them: service names, id,
        // model, part number, and null for the host.
        Parcel p = Parcel.obtain();
        p.writeStringList(Arrays.asList(NAME + "._ipp._tcp.local.", NAME + "._pdl-datastream._tcp.local."));
        p.writeString(NAME);
        p.writeString("HP Officejet 6500 E709a");
        p.writeString("A7F64A");
        p.writeString(null);
        // Rewinds so that CREATOR reads from the start.
        p.setDataPosition(0);
        NetworkPrinter printer = NetworkPrinter.CREATOR.createFromParcel(p);
        p.recycle();
        return printer;
    }

    private void retrieve(INetworkPrinter printer) {
        mService.get().retrieveSupplyStateFor(printer).subscribe(new Observer<INetworkPrinter>() {
            @Override public void onNext(INetworkPrinter p) { mOutcome.compareAndSet(null, p); }
            @Override public void onError(Throwable e) { mOutcome.compareAndSet(null, e); }
            @Override public void onCompleted() { }
        });
    }

    private Object await() throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling the main looper each time so results posted
        // there are delivered.
        for (long end = System.currentTimeMillis() + 20000; mOutcome.get() == null; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mOutcome.get();
    }

    @Test
    public void knownPrinterIsRefreshedThenItsLevelsReadAndKept() throws Exception {
        NetworkPrinter printer = knownPrinter();
        assertNull(printer.getHostName());
        retrieve(printer);
        // The outcome equals the printer passed in. The checks below read that same object, so the
        // refresh updated it in place.
        assertEquals(printer, await());

        assertEquals(mMdns.hostName(), printer.getHostName());
        Map<String, Integer> levels = new TreeMap<>();
        // TreeMap sorts by supply name, so the string comparison does not depend on the order of
        // the reads.
        for (SupplyLevelInfo sli : printer.getLastSuppliesState().getLevelsInfo()) levels.put(sli.getSupplyName(), sli.getCurrentLevel());
        assertEquals("{black ink HP 950XL=62, cyan ink HP 951=35, magenta ink HP 951=8, yellow ink HP 951=91}", levels.toString());

        // As after a restart: a fresh storage gives it back with its host and levels, the host
        // record's time unknown, so the next read refreshes it again.
        NetworkPrinter restored = null;
        // The storage write is asynchronous, so the read is retried for up to 5 s until the
        // printer and its levels are there.
        for (long end = System.currentTimeMillis() + 5000; restored == null || restored.getLastSuppliesState() == null; Thread.sleep(20)) {
            assertTrue("not stored", System.currentTimeMillis() < end);
            restored = new NetworkPrintersStorage().readStoredPrinter(mService.get(), NAME);
        }
        assertEquals(mMdns.hostName(), restored.getHostName());
        // The restored printer has expiration 0; after the second retrieve it is positive, which
        // shows a new refresh set it.
        assertEquals(0, restored.getExpirationTime());
        assertEquals(4, restored.getLastSuppliesState().getLevelsInfo().size());
        // Clears the first outcome so that await waits for the second retrieve.
        mOutcome.set(null);
        retrieve(restored);
        assertEquals(restored, await());
        assertTrue(restored.getExpirationTime() > 0);
    }

    @Test
    public void vanishedPrinterEndsInAnErrorAfterTheRefreshTimesOut() throws Exception {
        // Closing the announcer before retrieve leaves nothing to answer the refresh.
        mMdns.close();
        retrieve(knownPrinter());
        // About 300 ms of real time with the looper idled, which is too short for the refresh to
        // give up, so no outcome exists yet.
        for (int i = 0; i < 15; i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        assertNull(mOutcome.get());
        // past the 10 s the loader gives the refresh
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Any Exception subclass passes; the test does not fix the error type.
        assertTrue(await() instanceof Exception);
    }
}
