// Stand-in for Google Maps' Marker (old Play Services API, not served): a pin that GoogleMap draws as a view.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng fPosition;
    private final String fTitle;
    private final BitmapDescriptor fIcon;

    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position");
        }
        fPosition = options.getPosition();
        fTitle = options.getTitle();
        fIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return fPosition;
    }

    public String getTitle() {
        return fTitle;
    }

    public BitmapDescriptor getIcon() {
        return fIcon;
    }
}
