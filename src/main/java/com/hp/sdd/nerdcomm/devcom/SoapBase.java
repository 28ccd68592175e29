/*
 * Sends a SOAP request as an HTTP POST to a fixed port on mHost and returns the reply in a Bundle.
 * A text reply is returned as a string, while a DIME reply is streamed to a file. Subclasses
 * assign mHost and build the request XML, and callSOAPServer keeps no state between calls besides
 * the host.
 */
package com.hp.sdd.nerdcomm.devcom;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SoapBase {

    private static final String TAG        = "SoapBase";
    private static final String PORT       = "8289";

    protected String mHost;

    /**
     * Gates the request, header and response logging; the request line is still printed to
     * standard output on every call.
     */
    private boolean             mIsDebuggable = false;

    /**
     * The returned Bundle always holds "binary". A text reply adds "response" with the body. A
     * DIME reply is written to the file at path and adds "file" with its absolute path. With no
     * body, or a non-streaming one, only "binary" is present. A new HttpClient is built on every
     * call, with a 15 s connect and 35 s read timeout, and shut down once the reply is read.
     */
    protected Bundle callSOAPServer(String request, String path) throws ClientProtocolException, IOException {
        String response = "";
        Bundle responseBundle = new Bundle();
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 15000;

        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 35000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // The request always goes to the server root on the fixed port, with no path.
        HttpPost httppost = new HttpPost("http://" + mHost + ":" + PORT);

        httppost.setHeader("Content-Type", "text/xml; charset=utf-8");

        System.out.println("executing request" + httppost.getRequestLine());
        if (mIsDebuggable) {
            Log.i(TAG, "Request: " + request);
        }
        StringEntity input = new StringEntity(request, "UTF-8");

        httppost.setEntity(input);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpResponse httpResponse = httpclient.execute(httppost);
        HttpEntity entity = httpResponse.getEntity();
        if (mIsDebuggable) {
            Log.i("Reponse Header", "StatusLine: " + httpResponse.getStatusLine());
        }

        boolean isBinary = false;

        // Both the header name and the value application/dime must match exactly, so a differently
        // cased name or a value with parameters leaves isBinary false and the body is handled as
        // text.
        Header[] Headers = httpResponse.getAllHeaders();
        for (Header h : Headers) {
            if (mIsDebuggable) {
                Log.i("Reponse Header", h.getName() + ": " + h.getValue());
            }
            if ("Content-Type".equals(h.getName())) {
                if ("application/dime".equals(h.getValue())) {
                    isBinary = true;
                }
            }
        }

        responseBundle.putBoolean("binary", isBinary);

        int buffSize = 1000;
        byte[] buff = new byte[buffSize];
        long total = 0;
        if (entity != null) {

            if (entity.isStreaming()) {
                DataInputStream inStream = new DataInputStream(entity.getContent());
                try {
                    int count = 0;
                    // Text replies are collected in memory in 1000-byte chunks until read returns
                    // -1 at end of stream. The bytes become a String in the platform default
                    // charset, not the UTF-8 used for the request.
                    if (!isBinary) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        count = inStream.read(buff, 0, buffSize);
                        while (count > 0) {
                            bytes.write(buff, 0, count);
                            total += count;

                            count = inStream.read(buff, 0, buffSize);
                        }
                        response = new String(bytes.toByteArray());
                        responseBundle.putString("response", response);
                    }
                    else {
                        // A DIME reply is streamed to path in 2000-byte chunks instead of being
                        // held in memory; an existing file is replaced, so each call overwrites
                        // the previous download.
                        response = path;
                        File file = new File(response);
                        if (file.exists()) {
                            file.delete();
                            file.createNewFile();
                        }
                        FileOutputStream fOut = null;
                        try {
                            fOut = new FileOutputStream(file);
                            int bufSize = 2000;
                            byte[] wbuff = new byte[bufSize];
                            count = inStream.read(wbuff, 0, bufSize);

                            while (count > 0) {
                                fOut.write(wbuff, 0, count);
                                total += count;

                                count = inStream.read(wbuff, 0, bufSize);

                            }

                        }
                        finally {
                            if (null != fOut) {
                                try {
                                    fOut.close();
                                } catch (Exception fe) {
                                    if (mIsDebuggable) {
                                        Log.e(TAG, "callSOAPServer: Error closing stream: " + fe);
                                    }
                                }
                            }
                        }
                        responseBundle.putString("file", file.getAbsolutePath());
                    }

                }
                finally {
                    if (null != inStream) {
                        inStream.close();
                    }

                }

                // The stream has already been read to its end and closed at this point, so
                // consumeContent only releases the entity.
                entity.consumeContent();
                if (mIsDebuggable) {
                    Log.d(TAG, " response: " + response);
                }
                if (mIsDebuggable) {
                    Log.d(TAG, " host: " + mHost + " response: " + total + " B");
                }
            }
        }
        // Shutting down the per-call connection manager closes its connections; exceptions thrown
        // above propagate to the caller before this line is reached.
        httpclient.getConnectionManager().shutdown();
        return responseBundle;
    }
}
