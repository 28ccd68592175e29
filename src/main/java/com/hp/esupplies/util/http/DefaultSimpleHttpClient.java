package com.hp.esupplies.util.http;

import com.dalmelia.util.HttpUrlConnector;
import com.dalmelia.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Default implementation for the {@link SimpleHttpClient}
 */
public class DefaultSimpleHttpClient implements SimpleHttpClient {

    private static final String ENCODING = "UTF-8";

    /**
     * {@inheritDoc}
     */
    @Override
    public SimpleHttpResponse sendRequest(SimpleHttpRequest aRequest) throws IOException {
        HttpUrlConnector theURLConnector = HttpUrlConnector.getDefault();
        HttpURLConnection theUrlConnection = theURLConnector.openConnection(aRequest.getURL());

        try {

            // The enum names GET, POST and PUT are used verbatim as the HTTP method.
            theUrlConnection.setRequestMethod(aRequest.getMethod().name());
            theUrlConnection.setConnectTimeout(aRequest.getSocketTimeout());
            theUrlConnection.setReadTimeout(aRequest.getReadTimeout());
            theUrlConnection.setUseCaches(false);
            theUrlConnection.setDoInput(aRequest.getDoInput());

            if (aRequest.getMethod() != SimpleHttpRequest.Method.GET) {
                if (aRequest.getContentType() == SimpleHttpRequest.ContentType.JSON) {
                    theUrlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                } else if (aRequest.getContentType() == SimpleHttpRequest.ContentType.XML) {
                    theUrlConnection.setRequestProperty("Content-type", "text/xml;charset=utf-8");
                }
                theUrlConnection.setDoOutput(true);
                // For POST and PUT the content must be non-null. The fixed length is the UTF-8
                // byte count, not the character count: "café" gives 5, not 4.
                theUrlConnection.setFixedLengthStreamingMode(aRequest.getContent().getBytes(ENCODING).length);
            }

            // Headers and streaming mode must be set before connecting, because HttpURLConnection
            // rejects these changes once connected.
            theUrlConnection.connect();

            if (aRequest.getMethod() != SimpleHttpRequest.Method.GET) {
                writeStreamAndClose(theUrlConnection.getOutputStream(), aRequest.getContent().getBytes(ENCODING));
            }

            SimpleHttpResponse.Builder theBuilder = new SimpleHttpResponse.Builder();
            theBuilder.setStatusCode(theUrlConnection.getResponseCode());
            theBuilder.setResponseMessage(theUrlConnection.getResponseMessage());

            // Failures reading the body are swallowed and leave content null; status code and
            // message are still returned.
            try {
                if (aRequest.getDoInput()) {
                    theBuilder.setContent(readStreamAndClose(theUrlConnection.getInputStream()));
                }
            } catch (Throwable anExcp) {
            }

            // The error stream is read for every response. If it is absent or cannot be read, the
            // error stays null.
            try {
                theBuilder.setError(readStreamAndClose(theUrlConnection.getErrorStream()));
            } catch (Throwable anExcp) {
            }

            return theBuilder.build();
        } finally {
            // Disconnect runs on every path, including thrown exceptions.
            theUrlConnection.disconnect();
        }
    }

    /**
     * Write the bytes given as parameter the the {@link OutputStream} parameter.
     * The output stream is close.
     *
     * @param aOutputStream The stream to write to.
     * @param aBytes        The bytes to be written
     * @throws IOException If writing fails.
     */
    private void writeStreamAndClose(OutputStream aOutputStream, byte[] aBytes) throws IOException {
        BufferedOutputStream theOutputStream = new BufferedOutputStream(aOutputStream);
        try {
            theOutputStream.write(aBytes);
        } finally {
            // Closing the buffered stream flushes it and closes the connection's output stream.
            // Close failures are ignored.
            IOUtils.closeQuietly(theOutputStream);
        }
    }

    /**
     * Read the bytes from the <code>aInputStream</code> and return the it as a {@link String}. The input procedure in the process is closed.
     *
     * @param aInputStream The stream to read from.
     * @return The string read form the input stream parameter.
     * @throws IOException If reading fails.
     */
    private String readStreamAndClose(InputStream aInputStream) throws IOException {
        BufferedInputStream theInputStream = new BufferedInputStream(aInputStream);

        try {
            return IOUtils.readAllString(aInputStream);
        } finally {
            // The stream is closed whatever the outcome of the read.
            IOUtils.closeQuietly(theInputStream);
        }
    }
}
