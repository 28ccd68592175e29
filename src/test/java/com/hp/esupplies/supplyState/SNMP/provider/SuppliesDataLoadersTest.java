/*
 * Runs PrinterMIBSuppliesDataLoader and PMLSuppliesDataLoader against an SnmpPrinter fed a text
 * table of objects, with one "OID type value" entry per line. Each resulting SuppliesState is
 * compared as a bracketed list of name|color|type|level/capacity entries. connect starts the
 * printer on an ephemeral port, publishes that port through kPORT_PROPERTY and then builds the
 * processor, so it must run before any loader is called; stop closes both and clears the property.
 * The cases pin which supply types are kept, how names are cleaned, how negative levels and
 * capacities are reported, how colors are found in names, and where the PML scan stops.
 */
package com.hp.esupplies.supplyState.SNMP.provider;

import static org.junit.Assert.assertEquals;

import com.hp.esupplies.supplyState.SNMP.SNMPRequestProcessor;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.printer.SnmpPrinter;

/** The rules by which the Printer MIB and PML loaders turn SNMP objects into supplies. */
@RunWith(RobolectricTestRunner.class)
public class SuppliesDataLoadersTest {

    /**
     * Prefix of the Printer MIB supplies table; in the data below column 5 holds the type, 6 the
     * description, 8 the capacity and 9 the level, each followed by device and entry index.
     */
    private static final String MIB = "1.3.6.1.2.1.43.11.1.1.";

    /**
     * Prefix of the PML supply slots; slot n gives its level at n.1.0 and a hex color mask at
     * n.26.0.
     */
    private static final String PML = "1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.5.4.";

    private SnmpPrinter fPrinter;

    private SNMPRequestProcessor fProcessor;

    @After
    public void stop() {
        // Every test here calls connect first, so both fields are set by the time this runs.
        fProcessor.close();
        fPrinter.close();
        System.clearProperty(SNMPRequestProcessor.kPORT_PROPERTY);
    }

    @Test
    public void printerMIBTypesLevelsAndColors() throws Exception {
        // Expected result, traced: entry 1's level -3 and capacity -2 come out as 0/100, and its
        // NUL padding is gone from the name. Entry 2's "Light  Cyan\tCartridge" comes out with
        // single spaces as "Light Cyan Cartridge" and color #affefe, with its own 600/1500. Entry
        // 3 (type 9) is dropped, and entry 4 is kept with a null color.
        connect(""
                // toner cartridge (21), description padded with NULs, level -3 and capacity -2
                + MIB + "5.1.1 int 21\n" + MIB + "6.1.1 hex " + hex("Black Cartridge HP 30A\0\0") + "\n"
                + MIB + "8.1.1 int -2\n" + MIB + "9.1.1 int -3\n"
                // toner (3) with its own capacity; the doubled space must not hide "light cyan"
                + MIB + "5.1.2 int 3\n" + MIB + "6.1.2 str Light  Cyan\tCartridge\n"
                + MIB + "8.1.2 int 1500\n" + MIB + "9.1.2 int 600\n"
                // opc (9) is not a supply the app shows
                + MIB + "5.1.3 int 9\n" + MIB + "6.1.3 str Imaging Drum\n"
                + MIB + "8.1.3 int 100\n" + MIB + "9.1.3 int 40\n"
                // toner with no known color is kept, colorless
                + MIB + "5.1.4 int 3\n" + MIB + "6.1.4 str Transfer Kit\n"
                + MIB + "8.1.4 int 100\n" + MIB + "9.1.4 int 70\n"
                + MIB + "10.1.1 int 0\n");
        SuppliesState theState = PrinterMIBSuppliesDataLoader.loadSuppliesState(fProcessor);
        assertEquals("[Black Cartridge HP 30A|#000000|tonerCartridge|0/100, "
                + "Light Cyan Cartridge|#affefe|toner|600/1500, "
                + "Transfer Kit|null|toner|70/100]", describe(theState));
    }

    @Test
    public void printerMIBCombinedBlackCyanMagentaCartridgeKeepsItsThreeColors() throws Exception {
        connect(""
                + MIB + "5.1.1 int 21\n" + MIB + "6.1.1 str Black-Cyan-Magenta Cartridge\n"
                + MIB + "8.1.1 int 100\n" + MIB + "9.1.1 int 45\n"
                + MIB + "10.1.1 int 0\n");
        SuppliesState theState = PrinterMIBSuppliesDataLoader.loadSuppliesState(fProcessor);
        // One level carries all three colors, concatenated in the order the name lists them.
        assertEquals("[Black-Cyan-Magenta Cartridge|#000000#00c0c0#b3007f|tonerCartridge|45/100]", describe(theState));
    }

    @Test
    public void pmlSkipsUnknownMaskAndStopsAtGap() throws Exception {
        // Traced: slot 1's mask matches no color and is skipped; slot 2 becomes Red at 30/100;
        // slot 3 is absent, so the scan stops and slot 4's level 90 never appears.
        connect(""
                // bit 21 has no color: skipped, the scan goes on
                + PML + "1.1.0 int 10\n" + PML + "1.26.0 hex 00200000\n"
                + PML + "2.1.0 int 30\n" + PML + "2.26.0 hex 00000010\n"
                // slot 3 missing: slot 4 is never read
                + PML + "4.1.0 int 90\n" + PML + "4.26.0 hex 00000040\n");
        SuppliesState theState = PMLSuppliesDataLoader.loadSuppliesState(fProcessor);
        assertEquals("[Red|#ff0000|ink|30/100]", describe(theState));
    }

    private void connect(String anObjects) throws Exception {
        fPrinter = new SnmpPrinter(new ByteArrayInputStream(anObjects.getBytes(StandardCharsets.UTF_8)));
        // start(0) lets the system pick a free port and returns it, and the processor built next
        // uses that port.
        System.setProperty(SNMPRequestProcessor.kPORT_PROPERTY, String.valueOf(fPrinter.start(0)));
        fProcessor = new SNMPRequestProcessor(InetAddress.getLoopbackAddress());
    }

    /**
     * Writes two lowercase hex digits per ASCII byte, so text with NUL bytes can be given on a hex
     * line; for example "A\0" becomes "4100".
     */
    private static String hex(String aText) {
        StringBuilder theHex = new StringBuilder();
        for (byte theByte : aText.getBytes(StandardCharsets.US_ASCII)) {
            theHex.append(String.format("%02x", theByte));
        }
        return theHex.toString();
    }

    static String describe(SuppliesState aState) {
        List<String> theLevels = new ArrayList<String>();
        for (SupplyLevelInfo theLevel : aState.getLevelsInfo()) {
            // getSupplyName is used here, so the strings show the loader's own names.
            theLevels.add(theLevel.getSupplyName() + "|" + theLevel.getSupplyColorName() + "|"
                    + theLevel.getSupplyType() + "|" + theLevel.getCurrentLevel() + "/" + theLevel.getHighLevel());
        }
        return theLevels.toString();
    }
}
