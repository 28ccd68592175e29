/*
 * Reads supply levels from the Printer MIB supplies table over SNMP by walking four of its columns
 * in step with repeated get-next requests; the code treats those columns as description, capacity,
 * level and type. loadSuppliesState keeps one current OID per column, feeds each reply's OIDs into
 * the next request, and passes every new row to makeLevelInfo. makeLevelInfo keeps only rows with
 * a description and a type that getTypeName accepts, normalises level and capacity, and picks a
 * hex color string from the description with getColorName. The rows are returned as a
 * SuppliesState with source "SNMP", or null when none are accepted.
 */
package com.hp.esupplies.supplyState.SNMP.provider;

import com.hp.esupplies.supplyState.SNMP.ISNMPRequestProcessor;
import com.hp.esupplies.supplyState.SNMP.SNMPMessage;
import com.hp.esupplies.supplyState.SNMP.SNMPVariable;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyHelpers;
import com.hp.esupplies.supplyState.SupplyLevelInfo;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

class PrinterMIBSuppliesDataLoader {

    private static final String kSUPPLY_DESCRIPTION_OID_PREFIX = "1.3.6.1.2.1.43.11.1.1.6";

    private static final String kSUPPLY_LEVEL_OID_PREFIX = "1.3.6.1.2.1.43.11.1.1.9";

    private static final String kSUPPLY_CAPACITY_OID_PREFIX = "1.3.6.1.2.1.43.11.1.1.8";

    private static final String kSUPPLY_TYPE_OID_PREFIX = "1.3.6.1.2.1.43.11.1.1.5";

    /**
     * Index i holds the name for type value i + 1, which is the numbering getTypeName relies on;
     * only names also found in kSUPPORTED_SUPPLY_TYPES produce a supply.
     */
    private static final String[] kKNOWN_SUPPLY_TYPES = new String[]{
            "other",// 1
            "unknown",// 2
            "toner",// 3
            "wasteToner",// 4
            "ink",// 5
            "inkCartridge",// 6
            "inkRibbon",// 7
            "wasteInk",// 8
            "opc",// 9
            "developer",// 10
            "fuserOil",// 11
            "solidWax",// 12
            "ribbonWax",// 13
            "wasteWax",// 14
    };

    private static class PrinterMIBColorMapEntry {

        final String color;

        final String namePart;

        PrinterMIBColorMapEntry(String aColor, String aNamePart) {
            color = aColor;
            namePart = aNamePart;
        }
    }

    /**
     * "tonerCartridge" is not in kKNOWN_SUPPLY_TYPES. It is reached only through the value-21
     * branch of getTypeName, which does not consult this set.
     */
    private static final HashSet<String> kSUPPORTED_SUPPLY_TYPES = new HashSet<String>();

    static {
        kSUPPORTED_SUPPLY_TYPES.add("toner");
        kSUPPORTED_SUPPLY_TYPES.add("ink");
        kSUPPORTED_SUPPLY_TYPES.add("inkCartridge");
        kSUPPORTED_SUPPLY_TYPES.add("tonerCartridge");
    }

