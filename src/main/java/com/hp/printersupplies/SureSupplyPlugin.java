package com.hp.printersupplies;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge for the actions dispatched in execute. Each action runs on the Cordova thread
 * pool and answers through its own CallbackContext.
 */
public class SureSupplyPlugin extends CordovaPlugin
{
	/**
	 * Each browse queries these mDNS service types in this order. A printer advertised under
	 * several types is merged by IP in addDetectedPrinter.
	 */
	private String[] types = new String[]{"_pdl-datastream._tcp.local.", "_ipp._tcp.local.", "_printer._tcp.local."};
	private SureSupplyUtilities utils = null;
	private JSONArray detectedPrinters;

	/**
	 * Must be overridden to fetch the service object and create listeners or intents.
	 * @param cordova The context of the main Activity.
	 * @param webView The CordovaWebView Cordova is running in.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		utils = new SureSupplyUtilities(cordova.getActivity());
	}

	/**
	 * Executes the requested action in the background.
	 * @param action The action to execute.
	 * @param data The input parameters for the action.
	 * @param callbackContext The callback id used when calling back into JavaScript.
	 * @return Always true.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException
	{
		// Actions are matched case-sensitively. Unknown actions also return true and never invoke
		// the callback.
		if (action.equals("SetConfiguration"))
		{
			runInBackground(new Runnable()
			{
				public void run()
				{
					setConfiguration(callbackContext, data);
				}
			});
		}
		else if (action.equals("GetPrinterCache"))
		{
			runInBackground(new Runnable()
			{
				public void run()
				{
					getPrinterCache(callbackContext, data);
				}
			});
		}
		else if (action.equals("GetPrinters"))
		{
			runInBackground(new Runnable()
			{
				public void run()
				{
					browsePrinters(callbackContext, data);
				}
			});
		}
		else if (action.equals("GetSupplies"))
		{
			runInBackground(new Runnable()
			{
				public void run()
				{
					browseSupplies(callbackContext, data);
				}
			});
		}
		else if (action.equals("SetPrinterNotifySetting"))
		{
			runInBackground(new Runnable()
			{
				public void run()
				{
					setPrinterNotifySetting(callbackContext, data);
				}
			});
		}
		else if (action.equals("AddPrinter"))
		{
			runInBackground(new Runnable()
			{
				public void run()
				{
					addPrinter(callbackContext, data);
				}
			});
		}
		else if (action.equals("RemovePrinter"))
		{
			runInBackground(new Runnable()
			{
				public void run()
				{
					removePrinter(callbackContext, data);
				}
			});
		}
		else if (action.equals("GetMnsMessages"))
		{
			runInBackground(new Runnable()
			{
				public void run()
				{
					getMnsMessages(callbackContext, data);
				}
			});
		}

		// Returning true only means the action was accepted; the result arrives later from a pool
		// thread.
		return true;
	}

	/**
	 * Runs the code in the background.
     */
	private void runInBackground(Runnable codeToRun)
	{
		cordova.getThreadPool().execute(codeToRun);
	}

	/**
	 * Sets the configuration.
	 * @param callbackContext Called with "ok" on success and called with error message on failure. Callback params: JSON configuration object.
	 * @param data Input parameters.
     */
	private void setConfiguration(CallbackContext callbackContext, JSONArray data)
	{
		try
		{
			JSONObject configuration = data.getJSONObject(0);

			// Save the configuration
			utils.saveConfiguration(configuration);

			callbackContext.success();
		}
		catch (Exception ex)
		{
			callbackContext.error(ex.getMessage());
		}
	}

	/**
	 * Gets the printer cache.
	 * @param callbackContext Called with "ok" on success and called with error message on failure. Callback params: JSON printer cache object.
	 * @param data Input parameters.
     */
	private void getPrinterCache(CallbackContext callbackContext, JSONArray data)
	{
		try
		{
			boolean rebuildCache = data.getBoolean(0);

			String json = utils.getPrinterCache(rebuildCache);

			callbackContext.success(json);
		}
		catch (Exception ex)
		{
			callbackContext.error(ex.getMessage());
		}
	}

