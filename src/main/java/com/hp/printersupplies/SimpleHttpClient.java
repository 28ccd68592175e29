package com.hp.printersupplies;

import java.io.IOException;

/**
 * Transport used to send HTTP requests.
 */
public interface SimpleHttpClient {
    /**
     * Sends an HTTP request.
     *
     * @param request the request to send
     * @return the response to the request
     * @throws java.io.IOException if sending the request or reading the response failed
     */
    SimpleHttpResponse sendRequest(SimpleHttpRequest request) throws IOException;
}
