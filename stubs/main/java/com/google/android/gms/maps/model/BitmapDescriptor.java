// Stand-in for Google Maps' BitmapDescriptor (old Play Services API, not served): holds a marker's bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap fBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        fBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return fBitmap;
    }
}