	/**
	 * Gets the printers.
	 * @param callbackContext Called with "ok" on success and called with error message on failure. Callback params: JSON printers object.
	 * @param data Input parameters.
	 */
	private synchronized void browsePrinters(CallbackContext callbackContext, JSONArray data)
	{
		JmDNS jmdns = null;
		WifiManager.MulticastLock lock = null;

		// Create and acquire a multicast lock
		WifiManager wifi = (WifiManager)cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
		// Android Wi-Fi filters multicast packets unless a multicast lock is held, so mDNS replies
		// would not arrive without it. With reference counting, each acquire needs its own
		// release, which the finally block does.
		lock = wifi.createMulticastLock("sureSupplyLock");
		lock.setReferenceCounted(true);

		try
		{
			lock.acquire();

			// Replaced on every browse. addPrinter looks up printers in this array, so it only
			// sees the results of the latest browse.
			detectedPrinters = new JSONArray();

			jmdns = JmDNS.create();

			for (String type : types)
			{
				// Waits up to 1000 ms per type, so a browse takes around three seconds plus one
				// serial-number lookup per printer found.
				ServiceInfo[] list = jmdns.list(type, 1000);

				for (ServiceInfo info : list)
				{
					try
					{
						String printerName = info.getPropertyString("ty");
						String ipAddress = getIpAddress(info);

						// Services that lack the "ty" property or any address are skipped without
						// an error.
						if ((printerName != null) && (ipAddress != null))
						{
							utils.log(printerName);

							JSONObject printerObj = new JSONObject();
							printerObj.put("name", getPrinterName(printerName));
							printerObj.put("ip", ipAddress);

							// Get the Universally Unique IDentifier, if any
							String uuid = info.getPropertyString("UUID");
							if (uuid != null)
							{
								printerObj.put("uuid", uuid);
							}

							// Get the serial number, if possible
							String serialNumber = utils.getSerialNumber(ipAddress);
							if (serialNumber != null)
							{
								printerObj.put("serialNumber", serialNumber);
							}

							addDetectedPrinter(printerObj);
						}
					}
					catch (JSONException ex)
					{
						// A JSON failure ends the whole browse with an error and sends no partial
						// list. The finally block still closes JmDNS and releases the lock.
						callbackContext.error(ex.getMessage());
						return;
					}
				}
			}

			sendJSON(callbackContext, detectedPrinters);
		}
		catch (IOException ex)
		{
			callbackContext.error(ex.getMessage());
		}
		finally
		{
			if (jmdns != null)
			{
				// Close failures are ignored so that the lock release below still runs.
				try {jmdns.close();} catch (IOException ex) {}
			}

			if (lock != null && lock.isHeld())
			{
				lock.release();
			}
		}
	}

	/**
	 * Gets the supplies.
	 * @param callbackContext Called with "ok" on success and called with error message on failure. Callback params: JSON supplies object.
	 * @param data Input parameters.
     */
	private void browseSupplies(CallbackContext callbackContext, JSONArray data)
	{
		try
		{
			String ip = data.getString(0);

			JSONArray supplies = utils.getSupplies(ip);

			// Send the response back to the UI
			sendJSON(callbackContext, supplies);
		}
		catch (Exception ex)
		{
			callbackContext.error(ex.getMessage());
		}
	}

	/**
	 * Sets the printer notify setting.
	 * @param callbackContext Called with "ok" on success and called with error message on failure.
	 * @param data Input parameters.
     */
	private void setPrinterNotifySetting(CallbackContext callbackContext, JSONArray data)
	{
		try
		{
			String ip = data.getString(0);
			boolean notify = data.getBoolean(1);

			JSONArray printers = utils.getSavedPrinters();

			JSONObject printer = findPrinterByIp(printers, ip);

			// An unknown IP leaves storage untouched but still reports success.
			if (printer != null)
			{
				printer.put("notify", notify);
				utils.savePrinters(printers);
			}

			callbackContext.success();
		}
		catch (Exception ex)
		{
			callbackContext.error(ex.getMessage());
		}
	}

