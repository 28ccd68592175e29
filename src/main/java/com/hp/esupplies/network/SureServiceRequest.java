package com.hp.esupplies.network;

import com.hp.esupplies.util.ServiceEndpoint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A request to the catalog service: all printers, the supplies of a printer, or supplies by
 * their sku or by the number printed on the cartridge (selNo). The catalog is per locale, so
 * every request names the default locale's language and country. toString gives the URL.
 */
public class SureServiceRequest {

    private static final String BASE_URL = "https://catalog.vendor.example/SureServices/Catalog/";

    private final String mPath;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    private SureServiceRequest(String path) {
        mPath = path;
        Locale locale = Locale.getDefault();
        mParams.put("language", locale.getLanguage());
        mParams.put("country", locale.getCountry());
    }

    private SureServiceRequest with(String name, String value) {
        mParams.put(name, value);
        return this;
    }

    public static SureServiceRequest allPrinters() {
        return new SureServiceRequest("printers");
    }

    public static SureServiceRequest supplyForPrinter(String printerSku) {
        return new SureServiceRequest("printerSupplies").with("printerSku", printerSku);
    }

    public static SureServiceRequest supplyForSKU(String sku) {
        return new SureServiceRequest("supplies").with("sku", sku);
    }

    public static SureServiceRequest supplyForSelNo(String selNo) {
        return new SureServiceRequest("supplies").with("selNo", selNo);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(BASE_URL).append(mPath);
        char sep = '?';
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(encode(e.getValue()));
            sep = '&';
        }
        return ServiceEndpoint.of(sb.toString());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
