/*
 * Bus event that pairs a network printer with what happened to it, where the only action defined
 * is that its serial number was resolved. Both fields are fixed at construction.
 */
package com.hp.esupplies.application.busevents;

import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.util.bus.BusEvent;

public class NetworkPrinterEvent extends BusEvent
{

	public enum Action
	{
		SERIAL_NUMBER_RESOLVED
	}

	private final NetworkPrinter fNetworkPrinter;
	private final Action fAction;

	public NetworkPrinterEvent(NetworkPrinter aNetworkPrinter, Action aAction)
	{
		fNetworkPrinter = aNetworkPrinter;
		fAction = aAction;
	}

	public NetworkPrinter getNetworkPrinter()
	{
		return fNetworkPrinter;
	}

	public Action getAction()
	{
		return fAction;
	}

}
