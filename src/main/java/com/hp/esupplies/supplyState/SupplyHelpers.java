package com.hp.esupplies.supplyState;

import java.util.regex.Pattern;

/**
 * Helpers shared by the supplies data loaders.
 */
public final class SupplyHelpers {

    private static final Pattern kCONTROL_CHARACTERS = Pattern.compile("\\p{Cntrl}");

    private static final Pattern kSPACES = Pattern.compile("\\s+");

    private SupplyHelpers() {
    }

    /**
     * A supply description as a printer reports it, made fit for name and color matching. Agents
     * pad the OCTET STRING with NULs, so the text ends at the first NUL; other control characters
     * become spaces, and runs of white space become one space, trimmed at both ends. Example:
     * "Light  Cyan\tink\0\0" gives "Light Cyan ink".
     */
    public static String getAdjustedDescription(String aDescription) {
        if (aDescription == null) {
            return null;
        }
        String theDescription = aDescription;
        int theEnd = theDescription.indexOf('\0');
        if (theEnd >= 0) {
            theDescription = theDescription.substring(0, theEnd);
        }
        theDescription = kCONTROL_CHARACTERS.matcher(theDescription).replaceAll(" ");
        return kSPACES.matcher(theDescription).replaceAll(" ").trim();
    }
}
