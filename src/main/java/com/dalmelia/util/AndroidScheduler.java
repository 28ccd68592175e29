/*
 * Runs Rx actions on the Android main thread: one shared instance owns a Handler bound to the main
 * Looper, and each immediate schedule call posts its action there and returns a subscription at
 * once.
 */
package com.dalmelia.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.operators.SafeObservableSubscription;
import rx.util.functions.Func2;

public class AndroidScheduler extends Scheduler {

    private static final AndroidScheduler INSTANCE = new AndroidScheduler();
    private Handler mHandler;

    public static AndroidScheduler getInstance() {
        return INSTANCE;

    }

    private AndroidScheduler() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public <T> Subscription schedule(T state, Func2<? super Scheduler, ? super T, ? extends Subscription> action, long delayTime, TimeUnit unit) {
        return null;
    }

    @Override
    public <T> Subscription schedule(final T state, final Func2<? super Scheduler, ? super T, ? extends Subscription> action) {
        // The subscription is returned before the action runs, so callers always get a handle
        // right away; wrap fills it in later on the main thread with whatever subscription
        // action.call produces.
        final SafeObservableSubscription subscription = new SafeObservableSubscription();
        final AndroidScheduler self = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                subscription.wrap(action.call(self, state));
            }
        });

        return subscription;
    }

}
