package com.dalmelia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoUtilsTest {

    @Test
    public void sha1IsFortyLowerCaseHexDigitsOfTheUtf8Bytes() {
        // FIPS 180 test vector; RulesEngineMapper sends this form as a printer's serial number.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptoUtils.SHA1("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", CryptoUtils.SHA1(""));
        // Leading zero bytes keep their two digits.
        assertEquals(40, CryptoUtils.SHA1("uuid:6d2a0e1c-0000").length());
    }
}
