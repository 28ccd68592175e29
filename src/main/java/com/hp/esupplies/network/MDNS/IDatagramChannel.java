package com.hp.esupplies.network.MDNS;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * The datagram link the mDNS receiver and sender share. The receiver opens it when it starts;
 * close ends both: a blocked receive and any later send throw IOException. It can be opened again
 * after close.
 */
public interface IDatagramChannel
{

	public void open() throws IOException;

	public boolean isOpen();

	/** Sends aData to the mDNS group. */
	public void send(byte[] aData) throws IOException;

	/**
	 * Fills aPacket with the next datagram. Throws SocketTimeoutException when none came within
	 * the channel's receive timeout, and IOException once closed.
	 */
	public void receive(DatagramPacket aPacket) throws IOException;

	public void close();

}
