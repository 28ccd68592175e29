package com.hp.esupplies.rulesengine;

import android.content.Context;

/**
* {@hide}
*/
class DeviceManager {

    /**
     * Supplies the device_type and device_os values RulesEngineMapper sends with every event.
     */
    public static String getDeviceType(Context ctx) {
        return "Phone"; // TODO look for real value
    }

    public static String getDeviceOS(Context ctx) {
        return "android"; // TODO get the real value
    }
}
