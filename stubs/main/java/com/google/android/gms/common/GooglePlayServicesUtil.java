// Stand-in for Google Play Services' GooglePlayServicesUtil (old API, not served): this stand-in is
// the Play Services here, so it is there whenever the device has a location service.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context aContext) {
        return aContext.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
