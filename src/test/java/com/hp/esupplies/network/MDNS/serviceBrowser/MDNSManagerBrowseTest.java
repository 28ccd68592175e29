/*
 * Runs a full MDNSManager over a real multicast socket channel on loopback, against MdnsPrinter
 * responders; two printers give four services, one per service type each. Each test starts its
 * printers, then browse builds and runs the manager. await polls collections that the listener
 * fills from the manager's threads, which is why they are concurrent. Timed behaviour, such as
 * address-resolve expiry and dropping a printer that stops answering, is driven by advancing
 * Robolectric's system clock and then calling startServiceBrowser to wake the sender. tearDown
 * stops the manager and closes every printer so no responder answers into the next test.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.hp.esupplies.network.MDNS.MulticastSocketChannel;
import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.printer.MdnsPrinter;

/** Browsing through MDNSManager on the loopback interface, against the stand-in printers. */
@RunWith(RobolectricTestRunner.class)
public class MDNSManagerBrowseTest {
    /**
     * The two service types whose instances the tests look up.
     */
    private static final String IPP = INetworkService.kIPP_TCP_SERVICE_TYPE, PDL = INetworkService.kPDL_DATASTREAM_SERVICE_TYPE;

    /**
     * Every printer started is kept so tearDown can close each one.
     */
    private final List<MdnsPrinter> printers = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the full service name, so a service reported again replaces its entry and the size
     * counts distinct services.
     */
    private final Map<String, INetworkService> found = new ConcurrentHashMap<>();
    private final List<INetworkService> lost = new CopyOnWriteArrayList<>();
    /**
     * batches counts answer batches begun, which shows that an answer was processed; stops counts
     * the manager's stop reports.
     */
    private final AtomicInteger batches = new AtomicInteger(), stops = new AtomicInteger();
    private MDNSManager manager;

    private final IMDNSServiceBrowseListener listener = new IMDNSServiceBrowseListener() {
        @Override public void MDNSAnswerDidStart() { batches.incrementAndGet(); }
        @Override public void MDNSServiceDidFound(INetworkService aService) { found.put(aService.getName(), aService); }
        @Override public void MDNSAnswerDidFinish() { }
        @Override public void MDNSServicesDidLost(Collection<? extends INetworkService> aServices) { lost.addAll(aServices); }
    };

    /**
     * The responder starts before any browse so the first query is answered; each printer gets its
     * own loopback address, which its host name later resolves to.
     */
    private MdnsPrinter printer(String name, String model, String address, int port) throws Exception {
        MdnsPrinter p = new MdnsPrinter(name, model, InetAddress.getByName(address), port).start();
        printers.add(p);
        return p;
    }

