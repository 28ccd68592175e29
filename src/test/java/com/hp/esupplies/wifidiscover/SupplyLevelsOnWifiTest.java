package com.hp.esupplies.wifidiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;

import com.dalmelia.util.Callback;
import com.dalmelia.util.WifiDetector;
import com.hp.esupplies.application.busevents.NetworkPrinterEvent;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrintersStorage;
import com.hp.esupplies.supplyState.SNMP.SNMPRequestProcessor;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.util.bus.BusListener;
import com.hp.esupplies.util.bus.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.printer.LedmPrinter;
import stubs.printer.SnmpPrinter;

/**
 * A discovered printer's supplies, part number and serial number, read from the stand-in printer once
 * discovery has resolved it to 127.0.0.1 (resolving itself is the discovery service's, left out here).
 */
@RunWith(RobolectricTestRunner.class)
public class SupplyLevelsOnWifiTest {

    private final Context fContext = RuntimeEnvironment.getApplication();

    /**
     * A field initializer, so each test method gets a new printer instance.
     */
    private final NetworkPrinter fPrinter = printer();

    private SnmpPrinter fSnmp;

    @After
    public void stop() {
        // Null when the test never started SNMP, as in the unreachable case.
        if (fSnmp != null) {
            fSnmp.close();
        }
        System.clearProperty(SNMPRequestProcessor.kPORT_PROPERTY);
    }

    @Test
    public void suppliesStateIsKeptStoredAndReported() throws Exception {
        startSnmp();
        final Outcome<SuppliesState> theOutcome = new Outcome<SuppliesState>();
        // setCallback returns the loader, so the calls chain. updateSuppliesState reaches loopback
        // through ResolvedService.
        new SureSuppliesStateLoader(fContext, fPrinter).setCallback(theOutcome).updateSuppliesState(new ResolvedService());
        await(theOutcome);
        assertNull(theOutcome.error);
        assertEquals(4, theOutcome.result.getLevelsInfo().size());
        // Besides reporting the result, the loader keeps it on the printer.
        assertEquals(theOutcome.result, fPrinter.getLastSuppliesState());
        // The storage write runs on the loader's own thread.
        await(new Callable<Object>() {
            @Override
            public Object call() {
                // Null until the stored copy carries a supplies state, which keeps the poll going.
                NetworkPrinter theStored = NetworkPrintersStorage.defaultStorage.readStoredPrinter(fContext, fPrinter.getId());
                return theStored != null && theStored.getLastSuppliesState() != null ? theStored : null;
            }
        });
    }

    @Test
    public void unreachablePrinterReportsAnError() throws Exception {
        // Binds a UDP socket to obtain a free port, then closes it, so SNMP requests go to a port
        // with nothing listening.
        DatagramSocket theClosed = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty(SNMPRequestProcessor.kPORT_PROPERTY, String.valueOf(theClosed.getLocalPort()));
        theClosed.close();
        Outcome<SuppliesState> theOutcome = new Outcome<SuppliesState>();
        new SureSuppliesStateLoader(fContext, fPrinter).setCallback(theOutcome).updateSuppliesState(new ResolvedService());
        await(theOutcome);
        assertNotNull(theOutcome.error);
        // A failed read leaves the printer's supplies state unset.
        assertNull(fPrinter.getLastSuppliesState());
    }

    @Test
    public void partNumberComesOverSNMP() throws Exception {
        startSnmp();
        Outcome<String> theOutcome = new Outcome<String>();
        new NetworkPrinterPartNumberLoader(fPrinter).setCallback(theOutcome).obtainPartNumber(new ResolvedService());
        await(theOutcome);
        // Both the returned part number and the one set on the printer come from the MIB resource.
        assertEquals("A7F64A", theOutcome.result);
        assertEquals("A7F64A", fPrinter.getPartNumber());
    }

