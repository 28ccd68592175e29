package com.hp.esupplies.storelocator;

import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.application.ServicesSource;

/** A plain host for the shopping and store screens: the app's service container, nothing else. */
public class ShopTestApplication extends android.app.Application implements ServicesSource {
    @Override
    public void onCreate() {
        super.onCreate();
        // AppServices is process-wide and made once; each test gets it afresh for its own
        // application, as a new process would.
        try {
            java.lang.reflect.Field instance = AppServices.class.getDeclaredField("sfDefaultInstance");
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
