/*
 * One-argument function from T to V, applied per element by Lists.
 */
package com.dalmelia.util;

public interface Func<T,V> {

	public V apply(T in_value);
	
}
