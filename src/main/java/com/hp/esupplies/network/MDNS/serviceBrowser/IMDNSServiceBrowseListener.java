package com.hp.esupplies.network.MDNS.serviceBrowser;

import java.util.Collection;

/**
 * Browse events. Called on the receiver thread: each received answer batch is framed by
 * MDNSAnswerDidStart and MDNSAnswerDidFinish, with MDNSServiceDidFound for every service that
 * became resolved in it. MDNSServicesDidLost reports services whose SRV record was not refreshed.
 */
public interface IMDNSServiceBrowseListener {
    public void MDNSAnswerDidStart();
    public void MDNSServiceDidFound(INetworkService aService);
    public void MDNSAnswerDidFinish();
    public void MDNSServicesDidLost(Collection<? extends INetworkService> aServices);
}
