package com.hp.printersupplies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

/**
 * A connector for HttpURLConnections. The default connector can be overridden,
 * e.g. to stub network I/O.
 */
public abstract class HttpUrlConnector
{
    /**
     * When set, getDefault returns this instead of sDefault; it is static, so it applies to every
     * caller in the process.
     */
    private static HttpUrlConnector sOverrideDefault = null;

    /**
     * Overrides the connector returned by getDefault(). Passing null restores the default.
     *
     * @param over the connector to use instead of the default one
     */
    static public void setOverrideDefault( HttpUrlConnector over )
    {
        sOverrideDefault = over;
    }

    private static HttpUrlConnector sDefault = new HttpUrlConnector()
    {
        @Override
        public HttpURLConnection openConnection( URL to_url )
            throws IOException
        {
            HttpURLConnection conn;
            // The 30000 ms values hold only until replaced by a later setConnectTimeout or
            // setReadTimeout, as DefaultSimpleHttpClient does. Other URLs keep the platform
            // defaults.
            if ( "https".equalsIgnoreCase( to_url.getProtocol() ) )
            {
                HttpsURLConnection https = (HttpsURLConnection) to_url.openConnection();
                https.setConnectTimeout( 30000 );
                https.setReadTimeout( 30000 );
                conn = https;
            }
            else
            {
                conn = (HttpURLConnection) to_url.openConnection();
            }
            return conn;
        }
    };

    static public HttpUrlConnector getDefault()
    {
        // An override wins whenever it is set; setting null falls back to sDefault.
        if ( sOverrideDefault != null )
        {
            return sOverrideDefault;
        }

        return sDefault;
    }

    /**
     * An HttpUrlConnector that provides a constructor with an HttpURLConnection instance.
     */
    public static class HttpUrlConnectorProviding
        extends HttpUrlConnector
    {
        /**
         * The same instance is returned for every URL, so all requests share its state.
         */
        private HttpURLConnection target;

        public HttpUrlConnectorProviding( HttpURLConnection conn )
        {
            target = conn;
        }

        /**
         * Returns the connection given to the constructor, whatever the URL.
         *
         * @param to_url
         * @return the connection given to the constructor
         * @throws IOException
         */
        @Override
        public HttpURLConnection openConnection( URL to_url )
            throws IOException
        {
            return target;
        }
    }

    /**
     * An HttpURLConnection that will give a status code and produce some content.
     */
    public static class HttpUrlConnectionProvidingContentAndStatusCode
        extends HttpURLConnection
    {
        private String s;
        private int status;

        /**
         * @param s      the text to produce
         * @param status the status code to return.
         */
        public HttpUrlConnectionProvidingContentAndStatusCode( String s, int status )
        {
            // No URL is given, so getURL on this connection returns null.
            super( null );
            this.s = s;
            this.status = status;
        }

        /**
         * Does nothing, so the content stays readable after a client disconnects.
         */
        @Override
        public void disconnect()
        {
            // no-op
        }

        @Override
        public boolean usingProxy()
        {
            return false;
        }

        /**
         * Does nothing; no network is touched.
         */
        @Override
        public void connect()
            throws IOException
        {
            // no-op
        }

        /**
         * @return the same content as getInputStream()
         */
        @Override
        public InputStream getErrorStream()
        {
            try
            {
                // Repeats the body, so a caller reading both streams sees the text twice.
                return getInputStream();
            }
            catch ( Exception ex )
            {
                throw new RuntimeException( ex );
            }
        }

        @Override
        public int getContentLength()
        {
            // Counts UTF-8 bytes, matching what the stream delivers.
            return s.getBytes( Charset.forName( "UTF-8" ) ).length;
        }

        /**
         * @return A ByteArrayOutputStream on whatever we get here.
         * @throws IOException
         */
        @Override
        public OutputStream getOutputStream()
            throws IOException
        {
            // Written bytes are discarded; each call returns a fresh stream.
            return new ByteArrayOutputStream();
        }

        /**
         * @return A ByteArrayInputStream over the string passed in when this
         *         HttpURLConnectionProvidingContentAndStatusCode was created.
         * @throws IOException
         */
        @Override
        public InputStream getInputStream()
            throws IOException
        {
            // A fresh stream on each call, so the content can be read any number of times.
            return new ByteArrayInputStream( s.getBytes( "UTF-8" ) );
        }

        /**
         * @return The status code passed in when this HttpURLConnectionProvidingContentAndStatusCode was created.
         * @throws IOException
         */
        @Override
        public int getResponseCode()
            throws IOException
        {
            return status;
        }

    }

    /**
     * Callers configure and connect the returned connection themselves, as DefaultSimpleHttpClient
     * does.
     */
    public abstract HttpURLConnection openConnection( URL to_url )
        throws IOException;

}
