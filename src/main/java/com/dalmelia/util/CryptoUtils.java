/*
 * Hashes text with SHA-1 and renders the 20-byte digest as lower-case hex, two characters per
 * byte, high nibble first.
 */
package com.dalmelia.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers.
 */
public final class CryptoUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CryptoUtils() {
    }

    /** The SHA-1 of the text's UTF-8 bytes as 40 lower-case hex digits; null gives null. */
    public static String SHA1(String text) {
        if (text == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The shift sign-extends negative bytes, so the mask is needed. For byte 0xAB
                // (-85), >> 4 gives -6, and & 0xf gives 10, which is 'a'. The low nibble 0xB gives
                // 'b', so the pair is "ab".
                out[2 * i] = HEX[(digest[i] >> 4) & 0xf];
                out[2 * i + 1] = HEX[digest[i] & 0xf];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
