package com.dalmelia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

/**
 * Stream helpers: copy, read whole, close without throwing, and the XML parser factories.
 */
public final class IOUtils {

    private static final String UTF8 = "UTF-8";
    private static final int BUFFER = 8192;

    private IOUtils() {
    }

    /** Closes the stream, reader or other Closeable; null is ignored and errors are swallowed. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // quiet by contract
        } catch (RuntimeException e) {
            // quiet by contract
        }
    }

    /** Copies everything from in to out and flushes out; neither stream is closed. Returns the byte count. */
    public static long pump(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pump(in, bytes);
        return bytes.toByteArray();
    }

    /** Reads the stream to its end as UTF-8 text. The stream is not closed. */
    public static String readAll(InputStream in) throws IOException {
        return new String(readAllBytes(in), UTF8);
    }

    /** Reads the reader to its end. The reader is not closed. */
    public static String readAll(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[BUFFER];
        int n;
        while ((n = in.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }

    /** Same as readAll(InputStream): the whole stream as UTF-8 text. */
    public static String readAllString(InputStream in) throws IOException {
        return readAll(in);
    }

    /**
     * Reads the stream to its end and decodes it with the given encoding, tolerating what a
     * server may hand back: a missing stream (e.g. an empty error stream) gives "", and bytes
     * that are not valid in the encoding are replaced instead of failing.
     */
    public static String readAllDefensive(InputStream in, String encoding) throws IOException {
        if (in == null) return "";
        byte[] bytes = readAllBytes(in);
        Charset cs;
        try {
            cs = Charset.forName(encoding);
        } catch (RuntimeException e) {
            throw new UnsupportedEncodingException(encoding);
        }
        return new String(bytes, cs);
    }

    /** The text encoded with the given encoding, as a stream. */
    public static InputStream toInputStream(String text, String encoding) throws IOException {
        return new ByteArrayInputStream(text.getBytes(encoding));
    }

    /** A namespace-aware SAX parser factory. */
    public static SAXParserFactory getParserFactory() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    /** A namespace-aware DOM builder factory. */
    public static DocumentBuilderFactory getDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }
}
