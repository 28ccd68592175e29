package com.hp.esupplies;

import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.application.ServicesSource;

/**
 * A light application for screen tests: only the service container (AppServices allows one per
 * class loader), none of the app's start-up work.
 */
public class CatalogTestApp extends android.app.Application implements ServicesSource {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AppServices.init(this);
        } catch (RuntimeException alreadyInitialized) {
            // an earlier test of this sandbox made it
        }
    }

    @Override
    public Services getServices() {
        return AppServices.i();
    }
}
