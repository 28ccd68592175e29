package com.hp.esupplies.wifidiscover;

import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;

import java.net.InetAddress;

/**
 * Maps a network printer to its IP addresses. A null result covers every failure, including a
 * timeout.
 */
public interface INetworkPrinterAddressResolver {

    /**
     * Fetches and returns IP addresses of provided printer.
     * @param aPrinter network printer to scan for IP addresses
     * @param aTimeout timeout for the resolving to complete in milliseconds
     * @return resolved addresses or null if fetching failed.
     */
    public abstract InetAddress[] resolve(INetworkPrinter aPrinter, long aTimeout);

}
