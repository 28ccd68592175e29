/*
 * Turns a printer's network address into a request string by loading device data with a 60-second
 * limit and building the request with an English locale and a "v"-prefixed app version. An
 * unsupported device yields "Unsupported : " plus the message. A timeout or interrupt yields an
 * empty string. A null address or any other failure yields null.
 */
package com.hp.printersupplies;

import android.content.Context;

import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class SFSRCollector implements ISFSRCollector {
	private static final long RESOLVE_PRINTER_ADDRESS_TIMEOUT = 30000;
	private static final long RETRIEVE_PRINTER_DATA_TIMEOUT = 60000;

	private final Context fContext;

	public SFSRCollector(Context aContext) {
		fContext = aContext;
	}

	@Override
	public String loadSFSR(InetAddress inetAddress) {
		String anXML = null;

		if (inetAddress != null) {
			try {
				anXML = loadSFSR(inetAddress.getHostAddress());
			} catch (DeviceUnsupportedException e) {
				anXML = "Unsupported : " + e.getMessage();
			} catch (Exception anException) {
			}
		}

		return anXML;
	}

	private String loadSFSR(String aSourceAddress)
			throws DeviceUnsupportedException {
		final DeviceDataLoader aLoader = new DeviceDataLoader(fContext);

		try {

			final NERDCommData aData = aLoader.loadDeviceData(aSourceAddress,
					RETRIEVE_PRINTER_DATA_TIMEOUT);

			Locale aLocale = new Locale("en");
			final ShopForSuppliesRequestCreator aCreator = new ShopForSuppliesRequestCreator(
					aLocale);

			String myVesrsion = new APKUtils(fContext).versionName();
			// A null version name gives an empty version string rather than "vnull".
			if (myVesrsion == null)
				myVesrsion = "";
			else
				myVesrsion = "v" + myVesrsion;
			return aCreator.createRequest(aData, myVesrsion);

		} catch (TimeoutException anException) {
			anException.printStackTrace();
			// Requested data was not retrieved from the device within timeout.
		} catch (InterruptedException anException) {
			anException.printStackTrace();
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			// Requesting data interrupted.
		} finally {
			// Runs on every path, including success and the unsupported-device exception.
			aLoader.destroy();
		}
		return "";
	}
}
