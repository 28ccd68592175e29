package com.hp.esupplies.switcher.data;

import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;

import java.util.concurrent.TimeoutException;

/**
 * Builds an SFSR request string for one network printer. Implementations may return null instead
 * of throwing when resolving or loading fails.
 */
public interface ISFSRCollector {
    /**
     * initiate load of device data over LEDM
     *
     * @param aDeviceAddress
     *            the printer to load the data from
     * @return the SFSR request built from the data provided by the device
     *         or null on error
     * @throws DeviceUnsupportedException if the device is not supported. In such case the SFSR is not
	 *             generated for device
     */
    String loadSFSR(INetworkPrinter aDeviceAddress) throws DeviceUnsupportedException, TimeoutException, InterruptedException;

}
