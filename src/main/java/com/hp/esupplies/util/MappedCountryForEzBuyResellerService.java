package com.hp.esupplies.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * For mapping of countries of Pool(region) to another region
 */
public class MappedCountryForEzBuyResellerService {

    /**
     * A country may belong to several pools; for example, BE is listed under FR and NL, and CH
     * under DE and FR.
     */
    private HashMap<String, List<String>> mPoolCountryMap =  new HashMap<String, List<String>>();

    /**
     * Constructor to Initialize the map containing the pool and country.
     */
    public MappedCountryForEzBuyResellerService(){
        mPoolCountryMap.put("BR", Arrays.asList("BO", "CB (HT)", "CE (NI)", "EC", "PR", "PY", "UY", "VE"));
        mPoolCountryMap.put("DE", Arrays.asList("AT", "CH", "CZ", "DE", "HR", "HU", "PL", "RO", "SK", "TR"));
        mPoolCountryMap.put("DK", Arrays.asList("DK", "EE", "HP", "LV", "LT"));
        mPoolCountryMap.put("ES", Arrays.asList("AR", "BR", "CL", "CN", "CO", "ES", "HK", "JP", "KR", "MX", "PE", "PT", "TW"));
        mPoolCountryMap.put("FR", Arrays.asList("AA", "BE", "CH", "FR"));
        mPoolCountryMap.put("IT", Arrays.asList("BG", "RS", "GR", "IT", "SI"));
        mPoolCountryMap.put("NL", Arrays.asList("BE", "IN", "NL", "VN", "TH"));
        mPoolCountryMap.put("NO", Arrays.asList("ID", "MY", "NO", "NZ", "PH", "SG"));
        mPoolCountryMap.put("SE", Arrays.asList("BY", "FI", "KZ", "RU", "SE", "UA"));
        mPoolCountryMap.put("UK", Arrays.asList("AA", "AU", "CA", "HK", "IE", "IL", "ME (EG)", "UK", "ZA", "SA","US","CA"));
    }

    /**
     * Method to get the Pool name(country code) for a country if exists else returns null
     *
     * @return Pool Name
     */
    public String getPoolCountry(String countryCode) {
        // The lookup ignores case, and a null code throws. Entries such as "CB (HT)" match only
        // that exact string.
        String countryCodeLocal = countryCode.toUpperCase();
        String poolCountryCode = null;

        // HashMap iteration order is unspecified, so for a country in several pools the order of
        // the put calls does not decide which pool is returned.
        for (String s : mPoolCountryMap.keySet()) {
            if (mPoolCountryMap.get(s).contains(countryCodeLocal)) {
                poolCountryCode = s;
                break;
            }
        }

        return poolCountryCode;
    }
}
