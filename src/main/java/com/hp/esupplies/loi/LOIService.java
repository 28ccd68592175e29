/*
 * Hosts the sync adapter. One LOISyncAdapter is created lazily and kept in a static field, and
 * every bind returns its binder.
 */
package com.hp.esupplies.loi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LOIService extends Service {
	// Storage for an instance of the sync adapter
	private static LOISyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
        if (sSyncAdapter == null) {
            sSyncAdapter = new LOISyncAdapter( getApplicationContext() );
        }
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
