/*
 * Sends SFSR data to the switcher endpoint as one XML POST and reports whether the server accepted
 * it. SwitcherRequestHelper builds the body, and the URL is the switcher URL from AppServices'
 * getMarcomService(), passed through ServiceEndpoint.of.
 */
package com.hp.esupplies.switcher.client;

import com.dalmelia.util.L;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.util.ServiceEndpoint;
import com.hp.esupplies.util.http.SimpleHttpClient;
import com.hp.esupplies.util.http.SimpleHttpRequest;
import com.hp.esupplies.util.http.SimpleHttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SwitcherWebClient implements ISwitcherWebClient {
    private final SimpleHttpClient fSimpleHttpClient;

    public SwitcherWebClient(SimpleHttpClient aSimpleHttpCLient) {
        fSimpleHttpClient = aSimpleHttpCLient;
    }

    /**
     * Send XML message to switcher service.
     *
     * @return true if the message was sent; false if some other error occurred
     * @throws java.io.IOException if something went wrong
     */
    @Override
    public boolean sendUpdateUsage(String aData) throws IOException {
        boolean result = false;

        String sfsrRequest = SwitcherRequestHelper.createUpdateRequest(aData);
        if (sfsrRequest == null) {
            L.D(this, "Bad data, failed convert to request");
        } else {

            // A malformed endpoint string makes new URL throw MalformedURLException, which is an
            // IOException and leaves this method as declared.
            SimpleHttpRequest httpRequest = new SimpleHttpRequest.Builder()
                    .setURL(new URL(ServiceEndpoint.of(AppServices.i().getMarcomService().getSwitcherUrl())))
                    .setMethod(SimpleHttpRequest.Method.POST)
                    .setContentType(SimpleHttpRequest.ContentType.XML)
                    .setContent(sfsrRequest)
                    .setDoInput(false)
                    .build();

            SimpleHttpResponse response = fSimpleHttpClient.sendRequest(httpRequest);
            L.D(this, String.format("Request: %s,\nResponse: %s", httpRequest.getURL(), response));

            // Only 200 OK and 201 Created count as sent; any other status returns false without
            // throwing.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK
                    || response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                result = true;
            }
        }

        return result;
    }
}
