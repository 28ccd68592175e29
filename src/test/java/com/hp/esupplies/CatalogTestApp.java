package com.hp.esupplies;

import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.application.ServicesSource;

import java.lang.reflect.Field;

/**
 * A light application for the catalog screens' tests: a fresh service container for each test
 * (AppServices keeps one in a static field and refuses a second init), none of the app's start-up
 * work.
 */
public class CatalogTestApp extends android.app.Application implements ServicesSource {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field instance = AppServices.class.getDeclaredField("sfDefaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppServices.init(this);
    }

    @Override
    public Services getServices() {
        return AppServices.i();
    }
}
