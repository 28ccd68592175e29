// Stand-in for Google Play Services' LocationRequest (old API, not served): the update interval only.
package com.google.android.gms.location;

public final class LocationRequest {
    /** The real API's default interval: one hour. */
    private long fIntervalMillis = 60 * 60 * 1000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public long getInterval() {
        return fIntervalMillis;
    }
}
