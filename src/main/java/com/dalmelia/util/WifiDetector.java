/*
 * Reports whether Wi-Fi is connected and, while listening, publishes that state on the Bus
 * whenever the system broadcasts a connectivity change. getInstance lazily creates the shared
 * instance from the application context. The static Receiver, registered by
 * startListeningWifiChangeEvent, looks that instance up on every broadcast and calls notifyChange,
 * which publishes isConnected() with the first argument 1. mRegistered makes repeated start or
 * stop calls harmless.
 */
package com.dalmelia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiDetector {

    private final Context mCtx;
    private Receiver mWifiChangeReceiver = new Receiver();
    private boolean mRegistered;
    private static WifiDetector sInstance;
    private static WifiDetector sStubInstance;

    /**
     * Holds no reference to a detector; each broadcast goes through getInstance, which creates the
     * shared instance if needed.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiDetector.getInstance(context).notifyChange();
        }
    }

	private WifiDetector (Context ctx) {
		mCtx = ctx.getApplicationContext();
	}

	/**
	 * Once the instance exists, later context arguments are ignored.
	 */
	public static WifiDetector getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WifiDetector(context);
            sStubInstance = new WifiDetector(context) {
                public boolean isConnected() {
                    return true;
                };
            };
        }
        return sInstance;
	}

    public boolean isConnected() {
        ConnectivityManager connManager = (ConnectivityManager)mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }
    
	private void notifyChange () {
        boolean isConnected = isConnected();
        Bus.i().publish(1, isConnected);
	}

	public void startListeningWifiChangeEvent () {
        // A second registration is skipped, and stop unregisters only after a start, which avoids
        // the IllegalArgumentException thrown when unregistering a receiver that is not
        // registered.
        if (!mRegistered) {
            IntentFilter i = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mCtx.registerReceiver(mWifiChangeReceiver, i);
            mRegistered = true;
        }
	}

	public void stopListeningWifiChangeEvent () {
        if (mRegistered) {
            mCtx.unregisterReceiver(mWifiChangeReceiver);
            mRegistered = false;
        }
	}
}
