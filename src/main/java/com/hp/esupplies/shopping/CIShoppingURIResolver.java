/*
 * Resolves a cart order's shopping-options URL to the URL it redirects to. getShippingURL posts
 * the order's form-encoded body to its original URL with a fresh client, and returns the first
 * non-empty Location header of the response. When there is none, or it is not an http or https
 * URL, the request URL is returned instead. The client's connection manager is shut down in the
 * finally block whether the call returns or throws, and any exceptions go to the caller.
 */
package com.hp.esupplies.shopping;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.dalmelia.util.L;
import com.hp.esupplies.httprequest.HTTPClient;
import com.hp.esupplies.shoppingCart.CISuppliesOrder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HTTP;

/**
 * Resolves the cart item shopping options url to the redirected shopping url.
 */

public class CIShoppingURIResolver {
    public static String getShippingURL(CISuppliesOrder order) throws Exception {

        HttpClient aHttpClient = null;
        try {
            aHttpClient = HTTPClient.newInstance();

            String url = order.getOriginalShippingURL();
            L.I("getOriginalShippingURL() " + url);
            HttpPost aPostRequest = new HttpPost(url);
            aPostRequest.addHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded");
            // The body is sent as bytes in the default charset, labelled as form-encoded by the
            // header above.
            ByteArrayEntity theEntity = new ByteArrayEntity(order.getPostRequestBody().getBytes());
            aPostRequest.setEntity(theEntity);
            L.D("SuppliesOrderURLResolveOperation",
                    "Http Request Post Body  : " + order.getPostRequestBody());
            L.D("SuppliesOrderURLResolveOperation",
                    "Http Request : " + aPostRequest.getURI().toString());

            // Execute HTTP Post Request
            HttpResponse theResponse = aHttpClient.execute(aPostRequest);
            L.D("SuppliesOrderURLResolveOperation", "Http Response : " + theResponse);
            String theRedirect = parseLocationURL(theResponse.getHeaders("Location"));
            L.D("SuppliesOrderURLResolveOperation", "Http Response theRedirect: " + theRedirect);

            // If URL redirection fails, use http Request URL
            if (!URLUtil.isNetworkUrl(theRedirect)) {
                // URLUtil.isNetworkUrl is false for a null value, so a response without a usable
                // Location header falls back here.
                theRedirect = aPostRequest.getURI() != null ? aPostRequest.getURI().toString() : null;
            }
            return theRedirect;

        } finally {
            if (aHttpClient != null) {
                aHttpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Returns the value of the first Location header that is non-empty, or null when there are no
     * headers or all of them are empty.
     */
    private static String parseLocationURL(Header[] locationHeaders) {
        Header[] headers = locationHeaders;
        if (headers != null && headers.length > 0) {
            for (Header tempHeader : headers) {
                if (!TextUtils.isEmpty(tempHeader.getValue())) {
                    return tempHeader.getValue();
                }
            }
        }
        return null;
    }
}
