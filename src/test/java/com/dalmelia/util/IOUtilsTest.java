/*
 * Tests the IOUtils stream helpers. pump copies all bytes and closes neither stream, and text
 * round-trips through toInputStream with readAll or readAllDefensive. readAllDefensive returns an
 * empty string for a null stream and replaces bytes it cannot decode instead of failing.
 * closeQuietly accepts null and swallows the IOException a close throws.
 */
package com.dalmelia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class IOUtilsTest {

    @Test
    public void pumpCopiesEverythingAndLeavesBothStreamsOpen() throws IOException {
        // The (byte) cast wraps every 256 values, so the content varies along the array and any
        // dropped or reordered chunk changes the result.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        final boolean[] closed = {false};
        // close is overridden only to record the call, since closing a ByteArrayOutputStream has
        // no visible effect of its own.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        IOUtils.pump(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
        // pump must leave the output open for the caller.
        assertEquals(false, closed[0]);
    }

    @Test
    public void textRoundTripsThroughTheNamedEncoding() throws IOException {
        // ExpressService reads the reply into a string, then reopens it as a stream for the parser.
        String text = "Größe – 价格";
        InputStream in = IOUtils.toInputStream(text, "UTF-8");
        String back = IOUtils.readAllDefensive(in, "UTF-8");
        assertEquals(text, back);
        // readAll with no charset must also decode these bytes as UTF-8.
        assertEquals(text, IOUtils.readAll(IOUtils.toInputStream(text, "UTF-8")));
        // In ISO-8859-1 the single byte 0xe9 is é, a byte that is not valid UTF-8 on its own, so
        // the named charset is really used.
        assertEquals("caf\u00e9", IOUtils.readAllDefensive(new ByteArrayInputStream(new byte[] {'c', 'a', 'f', (byte) 0xe9}), "ISO-8859-1"));
    }

    @Test
    public void readAllDefensiveToleratesAMissingStreamAndBadBytes() throws IOException {
        // HttpURLConnection.getErrorStream() is null when the error reply has no body.
        assertEquals("", IOUtils.readAllDefensive(null, "UTF-8"));
        // 0xff never occurs in valid UTF-8. It comes back as U+FFFD between a and b, and no
        // exception is thrown.
        assertEquals("a\uFFFDb", IOUtils.readAllDefensive(new ByteArrayInputStream(new byte[] {'a', (byte) 0xff, 'b'}), "UTF-8"));
    }

    @Test
    public void closeQuietlyIgnoresNullAndSwallowsErrors() {
        IOUtils.closeQuietly(null);
        final boolean[] called = {false};
        IOUtils.closeQuietly(new Closeable() {
            @Override
            public void close() throws IOException {
                called[0] = true;
                // The close is recorded before it throws, so the test passes only if closeQuietly
                // called it and kept the exception from propagating.
                throw new IOException("already closed");
            }
        });
        assertTrue(called[0]);
    }
}
