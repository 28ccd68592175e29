// Stand-in for Google Maps' Marker (old Play Services API, not served): a pin that GoogleMap draws as a view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Position, title and icon are fixed at construction; the Maps API's Marker can change them later.
 */
public final class Marker {
    private final LatLng fPosition;
    private final String fTitle;
    private final BitmapDescriptor fIcon;
    private final GoogleMap fMap;

    public Marker(MarkerOptions options, GoogleMap map) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position");
        }
        fPosition = options.getPosition();
        fTitle = options.getTitle();
        fIcon = options.getIcon();
        fMap = map;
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

    public boolean isInfoWindowShown() {
        return fMap.getShownInfoWindowMarker() == this;
    }

    public void showInfoWindow() {
        fMap.showInfoWindow(this);
    }
}
