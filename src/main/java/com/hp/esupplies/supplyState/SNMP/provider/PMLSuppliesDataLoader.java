/*
 * Reads ink levels from a printer over SNMP by probing numbered supply entries one at a time, each
 * with one get request that asks for a color bitmask and a level. loadSuppliesState drives the
 * probes through the given ISNMPRequestProcessor and hands each pair to makeLevelInfo.
 * makeLevelInfo turns the bitmask into a hyphen-joined supply name and a string of joined hex
 * colors using kCOLORS_MAP. The collected levels are wrapped in a SuppliesState with source
 * "SNMP", or null is returned when no supply was read.
 */
package com.hp.esupplies.supplyState.SNMP.provider;

import com.hp.esupplies.supplyState.SNMP.ISNMPRequestProcessor;
import com.hp.esupplies.supplyState.SNMP.SNMPMessage;
import com.hp.esupplies.supplyState.SNMP.SNMPVariable;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyLevelInfo;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;

class PMLSuppliesDataLoader {

    /**
     * Both formats take the supply index in the %d slot, and they are formatted with Locale.US so
     * the digits come out as ASCII.
     */
    private static final String kSUPPLY_LEVEL_OID_FORMAT = "1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.5.4.%d.1.0";

    private static final String KSUPPLY_COLORS_OID_FORMAT = "1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.5.4.%d.26.0";

    /**
     * Each position is a bit number in the 32-bit mask built by makeLevelInfo. The array is
     * scanned in order, so the names of a multi-color supply come out in position order: bits 0
     * and 2 give "Cyan-Yellow". Bits above 20 match no entry and are ignored.
     */
    private static final PMLColorMapEntry[] kCOLORS_MAP = new PMLColorMapEntry[]{
            new PMLColorMapEntry("#00c0c0", "Cyan", 0),
            new PMLColorMapEntry("#b3007f", "Magenta", 1),
            new PMLColorMapEntry("#c0c000", "Yellow", 2),
            new PMLColorMapEntry("#000000", "Black", 3),
            new PMLColorMapEntry("#ff0000", "Red", 4),
            new PMLColorMapEntry("#00ff00", "Green", 5),
            new PMLColorMapEntry("#0000ff", "Blue", 6),
            new PMLColorMapEntry("#affefe", "Light Cyan", 7),
            new PMLColorMapEntry("#febafe", "Light Magenta", 8),
            new PMLColorMapEntry("#fdad02", "Orange", 9),
            new PMLColorMapEntry("#7f7f7f", "Gray", 10),
            new PMLColorMapEntry("#cbcbcb", "Light Gray", 11),
            new PMLColorMapEntry("#212121", "Photo Black", 12),
            new PMLColorMapEntry("#0c0c0c", "Matte Black", 13),
            new PMLColorMapEntry("#555555", "Dark Gray", 14),
            new PMLColorMapEntry("#dbdbdb", "Gloss Enhancer", 15),
            new PMLColorMapEntry("#9500fc", "Violet", 16),
            new PMLColorMapEntry("#fad400", "Gold", 17),
            new PMLColorMapEntry("#e3e3e3", "Silver", 18),
            new PMLColorMapEntry("#faab00", "Bronze", 19),
            new PMLColorMapEntry("#bd0a0a", "Metallic Red", 20),
    };

    private static class PMLColorMapEntry {

        final String color;

        final String name;

        final int position;

        PMLColorMapEntry(String aColor, String aName, int aPosition) {
            color = aColor;
            name = aName;
            position = aPosition;
        }
    }

    /**
     * Highest supply index probed; loadSuppliesState tries 1 through 12 inclusive.
     */
    private static final int kLAST_SUPPLY_INDEX = 12;

