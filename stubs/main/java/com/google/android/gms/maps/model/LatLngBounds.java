// Stand-in for Google Maps' LatLngBounds (old Play Services API, not served): the box around the included points.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {
        private double fSouth = Double.POSITIVE_INFINITY;
        private double fNorth = Double.NEGATIVE_INFINITY;
        private double fWest = Double.POSITIVE_INFINITY;
        private double fEast = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            fSouth = Math.min(fSouth, point.latitude);
            fNorth = Math.max(fNorth, point.latitude);
            fWest = Math.min(fWest, point.longitude);
            fEast = Math.max(fEast, point.longitude);
            return this;
        }

        /** Throws IllegalStateException when no point was included, like the real builder. */
        public LatLngBounds build() {
            if (fSouth > fNorth) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(fSouth, fWest), new LatLng(fNorth, fEast));
        }
    }
}
