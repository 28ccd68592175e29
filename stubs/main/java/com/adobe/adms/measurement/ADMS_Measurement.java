// Stand-in for Adobe's ADMS_Measurement analytics (not served): keeps the variables set for a hit
// and, on track() or trackLink(), records the hit in memory instead of sending it anywhere.
package com.adobe.adms.measurement;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ADMS_Measurement {
    private static ADMS_Measurement sInstance;

    private String mReportSuiteIds;
    private String mTrackingServer;
    private boolean mSSL;
    private String mCurrencyCode;
    private String mCampaign;
    private final Map<String, String> mVars = new LinkedHashMap<String, String>();
    private final List<Map<String, String>> mHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private ADMS_Measurement() {
    }

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ADMS_Measurement();
        }
        return sInstance;
    }

    public synchronized void configureMeasurement(String reportSuiteIds, String trackingServer) {
        mReportSuiteIds = reportSuiteIds;
        mTrackingServer = trackingServer;
    }

    public synchronized void setSSL(boolean ssl) {
        mSSL = ssl;
    }

    public synchronized void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public synchronized void setCampaign(String campaign) {
        mCampaign = campaign;
    }

    public synchronized void setAppState(String appState) {
        mVars.put("appState", appState);
    }

    public synchronized void setChannel(String channel) {
        mVars.put("channel", channel);
    }

    public synchronized void setProducts(String products) {
        mVars.put("products", products);
    }

    public synchronized void setEvents(String events) {
        mVars.put("events", events);
    }

    public synchronized void setLinkTrackEvents(String events) {
        mVars.put("linkTrackEvents", events);
    }

    public synchronized void setLinkTrackVars(String vars) {
        mVars.put("linkTrackVars", vars);
    }

    public synchronized void setEvar(int id, String value) {
        mVars.put("eVar" + id, value);
    }

    public synchronized void setProp(int id, String value) {
        mVars.put("prop" + id, value);
    }

    public synchronized void clearVars() {
        mVars.clear();
    }

    /** Records a page view with the variables set so far. */
    public synchronized void track() {
        record("pageView", null);
    }

    /** Records a link hit with the variables set so far. */
    public synchronized void trackLink(String linkURL, String linkType, String linkName,
            Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        // contextData and variables are ignored here, whereas the Adobe library sends them with
        // the link hit.
        Map<String, String> extra = new LinkedHashMap<String, String>();
        extra.put("linkType", linkType);
        extra.put("linkName", linkName);
        if (linkURL != null) {
            extra.put("linkURL", linkURL);
        }
        record("link", extra);
    }

    private void record(String kind, Map<String, String> extra) {
        Map<String, String> hit = new LinkedHashMap<String, String>(mVars);
        hit.put("hitType", kind);
        hit.put("reportSuite", mReportSuiteIds);
        hit.put("server", (mSSL ? "https://" : "http://") + mTrackingServer);
        if (mCurrencyCode != null) {
            hit.put("currencyCode", mCurrencyCode);
        }
        if (mCampaign != null) {
            hit.put("campaign", mCampaign);
        }
        if (extra != null) {
            hit.putAll(extra);
        }
        mHits.add(hit);
    }

    /** The hits recorded so far, oldest first (what the real library would have sent). */
    public List<Map<String, String>> sentHits() {
        synchronized (mHits) {
            return new ArrayList<Map<String, String>>(mHits);
        }
    }
}
