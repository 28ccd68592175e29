/*
 * Fills a String-to-String map with the fields every rules-engine event shares: event type,
 * printer, optional user, device, version and upper-cased locale. fillCommonMessageData runs the
 * individual fill methods in a fixed order. Each method puts its own keys, overwriting any earlier
 * value under the same key.
 */
package com.hp.esupplies.rulesengine;

import android.content.Context;
import android.text.TextUtils;

import com.dalmelia.util.CryptoUtils;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.printers.CuratedPrinter;

import java.util.Locale;
import java.util.Map;

/**
 * {@hide}
 */
public final class RulesEngineMapper {

    private RulesEngineMapper() {
    }

    public static void fillCommonMessageData(Context aContext, Map<String, String> aBundle, User aUser, CuratedPrinter aCuratedPrinter,
            String aEventType) {
        // Written first; no later fill method touches this key, and none touches event_properties,
        // so values callers put there beforehand are kept.
        aBundle.put(RulesEngineC.EVENT_TYPE, aEventType);
        fillPrinterData(aCuratedPrinter, aBundle);
        // With no user, user_id and user_type are left out rather than set empty.
        if (aUser != null) {
            fillUserData(aUser, aBundle);
        }
        fillDeviceData(aContext, aBundle);
        fillDeviceData(aContext, aBundle);
        fillVersionData(aBundle);
        fillLocationData(aBundle);
    }

    public static void fillVersionData(Map<String, String> aBundle) {
        aBundle.put(RulesEngineC.VERSION, "1.0");
    }

    public static void fillPrinterData(CuratedPrinter aCuratedPrinter, Map<String, String> aBundle) {
        // Every branch writes the same five keys, so the map has the same shape whatever printer
        // is given.
        if (aCuratedPrinter == null) {
            aBundle.put(RulesEngineC.PRINTER_SERIAL, "");
            aBundle.put(RulesEngineC.PRINTER_UNIQUE_VALUE, "");
            aBundle.put(RulesEngineC.PRINTER_MODEL, "");
            aBundle.put(RulesEngineC.PRINTER_SKU, "");
            aBundle.put(RulesEngineC.PRINTER_ID, "");
        }else{
            if(aCuratedPrinter.isNetworkBacked() && aCuratedPrinter.getNetworkPrinter() != null) {
                String serialNumber = aCuratedPrinter.getNetworkPrinter().getSerialNumber();
                String uuid = aCuratedPrinter.getNetworkPrinter().getUUID();
                if(TextUtils.isEmpty(serialNumber)){
                    // When the serial is null or empty, the CryptoUtils.SHA1 value of the UUID
                    // takes its place, so the serial key stays filled.
                    serialNumber = CryptoUtils.SHA1(uuid);
                }
                aBundle.put(RulesEngineC.PRINTER_SERIAL, serialNumber);
                aBundle.put(RulesEngineC.PRINTER_UNIQUE_VALUE, aCuratedPrinter.getNetworkPrinter().getUUID());
                aBundle.put(RulesEngineC.PRINTER_MODEL, aCuratedPrinter.getCatalogPrinter().modelName());
                aBundle.put(RulesEngineC.PRINTER_SKU, aCuratedPrinter.getCatalogPrinter().sku());
                aBundle.put(RulesEngineC.PRINTER_ID, aCuratedPrinter.getId());
            }else{
                aBundle.put(RulesEngineC.PRINTER_SERIAL, "Serial100");
                aBundle.put(RulesEngineC.PRINTER_UNIQUE_VALUE, "someuniquevalue");
                aBundle.put(RulesEngineC.PRINTER_MODEL, aCuratedPrinter.getCatalogPrinter().modelName());
                aBundle.put(RulesEngineC.PRINTER_SKU, aCuratedPrinter.getCatalogPrinter().sku());
                aBundle.put(RulesEngineC.PRINTER_ID, aCuratedPrinter.getId());
            }
        }
        // Always an empty string, in all three branches.
        aBundle.put(RulesEngineC.PRINTER_BORN_ON_DATE, "");
    }

    public static void fillUserData(User aUser, Map<String, String> aBundle) {
        // Guests contribute no user keys.
        if (!aUser.isGuest()) {
            aBundle.put(RulesEngineC.USER_ID, aUser.getUsername());
            aBundle.put(RulesEngineC.USER_TYPE, RulesEngineC.USER_TYPE_VALUE);
        }
    }

    public static void fillDeviceData(Context aContext, Map<String, String> aBundle) {
        aBundle.put(RulesEngineC.DEVICE_TYPE, DeviceManager.getDeviceType(aContext));
        aBundle.put(RulesEngineC.DEVICE_OS, DeviceManager.getDeviceOS(aContext));
    }

    public static void fillLocationData(Map<String, String> aBundle) {
        SettingsManager theManager = SettingsManager.defaultManager;
        // Locale.US keeps upper-casing independent of the device locale, so "it" becomes "IT" even
        // under a Turkish default locale.
        aBundle.put(RulesEngineC.COUNTRY, theManager.getLocaleCountry().toUpperCase(Locale.US));
        aBundle.put(RulesEngineC.LANGUAGE, theManager.getLocaleLanguage().toUpperCase(Locale.US));
    }
}
