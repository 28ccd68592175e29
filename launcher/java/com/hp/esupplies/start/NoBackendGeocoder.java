/*
 * Robolectric shadow, listed in StartApp's shadows config, that replaces Geocoder's forward and
 * reverse lookups so that both throw IOException instead of returning addresses.
 */
package com.hp.esupplies.start;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

/** A device geocoder without a backend, as on devices lacking one: every lookup throws. */
@Implements(Geocoder.class)
public class NoBackendGeocoder {
    /**
     * Reverse lookup ignores its coordinates and maxResults, so every caller ends up in its
     * IOException handling.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        throw new IOException("Service not Available");
    }

    /**
     * Forward lookup by name fails the same way, whatever the name.
     */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        throw new IOException("Service not Available");
    }
}
