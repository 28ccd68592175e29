package com.hp.esupplies.network.MDNS;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Static helpers for the mDNS socket: opening it on the chosen interface, leaving and closing it,
 * picking that interface, and holding the Wi-Fi multicast lock.
 */
public final class MDNSNetworkHelper
{

	// - Constants

	private static final String kMULTICAST_LOCK_TAG = "com.hp.esupplies.wi-fi_multicast_lock";

	/**
	 * Stays null if the address cannot be resolved, and getMDNSGroup then returns null to every
	 * caller.
	 */
	private static InetAddress kGROUP = null;
	static
	{
		// 224.0.0.251 - the mDNS multicast group address
		try
		{
			kGROUP = InetAddress.getByName("224.0.0.251");
		}
		catch (UnknownHostException uhEx)
		{
			// again this exception never should happen but if...
			kGROUP = null;
		}
	}

	// - Helpers

	public static MulticastSocket openMulticastSocket(final Context aContext, final int aTimeout) throws IOException
	{
		// The interface must be set before joinGroup, because joinGroup(InetAddress) joins on the
		// socket's current interface.
		final MulticastSocket theSocket = new MulticastSocket(MDNSConstants.kMDNS_PORT);
		boolean theOpened = false;
		try
		{
			theSocket.setNetworkInterface(getNetworkInterface(aContext));
			// 255 is the largest value an IP TTL can hold.
			theSocket.setTimeToLive(255);
			theSocket.joinGroup(getMDNSGroup());
			// A receive that waits longer than aTimeout milliseconds throws SocketTimeoutException; 0
			// means wait forever.
			theSocket.setSoTimeout(aTimeout); // set a timeout if we won't receive a response back
			theOpened = true;
			return theSocket;
		}
		finally
		{
			if (!theOpened)
			{
				theSocket.close();
			}
		}
	}

	/**
	 * Accepts null or already closed sockets. Failures to leave the group are ignored, and close
	 * always runs.
	 */
	public static void closeSocket(final MulticastSocket aSocket)
	{
		// check param
		if ((aSocket != null) && (!aSocket.isClosed()))
		{
			try
			{
				aSocket.leaveGroup(getMDNSGroup());
			}
			catch (final Exception ex)
			{
				// nothing to do
			}
			finally
			{
				aSocket.close();
			}
		}
	}

	/**
	 * Each call creates a new reference-counted lock, so every acquire needs its own
	 * releaseMulticastLock call with the returned object. Without the lock, Wi-Fi may drop
	 * incoming multicast packets.
	 */
	public static WifiManager.MulticastLock acquireMulticastLock(final Context aContext)
	{
		final WifiManager theWiFiManager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
		final WifiManager.MulticastLock theLock = theWiFiManager.createMulticastLock(kMULTICAST_LOCK_TAG);
		theLock.setReferenceCounted(true);
		theLock.acquire();
		return theLock;
	}

	public static void releaseMulticastLock(final WifiManager.MulticastLock aMulticastLock)
	{
		if (aMulticastLock != null)
		{
			aMulticastLock.release();
		}
	}

	/**
	 * Prefers the interface whose hardware address equals the Wi-Fi MAC. Otherwise it falls back
	 * to the first interface with a non-loopback address. May return null.
	 */
	public static NetworkInterface getNetworkInterface(final Context aContext) throws SocketException
	{
		Logger.trace("Determining network address");
		NetworkInterface theResult = null;

		// NetworkInterface.getHardwareAddress only exists from API level 9.
		if (Build.VERSION.SDK_INT < 9)
		{
			theResult = getNonLoopbackNetworkInterface(); // just any non loopback network interface
		}
		else
		{
			// look for the interface whose hardware address matches the Wi-Fi MAC address
			byte theMacAddrBytes[] = null;
			// Any failure before the array is allocated, such as no Wi-Fi service or a null MAC,
			// leaves it null and selects the fallback.
			try
			{
				final WifiManager theWiFiManager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
				final WifiInfo theWiFiInfo = theWiFiManager.getConnectionInfo();
				final String theMacAddress = theWiFiInfo.getMacAddress();
				final String[] theBytes = theMacAddress.split(":");
				final int theLength = theBytes.length;
				theMacAddrBytes = new byte[theLength];
				// "02:1a:11:fe:00:01" gives six parts. "fe" parses to 254 and casts to byte -2,
				// matching the signed bytes from getHardwareAddress.
				for (int i = 0; i < theLength; ++i)
					theMacAddrBytes[i] = (byte) Short.parseShort(theBytes[i], 16);
			}
			catch (final Exception ignore)
			{
				// possibly no WI-FI capabilities, they handled in getNonLoopbackNetworkInterface
			}

			if (theMacAddrBytes == null)
			{
				theResult = getNonLoopbackNetworkInterface();
			}
			else
			{
				// obtain all interfaces and look for correct one
				final Enumeration<NetworkInterface> theNetworkEnumeration = NetworkInterface.getNetworkInterfaces();
				// Stops at the first match or at the end. Interfaces without a hardware address
				// never match.
				do
				{
					// check condition at first - wee need only one interface
					if (theResult != null || !theNetworkEnumeration.hasMoreElements()) break;

					final NetworkInterface theEntry = theNetworkEnumeration.nextElement();
					Logger.trace("Looking interface: " + theEntry.getDisplayName());
					final byte[] theInterfaceMacBytes = theEntry.getHardwareAddress();
					if (theInterfaceMacBytes != null && Arrays.equals(theMacAddrBytes, theInterfaceMacBytes))
					{
						theResult = theEntry;
					}
				}
				while (true);
				// fallback
				if (theResult == null)
				{
					theResult = getNonLoopbackNetworkInterface();
				}
			}
		}

		return theResult;
	}

	public static InetAddress getMDNSGroup()
	{
		return kGROUP;
	}

	// - Local helpers

	private static NetworkInterface getNonLoopbackNetworkInterface() throws SocketException
	{
		// Returns the first interface, in enumeration order, with at least one non-loopback
		// address, or null if there is none.
		Logger.trace("Determining non-loopback network address");
		// just any non loopback network interface
		NetworkInterface theResult = null;
		// obtain all interfaces and look for needed one - the first non-loopback interface(it could be WiFi or Ethernet
		// but not loopback)
		final Enumeration<NetworkInterface> theNetworkEnumeration = NetworkInterface.getNetworkInterfaces();
		do
		{
			// check condition at first - wee need only one interface
			if (theResult != null || !theNetworkEnumeration.hasMoreElements()) break;

			final NetworkInterface theEntry = theNetworkEnumeration.nextElement();
			Logger.trace("Looking interface: " + theEntry.getDisplayName());
			final Enumeration<InetAddress> theAddrEnumeration = theEntry.getInetAddresses();
			do
			{
				// like as before: check condition at first - wee need only one address
				if (!theAddrEnumeration.hasMoreElements()) break;

				final InetAddress theAddress = theAddrEnumeration.nextElement();
				if (!theAddress.isLoopbackAddress())
				{
					// A single non-loopback address qualifies the whole interface. The outer
					// loop's check then stops at this result.
					theResult = theEntry;
					Logger.trace("Obtained network address: " + theAddress.toString());
					break;
				}
			}
			while (true);
		}
		while (true);
		return theResult;
	}

}
