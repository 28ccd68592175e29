/*
 * Builds a GET URL from RequestParams, sends it through the injected SimpleHttpClient, logs the
 * exchange, and hands the body to ResellerInfoJSONConverter. A bad status, a null body and a
 * JSONException all surface as IOException, so callers such as ResellerService handle one
 * exception type.
 */
package com.hp.esupplies.reseller.impl;

import android.text.TextUtils;

import com.dalmelia.util.L;
import com.hp.esupplies.reseller.ResellerInfoAware;
import com.hp.esupplies.util.ServiceEndpoint;
import com.hp.esupplies.util.http.SimpleHttpClient;
import com.hp.esupplies.util.http.SimpleHttpRequest;
import com.hp.esupplies.util.http.SimpleHttpResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;

/**
 * Asks the reseller-info service which resellers sell the given SKUs, and at what price. Like the
 * user-profile service, the endpoint is picked by the "service" query parameter.
 */
public class ResellerWebClient {
    private static final String BASE_URL = "https://reseller-info.api.example/SureServices/SSResellerInfo";
    private static final String SERVICE_GET_RESELLER_INFO_BY_SKU = "getresellerinfobysku";
    private static final String ENCODING = "UTF-8";

    private final SimpleHttpClient fHttpClient;
    private final ResellerInfoJSONConverter fConverter;

    public ResellerWebClient(SimpleHttpClient aHttpClient, ResellerInfoJSONConverter aConverter) {
        fHttpClient = aHttpClient;
        fConverter = aConverter;
    }

    /**
     * Any status but 200, or a body that does not parse, is an IOException: the caller cannot
     * tell offers apart from an error then.
     */
    public ResellerInfoAware getResellerInfoBySku(RequestParams aParams) throws IOException {
        SimpleHttpRequest request = new SimpleHttpRequest.Builder()
                .setURL(createUrl(aParams))
                .setMethod(SimpleHttpRequest.Method.GET)
                .build();
        SimpleHttpResponse response = fHttpClient.sendRequest(request);
        L.D(this, "Request: " + request + ", Response: " + response);
        // A null body counts as failure even with status 200, so the converter never receives
        // null; the message carries the status and the client's error text.
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK || response.getContent() == null) {
            throw new IOException("Reseller info failed: " + response.getStatusCode() + " " + response.getError());
        }
        try {
            return fConverter.parseGetResellerInfoBySku(response.getContent());
        } catch (JSONException e) {
            // The JSONException stays as the cause, so its detail remains in the stack trace.
            throw new IOException("Bad output data", e);
        }
    }

    /**
     * For example ?service=getresellerinfobysku&sku=CH561W,CH562W&program=core&loc=us&lang=en;
     * resellerId is sent only when set.
     */
    URL createUrl(RequestParams aParams) throws IOException {
        StringBuilder url = new StringBuilder(BASE_URL)
                .append("?service=").append(SERVICE_GET_RESELLER_INFO_BY_SKU)
                .append("&sku=").append(encode(TextUtils.join(",", aParams.skus)))
                .append("&program=").append(encode(aParams.program));
        // Both null and an empty id leave the parameter out.
        if (!TextUtils.isEmpty(aParams.resellerId)) {
            url.append("&resellerId=").append(encode(aParams.resellerId));
        }
        // With no locale both parameters are left out; Locale.US gives loc=us&lang=en.
        if (aParams.locale != null) {
            url.append("&loc=").append(aParams.locale.getCountry().toLowerCase())
                    .append("&lang=").append(aParams.locale.getLanguage().toLowerCase());
        }
        // The string passes through ServiceEndpoint.of before parsing; a malformed result throws
        // MalformedURLException, itself an IOException.
        return new URL(ServiceEndpoint.of(url.toString()));
    }

    private static String encode(String aValue) throws UnsupportedEncodingException {
        // A null value is sent as an empty parameter, e.g. program=, rather than the text null.
        return URLEncoder.encode(aValue == null ? "" : aValue, ENCODING);
    }
}
