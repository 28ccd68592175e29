/*
 * Contract for a source of network printers: stream discovered printers, refresh one printer's
 * supply state, schedule address resolution, and stop browsing.
 */
package com.hp.esupplies.wifidiscover;

import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;

import rx.Observable;

public interface NetworkPrintersDiscovery {
    /**
     * Each action string is built by joining the service Class object's string form with a fixed
     * suffix.
     */
    String ACTION_NETWORK_PRINTER_FOUND                 = NetworkPrintersDiscoveryService.class + ".ACTION_NETWORK_PRINTER_FOUND";
    String ACTION_NETWORK_PRINTED_FOUND_EXTRA_ID        = NetworkPrintersDiscoveryService.class + ".ACTION_NETWORK_PRINTER_EXTRA_ID";

    Observable<INetworkPrinter> startDiscovery();

    Observable<INetworkPrinter> retrieveSupplyStateFor(INetworkPrinter aPrinter);

    boolean schedulePrinterResolving(INetworkPrinter aPrinter, ResolveListener aListener, long aTimeout);

    void stopBrowsing();
}
