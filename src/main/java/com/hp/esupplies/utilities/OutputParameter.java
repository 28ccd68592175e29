package com.hp.esupplies.utilities;

/**
 * Mutable holder that lets a method hand a value back to its caller through an argument.
 */
public final class OutputParameter<T> {
	
	private T fValue;
	
	/**
	 * Creates an output parameter
	 * @param aValue initial value.
	 */
	public OutputParameter(final T aValue) {
		super();
		fValue = aValue;
	}

	/**
	 * @return the value
	 */
	public final T getValue() {
		return fValue;
	}

	/**
	 * @param aValue the value to set
	 */
	public final void setValue(final T aValue) {
		this.fValue = aValue;
	}
}
