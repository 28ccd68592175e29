// Stand-in for Google Maps' UiSettings (old Play Services API, not served).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean fZoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        fZoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return fZoomControlsEnabled;
    }
}