    @Test
    public void serialNumberComesOverLEDM() throws Exception {
        // WifiDetector keeps the first context it is given; a test before this one may have left
        // its own.
        Field theInstance = WifiDetector.class.getDeclaredField("sInstance");
        theInstance.setAccessible(true);
        theInstance.set(null, null);
        // With the detector reset, the connectivity service is made to report a connected Wi-Fi
        // network before the loader runs.
        NetworkInfo theWifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) fContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, theWifi);
        final NetworkPrinterEvent[] theEvent = new NetworkPrinterEvent[1];
        // A private bus, so the event reaches only this listener.
        EventBus theBus = new EventBus();
        theBus.addListener(new BusListener<NetworkPrinterEvent>(NetworkPrinterEvent.class) {
            @Override
            public void eventHappened(NetworkPrinterEvent anEvent) {
                theEvent[0] = anEvent;
            }
        });
        // try-with-resources closes the responder even when the wait times out.
        try (LedmPrinter theLedm = LedmPrinter.standard(LedmPrinter.Behaviour.LEDM).start()) {
            // async() returns at once; completion is signalled by a NetworkPrinterEvent on theBus.
            new LEDMInfoLoader(fContext, fPrinter, new InetAddress[]{InetAddress.getLoopbackAddress()}, theBus).async();
            await(new Callable<Object>() {
                @Override
                public Object call() {
                    return theEvent[0];
                }
            });
        }
        assertEquals("CN48L1P0QZ", fPrinter.getSerialNumber());
        assertEquals(NetworkPrinterEvent.Action.SERIAL_NUMBER_RESOLVED, theEvent[0].getAction());
    }

    private void startSnmp() throws Exception {
        fSnmp = SnmpPrinter.fromResource("snmp-mib.txt");
        // start(0) chooses a free port, and that port is handed to the SNMP client.
        System.setProperty(SNMPRequestProcessor.kPORT_PROPERTY, String.valueOf(fSnmp.start(0)));
    }

    /** A printer as a parcel brings it: services, id, model, no part or serial number yet. */
    private static NetworkPrinter printer() {
        Parcel theParcel = Parcel.obtain();
        // Fields follow the order CREATOR reads: service names, id, model, an empty fourth field
        // and a null fifth.
        theParcel.writeStringList(Collections.singletonList("HP Stand-in Inkjet [5F8A10]._pdl-datastream._tcp.local."));
        theParcel.writeString("HP Stand-in Inkjet [5F8A10]");
        theParcel.writeString("HP Stand-in Inkjet");
        theParcel.writeString("");
        theParcel.writeString(null);
        // Rewinds so that CREATOR reads from the start.
        theParcel.setDataPosition(0);
        NetworkPrinter thePrinter = NetworkPrinter.CREATOR.createFromParcel(theParcel);
        theParcel.recycle();
        return thePrinter;
    }

    private static void await(final Outcome<?> anOutcome) throws InterruptedException {
        await(new Callable<Object>() {
            @Override
            public Object call() {
                return anOutcome.done ? anOutcome : null;
            }
        });
    }

    /**
     * Polls every 20 ms for up to 20 s, idling the main looper each pass; a non-null return from
     * the condition ends the wait.
     */
    private static void await(Callable<Object> aCondition) throws InterruptedException {
        long theEnd = System.currentTimeMillis() + 20000;
        try {
            while (aCondition.call() == null) {
                if (System.currentTimeMillis() > theEnd) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        catch (InterruptedException | AssertionError e) {
            // Timeouts and interrupts pass through unchanged, while any other exception from the
            // condition is wrapped in an AssertionError so the test fails with it as the cause.
            throw e;
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Discovery's resolving, done: the printer is at 127.0.0.1. */
    private static class ResolvedService extends NetworkPrintersDiscoveryService {
        @Override
        public boolean schedulePrinterResolving(INetworkPrinter aPrinter, ResolveListener aListener, long aTimeout) {
            aListener.networkPrinterDidResolve(aPrinter, new InetAddress[]{InetAddress.getLoopbackAddress()});
            return true;
        }
    }

    private static class Outcome<T> implements Callback<T> {
        /**
         * done is volatile and written last, so a polling thread that sees it true also sees
         * result and error.
         */
        volatile boolean done;
        T result;
        Exception error;

        @Override
        public void done(T aResult, Exception anError) {
            result = aResult;
            error = anError;
            done = true;
        }
    }
}
