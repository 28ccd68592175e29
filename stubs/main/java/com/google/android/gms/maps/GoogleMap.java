// Stand-in for Google Maps' GoogleMap (old Play Services API, not served): no tiles; markers are
// image views placed by Web Mercator projection of the camera, tapping one opens its info window,
// tapping the window calls the info-window listener.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers are plain child views whose top-left corner sits on their point, not their bottom centre
 * as in the Maps API.
 */
public final class GoogleMap {
    private static final double TILE_SIZE = 256.0;
    private static final float MAX_ZOOM = 21f;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final FrameLayout fView;
    private final UiSettings fUiSettings = new UiSettings();
    private final Handler fHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> fMarkers = new ArrayList<Marker>();
    private final List<View> fMarkerViews = new ArrayList<View>();
    private InfoWindowAdapter fInfoWindowAdapter;
    private OnInfoWindowClickListener fInfoWindowClickListener;
    private View fInfoWindow;
    private Marker fInfoWindowMarker;
    private LatLng fTarget = new LatLng(0, 0);
    private float fZoom = 2f;

    GoogleMap(FrameLayout view) {
        fView = view;
    }

    public UiSettings getUiSettings() {
        return fUiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        fInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        fInfoWindowClickListener = listener;
    }

    /** Removes every marker and any open info window. */
    public void clear() {
        for (View v : fMarkerViews) {
            fView.removeView(v);
        }
        fMarkerViews.clear();
        fMarkers.clear();
        hideInfoWindow();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, this);
        ImageView pin = new ImageView(fView.getContext());
        if (marker.getIcon() != null) {
            pin.setImageBitmap(marker.getIcon().getBitmap());
        }
        pin.setContentDescription(marker.getTitle());
        pin.setTag(marker);
        pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only opens the info window; the Maps API's default also moves the camera
                // to the marker.
                showInfoWindow(marker);
            }
        });
        fMarkers.add(marker);
        fMarkerViews.add(pin);
        fView.addView(pin, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        place(pin, marker.getPosition());
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Moves at once; the callback's onFinish follows on the main thread, as after an animation. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        if (update.fBounds != null) {
            fitBounds(update.fBounds, update.fPadding);
        } else {
            fTarget = update.fTarget;
            if (!Float.isNaN(update.fZoom)) {
                fZoom = Math.max(0f, Math.min(MAX_ZOOM, update.fZoom));
            }
        }
        for (int i = 0; i < fMarkers.size(); i++) {
            place(fMarkerViews.get(i), fMarkers.get(i).getPosition());
        }
        if (callback != null) {
            fHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /** The marker whose info window is open, or null. */
    public Marker getShownInfoWindowMarker() {
        return fInfoWindowMarker;
    }

    public void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View window = null;
        if (fInfoWindowAdapter != null) {
            window = fInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                // The contents view is shown bare, without the default frame the Maps API draws
                // around it.
                window = fInfoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView title = new TextView(fView.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fInfoWindowClickListener != null) {
                    fInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        fInfoWindow = window;
        fInfoWindowMarker = marker;
        fView.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        place(window, marker.getPosition());
    }

    private void hideInfoWindow() {
        if (fInfoWindow != null) {
            fView.removeView(fInfoWindow);
            fInfoWindow = null;
            fInfoWindowMarker = null;
        }
    }

    /** Largest zoom at which the bounds, plus padding on each side, fit the view. */
    private void fitBounds(LatLngBounds bounds, int padding) {
        fTarget = bounds.getCenter();
        // A view not yet laid out counts as 1 pixel here, whereas the Maps API throws
        // IllegalStateException for this update before layout.
        int width = Math.max(1, fView.getWidth() - 2 * padding);
        int height = Math.max(1, fView.getHeight() - 2 * padding);
        double dx = Math.abs(worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude));
        double dy = Math.abs(worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude));
        double scale = Math.min(dx == 0 ? Double.MAX_VALUE : width / dx, dy == 0 ? Double.MAX_VALUE : height / dy);
        // Zoom is rounded down to a whole level, so the bounds may fill as little as half the
        // view; the Maps API can fit them at a fractional zoom.
        fZoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.floor(Math.log(scale) / Math.log(2))));
    }

    private void place(View v, LatLng position) {
        double scale = Math.pow(2, fZoom);
        v.setTranslationX((float) ((worldX(position.longitude) - worldX(fTarget.longitude)) * scale + fView.getWidth() / 2.0));
        v.setTranslationY((float) ((worldY(position.latitude) - worldY(fTarget.latitude)) * scale + fView.getHeight() / 2.0));
    }

    private static double worldX(double longitude) {
        return TILE_SIZE * (0.5 + longitude / 360.0);
    }

    private static double worldY(double latitude) {
        double sin = Math.min(Math.max(Math.sin(Math.toRadians(latitude)), -0.9999), 0.9999);
        return TILE_SIZE * (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI));
    }
}
