/*
 * Drives SuppliesStateLoader end to end against an SnmpPrinter loaded from a resource table, with
 * its port passed through kPORT_PROPERTY. A subclass records what loadingDidFinish reports. load
 * starts loading, then sleeps and drains the Robolectric main looper in turns until a result
 * arrives or 20 seconds pass, so work posted to the main thread can run. The cases are Printer MIB
 * data, PML-only data, and a port where nothing listens, which must report failure with no state.
 */
package com.hp.esupplies.supplyState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hp.esupplies.supplyState.SNMP.SNMPRequestProcessor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import stubs.printer.SnmpPrinter;

/** A printer's supplies read over SNMP against the stand-in printer, as the printer page gets them. */
@RunWith(RobolectricTestRunner.class)
public class SuppliesStateLoaderTest {

    /**
     * Null when a test never starts a printer, hence the check in stop.
     */
    private SnmpPrinter fPrinter;

    @After
    public void stop() {
        if (fPrinter != null) {
            fPrinter.close();
        }
        System.clearProperty(SNMPRequestProcessor.kPORT_PROPERTY);
    }

    @Test
    public void printerMIBCartridgesPerColor() throws Exception {
        Result theResult = load(start("snmp-mib.txt"));
        assertTrue(theResult.success);
        assertEquals("SNMP", theResult.state.getProtocol());
        // Sorted the way the printer page shows them; the ink collection unit is no cartridge.
        assertEquals("[Magenta HP 951|#b3007f|inkCartridge|8/100, Cyan HP 951|#00c0c0|inkCartridge|35/100, "
                + "Yellow HP 951|#c0c000|inkCartridge|91/100, Black HP 950XL|#000000|inkCartridge|62/100]",
                describe(theResult.state));
        // Stored with Java serialization, as the printers' storage keeps it, and read back: each
        // level still knows its color for the cartridge match.
        ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
        // The state goes through an ObjectOutputStream and back, so it and its levels must stay
        // Serializable.
        new ObjectOutputStream(theBytes).writeObject(theResult.state);
        SuppliesState theStored = (SuppliesState) new ObjectInputStream(
                new ByteArrayInputStream(theBytes.toByteArray())).readObject();
        // The first and fourth levels still carry their color IDs after the round trip, magenta
        // and black, matching the sorted order checked above.
        assertEquals(ColorConstants.magenta, theStored.getLevelsInfo().get(0).getColorId());
        assertEquals(ColorConstants.black, theStored.getLevelsInfo().get(3).getColorId());
    }

    @Test
    public void pmlCartridgesWhenThereIsNoPrinterMIB() throws Exception {
        Result theResult = load(start("snmp-pml.txt"));
        assertTrue(theResult.success);
        assertEquals("[Tri-Color|#00c0c0#b3007f#c0c000|ink|70/100, Black|#000000|ink|45/100]",
                describe(theResult.state));
    }

    @Test
    public void printerWithoutSNMPFails() throws Exception {
        // Binding and then closing a socket yields a loopback port that was free a moment ago, so
        // nothing answers requests sent there.
        DatagramSocket theClosed = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int thePort = theClosed.getLocalPort();
        theClosed.close();
        Result theResult = load(thePort);
        assertFalse(theResult.success);
        // A failed load reports no state at all, not an empty one.
        assertNull(theResult.state);
    }

    private int start(String aData) throws Exception {
        fPrinter = SnmpPrinter.fromResource(aData);
        return fPrinter.start(0);
    }

    private static Result load(int aPort) throws InterruptedException {
        System.setProperty(SNMPRequestProcessor.kPORT_PROPERTY, String.valueOf(aPort));
        Result theLoader = new Result();
        // Only the loopback address is given, so every request goes to the port set just above.
        theLoader.startLoadSupplyInfo("printer.local.", "printer", new InetAddress[]{InetAddress.getLoopbackAddress()}, null);
        long theEnd = System.currentTimeMillis() + 20000;
        // success stays null until the callback has run, which tells "not finished" apart from
        // false; after 20 s the loop gives up and returns with success possibly still null.
        while (theLoader.success == null && System.currentTimeMillis() < theEnd) {
            Thread.sleep(20);
            // Runs whatever is queued on the main looper; without it, anything the loader posts
            // there would never execute in this test.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return theLoader;
    }

    private static String describe(SuppliesState aState) {
        List<String> theLevels = new ArrayList<String>();
        for (SupplyLevelInfo theLevel : aState.getLevelsInfo()) {
            // getHumanReadableName(null) is used here rather than the raw supply name, so the
            // strings show the names the printer page displays.
            theLevels.add(theLevel.getHumanReadableName(null) + "|" + theLevel.getSupplyColorName() + "|"
                    + theLevel.getSupplyType() + "|" + theLevel.getCurrentLevel() + "/" + theLevel.getHighLevel());
        }
        return theLevels.toString();
    }

    /**
     * Records the outcome: state is assigned before success, and the polling loop waits only on
     * success.
     */
    private static class Result extends SuppliesStateLoader {
        Boolean success;
        SuppliesState state;

        @Override
        protected void loadingDidFinish(boolean aSuccess, SuppliesState aState) {
            state = aState;
            success = aSuccess;
        }
    }
}