	/**
	 * Adds a printer.
	 * @param callbackContext Called with "ok" on success and called with error message on failure.
	 * @param data Input parameters.
     */
	private void addPrinter(CallbackContext callbackContext, JSONArray data)
	{
		try
		{
			String ip = data.getString(0);

			JSONArray printers = utils.getSavedPrinters();

			// Find the printer
			JSONObject printer = findPrinterByIp(printers, ip);
			if (printer == null)
			{
				// Add the detected printer to the saved printers
				synchronized (this)
				{
					printer = (detectedPrinters == null) ? null : findPrinterByIp(detectedPrinters, ip);
				}
				if (printer == null)
				{
					throw new JSONException("Printer not found: " + ip);
				}
				printer.put("notify", true);
				printers.put(printer);

				// Update the application data
				utils.savePrinters(printers);

				// Send a printer usage ticket to MNS
				final JSONObject detectedPrinter = printer;
				// Sending the ticket runs on another pool thread, so success below may be
				// reported before the ticket is sent. Its send time is then stored into the
				// saved list as it stands by then.
				cordova.getThreadPool().execute(new Runnable()
				{
					public void run()
					{
						utils.sendPrinterUsageTicketToMns(detectedPrinter);

						try
						{
							JSONArray saved = utils.getSavedPrinters();
							JSONObject savedPrinter = findPrinterByIp(saved, ip);
							if (savedPrinter != null && detectedPrinter.has("ticketLastSent"))
							{
								savedPrinter.put("ticketLastSent", detectedPrinter.getLong("ticketLastSent"));
								utils.savePrinters(saved);
							}
						}
						catch (JSONException ex) {}
					}
				});
			}

			callbackContext.success();
		}
		catch (Exception ex)
		{
			callbackContext.error(ex.getMessage());
		}
	}

	/**
	 * Removes a printer.
	 * @param callbackContext Called with "ok" on success and called with error message on failure.
	 * @param data Input parameters.
     */
	private void removePrinter(CallbackContext callbackContext, JSONArray data)
	{
		try
		{
			String ip = data.getString(0);

			JSONArray printers = utils.getSavedPrinters();

			// Get index of printer to remove
			int index = findPrinterIndexByIp(printers, ip);
			// Only the first entry with this IP is removed; an unknown IP still reports success.
			if (index >= 0)
			{
				// Remove it from printer list
				printers.remove(index);

				// Update the application data
				utils.savePrinters(printers);
			}

			callbackContext.success();
		}
		catch (Exception ex)
		{
			callbackContext.error(ex.getMessage());
		}
	}

	/**
	 * Gets the Mobile Notification Service (MNS) messages.
	 * @param callbackContext Called with "ok" on success and called with error message on failure. Callback params: JSON messages array.
	 * @param data Input parameters.
     */
	private void getMnsMessages(CallbackContext callbackContext, JSONArray data)
	{
		try
		{
			JSONArray messagesArray = utils.getSavedMessagesAndClear();

			// Send the response back to the UI
			sendJSON(callbackContext, messagesArray);
		}
		catch (Exception ex)
		{
			callbackContext.error(ex.getMessage());
		}
	}

	/**
	 * Gets the top IPv4 address or, if no IPv4 addresses are found, the top IPv6 address. Otherwise, returns null.
	 * @param info The service info object from which to retrieve the IP address,
	 * @return The top IP address retrieved from the service info object.
     */
	private static String getIpAddress(ServiceInfo info)
	{
		String ipAddress = null;

		// Prefer IPv4
		Inet4Address[] addresses = info.getInet4Addresses();
		// IPv4 wins whenever it is present, and only the first address of each family is
		// considered.
		if (addresses.length > 0)
		{
			ipAddress = addresses[0].getHostAddress();
		}
		// Fallback is IPv6
		else
		{
			Inet6Address[] addresses2 = info.getInet6Addresses();
			if (addresses2.length > 0)
			{
				ipAddress = addresses2[0].getHostAddress();
			}
		}

		return ipAddress;
	}

