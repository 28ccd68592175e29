/*
 * Opens the mDNS group socket, and holds the Wi-Fi multicast lock for exactly as long as the
 * socket is open. The lock is taken before the socket, and open gives it back if the socket fails.
 * Send and receive read the current socket under the object's monitor but do their I/O outside it.
 * A close from another thread can therefore run while a receive is blocked, and that receive then
 * throws. Sends go to the group address on fPort, which open sets.
 */
package com.hp.esupplies.network.MDNS;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The mDNS group socket on the Wi-Fi interface, with the Wi-Fi multicast lock held while open.
 * When MDNSConstants.getInterfaceName() names an interface (tests and tries: "lo"), the socket
 * joins the group on that interface only, so nothing leaves this machine.
 */
public class MulticastSocketChannel implements IDatagramChannel
{

	// - Constants

	/** a blocked receive wakes this often, so an interrupted receiver can notice */
	private static final int kRECEIVE_TIMEOUT = 1000;

	// - Parameters

	private final Context fContext;
	private MulticastSocket fSocket = null;
	/**
	 * Set again on each open: the standard mDNS port, or MDNSConstants.getPort() when a named
	 * interface is used.
	 */
	private int fPort = MDNSConstants.kMDNS_PORT;
	private WifiManager.MulticastLock fLock = null;

	// - Creation

	public MulticastSocketChannel(final Context aContext)
	{
		fContext = aContext.getApplicationContext() != null ? aContext.getApplicationContext() : aContext;
	}

	// - IDatagramChannel impl

	@Override
	public synchronized void open() throws IOException
	{
		// Returning early keeps a second call from taking another lock, so one close releases the
		// only lock held.
		if (isOpen())
		{
			return;
		}
		fLock = MDNSNetworkHelper.acquireMulticastLock(fContext);
		try
		{
			final String theInterfaceName = MDNSConstants.getInterfaceName();
			fPort = (theInterfaceName == null) ? MDNSConstants.kMDNS_PORT : MDNSConstants.getPort();
			fSocket = (theInterfaceName == null) ? MDNSNetworkHelper.openMulticastSocket(fContext, kRECEIVE_TIMEOUT)
					: openOnInterface(theInterfaceName, fPort);
			Logger.trace("MDNS - channel open on " + fSocket.getNetworkInterface());
		}
		catch (IOException | RuntimeException anException)
		{
			// Without this, a failed open would keep the multicast lock while isOpen stays false
			// and nothing ever closes it.
			MDNSNetworkHelper.releaseMulticastLock(fLock);
			fLock = null;
			throw anException;
		}
	}

	@Override
	public synchronized boolean isOpen()
	{
		return fSocket != null && !fSocket.isClosed();
	}

	@Override
	public void send(final byte[] aData) throws IOException
	{
		final MulticastSocket theSocket = currentSocket();
		theSocket.send(new DatagramPacket(aData, aData.length, MDNSNetworkHelper.getMDNSGroup(), fPort));
	}

	@Override
	public void receive(final DatagramPacket aPacket) throws IOException
	{
		// Not synchronized, so close can run meanwhile. With no data, this throws
		// SocketTimeoutException every kRECEIVE_TIMEOUT ms.
		currentSocket().receive(aPacket);
	}

	@Override
	public synchronized void close()
	{
		MDNSNetworkHelper.closeSocket(fSocket);
		fSocket = null;
		MDNSNetworkHelper.releaseMulticastLock(fLock);
		fLock = null;
	}

	// - Local helpers

	private synchronized MulticastSocket currentSocket() throws IOException
	{
		if (!isOpen())
		{
			throw new SocketException("mDNS channel is closed");
		}
		return fSocket;
	}

	private static MulticastSocket openOnInterface(final String anInterfaceName, final int aPort) throws IOException
	{
		final NetworkInterface theInterface = NetworkInterface.getByName(anInterfaceName);
		if (theInterface == null)
		{
			throw new SocketException("No network interface " + anInterfaceName);
		}
		// Created unbound so reuse-address can be set before bind, letting other mDNS listeners
		// share the port.
		final MulticastSocket theSocket = new MulticastSocket(null);
		try
		{
			theSocket.setReuseAddress(true);
			theSocket.bind(new InetSocketAddress(aPort));
			theSocket.setNetworkInterface(theInterface);
			// RFC 6762 sends mDNS packets with IP TTL 255.
			theSocket.setTimeToLive(255);
			theSocket.joinGroup(new InetSocketAddress(MDNSNetworkHelper.getMDNSGroup(), aPort),
					theInterface);
			theSocket.setSoTimeout(kRECEIVE_TIMEOUT);
		}
		catch (IOException anException)
		{
			theSocket.close();
			throw anException;
		}
		return theSocket;
	}

}
