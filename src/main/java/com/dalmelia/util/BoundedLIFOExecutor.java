package com.dalmelia.util;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed pool of threads whose waiting tasks run newest first (for images: the last one asked
 * for is the one on screen). At most MAX_QUEUED tasks wait; a task queued beyond that pushes out
 * the oldest waiting one, which is dropped (cancelled, if it came from submit()).
 */
public class BoundedLIFOExecutor extends ThreadPoolExecutor {

    public static final int MAX_QUEUED = 32;

    public BoundedLIFOExecutor(int threads, ThreadFactory threadFactory) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LIFOQueue(MAX_QUEUED), threadFactory);
    }

    /** Offers at the head (taken first); when full, the tail (the oldest) makes room. */
    private static final class LIFOQueue extends LinkedBlockingDeque<Runnable> {
        LIFOQueue(int capacity) {
            super(capacity);
        }

        @Override
        public synchronized boolean offer(Runnable task) {
            while (!offerFirst(task)) {
                Runnable oldest = pollLast();
                if (oldest instanceof Future) {
                    ((Future<?>) oldest).cancel(false);
                }
            }
            return true;
        }
    }
}
