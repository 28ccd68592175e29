/*
 * Picks a sales region from the country of the JVM default locale, which is read again on every
 * call.
 */
package com.hp.esupplies.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum MappedCountry {

    EMEA,
    US,
    TAIWAN,
    KOREA,
    APJ;

    private static List<String> sMappedToUS = Arrays.asList("BR","CA","MX","AU","CN","HK",
            "IN","JP","MY","NZ","PH","SG","TH");

    private static List<String> sMappedToEMEA = Arrays.asList("AT", "BE", "CZ", "DK",
            "FR", "DE", "GR", "HU", "IE", "IT", "NL", "NO", "PL", "PT",
            "RU", "SK", "ZA", "ES", "SE", "CH", "GB","TR");

    private static List<String> sMappedToAPJ = Arrays.asList("AU", "CN", "HK",
            "IN", "JP", "MY", "NZ", "PH", "SG", "TH");

    /**
     * Checks run in order and the first match wins: TW and KR come first, then the US list, EMEA
     * and APJ. A code such as "AU", listed under both US and APJ, maps to US. Unlisted or empty
     * country codes keep the default US.
     */
    public static MappedCountry i() {
        MappedCountry result = US;
        Locale theLocale = Locale.getDefault();
        String theCountry = theLocale.getCountry().toUpperCase();

        if ("TW".equals(theCountry)) {
            result = MappedCountry.TAIWAN;
        } else if ("KR".equals(theCountry)) {
            result = MappedCountry.KOREA;
        } else if (sMappedToUS.contains(theCountry)){
            result = MappedCountry.US;
        } else if (sMappedToEMEA.contains(theCountry)){
            result = MappedCountry.EMEA;
        }else if (sMappedToAPJ.contains(theCountry)){
            result = MappedCountry.APJ;
        }
        return result;

    }
}
