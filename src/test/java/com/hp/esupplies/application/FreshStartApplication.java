package com.hp.esupplies.application;

import java.lang.reflect.Field;

/**
 * The app's Application for tests that run several starts in one JVM: AppServices keeps its
 * container in a static field and refuses a second init, so each start drops the previous one.
 */
public class FreshStartApplication extends Application {
    @Override
    public void onCreate() {
        try {
            Field instance = AppServices.class.getDeclaredField("sfDefaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
