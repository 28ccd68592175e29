package com.dalmelia.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide publish/subscribe keyed by int event ids. publish delivers at once, on the caller's
 * thread, to every Invokable subscribed to that id, passing the id as methodId (publishers that
 * need the main thread post there first). An Invokable is held once per id however often it
 * subscribes; subscribing or unsubscribing from inside invoke does not disturb the delivery in
 * progress.
 */
public final class Bus {

    private static final Bus sInstance = new Bus();

    private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<Invokable>> mSubscribers = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<Invokable>>();

    private Bus() {
    }

    public static Bus i() {
        return sInstance;
    }

    public void subscribe(Invokable invokable, int... events) {
        for (int event : events) {
            CopyOnWriteArrayList<Invokable> list = mSubscribers.get(event);
            if (list == null) {
                CopyOnWriteArrayList<Invokable> fresh = new CopyOnWriteArrayList<Invokable>();
                CopyOnWriteArrayList<Invokable> old = mSubscribers.putIfAbsent(event, fresh);
                list = old != null ? old : fresh;
            }
            list.addIfAbsent(invokable);
        }
    }

    /** Removes the invokable from every event id. */
    public void unsubscribe(Invokable invokable) {
        for (CopyOnWriteArrayList<Invokable> list : mSubscribers.values()) {
            list.remove(invokable);
        }
    }

    /** Removes the invokable from the given event ids only. */
    public void unsubscribe(Invokable invokable, int... events) {
        for (int event : events) {
            CopyOnWriteArrayList<Invokable> list = mSubscribers.get(event);
            if (list != null) list.remove(invokable);
        }
    }

    public void publish(int event, Object payload) {
        CopyOnWriteArrayList<Invokable> list = mSubscribers.get(event);
        if (list == null) return;
        for (Invokable invokable : list) {
            invokable.invoke(event, payload);
        }
    }

    public void publish(int event, int arg1, int arg2) {
        CopyOnWriteArrayList<Invokable> list = mSubscribers.get(event);
        if (list == null) return;
        for (Invokable invokable : list) {
            invokable.invoke(event, arg1, arg2);
        }
    }
}
