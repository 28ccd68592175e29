/*
 * Checks NetworkUtilities' two static input validators: isEmailValid accepts only a complete
 * address without spaces and rejects null and empty input, and isAlphaNumeric requires at least
 * one letter and one digit.
 */
package com.hp.esupplies.authenticator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input checks of the account screens. */
public class NetworkUtilitiesTest {

    @Test
    public void emailMustBeAWholeAddress() {
        assertTrue(NetworkUtilities.isEmailValid("ann.lee@mail.example.com"));
        assertFalse(NetworkUtilities.isEmailValid(""));
        // null gives false rather than an exception, so callers need no separate null check.
        assertFalse(NetworkUtilities.isEmailValid(null));
        assertFalse(NetworkUtilities.isEmailValid("ann.lee"));
        assertFalse(NetworkUtilities.isEmailValid("ann@"));
        assertFalse(NetworkUtilities.isEmailValid("ann lee@mail.example.com"));
        // Sign-in trims before checking; the other screens don't.
        assertFalse(NetworkUtilities.isEmailValid(" ann@mail.example.com"));
    }

    @Test
    public void passwordNeedsALetterAndADigit() {
        assertTrue(NetworkUtilities.isAlphaNumeric("abc123"));
        // Other characters such as "!" are allowed as long as a letter and a digit are present;
        // "abcdef" and "123456" each lack one of the two.
        assertTrue(NetworkUtilities.isAlphaNumeric("9lives!"));
        assertFalse(NetworkUtilities.isAlphaNumeric("abcdef"));
        assertFalse(NetworkUtilities.isAlphaNumeric("123456"));
        assertFalse(NetworkUtilities.isAlphaNumeric(""));
    }
}
