/*
 * Next-link and pooled-flag hooks an object exposes for pooling.
 */
package com.dalmelia.util;

public interface Poolable<T> {
	public T getNextPoolable();
	public boolean isPooled();
	public void setNextPoolable(T nextPoolable);
	public void setPooled(boolean isPooled);
}
