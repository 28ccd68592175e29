package com.hp.esupplies.util.http;

import java.io.IOException;

/**
 * HTTP client that, based on a {@link SimpleHttpRequest}, sends to its destination and returns a {@link SimpleHttpResponse}.
 */
public interface SimpleHttpClient {

    /**
     * @param aRequest The description of the request that needs to be made through the HTTP.
     * @return A non null object that contains information from the response received from the server.
     */
    public SimpleHttpResponse sendRequest(SimpleHttpRequest aRequest) throws IOException;
}