	/**
	 * Finds the printer copy matching the IP address.
	 * @param printers The JSON printers array to search.
	 * @param ip The IP address of the printer to find.
	 * @return A JSON printer object matching the IP address, or null if it was not found.
	 * @throws JSONException
     */
	private static JSONObject findPrinterByIp(JSONArray printers, String ip) throws JSONException
	{
		// The first match wins. An entry without "ip" throws JSONException and aborts the search.
		// Comparison is exact string equality, so one host written in two different IPv6 forms
		// would not match.
		for (int i = 0; i < printers.length(); i++)
		{
			JSONObject printer = printers.getJSONObject(i);
			String printerIp = printer.getString("ip");
			if (printerIp.equals(ip))
			{
				return printer;
			}
		}

		return null;
	}

	/**
	 * Finds the index of the printer copy matching the IP address.
	 * @param printers The JSON printers array to search.
	 * @param ip The IP address of the printer to find.
	 * @return The index of the printer matching the IP address, or -1 if it was not found.
	 * @throws JSONException
     */
	private static int findPrinterIndexByIp(JSONArray printers, String ip) throws JSONException
	{
		for (int i = 0; i < printers.length(); i++)
		{
			JSONObject printer = printers.getJSONObject(i);
			String printerIp = printer.getString("ip");
			if (printerIp.equals(ip))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Adds a printer to the global detected printers array.
	 * @param printer The printer to add.
	 * @throws JSONException
     */
	private void addDetectedPrinter(JSONObject printer) throws JSONException
	{
		String ip = printer.getString("ip");

		// Is the printer already in our list?
		JSONObject foundPrinter = findPrinterByIp(detectedPrinters, ip);
		// Duplicates are keyed by IP only. An existing entry keeps its name and serial number and
		// only gains a UUID it lacked.
		if (foundPrinter == null)
		{
			// No, so add it
			detectedPrinters.put(printer);
		}
		else
		{
			// The printer is already in the list. Did we get a Universally Unique IDentifier?
			if (foundPrinter.has("uuid") == false && printer.has("uuid") == true)
			{
				// Yes, so use it
				foundPrinter.put("uuid", printer.getString("uuid"));
			}

			if (foundPrinter.has("uuid") == false && printer.has("uuid") == true)
			{
				foundPrinter.put("uuid", printer.getString("uuid"));
			}
		}
	}

	/**
	 * Converts a JSONArray object into a string and dispatches it to the front-end and logs the contents.
     */
	private void sendJSON(CallbackContext callbackContext, JSONArray jsonArray)
	{
		String json = jsonArray.toString();
		callbackContext.success(json);
		utils.log(json);
	}

	/**
	 * Normalizes a printer name: any case of "hp " becomes "HP ", and every all-lowercase word
	 * gets its first letter capitalized.
	 * ex. "hp officejet 4620 series" ==> "HP Officejet 4620 Series"
	 *
	 * @param name The printer name in the original format.
	 * @return The normalized printer name.
	 */
	private String getPrinterName(String name)
	{
		// "HP" at the beginning of printer names can be lowercase, uppercase, or mixed case, which looks bad sometimes.
		// So force any lowercase "HP" to uppercase.
		String[] words = name.replaceAll("(?i)hp ", "HP ").split(" ");

		// Capitalize all lowercase words
		int index = 0;
		// Only all-lowercase words are capitalized. Mixed case such as "LaserJet" is kept, and
		// digit words like "4620" stay unchanged because uppercasing a digit does nothing. Runs of
		// spaces give empty words, which are skipped and rejoined, so the original spacing is
		// kept.
		for (String word : words)
		{
			if (!word.isEmpty() && word.toLowerCase().equals(word))
			{
				words[index] = Character.toUpperCase(word.charAt(0)) + word.substring(1);
			}

			index++;
		}

		StringBuilder str = new StringBuilder();
		str.append(words[0]);
		for (int i = 1; i < words.length; i++)
		{
			str.append(" ").append(words[i]);
		}

		return str.toString();
	}
}