    private void browse() {
        // The listener is set after run and before startServiceBrowser, so it is in place for the
        // first answers.
        manager = new MDNSManager(new MulticastSocketChannel(RuntimeEnvironment.getApplication()), new MDNSManager.IStatusListener() {
            @Override public void MDNSManagerDidStart(MDNSManager aManager) { }
            @Override public void MDNSManagerDidStop(MDNSManager aManager) { stops.incrementAndGet(); }
        });
        manager.run();
        manager.setServiceBrowseListener(listener);
        manager.startServiceBrowser();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails, naming what was awaited, once 10 seconds of
        // System.currentTimeMillis have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    @After
    public void tearDown() {
        // manager stays null if a test failed before browse.
        if (manager != null) manager.stop();
        for (MdnsPrinter p : printers) p.close();
    }

    @Test
    public void browseFindsEachPrinterWithHostPortTxtAndAddress() throws Exception {
        MdnsPrinter a = printer("HP Officejet 6600 [A1B2C3]", "HP Officejet 6600", "127.0.0.1", 8631);
        MdnsPrinter b = printer("HP ENVY 4500 series [D4E5F6]", "HP ENVY 4500 series", "127.0.0.2", 9100);
        browse();
        await("four services", () -> found.size() == 4);

        // instanceName gives the full name the manager reports, while getShortName is the instance
        // part alone.
        INetworkService ipp = found.get(a.instanceName(IPP));
        assertEquals("HP Officejet 6600 [A1B2C3]", ipp.getShortName());
        assertEquals(IPP, ipp.getType());
        assertEquals(a.hostName(), ipp.getServiceInfo().getHost());
        assertEquals(8631, ipp.getServiceInfo().getPort());
        assertEquals("HP Officejet 6600", ipp.getDiscoveryInfo().getData().get("ty"));
        assertEquals("ipp/print", ipp.getDiscoveryInfo().getData().get("rp"));
        INetworkService pdl = found.get(b.instanceName(PDL));
        assertEquals(b.hostName(), pdl.getServiceInfo().getHost());
        // Each printer has its own host name, so the PDL record points at b's host, not a's.
        assertNotEquals(a.hostName(), b.hostName());
        assertEquals(9100, pdl.getServiceInfo().getPort());
        assertEquals("(HP ENVY 4500 series)", pdl.getDiscoveryInfo().getData().get("product"));

        AtomicReference<InetAddress[]> resolved = new AtomicReference<>();
        manager.sheduleResolveAddress(b.hostName(), new IMDNSAddressResolveListener() {
            @Override public void MDNSHostAddressDidResolve(String aHostName, InetAddress[] anAddresses) { resolved.set(anAddresses); }
            @Override public void MDNSHostAddressDidResolveTimeoutDidExpire(String aHostName) { }
        }, 5000);
        await("address", () -> resolved.get() != null);
        assertArrayEquals(new InetAddress[] {InetAddress.getByName("127.0.0.2")}, resolved.get());

        // as the app stops a browse: both threads end, the receiver's and the idle sender's, and
        // the manager reports one stop
        manager.stopServiceBrowser();
        manager.stop();
        await("receiver and sender stopped", () -> stops.get() == 1);
    }

    @Test
    public void addressOfAHostNobodyAnswersExpiresAfterItsTimeout() throws Exception {
        printer("HP Officejet 6600 [A1B2C3]", "HP Officejet 6600", "127.0.0.1", 8631);
        browse();
        AtomicReference<String> expired = new AtomicReference<>();
        manager.sheduleResolveAddress("gone.local.", new IMDNSAddressResolveListener() {
            @Override public void MDNSHostAddressDidResolve(String aHostName, InetAddress[] anAddresses) { expired.set("resolved"); }
            @Override public void MDNSHostAddressDidResolveTimeoutDidExpire(String aHostName) { expired.set(aHostName); }
        }, 3000);
        // A real 200 ms pause shows that nothing fires before the 3000 ms timeout has passed on
        // the simulated clock.
        Thread.sleep(200);
        assertEquals(null, expired.get());
        // Four simulated seconds carry the clock past the 3000 ms timeout, but nothing checks it
        // until the sender is woken.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        manager.startServiceBrowser(); // wakes the sender, which finds the request expired
        await("expiry", () -> expired.get() != null);
        assertEquals("gone.local.", expired.get());
    }

    @Test
    public void vanishedPrinterIsDroppedAfterItMissesARefreshRound() throws Exception {
        MdnsPrinter a = printer("HP Officejet 6600 [A1B2C3]", "HP Officejet 6600", "127.0.0.1", 8631);
        MdnsPrinter b = printer("HP ENVY 4500 series [D4E5F6]", "HP ENVY 4500 series", "127.0.0.2", 9100);
        browse();
        await("four services", () -> found.size() == 4);
        // From here only a answers, and b's records are left to age.
        b.close();

        // past the 15 s pass gap and the 20 s SRV age: the next answer starts a refresh round
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        // Counting batches from this point shows when a fresh answer from a has been handled.
        int before = batches.get();
        manager.startServiceBrowser(); // wakes the sender; the browse query is due again
        // the live printer's answer refreshes its SRV records within the round
        await("an answer after the pause", () -> batches.get() > before);
        // The round that has just begun is not yet a miss, so b is still kept.
        assertTrue(lost.isEmpty());

        // Another 16 s passes the 15 s gap again, so the next wake-up starts a new round and b's
        // missed round counts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        manager.startServiceBrowser();
        await("lost services", () -> !lost.isEmpty());
        // Two losses, both for b: its IPP and its PDL service.
        assertEquals(2, lost.size());
        for (INetworkService s : lost) assertEquals("HP ENVY 4500 series [D4E5F6]", s.getShortName());
    }

    @Test
    public void malformedPacketIsSkippedAndBrowsingGoesOn() throws Exception {
        printer("HP Officejet 6600 [A1B2C3]", "HP Officejet 6600", "127.0.0.1", 8631);
        browse();
        await("first printer", () -> found.size() == 2);

        // a full answer from a printer nobody runs, cut inside its last record's class field
        DNSMessage query = new DNSMessage(MDNSConstants.kFLAGS_QUERY, 0);
        query.addQuestion(IPP, MDNSRecordType.TYPE_PTR, MDNSRecordClass.CLASS_IN, false);
        byte[] q = query.getData();
        // The ghost is never started; only its reply bytes are used.
        byte[] ghost = new MdnsPrinter("Ghost [000000]", "HP Ghost", InetAddress.getLoopbackAddress(), 1).answer(q, q.length);
        // 11 bytes come off the end: the last record's 4 data bytes, 2 of data length, 4 of TTL
        // and 1 of its 2 class bytes, leaving the cut inside the class field.
        byte[] cut = Arrays.copyOf(ghost, ghost.length - 4 - 2 - 4 - 1);
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        try (MulticastSocket s = new MulticastSocket(null)) {
            s.setNetworkInterface(lo);
            s.send(new DatagramPacket(cut, cut.length, new InetSocketAddress(InetAddress.getByName("224.0.0.251"), MDNSConstants.getPort())));
        }

        // The second printer starts only after the bad packet, so finding it shows the receiver
        // kept going.
        MdnsPrinter b = printer("HP ENVY 4500 series [D4E5F6]", "HP ENVY 4500 series", "127.0.0.2", 9100);
        // Two simulated seconds pass before the sender is woken to query again, and b answers.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        manager.startServiceBrowser();
        await("second printer", () -> found.containsKey(b.instanceName(IPP)) && found.containsKey(b.instanceName(PDL)));
        // Nothing from the ghost became a service.
        assertFalse(found.containsKey("Ghost [000000]." + IPP));
    }
}
