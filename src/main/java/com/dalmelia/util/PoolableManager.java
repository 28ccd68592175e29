/*
 * Callbacks to create pooled instances and handle acquire and release.
 */
package com.dalmelia.util;

public interface PoolableManager<T extends Poolable<T>> {
    public T newInstance ();
    public void onAcquired (T instance);
    public void onReleased (T instance);
}
