// Stand-in for Google Maps' SupportMapFragment (old Play Services API, not served): a support
// Fragment whose view is the stand-in GoogleMap's surface.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap fMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        fMap = new GoogleMap(surface);
        return surface;
    }

    /** Null until the view exists, as with the real fragment. */
    public final GoogleMap getMap() {
        return fMap;
    }
}
