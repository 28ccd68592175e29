package com.hp.esupplies.copyprotection.validation;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.List;

/**
 * Tracks the newest location fix from the best enabled provider. Fixes older than 12 hours are not
 * returned.
 */
class LocationHelper implements LocationListener {
	/**
	 * 1000 × 60 × 60 × 12 = 43,200,000 ms.
	 */
	private static final long kUPDATE_TIMEOUT = 1000 * 60 * 60 * 12; //12 hours in milliseconds;

	private String fCurrentProvider;
    private Location fLastLocation = null;
    private Context fContext = null;

    /**
     * Tries to get a location provider and starts location updates if possible. Retrieves last known
     * value and applies it as the last location if it is newer. Calling when already updating location
     * has the consequence of reassigning the fCurrentProvider property which is confusing.
     * @param aContext Context to get the location service
     */
    public void startUpdateLocation(final Context aContext){
        if(aContext != null) {
	        final LocationManager theManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
	        final Criteria theCriteria = new Criteria();
	        // Empty Criteria with enabledOnly true picks among enabled providers only. When none
	        // is enabled, nothing is requested.
	        this.fCurrentProvider = theManager.getBestProvider(theCriteria, true);
	        if (this.fCurrentProvider != null) {
	            this.applyBetterLocation(this.getLastKnownLocation(theManager));
	            // Updates at most every 500 ms and only after moving at least 1 m.
	            theManager.requestLocationUpdates(this.fCurrentProvider, 500, 1, this);
	        }
	        // Kept for the status and provider callbacks. Cleared by stopLocationUpdates.
	        this.fContext = aContext;
        }
    }

	public void stopLocationUpdates(final Context aContext) {
		final LocationManager theManager=aContext != null ? (LocationManager)aContext.getSystemService(Context.LOCATION_SERVICE) : null;
		if(theManager != null) {
			theManager.removeUpdates(this);
		}
        this.fContext=null;
    }

    /**
     * @return The current last location. Note that, since @android.location.LocationManager#getLastKnownLocation(String)
     * might return null, it must be tested before using it. This method can still return null if the last location
     * is outdated
     */
	public Location getLastLocation() {
        // The stored fix is kept even when stale. Only the returned value is filtered.
        return isValidLocation(fLastLocation) ? fLastLocation : null;
    }

    @Override
	public void onLocationChanged(final Location aLocation) {
       this.applyBetterLocation(aLocation);
    }

    @Override
	public void onStatusChanged(final String aProvider, final int aStatus, final Bundle extras) {
        if(this.fCurrentProvider != null && this.fCurrentProvider.equals(aProvider)
                && (aStatus==LocationProvider.OUT_OF_SERVICE
                || aStatus==LocationProvider.TEMPORARILY_UNAVAILABLE)) {
            final Context theContext = this.fContext;
            this.stopLocationUpdates(theContext);
            this.startUpdateLocation(theContext);
        }
    }

    @Override
	public void onProviderEnabled(final String aProvider) {
        //Nothing to do here
    }

    @Override
	public void onProviderDisabled(final String aProvider) {
        if( this.fCurrentProvider != null && this.fCurrentProvider.equals(aProvider)) {
            final Context theContext = this.fContext;
            this.stopLocationUpdates(theContext);
            this.startUpdateLocation(theContext);
        }
    }

	private Location applyBetterLocation(final Location aLocation) {
		// Newer wins by timestamp alone, regardless of accuracy. A fix with an equal time is
		// ignored.
		if(aLocation != null && (this.fLastLocation == null || aLocation.getTime() > this.fLastLocation.getTime())) {
			this.fLastLocation = aLocation;
		}
		return this.fLastLocation;
	}

    private static boolean isValidLocation(final Location aLocation) {
    	final long theCurrentTime = System.currentTimeMillis();
        // Age must be strictly under 12 hours. A fix exactly 43,200,000 ms old is rejected.
        return aLocation != null && (theCurrentTime - aLocation.getTime()) < kUPDATE_TIMEOUT;
    }

    /**
     * Finds the most accurate last known location among the enabled providers.
     * @param lManager Location manager to be used to get locations
     * @return The last known location, or "null" if no provider has one.
     */
    private Location getLastKnownLocation(final LocationManager lManager) {
        Location theResult = null;
        final List<String> theProviders = lManager.getProviders(true);
        for (final String theProvider: theProviders) {
            final Location theLocation = lManager.getLastKnownLocation(theProvider);
            // A smaller accuracy value is a tighter radius, so it wins. Ties keep the provider
            // listed first.
            if (theLocation != null && (theResult==null || theLocation.getAccuracy() < theResult.getAccuracy())) {
                theResult = theLocation;
            }
        }
        return theResult == null ? null : theResult;
    }
}
