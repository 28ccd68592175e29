/*
 * Checked exception for passport failures that records, alongside its message, whether the failure
 * was attributed to the server or to the user.
 */
package com.hp.esupplies.authenticator;

public class HPPassportException extends Exception {

	public enum Type {
		SERVER, USER
	}

	private final Type fType;

	public HPPassportException(final String message, final Type aType) {
		super(message);
		fType = aType;
	}

	public Type getType() {
		return fType;
	}

}
