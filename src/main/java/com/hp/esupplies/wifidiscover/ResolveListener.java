/*
 * Receives the result of a scheduled resolve: the printer and its addresses on success, or only
 * the printer id on failure.
 */
package com.hp.esupplies.wifidiscover;

import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;

import java.net.InetAddress;

public interface ResolveListener {
    public void networkPrinterDidResolve(INetworkPrinter aPrinter, InetAddress[] anAddress);
    public void networkPrinterResolveDidFail(String aPrinterId);
}
