package com.hp.esupplies.authenticator;

import android.util.Patterns;

/**
 * Input checks the account screens run before they call the account service.
 */
public final class NetworkUtilities {

    private NetworkUtilities() {
    }

    /**
     * True for a whole address in the usual form, e.g. "name@host.example". Null or text with
     * spaces around it gives false; callers trim where they mean to.
     */
    public static boolean isEmailValid(final String aEmail) {
        return aEmail != null && Patterns.EMAIL_ADDRESS.matcher(aEmail).matches();
    }

    /**
     * The password rule: at least one letter and at least one digit ("abc123" passes, "abcdef"
     * and "123456" fail). The length is checked by the callers.
     */
    public static boolean isAlphaNumeric(final String aPassword) {
        boolean letter = false;
        boolean digit = false;
        if (aPassword != null) {
            for (int i = 0; i < aPassword.length(); i++) {
                final char c = aPassword.charAt(i);
                letter |= Character.isLetter(c);
                digit |= Character.isDigit(c);
            }
        }
        return letter && digit;
    }
}
