package com.hp.esupplies.application;

import com.hp.esupplies.loi.LOINotifications;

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
        // LOINotifications keeps the first start's context, in which it added the sync's account.
        ReflectionHelpers.setStaticField(LOINotifications.class, "sInstance", null);
        super.onCreate();
    }
}
