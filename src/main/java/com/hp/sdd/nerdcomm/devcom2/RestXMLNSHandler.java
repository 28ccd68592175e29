package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The namespaces a device uses, by prefix, learnt from the documents it sends (and from
 * {@link #addXMLNS}). Writers resolve their schema keys through it, so that a request names the
 * namespace versions the device itself uses.
 * <p>
 * A schema key is "prefix,namespace pattern,version", e.g.
 * "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0": '*' in the pattern stands for
 * the version part of the namespace. When the device has not shown a matching namespace, the
 * pattern with '*' replaced by the key's version is used.
 */
public class RestXMLNSHandler {

    private static final String TAG = "RestXMLNSHandler";

    private final Device mDevice;
    private final LinkedHashMap<String, String> mNamespaces = new LinkedHashMap<String, String>();

    /**
     * @param device the device whose namespaces these are (used for logging); may be null
     */
    public RestXMLNSHandler(Device device) {
        mDevice = device;
    }

    /**
     * Records that prefix stands for the namespace uri; a later call for the same prefix replaces
     * the earlier one.
     */
    public synchronized void addXMLNS(String prefix, String uri) {
        if (prefix != null && uri != null) {
            mNamespaces.put(prefix, uri);
        }
    }

    /**
     * The namespace URI for a schema key: the recorded namespace of the key's prefix when it
     * matches the key's pattern, else any recorded namespace that matches the pattern, else the
     * pattern with '*' replaced by the key's version. A key without commas is taken as a URI.
     */
    public synchronized String getNamespaceURI(String schema) {
        if (schema == null) {
            return null;
        }
        String[] parts = splitSchema(schema);
        if (parts == null) {
            return schema;
        }
        String recorded = mNamespaces.get(parts[0]);
        if (recorded != null && namespaceMatches(parts[1], recorded)) {
            return recorded;
        }
        for (String uri : mNamespaces.values()) {
            if (namespaceMatches(parts[1], uri)) {
                return uri;
            }
        }
        return parts[1].replace("*", parts[2]);
    }

    /**
     * The prefix recorded for a namespace URI, or null.
     */
    public synchronized String getPrefix(String uri) {
        for (Map.Entry<String, String> entry : mNamespaces.entrySet()) {
            if (entry.getValue().equals(uri)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public synchronized Bundle saveInstanceState() {
        Bundle state = new Bundle();
        for (Map.Entry<String, String> entry : mNamespaces.entrySet()) {
            state.putString(entry.getKey(), entry.getValue());
        }
        return state;
    }

    public synchronized void restoreState(Bundle savedState) {
        if (savedState != null) {
            for (String prefix : savedState.keySet()) {
                addXMLNS(prefix, savedState.getString(prefix));
            }
        }
    }

    public synchronized void debug() {
        if (mDevice != null) {
            mDevice.log(Log.DEBUG, TAG, "Device XML namespaces:");
            for (Map.Entry<String, String> entry : mNamespaces.entrySet()) {
                mDevice.log(Log.DEBUG, TAG, String.format("\txmlns:%s=\"%s\"", entry.getKey(), entry.getValue()));
            }
        }
    }

    /**
     * {prefix, pattern, version} of a schema key, or null when it is not a key (no comma).
     */
    static String[] splitSchema(String schema) {
        int first = schema.indexOf(',');
        if (first < 0) {
            return null;
        }
        int second = schema.indexOf(',', first + 1);
        String pattern = (second < 0) ? schema.substring(first + 1) : schema.substring(first + 1, second);
        String version = (second < 0) ? "" : schema.substring(second + 1);
        return new String[]{schema.substring(0, first), pattern, version};
    }

    /**
     * The namespace pattern of a schema key (the key itself when it is a plain URI).
     */
    static String schemaPattern(String schema) {
        String[] parts = splitSchema(schema);
        return (parts == null) ? schema : parts[1];
    }

    /**
     * Whether uri matches pattern, '*' standing for any text (a trailing '/' of the version part
     * included).
     */
    static boolean namespaceMatches(String pattern, String uri) {
        if (uri == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        int from = 0;
        int star;
        while ((star = pattern.indexOf('*', from)) >= 0) {
            regex.append(Pattern.quote(pattern.substring(from, star))).append(".*");
            from = star + 1;
        }
        regex.append(Pattern.quote(pattern.substring(from)));
        return Pattern.matches(regex.toString(), uri);
    }
}
