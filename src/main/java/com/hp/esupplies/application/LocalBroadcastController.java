package com.hp.esupplies.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receiver bound to LocalBroadcastManager, so it receives only broadcasts sent within this app
 * process.
 */
public abstract class LocalBroadcastController extends BroadcastReceiver {
	private Context fContext;

	/**
	 * Registers this receiver with the local broadcast manager.
	 * 
	 * @param aContext appl. context
	 */
	public void registerController(Context aContext) {
		// A controller can be registered only once at a time; call unregisterController before
		// registering again.
		if (fContext != null) {
			throw new RuntimeException("App events controller already registered.");
		}

		LocalBroadcastManager.getInstance(aContext).registerReceiver(this, getIntentFilter());

		// Stored only after registration succeeds. Unregistering uses this same context.
		fContext = aContext;
	}

	/**
	 * Unregisters this receiver from the local broadcast manager.
	 */
	public void unregisterController() {
		if (fContext == null) {
			throw new RuntimeException("App events controller is NOT registered.");
		}

		LocalBroadcastManager.getInstance(fContext).unregisterReceiver(this);
		// Cleared so the controller can be registered again.
		fContext = null;
	}

	/**
	 * This method allows to add supported actions to intent filter.
	 * 
	 * @return Intent filter with supported actions.
	 */
	protected abstract IntentFilter getIntentFilter();
}
