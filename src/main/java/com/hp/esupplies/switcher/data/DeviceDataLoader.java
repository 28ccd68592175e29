/*
 * Queries one printer over LEDM for the data a shop-for-supplies request needs, and blocks until
 * every answer has arrived or a timeout expires. The constructor builds a Device with only the
 * seven handlers those queries use switched on. loadDeviceData points that Device at a host and
 * fires eight asynchronous requests, each tagged with an enum ordinal, and one shared callback
 * stores their replies in a NERDCommData. A BitSet of pending ordinals and a zero-permit Semaphore
 * hand the finished result to the waiting caller. destroy closes the Device.
 */
package com.hp.esupplies.switcher.data;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.hp.printersupplies.NERDCommData;
import com.hp.sdd.nerdcomm.devcom2.ConsumablesConfig;
import com.hp.sdd.nerdcomm.devcom2.Device;
import com.hp.sdd.nerdcomm.devcom2.IoMgmt;
import com.hp.sdd.nerdcomm.devcom2.NetApps;
import com.hp.sdd.nerdcomm.devcom2.ProductConfig;
import com.hp.sdd.nerdcomm.devcom2.ProductStatus;
import com.hp.sdd.nerdcomm.devcom2.ProductUsage;
import com.hp.sdd.nerdcomm.devcom2.ShopForSupplies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class DeviceDataLoader {
	private static final boolean DEBUG = false;

	private static final boolean NERDCOMM_TEST_HARNESS = true;
	private static final String TEST_HARNESS_FILENAME_FORMAT = "%1s/NERDComm/%2s/script.xml";

	private static final boolean LOG_TO_FILE = true;

	/**
	 * Each constant's ordinal is the request id passed to the Device calls, the reply's
	 * Message.what and the bit in the pending set. A constant added here without a matching
	 * request call keeps its bit set, so every load would end in a timeout.
	 */
	private enum NERDCommRequests {
		COMMAND_IS_SUPPORTED, 
		COMMAND_PRODUCT_CONFIG, 
		COMMAND_PRODUCT_STATUS, 
		COMMAND_CONSUMABLES_STATUS, 
		COMMAND_SHOP_FOR_SUPPLIES, 
		COMMAND_NETAPPS, 
		COMMAND_IOCONFIGDYN, 
		COMMAND_PRODUCT_USAGE;
	};

	/**
	 * wraps the request to get device data; only the LEDM handlers needed
	 * for the SFSR are enabled on the device
	 *
	 */
	public DeviceDataLoader(final Context aContext) {
		fContext = aContext;

		// Starts from every default handler, enabled or disabled, then removes the seven wanted
		// ones so that all the others are switched off.
		final ArrayList<Class> handlersToDisable = new ArrayList<Class>();
		handlersToDisable.addAll(Arrays.asList(Device.defaultEnabledLEDMHandlers));
		handlersToDisable.addAll(Arrays.asList(Device.defaultDisabledLEDMHandlers));

		final ArrayList<Class> handlersToEnable = new ArrayList<Class>();
		handlersToEnable.add(ProductConfig.class);
		handlersToEnable.add(ProductStatus.class);
		handlersToEnable.add(ConsumablesConfig.class);
		handlersToEnable.add(ShopForSupplies.class);
		handlersToEnable.add(NetApps.class);
		handlersToEnable.add(IoMgmt.class);
		handlersToEnable.add(ProductUsage.class);

		for (final Class handlerClass : handlersToEnable) {
			handlersToDisable.remove(handlerClass);
		}

		fDevice = new Device(fContext, handlersToEnable, handlersToDisable);
	}

	/**
	 * Closes the Device built in the constructor; SFSRCollector calls this in a finally block once
	 * a load is done.
	 */
	public void destroy() {
		fDevice.closeDevice();
	}

	/**
	 * initiate load of device data over LEDM
	 * 
	 * @param aDeviceAddress
	 *            address of the device to connect to
	 * @param aTimeout
	 *            timeout in ms for loading the device data
	 * @return a new NERDCommData object that represents the data for the next
	 *         sfsr generation provided by the device
	 * @throws DeviceUnsupportedException
	 *             if the device is not supported - in such case the SFSR is not
	 *             generated for device
	 */
	public NERDCommData loadDeviceData(String aDeviceAddress, long aTimeout) throws TimeoutException, DeviceUnsupportedException,
            InterruptedException {

		if (TextUtils.isEmpty(aDeviceAddress)) {
			throw new IllegalArgumentException("Device Address should not be null or empty");
		}

		// With zero permits the caller blocks until the callback releases once, after the last
		// pending bit is cleared.
		final Semaphore loadSem = new Semaphore(0);

		final BitSet pendingCommands = new BitSet();

		final NERDCommData deviceData = new NERDCommData();

		// Marks all eight requests as pending, bits 0 to 7.
		for (final NERDCommRequests command : NERDCommRequests.values()) {
			pendingCommands.set(command.ordinal());
		}

		final Device.RequestCallback deviceCallback = new Device.RequestCallback() {
			@Override
			public void requestResult(final Device aDevice, final Message aMessage) {
				// An arg1 of 0 counts as success, and only then is the reply stored in the field
				// that matches its id.
				if ((aMessage != null) && (aMessage.arg1 == 0)) {
					// A reply of an unexpected type throws ClassCastException, which is swallowed,
					// so that field keeps its earlier value and the load goes on.
					try {
						if (aMessage.what == NERDCommRequests.COMMAND_IS_SUPPORTED.ordinal()) {
							deviceData.isSupported = Boolean.class.cast(aMessage.obj);

						} else if (aMessage.what == NERDCommRequests.COMMAND_CONSUMABLES_STATUS.ordinal()) {
							deviceData.consumableList = List.class.cast(aMessage.obj);

						} else if (aMessage.what == NERDCommRequests.COMMAND_PRODUCT_CONFIG.ordinal()) {
							deviceData.productInfo = ProductConfig.ProductInfo.class.cast(aMessage.obj);

						} else if (aMessage.what == NERDCommRequests.COMMAND_SHOP_FOR_SUPPLIES.ordinal()) {
							deviceData.shopForSuppliesData = aMessage.obj;

						} else if (aMessage.what == NERDCommRequests.COMMAND_NETAPPS.ordinal()) {
							deviceData.netAppsInfo = NetApps.Info.class.cast(aMessage.obj);

						} else if (aMessage.what == NERDCommRequests.COMMAND_IOCONFIGDYN.ordinal()) {
							deviceData.ioConfigDynInfo = IoMgmt.IOConfigDynInfo.class.cast(aMessage.obj);

						} else if (aMessage.what == NERDCommRequests.COMMAND_PRODUCT_STATUS.ordinal()) {
							deviceData.statusInfo = ProductStatus.StatusInfo.class.cast(aMessage.obj);
							
						} else if (aMessage.what == NERDCommRequests.COMMAND_PRODUCT_USAGE.ordinal()) {
							deviceData.productUsage = aMessage.obj;
						}
					} catch (final ClassCastException cce) {
					}
				}

				// Failed replies clear their bit too, so one failing request does not make the
				// caller wait out the full timeout. The release happens when the last of the eight
				// ids is cleared.
				if (aMessage != null) {
					pendingCommands.clear(aMessage.what);
					if (pendingCommands.isEmpty()) {
						loadSem.release();
					}
				}

			}
		};

		// The same Device serves each load, so the host must be set before any request is issued.
		fDevice.setHost(aDeviceAddress);

		Device.isDeviceSupported(fDevice, NERDCommRequests.COMMAND_IS_SUPPORTED.ordinal(), deviceCallback);
		ConsumablesConfig.getConsumablesInfo(fDevice, NERDCommRequests.COMMAND_CONSUMABLES_STATUS.ordinal(), deviceCallback);
		ProductConfig.getProductInfo(fDevice, NERDCommRequests.COMMAND_PRODUCT_CONFIG.ordinal(), deviceCallback);
		ShopForSupplies.getSuppliesData(fDevice, NERDCommRequests.COMMAND_SHOP_FOR_SUPPLIES.ordinal(), deviceCallback);
		NetApps.getInfo(fDevice, NERDCommRequests.COMMAND_NETAPPS.ordinal(), deviceCallback);
		IoMgmt.getIoConfigDynInfo(fDevice, NERDCommRequests.COMMAND_IOCONFIGDYN.ordinal(), deviceCallback);
		ProductStatus.getProductStatus(fDevice, NERDCommRequests.COMMAND_PRODUCT_STATUS.ordinal(), deviceCallback);
		ProductUsage.getInfo(fDevice, NERDCommRequests.COMMAND_PRODUCT_USAGE.ordinal(), deviceCallback);

		// if not success, then throw Interrupted/Timeout exception
		try {
			// With the 60000 ms that SFSRCollector passes, for example, the caller waits at most
			// one minute for all eight replies.
			final boolean success = loadSem.tryAcquire(1, aTimeout, TimeUnit.MILLISECONDS);

			if (!success) {
				throw new TimeoutException("Timeout during SFSR data retrieving");
			}
		} catch (final InterruptedException ie) {
			throw ie;
		}

		// if device is not supported, then throw DeviceUnsupportedException
		if (!deviceData.isSupported) {
			throw new DeviceUnsupportedException();
		}

		// A load with no consumable list stored, for example because that request failed or its
		// reply was not a List, is rejected as unsupported.
		if (deviceData.consumableList == null) {
			throw new DeviceUnsupportedException("Consumable list null");
		}

		return deviceData;
	}

	private final Context fContext;
	private final Device fDevice;
}
