/*
 * Performs one blocking HTTP exchange described by a SimpleHttpRequest over an HttpURLConnection
 * obtained from HttpUrlConnector, so a substituted connector can stand in for the network. Setup,
 * body upload and response reading run in that order on one connection, and the finally block
 * disconnects it. The response carries the status code and message, plus the body and error text
 * whenever they can be read.
 */
package com.hp.printersupplies;

import com.dalmelia.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Default implementation of the Simple HTTP Client
 */
public class DefaultSimpleHttpClient
implements SimpleHttpClient
{
    private static final String ENCODING = "UTF-8";

    @Override
    public SimpleHttpResponse sendRequest( SimpleHttpRequest aRequest )
        throws IOException
    {
        // The connection is opened before the try, so a failure here propagates with nothing to
        // disconnect.
        HttpURLConnection urlConnection = HttpUrlConnector.getDefault().openConnection( aRequest.getURL() );

        try {
            urlConnection.setRequestMethod( aRequest.getMethod().name() );
            urlConnection.setConnectTimeout( aRequest.getSocketTimeout() );
            urlConnection.setReadTimeout( aRequest.getReadTimeout() );
            urlConnection.setUseCaches( false );
            urlConnection.setDoInput( aRequest.getDoInput() );

            if(aRequest.getMethod()!=SimpleHttpRequest.Method.GET)
            {
                if( aRequest.getContentType() == SimpleHttpRequest.ContentType.JSON )
                {
                    urlConnection.setRequestProperty("Content-Type","application/json;charset=utf-8");
                }
                else if ( aRequest.getContentType() == SimpleHttpRequest.ContentType.XML )
                {
                    urlConnection.setRequestProperty("Content-type", "text/xml;charset=utf-8");
                }

                urlConnection.setDoOutput(true);
                // The fixed length must equal the bytes written later. Counting UTF-8 bytes rather
                // than characters matters here: for example, "é" is one char but two bytes.
                // Non-GET requests therefore need content.
                urlConnection.setFixedLengthStreamingMode( aRequest.getContent().getBytes( ENCODING ).length );
            }


            // Method, timeouts, headers and streaming mode must all be set before connect, because
            // they cannot change afterwards.
            urlConnection.connect();


            if(aRequest.getMethod()!=SimpleHttpRequest.Method.GET)
            {
                // The body is written after connect, using the same UTF-8 encoding that gave the
                // declared length.
                OutputStream out = urlConnection.getOutputStream();
                writeStreamAndClose( out, aRequest.getContent().getBytes( ENCODING ) );
            }

            SimpleHttpResponse.Builder responseBuilder = new SimpleHttpResponse.Builder();
            responseBuilder.setStatusCode( urlConnection.getResponseCode() );
            responseBuilder.setResponseMessage( urlConnection.getResponseMessage() );

            try
            {
                // A failure while reading the body, such as the exception getInputStream raises on
                // an error status, is swallowed so that the status and message still reach the
                // caller.
                if ( aRequest.getDoInput() )
                    responseBuilder.setContent( readStreamAndClose( urlConnection.getInputStream() ) );
            }
            catch ( Throwable e )
            {
                //response body is optional
            }

            try
            {
                // The error stream is read even on success. It may be null when there is no error,
                // and any failure here leaves the error unset.
                responseBuilder.setError( readStreamAndClose( urlConnection.getErrorStream() ) );
            }
            catch ( Throwable e )
            {
                //error not always provided
            }

            return responseBuilder.build();
        } finally {
            urlConnection.disconnect();
        }
    }

    private void writeStreamAndClose( OutputStream out, byte[] aBytes )
    throws IOException
    {
        BufferedOutputStream bos = new BufferedOutputStream( out );
        try
        {
            bos.write( aBytes );
        }
        finally
        {
            IOUtils.closeQuietly( bos );
        }
    }

    private String readStreamAndClose( InputStream in )
    throws IOException
    {
        BufferedInputStream bis = new BufferedInputStream( in );

        try
        {
            return IOUtils.readAllString( in );
        }
        finally
        {
            IOUtils.closeQuietly( bis );
        }
    }

}
