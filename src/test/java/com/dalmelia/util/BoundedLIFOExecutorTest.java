/*
 * Checks that the executor runs waiting tasks newest first and, once its queue is full, drops the
 * oldest waiting task and cancels its future. Each test first fills the worker with a blocker that
 * waits on mGate, so every later task has to queue. Opening the gate lets the queue drain, and
 * shutdown plus awaitTermination waits for that before the order in mRan is checked. tearDown
 * opens the gate and shuts down again, so a failed test never leaves the worker blocked.
 */
package com.dalmelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class BoundedLIFOExecutorTest {

    /**
     * Both tests need only one task running at a time with this first argument of 1. With a second
     * worker, the queued tasks could run before the gate opens, and the asserted order would not
     * hold.
     */
    private final BoundedLIFOExecutor mExecutor = new BoundedLIFOExecutor(1, Executors.defaultThreadFactory());
    /**
     * A count of 1 means one countDown opens the gate for good, so the second countDown in
     * tearDown does nothing harmful.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);
    /**
     * Synchronized because tasks add to this list on the worker thread while the test thread reads
     * it.
     */
    private final List<Integer> mRan = Collections.synchronizedList(new ArrayList<Integer>());

    private Runnable blocker() {
        return new Runnable() {
            public void run() {
                try {
                    mGate.await();
                } catch (InterruptedException e) {
                    // Restores the interrupted status instead of swallowing it, so the worker
                    // thread can still see the interrupt.
                    Thread.currentThread().interrupt();
                }
            }
        };
    }

    private Runnable task(final int n) {
        return new Runnable() {
            public void run() {
                mRan.add(n);
            }
        };
    }

    @After
    public void tearDown() throws InterruptedException {
        // The gate is opened before shutdown. Otherwise a still-blocked task would make
        // awaitTermination wait the full five seconds.
        mGate.countDown();
        mExecutor.shutdown();
        mExecutor.awaitTermination(5, TimeUnit.SECONDS);
    }

    @Test
    public void waitingTasksRunNewestFirst() throws Exception {
        // With the only worker held here, tasks 1, 2 and 3 all wait in the queue in that arrival
        // order.
        mExecutor.execute(blocker());
        for (int i = 1; i <= 3; i++) mExecutor.execute(task(i));
        mGate.countDown();
        mExecutor.shutdown();
        assertTrue(mExecutor.awaitTermination(5, TimeUnit.SECONDS));
        // They arrived as 1, 2, 3 and ran as 3, 2, 1.
        assertEquals("[3, 2, 1]", mRan.toString());
    }

    @Test
    public void aFullQueueDropsItsOldestTaskAndCancelsItsFuture() throws Exception {
        mExecutor.execute(blocker());
        List<Future<?>> futures = new ArrayList<Future<?>>();
        // Submits MAX_QUEUED + 1 tasks numbered 0 to MAX_QUEUED, one more than the queue holds, so
        // task 0, the oldest, is pushed out by the last one.
        for (int i = 0; i <= BoundedLIFOExecutor.MAX_QUEUED; i++) futures.add(mExecutor.submit(task(i)));
        assertTrue(futures.get(0).isCancelled());
        mGate.countDown();
        mExecutor.shutdown();
        assertTrue(mExecutor.awaitTermination(5, TimeUnit.SECONDS));
        // MAX_QUEUED tasks remain and all of them run. The first to run is the newest, MAX_QUEUED,
        // and the dropped task 0 never runs.
        assertEquals(BoundedLIFOExecutor.MAX_QUEUED, mRan.size());
        assertEquals(Integer.valueOf(BoundedLIFOExecutor.MAX_QUEUED), mRan.get(0));
        assertTrue(!mRan.contains(0));
    }
}
