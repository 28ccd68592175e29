package com.hp.esupplies.start;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider; the QR tab only clears the (empty) geolocation grants. */
@Implements(GeolocationPermissions.class)
public class NoWebViewGeolocation {
    @Implementation
    protected static GeolocationPermissions getInstance() {
        return new GeolocationPermissions();
    }
}
