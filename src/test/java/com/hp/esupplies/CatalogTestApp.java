package com.hp.esupplies;

import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.application.ServicesSource;

/**
 * A light application for the screens' tests that start the stand-in web services after the app
 * (catalog, shopping, stores): a fresh service container for each test, none of the app's
 * start-up work (which would reach the services before they are up).
 */
public class CatalogTestApp extends android.app.Application implements ServicesSource {
    @Override
    public void onCreate() {
        super.onCreate();
        FreshStartApplication.dropServices();
        AppServices.init(this);
    }

    @Override
    public Services getServices() {
        return AppServices.i();
    }
}
