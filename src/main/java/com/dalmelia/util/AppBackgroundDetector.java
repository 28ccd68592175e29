package com.dalmelia.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether the app is in the background: it is while none of its activities is started.
 * Fed by the activity lifecycle callbacks of the Application it is registered with.
 */
public final class AppBackgroundDetector implements Application.ActivityLifecycleCallbacks {

    private static final AppBackgroundDetector sInstance = new AppBackgroundDetector();

    private int mStarted;
    private boolean mRegistered;

    private AppBackgroundDetector() {
    }

    public static AppBackgroundDetector i() {
        return sInstance;
    }

    /** Starts tracking the application's activities; a second call is ignored. */
    public synchronized void register(Application application) {
        if (mRegistered) return;
        application.registerActivityLifecycleCallbacks(this);
        mRegistered = true;
    }

    public synchronized boolean isInBackground() {
        return mStarted == 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        mStarted++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        if (mStarted > 0) mStarted--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
