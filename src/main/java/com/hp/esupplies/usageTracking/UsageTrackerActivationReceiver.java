/*
 * Receives a broadcast carrying a referrer query string, extracts its utm_campaign value and hands
 * it to the app's usage tracker via setReferrer.
 */
package com.hp.esupplies.usageTracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalmelia.util.L;
import com.hp.esupplies.application.AppServices;

import java.util.HashMap;
import java.util.Map;

public class UsageTrackerActivationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        L.D(this, "onReceive() , broadcast to AdX");
        // pass the campaign from the install referrer to the usage tracker
        L.D(this, "AdX - onReceive()");

        AppServices.i().getUsageTracker().setReferrer(context, getReferrerFromIntent(intent));
    }

    /**
     * Returns null when the intent is null or the campaign key is absent. setReferrer then ignores
     * the value.
     */
    private static String getReferrerFromIntent(Intent aIntent) {

        String theValue = null;

        if (aIntent != null) {
            theValue = parse(aIntent.getStringExtra("referrer")).get("utm_campaign");
        }

        return theValue;
    }

    /**
     * Splits on "&", then on "=". For example, "utm_source=a&utm_campaign=b" gives both keys,
     * while pairs without a value or with several "=" are dropped. A repeated key keeps its last
     * value, and null or empty input yields an empty map.
     */
    public static Map<String, String> parse(String s) {

        Map<String, String> result = new HashMap<String, String>();

        if (!TextUtils.isEmpty(s)) {
            try {
                for (String pair : s.split("&")) {
                    String[] kv = pair.split("=");

                    if (kv.length == 2) {
                        result.put(kv[0], kv[1]);
                    }
                }
            }
            catch (Exception e) {
                L.E(UsageTrackerActivationReceiver.class, "Exception while parsing referrer", e);
            }
        }

        return result;
    }
 }
