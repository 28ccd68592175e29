/*
 * Sends printer usage XML to a fixed usage service endpoint.
 * SwitcherRequestHelper.createUpdateRequest wraps the data in an UPDATE_USAGE_REQUEST element
 * after any XML declaration. The result is posted as XML through the injected SimpleHttpClient
 * with response reading turned off, so only the status code decides the result.
 */
package com.hp.printersupplies;

import com.hp.esupplies.util.ServiceEndpoint;

import java.io.IOException;
import java.net.URL;

/**
 * <p>
 * File: com.hp.printersupplies.SwitcherWebClient.java
 * </p>
 */
public class SwitcherWebClient implements ISwitcherWebClient {
    private final String SWITCHER_ITG = "https://usage-service.example/SwitcherService/Api/V1/UpdateUsage";

    private final SimpleHttpClient fSimpleHttpClient;

    public SwitcherWebClient(SimpleHttpClient aSimpleHttpCLient) {
        this.fSimpleHttpClient = aSimpleHttpCLient;
    }

    @Override
    public boolean sendUpdateUsage(String aData) throws IOException {
        boolean wasSent = false;
        // create update usage request
        String requestData = SwitcherRequestHelper.createUpdateRequest(aData);
        if(requestData != null){
            SimpleHttpRequest request = new SimpleHttpRequest.Builder()
                    .setURL(new URL(ServiceEndpoint.of(SWITCHER_ITG)))
                    .setMethod(SimpleHttpRequest.Method.POST)
                    .setContentType(SimpleHttpRequest.ContentType.XML)
                    .setContent(requestData)
                    .setDoInput(false)  // we will not parse the response
                    .build();

            SimpleHttpResponse response = fSimpleHttpClient.sendRequest(request);

            // Either 200 or 201 counts as sent; any other status returns false, and an IOException
            // from the client propagates.
            if(response.getStatusCode() == 200 || response.getStatusCode() == 201) {
                wasSent = true;
            }
        }

        return wasSent;
    }
}
