package com.dalmelia.util;

/**
 * Pool factories. The pools chain free instances through the instances' own next-link, so
 * acquiring and releasing allocate nothing.
 */
public final class Pools {

    private Pools() {
    }

    /**
     * An unbounded, thread-safe pool. acquire() hands out a released instance (newest first) or,
     * when none is free, a new one from the manager; onAcquired runs on every instance handed out.
     * release() keeps the instance for reuse after onReleased; releasing an instance that is
     * already in the pool is ignored, so it is never handed out twice.
     */
    public static <T extends Poolable<T>> Pool<T> simplePool(PoolableManager<T> manager) {
        return new SimplePool<T>(manager);
    }

    private static final class SimplePool<T extends Poolable<T>> implements Pool<T> {
        private final PoolableManager<T> mManager;
        private T mRoot;

        SimplePool(PoolableManager<T> manager) {
            mManager = manager;
        }

        @Override
        public T acquire() {
            T element;
            synchronized (this) {
                element = mRoot;
                if (element != null) {
                    mRoot = element.getNextPoolable();
                    element.setNextPoolable(null);
                    element.setPooled(false);
                }
            }
            if (element == null) {
                element = mManager.newInstance();
            }
            mManager.onAcquired(element);
            return element;
        }

        @Override
        public void release(T element) {
            synchronized (this) {
                if (element.isPooled()) {
                    return;
                }
                // Before the instance is pooled, where another thread could acquire it.
                mManager.onReleased(element);
                element.setPooled(true);
                element.setNextPoolable(mRoot);
                mRoot = element;
            }
        }
    }
}