    /**
     * getColorName takes the first entry whose namePart occurs in the lower-cased description, so
     * order matters. Longer names such as "light cyan", "photo black", "metallic red" and "dark
     * gray" come before the shorter names they contain; otherwise "Light Cyan" would match "cyan".
     * A color field can hold several hex codes joined with no separator for a multi-color supply.
     */
    private static final PrinterMIBColorMapEntry[] kCOLORS_MAP = new PrinterMIBColorMapEntry[]{
            new PrinterMIBColorMapEntry("#000000#00c0c0#b3007f", "black-cyan-magenta"),
            new PrinterMIBColorMapEntry("#affefe", "light cyan"),
            new PrinterMIBColorMapEntry("#febafe", "light magenta"),
            new PrinterMIBColorMapEntry("#00c0c0", "cyan"),
            new PrinterMIBColorMapEntry("#b3007f", "magenta"),
            new PrinterMIBColorMapEntry("#c0c000", "yellow"),
            new PrinterMIBColorMapEntry("#00c0c0#b3007f#c0c000", "tri-color"),
            new PrinterMIBColorMapEntry("#212121", "photo black"),
            new PrinterMIBColorMapEntry("#212121", "light black"),
            new PrinterMIBColorMapEntry("#0c0c0c", "matte black"),
            new PrinterMIBColorMapEntry("#000000", "black"),
            new PrinterMIBColorMapEntry("#bd0a0a", "metallic red"),
            new PrinterMIBColorMapEntry("#ff0000", "red"),
            new PrinterMIBColorMapEntry("#00ff00", "green"),
            new PrinterMIBColorMapEntry("#0000ff", "blue"),
            new PrinterMIBColorMapEntry("#ff7f00", "orange"),
            new PrinterMIBColorMapEntry("#cbcbcb", "light gray"),
            new PrinterMIBColorMapEntry("#555555", "dark gray"),
            new PrinterMIBColorMapEntry("#7f7f7f", "gray"),
            new PrinterMIBColorMapEntry("#dbdbdb", "gloss enhancer"),
            new PrinterMIBColorMapEntry("#9500fc", "violet"),
            new PrinterMIBColorMapEntry("#fad400", "gold"),
            new PrinterMIBColorMapEntry("#e3e3e3", "silver"),
            new PrinterMIBColorMapEntry("#faab00", "bronze"),
    };

    static SuppliesState loadSuppliesState(ISNMPRequestProcessor aRequestProcessor) {
        Logger.trace("SNMPSuppliesData - Requesting PrinterMib ptrMarkerSuppliesTable");
        LinkedList<SupplyLevelInfo> theSupplyLevels = null;
        try {
            // Starting each column at its bare prefix makes the first get-next return that
            // column's first row.
            String theDescriptionOID = kSUPPLY_DESCRIPTION_OID_PREFIX;
            String theCapacityOID = kSUPPLY_CAPACITY_OID_PREFIX;
            String theLevelOID = kSUPPLY_LEVEL_OID_PREFIX;
            String theTypeOID = kSUPPLY_TYPE_OID_PREFIX;
            StringBuilder theSupplyKey = new StringBuilder();
            Collection<String> theKeys = new HashSet<String>();
            // Each get-next request moves every column on from the OID it last returned. The walk
            // stops on an error status, an empty reply, a repeated record, a null OID or an OID outside the four
            // columns. The last two throw, and the catch still returns the rows already read.
            while(true) {
                SNMPMessage theResponse = aRequestProcessor.sendGetNextRequest(theDescriptionOID, theCapacityOID, theLevelOID, theTypeOID);
                if(theResponse == null || theResponse.getErrorStatus() != 0) {
                    break;
                }
                Collection<? extends SNMPVariable> theVariables = theResponse.getVariables();
                if(theVariables == null || theVariables.size() == 0) {
                    break;
                }
                // These values start null on every row, so a column missing from a reply reaches
                // makeLevelInfo as null instead of carrying over the previous row's value.
                String theDescription = null;
                Number theCapacity = null;
                Number theLevel = null;
                Number theType = null;
                for(SNMPVariable theVariable : theVariables) {
                    String theOID = theVariable.getOID();
                    if(theOID == null) {
                        throw new Exception("ptrMarkerSuppliesTable finished with null OID");
                    }
                    if(theOID.startsWith(kSUPPLY_DESCRIPTION_OID_PREFIX)) {
                        theDescriptionOID = theOID;
                        theDescription = theVariable.getStringValue();
                    } else if(theOID.startsWith(kSUPPLY_CAPACITY_OID_PREFIX)) {
                        theCapacityOID = theOID;
                        theCapacity = theVariable.getNumberValue();
                    } else if(theOID.startsWith(kSUPPLY_LEVEL_OID_PREFIX)) {
                        theLevelOID = theOID;
                        theLevel = theVariable.getNumberValue();
                    } else if(theOID.startsWith(kSUPPLY_TYPE_OID_PREFIX)) {
                        theTypeOID = theOID;
                        theType = theVariable.getNumberValue();
                    } else {
                        throw new Exception("ptrMarkerSuppliesTable finished, OID: " + theOID);
                    }
                }
                // The key joins the four current OIDs. A record whose four OIDs all equal an
                // earlier one is not added again, and the walk stops there.
                theSupplyKey.setLength(0);
                theSupplyKey.append(theTypeOID).append('/').append(theLevelOID).append('/').append(theDescriptionOID).append('/').append(theCapacityOID);
                String theKey = theSupplyKey.toString();
                if(!theKeys.contains(theKey)) {
                    theKeys.add(theKey);
                    Logger.trace("SNMPSuppliesData - got table record: " + theDescription + " type: " + theType);
                    SupplyLevelInfo theLevelInfo = makeLevelInfo(theType, theDescription, theCapacity, theLevel);
                    // Rows that makeLevelInfo rejects are still recorded in theKeys, so they count
                    // as seen and the walk continues past them.
                    if(theLevelInfo != null) {
                        if(theSupplyLevels == null) {
                            theSupplyLevels = new LinkedList<SupplyLevelInfo>();
                        }
                        theSupplyLevels.add(theLevelInfo);
                    }
                } else {
                    break;
                }
            }
        }
        catch(Exception e) {
            Logger.trace("SNMPSuppliesData - error requesting table", e);
        }
        // Returns null, not an empty state, when nothing was accepted, including when the first
        // request fails.
        return theSupplyLevels != null ? new SuppliesState(null, theSupplyLevels, "SNMP") : null;
    }

