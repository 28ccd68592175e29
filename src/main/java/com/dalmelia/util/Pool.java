/*
 * Hands out and takes back reusable instances of a Poolable type.
 */
package com.dalmelia.util;

public interface Pool<T extends Poolable<T>> {
    public T acquire ();
    public void release (T instance);
}
