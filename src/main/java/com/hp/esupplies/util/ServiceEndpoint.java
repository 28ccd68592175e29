package com.hp.esupplies.util;

/**
 * The one setting that points every web service the app calls at another host: the system
 * property {@code esupplies.services}, for example {@code http://127.0.0.1:8080}. Unset, each
 * URL stays as the code gives it; set, {@code https://host.example/a/b} becomes
 * {@code http://127.0.0.1:8080/host.example/a/b}, so one local server can tell the services apart.
 */
public final class ServiceEndpoint {
    public static final String PROPERTY = "esupplies.services";

    private ServiceEndpoint() {
    }

    public static String of(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.length() == 0 || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        return scheme < 0 ? url : base + "/" + url.substring(scheme + 3);
    }
}