    /**
     * Returns null for a null or empty description or for a type that getTypeName rejects; level
     * and capacity are read only after both checks pass.
     */
    private static SupplyLevelInfo makeLevelInfo(Number aType, String aDescription, Number aCapacity, Number aLevel) {
        SupplyLevelInfo theLevelInfo = null;
        int theLevel;
        int theCapacity = -1;
        if(aDescription != null && aDescription.length() != 0) {
            // The adjusted description is both the stored name and the text searched for a color,
            // while the trace below logs the raw one.
            String theDescription = SupplyHelpers.getAdjustedDescription(aDescription);
            String theTypeName = getTypeName(aType);
            if(theTypeName != null) {
                theLevel = aLevel != null ? aLevel.intValue() : -1;
                theCapacity = aCapacity != null ? aCapacity.intValue() : -1;
                // A null level or capacity counts as -1 here. Example: level -3 becomes 0, then
                // capacity -2 is below it and becomes 100. Level 50 with capacity 40 also gets
                // capacity 100, while level 30 with capacity 200 stays 30 of 200.
                if(theLevel < 0) {
                    theLevel = 0;
                }
                if(theCapacity < theLevel) {
                    theCapacity = 100;
                }
                // A description that contains no known name part leaves the color null.
                String theColorName = getColorName(theDescription);
                Logger.trace("SNMPSuppliesData - Loaded supply: " + aDescription + " color: " + theColorName + " level: " + theLevel + "capacity: " + theCapacity);
                theLevelInfo = new SupplyLevelInfo(theDescription, theColorName, theTypeName, 0, theCapacity, theLevel);
            }
        }
        return theLevelInfo;
    }

    private static String getTypeName(Number aType) {
        // Type values are 1-based, so 3 maps to index 2, "toner". Value 4 maps to "wasteToner",
        // which is not supported and gives null. Null, zero and out-of-range values also give
        // null.
        int theTypeIndex = aType != null ? aType.intValue() - 1 : -1;
        String theTypeName;
        //21 is Tonner Cartridge... Magic number (Printer MIB)
        if(theTypeIndex == 20) {
            theTypeName = "tonerCartridge";
        } else if(theTypeIndex >= 0 && theTypeIndex < kKNOWN_SUPPLY_TYPES.length) {
            theTypeName = kKNOWN_SUPPLY_TYPES[theTypeIndex];
            if(!kSUPPORTED_SUPPLY_TYPES.contains(theTypeName)) {
                theTypeName = null;
            }
        } else {
            theTypeName = null;
        }
        return theTypeName;
    }

    private static String getColorName(String aSupplyDescription) {
        String theColorName = null;
        // Lower-casing with Locale.US makes the match ignore case, since every namePart is already
        // lower case.
        String theDescription = aSupplyDescription.toLowerCase(Locale.US);
        for(PrinterMIBColorMapEntry theEntry : kCOLORS_MAP) {
            if(theDescription.contains(theEntry.namePart)) {
                theColorName = theEntry.color;
                break;
            }
        }
        return theColorName;
    }

}
