/*
 * Receives an operation's result together with any exception it raised.
 */
package com.dalmelia.util;

public interface Callback<T> {

	void done(T result, Exception ex);
	
}
