/*
 * Holds one current Device for the app, together with a key/value store for that device.
 * setCurrentDevice closes the previous device and discards its data. While no device is set, the
 * data methods do nothing and getData returns null. Every method except createDevice synchronizes
 * on the service.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.content.Context;

import java.util.HashMap;

public class DevcomService {
	private final Context mContext;
	private Device mCurrentDevice = null;
	private HashMap<String, Object> mDeviceData = null;
	
	public DevcomService(Context context) {
		// Keeps the application context, so the service does not hold on to a shorter-lived
		// context it was given.
		mContext = context.getApplicationContext();
	}
	
	public synchronized Device getCurrentDevice() {
		return mCurrentDevice;
	}
	
	public synchronized void setCurrentDevice(Device dev) {
		if (mCurrentDevice != null)
			mCurrentDevice.closeDevice();
		
		if (mDeviceData != null) {
			mDeviceData.clear();
		}
	
		mCurrentDevice = dev;

		// The map exists exactly when a device is set, which is why each data method checks
		// mCurrentDevice before it uses mDeviceData.
		mDeviceData = (mCurrentDevice != null) ? new HashMap<String, Object>() : null;
	}
	
	public Device createDevice() {
		return new Device(mContext);
	}

	public synchronized void setData(String key, Object data) {
		if (mCurrentDevice != null)
			mDeviceData.put(key, data);
	}
	
	public synchronized Object getData(String key) {
		Object data = null;
		if (mCurrentDevice != null)
			data = mDeviceData.get(key);
		return data;
	}

	public synchronized void removeData(String key) {
		if (mCurrentDevice != null)
			mDeviceData.remove(key);
	}

	
}
