package com.hp.esupplies.network.MDNS.serviceBrowser;

/**
 * One-shot result of MDNSManager.scheduleUpdateServices for one service name: the refreshed
 * service, or the name when its resolve requests expired first.
 */
public interface IMDNSServiceUpdateListener {
    public void MDNSServiceDidUpdate(INetworkService aService);
    public void MDNSServiceUpdateTimeoutDidExpire(String aServiceName);
}