    /**
     * Returns null rather than an empty state when the first probe fails or no probed supply maps
     * to a known color.
     */
    static SuppliesState loadSuppliesState(ISNMPRequestProcessor aRequestProcessor) {
        Logger.trace("SNMPSuppliesData - Requesting PML agent-supply");
        LinkedList<SupplyLevelInfo> theLevels = null;
        SuppliesState theState = null;
        // Probing stops at the first index that gets any of these: no reply, an error status,
        // fewer than two variables, a missing color or level value, or an exception. A gap
        // therefore hides every later index. A supply whose mask matches no color is skipped
        // without stopping the loop.
        for(int i = 1; i <= kLAST_SUPPLY_INDEX; i++) {
            try {
                String theColorsOID = String.format(Locale.US, KSUPPLY_COLORS_OID_FORMAT, i);
                String theLevelOID = String.format(Locale.US, kSUPPLY_LEVEL_OID_FORMAT, i);
                SNMPMessage theResponse = aRequestProcessor.sendGetRequest(theColorsOID, theLevelOID);
                if(theResponse == null || theResponse.getErrorStatus() != 0) {
                    break;
                }
                Collection<? extends SNMPVariable> theVariables = theResponse.getVariables();
                if(theVariables == null || theVariables.size() < 2) {
                    break;
                }
                byte[] theColors = null;
                Number theLevel = null;
                // Variables are matched by OID rather than by position, so the order of the reply
                // does not matter.
                for(SNMPVariable theVariable : theVariables) {
                    String theOID = theVariable.getOID();
                    if(theColorsOID.equals(theOID)) {
                        theColors = theVariable.getDataValue();
                    } else if(theLevelOID.equals(theOID)) {
                        theLevel = theVariable.getNumberValue();
                    }
                }
                if(theLevel == null || theColors == null) {
                    break;
                }
                SupplyLevelInfo theLevelInfo = makeLevelInfo(theColors, theLevel);
                if(theLevelInfo != null) {
                    if(theLevels == null) {
                        theLevels = new LinkedList<SupplyLevelInfo>();
                    }
                    theLevels.add(theLevelInfo);
                }
            }
            catch(Exception e) {
                Logger.trace("SNMPSuppliesData - Error requesting PML Value: " + e);
                break;
            }
        }
        if(theLevels != null) {
            Logger.trace("SNMPSuppliesData - Reporting PML supplies state");
            theState = new SuppliesState(null, theLevels, "SNMP");
        }
        return theState;
    }

    private static SupplyLevelInfo makeLevelInfo(byte[] aColors, Number aLevel) {
        SupplyLevelInfo theLevelInfo = null;
        // A mask shorter than four bytes gives null, so that supply is dropped.
        if(aColors.length >= 4) {
            // The bytes are combined big-endian, and each is masked with 0xFF first because a Java
            // byte is signed: 0x80 would otherwise widen to 0xFFFFFF80. For example, bytes 00 00
            // 00 05 give 5, which sets bits 0 and 2.
            int theColorValue = (((int) aColors[0] & 0x000000FF) << 24) & 0xFF000000;
            theColorValue |= (((int) aColors[1] & 0x000000FF) << 16) & 0x00FF0000;
            theColorValue |= (((int) aColors[2] & 0x000000FF) << 8) & 0x0000FF00;
            theColorValue |= ((int) aColors[3] & 0x000000FF) & 0x000000FF;
            StringBuilder theColorName = new StringBuilder();
            StringBuilder theSupplyName = new StringBuilder();
            for(int i = 0; i < kCOLORS_MAP.length; i++) {
                PMLColorMapEntry theEntry = kCOLORS_MAP[i];
                if((theColorValue & (1 << theEntry.position)) != 0) {
                    if(theSupplyName.length() > 0) {
                        theSupplyName.append('-');
                    }
                    theSupplyName.append(theEntry.name);
                    theColorName.append(theEntry.color);
                }
            }
            Logger.trace("SNMPSuppliesData - Loaded supply: " + theSupplyName.toString() + " color: " + theColorName.toString() + " level: " + aLevel.toString());
            // A mask with no known bit yields null. Otherwise the level is reported as ink on a
            // fixed 0 to 100 scale, and the agent's value passes through intValue without
            // clamping.
            if(theSupplyName.length() > 0) {
                theLevelInfo = new SupplyLevelInfo(theSupplyName.toString(), theColorName.toString(),
                        "ink", 0, 100, aLevel.intValue());
            }
        }
        return theLevelInfo;
    }
}
