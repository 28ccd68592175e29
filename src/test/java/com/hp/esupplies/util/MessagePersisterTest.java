/*
 * Tests the object store used for message-center messages: saving, marking read, the unread count,
 * reloading in a new instance of the same name, and removal. Store calls return Observables. await
 * subscribes, then alternately sleeps and runs the main looper until the stream completes or
 * errors, and returns the last value. A counter subscribed on the Bus for code 2 counts change
 * notifications, and it is unsubscribed in finally so it does not outlive the test.
 */
package com.hp.esupplies.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.hp.esupplies.messagecenter.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;

import static org.robolectric.Shadows.shadowOf;

/** The message center's store: unread count, marking read, what a restart finds, and the change event. */
@RunWith(RobolectricTestRunner.class)
public class MessagePersisterTest {

    /** Runs the observable (worker thread, then main looper) and gives its last value. */
    static <T> T await(Observable<T> obs) throws InterruptedException {
        // The final list and one-element array let the anonymous observer pass values and
        // completion to the polling loop.
        final List<T> got = new ArrayList<T>();
        final boolean[] done = new boolean[1];
        obs.subscribe(new Observer<T>() {
            public void onCompleted() { done[0] = true; }
            // An error also ends the wait. The caller then gets the last value or null, not the
            // exception.
            public void onError(Throwable e) { done[0] = true; }
            public void onNext(T t) { got.add(t); }
        });
        // Up to 500 rounds of 10 ms, about five seconds; idling the main looper runs anything
        // posted there.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", done[0]);
        // Null when the stream completed without emitting a value.
        return got.isEmpty() ? null : got.get(got.size() - 1);
    }

    private static Message message(String id, String title) {
        Message m = new Message();
        m.setId(id);
        m.setTitle(title);
        return m;
    }

    @Test
    public void unreadCountFollowsSavesAndReadsAndSurvivesARestart() throws Exception {
        final AtomicInteger changes = new AtomicInteger();
        Invokable counter = new Invokable() {
            public void invoke(int code, Object info) { changes.incrementAndGet(); }
        };
        // Counts every Bus event sent with code 2.
        Bus.i().subscribe(counter, 2);
        try {
            ObjectPersister<Message> store = new ObjectPersister<Message>(RuntimeEnvironment.getApplication(), "message", Message.class);
            await(store.load());
            Message a = message("1001", "A");
            await(store.save(a));
            await(store.save(message("1002", "B")));
            assertEquals(2, store.noUnread());

            // Saving the same id again with read set replaces the entry, which drops the unread
            // count from 2 to 1.
            await(store.save(a.setRead(true)));
            assertEquals(1, store.noUnread());
            // At least one change per save, and there have been three saves so far.
            assertTrue(changes.get() >= 3);

            // A second instance with the same name "message" reads the same stored data, as after
            // a restart.
            ObjectPersister<Message> restarted = new ObjectPersister<Message>(RuntimeEnvironment.getApplication(), "message", Message.class);
            List<Message> back = await(restarted.load());
            assertEquals(2, back.size());
            assertEquals(1, restarted.noUnread());
            assertTrue(restarted.get(a.id()).isRead());

            // Removes a copy of every loaded message. Afterwards nothing is unread, and a fresh
            // instance loads an empty list.
            await(restarted.remove(new ArrayList<Message>(back)));
            assertEquals(0, restarted.noUnread());
            ObjectPersister<Message> empty = new ObjectPersister<Message>(RuntimeEnvironment.getApplication(), "message", Message.class);
            assertEquals(0, await(empty.load()).size());
        } finally {
            Bus.i().unsubscribe(counter);
        }
    }
}
