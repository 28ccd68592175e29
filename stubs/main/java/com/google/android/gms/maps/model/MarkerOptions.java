// Stand-in for Google Maps' MarkerOptions (old Play Services API, not served).
package com.google.android.gms.maps.model;

/**
 * Holds only position, title and icon, unlike the Maps API's fuller options.
 */
public final class MarkerOptions {
    private LatLng fPosition;
    private String fTitle;
    private BitmapDescriptor fIcon;

    public MarkerOptions position(LatLng position) {
        fPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        fTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        fIcon = icon;
        return this;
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
