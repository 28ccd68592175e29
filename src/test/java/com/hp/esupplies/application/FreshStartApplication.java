package com.hp.esupplies.application;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's Application for tests that run several starts in one JVM: AppServices keeps its
 * container in a static field and refuses a second init, so each start drops the previous one.
 */
public class FreshStartApplication extends Application {
    /** Drops the container of the previous start, as a new process would. */
    public static void dropServices() {
        ReflectionHelpers.setStaticField(AppServices.class, "sfDefaultInstance", null);
    }

    @Override
    public void onCreate() {
        dropServices();
        super.onCreate();
    }
}
