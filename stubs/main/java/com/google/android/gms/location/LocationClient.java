// Stand-in for Google Play Services' LocationClient (old API, not served): hands the work to
// Android's LocationManager (GPS, then network provider), with callbacks on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the fused provider behind Play Services, this stub reads fixes straight from
 * LocationManager's GPS and network providers, and only from those that are enabled at the moment
 * of each call.
 */
public class LocationClient implements GooglePlayServicesClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager fLocationManager;
    private final ConnectionCallbacks fCallbacks;
    private final OnConnectionFailedListener fFailedListener;
    private final Handler fHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> fListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean fConnected;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        fLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        fCallbacks = callbacks;
        fFailedListener = failedListener;
    }

    /** Connects asynchronously, like the real client: the result comes on the main thread. */
    @Override
    public void connect() {
        fHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fLocationManager == null) {
                    fFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                } else if (!fConnected) {
                    fConnected = true;
                    fCallbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        for (android.location.LocationListener listener : fListeners.values()) {
            fLocationManager.removeUpdates(listener);
        }
        fListeners.clear();
        fConnected = false;
    }

    @Override
    public boolean isConnected() {
        return fConnected;
    }

    /** The newest last-known fix of the enabled providers, or null. */
    public Location getLastLocation() {
        if (!fConnected) {
            throw new IllegalStateException("Not connected");
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            if (fLocationManager.isProviderEnabled(provider)) {
                Location location = fLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        if (!fConnected) {
            throw new IllegalStateException("Not connected");
        }
        android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // A repeated request for one listener adds registrations here, and removeLocationUpdates
        // then removes only the latest one, whereas Play Services replaces that listener's earlier
        // request.
        fListeners.put(listener, androidListener);
        for (String provider : PROVIDERS) {
            if (fLocationManager.isProviderEnabled(provider)) {
                fLocationManager.requestLocationUpdates(provider, request.getInterval(), 0f, androidListener, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener androidListener = fListeners.remove(listener);
        if (androidListener != null) {
            fLocationManager.removeUpdates(androidListener);
        }
    }
}
