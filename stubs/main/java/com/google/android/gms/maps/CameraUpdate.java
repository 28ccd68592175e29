// Stand-in for Google Maps' CameraUpdate (old Play Services API, not served): a target, or bounds to fit.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng fTarget;
    final float fZoom;
    final LatLngBounds fBounds;
    final int fPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        fTarget = target;
        fZoom = zoom;
        fBounds = bounds;
        fPadding = padding;
    }
}
