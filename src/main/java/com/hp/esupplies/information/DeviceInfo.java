/*
 * Supplies a per-device identifier, plus the model name and an OS version string. The identifier
 * is worked out once, then cached in a field and in private shared preferences, so later calls and
 * later launches get the same value. When nothing is stored yet, it tries the secure Android ID,
 * then the telephony device ID, then a random UUID.
 */
package com.hp.esupplies.information;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceInfo {
	/**
	 * Shared instance; callers that use it share one cached identifier.
	 */
	public static DeviceInfo info = new DeviceInfo();

	private static final String kPREFERENCES_SECTION = "com.hp.eSupplies.identifier";
	private static final String kDEVICE_ID_PREFS_KEY = "unique_device_id";

	private String fDeviceIdentifier;

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------

	public String getDeviceIdentifier(Context aContext) {
		// With an empty cache and a null context, this returns null without trying any source.
		if (fDeviceIdentifier == null && aContext != null)
			readDeviceIdentifier(aContext);

		return fDeviceIdentifier;
	}

	public String getModelIdentifier() {
		return Build.MODEL;
	}

	public String getSystemIdentifier() {
		return "Android " + Build.VERSION.RELEASE;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------

	private void readDeviceIdentifier(Context aContext) {
		SharedPreferences thePrefs = aContext.getSharedPreferences(kPREFERENCES_SECTION, Context.MODE_PRIVATE);
		// A stored value wins over every other source, so the identifier stays the same across
		// launches.
		fDeviceIdentifier = thePrefs != null ? thePrefs.getString(kDEVICE_ID_PREFS_KEY, null) : null;

		if (fDeviceIdentifier == null) {
			String theId = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);

			if ((theId == null) || "9774d56d682e549c".equals(theId)) {
				// fall back to the telephony device id when the android id is missing or the known shared value
				String theDeviceId = null;

				// Any failure here, such as a missing phone permission or a null telephony
				// manager, is swallowed and leaves theDeviceId null, so the UUID path below takes
				// over.
				try {
					TelephonyManager thePhone = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
					theDeviceId = thePhone.getDeviceId();
				} catch (Exception anException) {
					// ignored
				}

				theId = theDeviceId;
			}

			// The random UUID is made only when both system sources give nothing. It is saved
			// below so it is not made again on the next launch.
			if (theId == null)
				theId = UUID.randomUUID().toString();

			if (theId != null) {
				fDeviceIdentifier = theId;

				// commit writes synchronously, so the value is on disk before the method returns.
				if (thePrefs != null)
					thePrefs.edit().putString(kDEVICE_ID_PREFS_KEY, theId).commit();
			}
		}
	}

}
