package com.hp.sdd.nerdcomm.devcom2;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Static helpers that ask the platform about the phone's own connectivity through the given
 * context's system services.
 */
public class NetworkUtilities {

    /**
     * Whether or not this Android device (the phone) is currently connected to a Wifi Access Point. This
     * does not actually check the network, i.e. ping the wifi router.
     *
     * Does not apply to devices that are on the same network but connected via an Ethernet cable.
     *
     * @param ctx instance of a valid context
     * @return indication of whether the Android device is currently connected to a Wifi Access Point.
     */
    public static boolean isWifiConnected(Context ctx) {
        boolean result = false;
        // getIpAddress() returns 0 while no address has been assigned, which the check below uses
        // to reject partial connections.
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        // Only count as connected when an SSID is present and an IP address has been assigned.
        if ((wInfo != null) && (wInfo.getSSID() != null) && (wInfo.getIpAddress() != 0)) {
            result = true;
        }
        return result;
    }

    /**
     * Whether or not the current Android device (the phone) is connected to a network via an ethernet cable.
     *
     * Use {@link com.hp.sdd.nerdcomm.devcom2.NetworkUtilities#isWifiConnected(android.content.Context)} for devices
     * that are on the same network but connected via a Wifi Access Point.
     *
     * @param ctx instance of a valid context
     * @return indication of whether the Android device is currently connected to a network via an ethernet cable.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static boolean isConnectedToEthernet(Context ctx) {
        ConnectivityManager ccm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
        }
        // A device without Ethernet support returns null here, which is treated as not connected.
        NetworkInfo ethInfo = ccm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return ethInfo == null ? false : ethInfo.isConnected();
    }

    /**
     * Whether or not the current Android device (the phone) is connected to a network via an ethernet cable or a wifi
     * access point.
     *
     * @param ctx instance of a valid context
     * @return whether or not the Android device is currently connected to a network via an ethernet cable or a wifi
     * access point.
     */
    public static boolean isConnectedToWifiOrEthernet(Context ctx) {
        boolean result = false;

        // Wifi is checked first. Ethernet is queried only when Wifi is not connected.
        result = isWifiConnected(ctx);
        if (!result) {
            result = isConnectedToEthernet(ctx);
        }

        return result;
    }
}
