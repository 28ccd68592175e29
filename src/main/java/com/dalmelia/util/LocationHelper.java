/*
 * Returns the device's best last-known location by comparing the cached fixes of the GPS and
 * network providers. getCurrentLocation asks each provider through getLocationByProvider and uses
 * whichever single fix exists. When both exist, it prefers a fix younger than five seconds,
 * checking GPS first, and otherwise takes the newer of the two stale fixes.
 */
package com.dalmelia.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {

	/**
	 * Created eagerly and holds no state, so every i() call returns this same object.
	 */
	private static LocationHelper mLocationHelper = new LocationHelper ();

	private LocationHelper () {
	}

	public static LocationHelper i () {
		return mLocationHelper;
	}

	public Location getCurrentLocation (Context ctx) {

		Location gps = getLocationByProvider(LocationManager.GPS_PROVIDER, ctx);
		Location network = getLocationByProvider(LocationManager.NETWORK_PROVIDER, ctx);

		Location loc = null;
		// If both providers return null, loc takes the null network value and the caller gets
		// null.
		if (null == gps) {
			L.D(this, "No GPS Location available.");
			loc = network;
		} else if (null == network) {
			L.D(this, "No Network Location available");
			loc = gps;
		} else {
			// Fixes stamped before this moment, five seconds ago, count as old; at now=100000 ms a
			// GPS fix at 96000 is current and one at 94000 is old.
			long bound = System.currentTimeMillis()-(5*1000);
			boolean gpsIsOld = gps.getTime() < bound;
			boolean networkIsOld = network.getTime() < bound;

			if (!gpsIsOld) {
				L.D(this, "Returning current GPS Location");
				loc = gps;
			} else if (!networkIsOld) {
				L.D(this, "GPS is old, Network is current, returning network");
				loc = network;
			} else if (gps.getTime() > network.getTime()) {
				L.D(this, "Both are old, returning gps(newer)");
				loc = gps;
			} else {
				L.D(this, "Both are old, returning network(newer)");
				loc = network;
			}
		}
		return loc;
	}

	private Location getLocationByProvider (String provider, Context ctx) {
		Location location = null;
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		try {
			// A disabled provider yields null without being queried, and an
			// IllegalArgumentException for an unknown provider is logged and also yields null.
			if (locationManager.isProviderEnabled(provider)) {
				location = locationManager.getLastKnownLocation(provider);
			}
		} catch (IllegalArgumentException e) {
			L.D(this, "Cannot acces Provider " + provider);
		}
		return location;
	}
}
