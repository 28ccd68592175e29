package com.hp.esupplies.extensions;

public class StringTools {

    /**
     * Check for null or empty string.
     * @param aString
     * @return <code>true</code> if aString is <code>null</code> or empty <code>false</code> otherwise
     */
    public static boolean isNullOrEmpty(String aString) {
        // A whitespace-only string such as " " is not empty.
        return (aString == null) || (aString.length() == 0);
    }

    /**
     * Returns null instead of throwing for null or unparsable input. Like parseDouble, it accepts
     * "NaN", "Infinity" and surrounding whitespace.
     */
    public static Double getDoubleValue(String aStringValue) {
        Double theResult = null;
        if (aStringValue != null) {
            try {
                theResult = Double.parseDouble(aStringValue);
            } catch (NumberFormatException theI) {
                theResult = null;
            }
        } else {
            theResult = null;
        }
        return theResult;
    }    
}
