package com.hp.sdd.nerdcomm.devcom;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base of the LEDM resources read over plain HTTP from a device address: a subclass fetches its
 * document with getUriResponse and parses it in refresh.
 */
public abstract class LEDMBase {

    private final DefaultHttpClient mHttpClient = new DefaultHttpClient();

    /**
     * Reads the resource at iPath from the device at ipAddress.
     *
     * @return whether the resource was read (subclasses define what their result means)
     */
    public abstract boolean refresh(String ipAddress, String iPath) throws ClientProtocolException, IOException;

    /**
     * GETs http://ipAddress/path (ipAddress may carry a ":port").
     */
    protected HttpResponse getUriResponse(String ipAddress, String path) throws ClientProtocolException, IOException {
        String uriPath = (path == null) ? "/" : (path.startsWith("/") ? path : "/" + path);
        HttpGet request = new HttpGet("http://" + ipAddress + uriPath);
        return mHttpClient.execute(request);
    }
}
