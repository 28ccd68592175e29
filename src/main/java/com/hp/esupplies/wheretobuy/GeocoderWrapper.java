package com.hp.esupplies.wheretobuy;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.util.ServiceEndpoint;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the local and remote geocoders.
 */
public class GeocoderWrapper {

    /**
     * The format used for specifying coordinates (for Google geocoder).
     */
    private static final String kGEOCODER_COORDINATES_FORMAT = "latlng=%f,%f";

    /**
     * The format used for specifying an address (for Google geocoder).
     */
    private static final String kGEOCODER_ADDRESS_FORMAT = "address=%s";

    /**
     * The format used to build the geocoder's URL.
     */
    private static final String kGEOCODER_URL_FORMAT = "http://maps.googleapis.com/maps/api/geocode/json?%s&sensor=false&language=%s";

    /**
     * The context.
     */
    private final Context fContext;

    /**
     * Object initializer.
     *
     * @param aContext the context
     */
    public GeocoderWrapper(Context aContext) {
        fContext = aContext;
    }

    /**
     * Returns geographical information for an address, using the local geocoder and falling back
     * to the remote geocoder at http://maps.googleapis.com/maps/api/geocode/json.
     *
     * @param aLocationName the location name to use for the query
     * @param aMaxResults   the maximum number of results to be returned
     * @return a list with the locations found (maximum aMaxResults items); null if aLocationName is null/empty or if the data cannot be found (the internet connection fails for some reason)
     */
    public List<? extends Address> getFromLocationName(String aLocationName, int aMaxResults) {
        List<? extends Address> theAddressList = null;
        // A null or empty name returns null without any lookup.
        if ((aLocationName != null) && (aLocationName.length() != 0)) {
            try {
                /*
                 * Try to use the local geocoder first if available.
                 */
                Geocoder theGeocoder = new Geocoder(fContext);
                // Only an exception triggers the remote fallback. An empty list from the local
                // geocoder is returned as is. Geocoder throws IOException when its backend service
                // cannot be reached.
                theAddressList = theGeocoder.getFromLocationName(aLocationName, aMaxResults);
            } catch (Exception anException) {
                /*
                 * Use the remote geocoder as fallback.
                 */
                theAddressList = loadAddress(aLocationName, aMaxResults);
            }
        }
        return theAddressList;
    }

    /**
     * Same as {@link #getFromLocationName(String, int) }.
     *
     * @param aLatitude latitude to get address for
     * @param aLongitude longitude to get address for
     * @param aMaxResults the maximum number of results to return
     * @return a collection of Address values, or null if the data cannot be found
     */
    public Collection<? extends Address> getFromLocation(double aLatitude, double aLongitude, int aMaxResults) {
        // Unlike the name lookup, this path has no input check, and the coordinates are passed
        // through as given.
        Collection<? extends Address> theAddressList;
        try {
            Geocoder theGeocoder = new Geocoder(fContext);
            theAddressList = theGeocoder.getFromLocation(aLatitude, aLongitude, aMaxResults);
        } catch (Exception e) {
            theAddressList = loadAddress(aLatitude, aLongitude, aMaxResults);
        }
        return theAddressList;
    }

    /**
     * Returns geographical information for a coordinate based on the http://maps.googleapis.com/maps/api/geocode/json URL.
     *
     * @param aLatitude   the latitude
     * @param aLongitude  the longitude
     * @param aMaxResults the maximum number of results to be returned
     * @return a list with the locations found (maximum aMaxResults items)
     */
    Collection<? extends Address> loadAddress(double aLatitude, double aLongitude, int aMaxResults) {
        // Locale.US keeps '.' as decimal separator so the comma stays the only coordinate delimiter.
        String theCoordinates = String.format(Locale.US, kGEOCODER_COORDINATES_FORMAT, aLatitude, aLongitude);
        String theLanguage = SettingsManager.defaultManager.getUserLocaleLanguage();
        String theURL = String.format(kGEOCODER_URL_FORMAT, theCoordinates, theLanguage);
        return loadGeocoderData(theURL, aMaxResults);
    }

    /**
     * Returns geographical information for an address based on the http://maps.googleapis.com/maps/api/geocode/json URL.
     *
     * @param aLocationName The address being searched.
     * @param aMaxResults   the maximum number of results to be returned
     * @return a list with the locations found (maximum aMaxResults items)
     */
    List<? extends Address> loadAddress(String aLocationName, int aMaxResults) {
        // Uri.encode percent-encodes the name so spaces, '&' or '=' cannot break the query string,
        // e.g. "Main St & 5th" becomes "Main%20St%20%26%205th".
        String theAddress = String.format(kGEOCODER_ADDRESS_FORMAT, Uri.encode(aLocationName));
        String theLanguage = SettingsManager.defaultManager.getUserLocaleLanguage();
        String theURL = String.format(kGEOCODER_URL_FORMAT, theAddress, theLanguage);
        return loadGeocoderData(theURL, aMaxResults);
    }

