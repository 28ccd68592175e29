package com.hp.esupplies.network.MDNS.serviceBrowser;

import java.net.InetAddress;

/**
 * One-shot result of MDNSManager.sheduleResolveAddress: the host's addresses (IPv4 first), or
 * the host name when the request expired first.
 */
public interface IMDNSAddressResolveListener {
    public void MDNSHostAddressDidResolve(String aHostName, InetAddress[] anAddresses);
    public void MDNSHostAddressDidResolveTimeoutDidExpire(String aHostName);
}
