/*
 * Holds three process-wide thread pools, one per priority level. Each pool is paired with an
 * RxJava Scheduler built on the same executor, so tasks submitted directly and tasks scheduled
 * through Rx share the same threads. All six objects are created when the class loads, and the
 * accessors only return them; nothing here replaces or shuts them down.
 */
package com.hp.esupplies.util;

import com.dalmelia.util.BoundedLIFOExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import rx.Scheduler;
import rx.concurrency.Schedulers;

public class AppExecutors {

    private static final int LOWPRIO_THREAD_COUNT = 3;
    private static final int STDPRIO_THREAD_COUNT = 6;
    private static final int HIGHPRIO_THREAD_COUNT = 3;

    /**
     * Every thread from a given factory gets the same name, so a thread dump shows the pool but
     * not which worker it is. Thread priority is only a scheduling hint to the platform.
     */
    private static final ThreadFactory lowPrioThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ThreadSusu-LowPrio");
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    };
    private static final ThreadFactory stdPrioThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ThreadSusu-StdPrio");
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    };
    private static final ThreadFactory highPrioThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ThreadSusu-HighPrio");
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        }
    };

    /**
     * The low-priority pool is a BoundedLIFOExecutor rather than a fixed pool; the sImage fields
     * are the ones that lowPrio() and schedulerLowPrio() return.
     */
    private final static ExecutorService sImageExecutor = new BoundedLIFOExecutor(LOWPRIO_THREAD_COUNT, lowPrioThreadFactory);
    private final static Scheduler sImageScheduler = Schedulers.executor(sImageExecutor);
    /**
     * Fixed pools keep all their threads alive and queue extra tasks in an unbounded queue.
     */
    private final static ExecutorService sStdPriorityExecutor = Executors.newFixedThreadPool(STDPRIO_THREAD_COUNT, stdPrioThreadFactory);
    private final static Scheduler sStdPriorityScheduler = Schedulers.executor(sStdPriorityExecutor);
    private final static ExecutorService sHighPriorityExecutor = Executors.newFixedThreadPool(HIGHPRIO_THREAD_COUNT, highPrioThreadFactory);
    private final static Scheduler sHighPriorityScheduler = Schedulers.executor(sHighPriorityExecutor);

    public static ExecutorService stdPrio() {
        return sStdPriorityExecutor;
    }

    public static Scheduler schedulerStdPrio() {
        return sStdPriorityScheduler;
    }

    public static ExecutorService highPrio() {
        return sHighPriorityExecutor;
    }

    public static Scheduler schedulerHighPrio() {
        return sHighPriorityScheduler;
    }

    public static ExecutorService lowPrio() {
        return sImageExecutor;
    }

    public static Scheduler schedulerLowPrio() {
        return sImageScheduler;
    }
}