    /**
     * Returns null on any failure: bad URL, network error, unreadable body, or JSON without a
     * results array. The HTTP status is not checked, so an error reply yields whatever results it
     * carries.
     */
    List<? extends Address> loadGeocoderData(final String anURL, final int aMaxResults) {
        List<? extends Address> theAddressList = null;
        HttpClient theClient = new DefaultHttpClient();
        try {
            URI theURI = new URI(ServiceEndpoint.of(anURL));
            HttpGet theRequest = new HttpGet(theURI);
            HttpResponse theResponse = theClient.execute(theRequest);

            String theResponseData = EntityUtils.toString(theResponse.getEntity());
            JSONObject theJSONData = new JSONObject(theResponseData);
            theAddressList = parseJSONData(theJSONData, aMaxResults);
        } catch (Exception e) {
        } finally {
            theClient.getConnectionManager().shutdown();
        }
        return theAddressList;
    }

    /**
     * Parse the JSON data returned from Google.
     *
     * @param aData       the JSON data to parse
     * @param aMaxResults the maximum number of results to parse
     * @return a list with the addresses found
     * @throws JSONException thrown if any parsing exception occurs
     */
    static List<? extends Address> parseJSONData(JSONObject aData, int aMaxResults) throws JSONException {
        List<Address> theAddressList = null;
        // A missing or non-array results field throws here, and loadGeocoderData turns that into
        // null.
        JSONArray theObjects = (JSONArray) aData.get("results");
        final int theLength = theObjects.length();
        /*
         * Process addresses.
         */
        if (theLength != 0) {
            theAddressList = new LinkedList<Address>();
            // Addresses use the device default locale, not the language requested in the URL.
            final Locale theLocale = Locale.getDefault();
            int theCount = 0;
            // Shared across all addresses: once any address has had a postal code, this stays
            // true.
            boolean thePostalCodeFound = false;
            for (int i = 0; i < theLength; i++) {
                /*
                 * Process the address from the list.
                 */
                try {
                    JSONObject theAddressInfo = theObjects.getJSONObject(i);
                    /*
                     * Get the address fields.
                     */
                    String theFormattedAddress = theAddressInfo.getString("formatted_address");
                    JSONArray theAddressComponents = theAddressInfo.getJSONArray("address_components");
                    JSONObject theLocation = theAddressInfo.getJSONObject("geometry").getJSONObject("location");
                    /*
                     * Build the address.
                     */
                    Address theAddress = new Address(theLocale);
                    theAddress.setAddressLine(0, theFormattedAddress);
                    theAddress.setLatitude(theLocation.getDouble("lat"));
                    theAddress.setLongitude(theLocation.getDouble("lng"));
                    /*
                     * Process the address components.
                     */
                    for (int j = theAddressComponents.length() - 1; j >= 0; j--) {
                        JSONObject theAddressComponent = theAddressComponents.getJSONObject(j);
                        JSONArray theTypes = theAddressComponent.getJSONArray("types");
                        if (isStringPresent(theTypes, "postal_code")) {
                            String theCode = theAddressComponent.getString("short_name");
                            thePostalCodeFound = true;
                            theAddress.setPostalCode(theCode);
                        } else {
                            if (isStringPresent(theTypes, "country")) {
                                String theCountry = theAddressComponent.getString("short_name");
                                theAddress.setCountryCode(theCountry);
                            }
                        }
                    }
                    // Only addresses parsed without error are added and counted; a malformed entry
                    // is skipped.
                    theAddressList.add(theAddress);
                    /*
                     * Check if totally processed.
                     */
                    theCount++;
                    // Stops only when enough results exist and a postal code has been seen, so
                    // more than aMaxResults may be returned. Example: with aMaxResults 1, a first
                    // result without a postal code and a second with one, both are returned. If no
                    // result has a postal code, all results are returned.
                    if ((theCount >= aMaxResults) && thePostalCodeFound) {
                        break;
                    }
                } catch (JSONException e) {
                    /*
                     * Go on to the next address.
                     */
                }
            }
        }
        return theAddressList;
    }

    /**
     * Check if a value is present in a JSON-array.
     *
     * @param anArray the JSON-array to search in
     * @param aString the string to search
     * @return true if the string is present in the given array
     * @throws JSONException thrown if the JSON-array parsing fails
     */
    private static boolean isStringPresent(JSONArray anArray, String aString) throws JSONException {
        // A null array counts as not containing the string.
        boolean theResult = false;
        if (anArray != null) {
            for (int j = anArray.length() - 1; j >= 0; j--) {
                String theElement = anArray.getString(j);
                if (theElement.equals(aString)) {
                    theResult = true;
                    break;
                }
            }
        }
        return theResult;
    }
}
