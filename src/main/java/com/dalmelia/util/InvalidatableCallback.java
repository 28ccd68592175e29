/*
 * Callback whose validity flag starts true until markInvalid clears it.
 */
package com.dalmelia.util;

public abstract class InvalidatableCallback<T> implements Callback<T> {

	private boolean mValid= true;
	
	public boolean isValid() {
		return mValid;
	}
	
	public void markInvalid() {
		mValid= false;
	}
	
}
