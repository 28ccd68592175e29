/*
 * Turns a network printer into a shop-for-supplies request string. The public loadSFSR resolves
 * the printer to its first non-null IP address, waiting up to 30 s. The private overload then
 * loads the device data with a new DeviceDataLoader, waiting up to 60 s, and builds the request
 * from that data, the locale settings and the app version. Unsupported devices, unresolved
 * addresses and other errors are logged and give null; only interruption and timeouts reach the
 * caller.
 */
package com.hp.esupplies.switcher.data;

import android.content.Context;

import com.dalmelia.util.APKUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.wifidiscover.NetworkPrinterAddressResolver;
import com.hp.printersupplies.NERDCommData;
import com.hp.printersupplies.ShopForSuppliesRequestCreator;

import java.net.InetAddress;
import java.util.concurrent.TimeoutException;

public class SFSRCollector implements ISFSRCollector {

    private final Context fContext;

    private final NetworkPrinterAddressResolver fAddressResolver;

    /**
     * time for resolving printer ip address
     */
    private final static long RESOLVE_PRINTER_ADDRESS_TIMEOUT = 30 * 1000;

    /**
     * time for retrieving printer data
     */
    private final static long RETRIEVE_PRINTER_DATA_TIMEOUT = 60 * 1000;

    public SFSRCollector(final Context aContext, final NetworkPrinterAddressResolver aAddressResolver) {
        fContext = aContext;
        fAddressResolver = aAddressResolver;
    }

	private String loadSFSR(final String aDeviceAddress, final long aTimeout) throws DeviceUnsupportedException,
            TimeoutException, InterruptedException {
        // Each call makes a new loader and so a new Device, and the finally block closes it even
        // when loading or request creation throws.
        final DeviceDataLoader dataLoader = new DeviceDataLoader(fContext);
        try {
            final NERDCommData deviceData = dataLoader.loadDeviceData(aDeviceAddress, aTimeout);
			final ShopForSuppliesRequestCreator requestCreator = new ShopForSuppliesRequestCreator(
					SettingsManager.defaultManager.getLocaleInfo());
            final APKUtils apkUtils = new APKUtils(fContext);
            String versionName = apkUtils.versionName();
            // A null version name becomes an empty string, so the request creator always gets a
            // string.
            if (versionName == null) {
                versionName = "";
            }
            return requestCreator.createRequest(deviceData, versionName);
        } finally {
            dataLoader.destroy();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public String loadSFSR(final INetworkPrinter aDeviceAddress) throws DeviceUnsupportedException, TimeoutException,
            InterruptedException {
		String ret = null;
		final InetAddress address = resolvePrinterAddress(aDeviceAddress);

        // Interruption and timeouts are rethrown before the general Exception catch, which would
        // otherwise log and swallow them.
        try {
            if (address != null) {
                ret = loadSFSR(address.getHostAddress(), RETRIEVE_PRINTER_DATA_TIMEOUT);
            } else {
                L.W(this, "Printer IP address was not resolved: " + aDeviceAddress.getId());
            }
        } catch (final DeviceUnsupportedException unsupportedException) {
            L.W(this, "Device is unsupported: " + aDeviceAddress.getId(), unsupportedException);
        } catch (final InterruptedException interrupted) {
            throw interrupted;
        } catch (final TimeoutException timeout) {
            throw timeout;
        } catch (final Exception error) {
            L.E(this, "Can`t read sfsr data from " + aDeviceAddress.getId(), error);
        }

        return ret;
    }

    private InetAddress resolvePrinterAddress(final INetworkPrinter aDeviceAddress) {
        InetAddress printerAddress = null;
        // Takes the first non-null entry of the resolver's result. A null array, or one holding
        // only nulls, gives null, which the caller logs as unresolved.
        final InetAddress[] addresses = fAddressResolver.resolve(aDeviceAddress, SFSRCollector.RESOLVE_PRINTER_ADDRESS_TIMEOUT);
        if (addresses != null) {
            for (final InetAddress inetAddress : addresses) {
                if (inetAddress != null) {
                    printerAddress = inetAddress;
                    break;
                }
            }
        }
        return printerAddress;
    }
}
