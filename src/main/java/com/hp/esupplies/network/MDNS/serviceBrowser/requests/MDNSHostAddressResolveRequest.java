package com.hp.esupplies.network.MDNS.serviceBrowser.requests;

import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

/**
 * Asks for a host's IPv4 address (A record) until answered or expired. The host name is what
 * getServiceName() returns.
 */
public class MDNSHostAddressResolveRequest extends DNSRequest {

    private static final long kMAX_INTERVAL = 60L * 1000L;

    public MDNSHostAddressResolveRequest(String aHostName, long aTimeout) {
        super(getRequestId(aHostName), aHostName, aTimeout, kMAX_INTERVAL);
    }

    /** The id of the request for aHostName, which an address answer completes. */
    public static String getRequestId(String aHostName) {
        return "A:" + aHostName;
    }

    @Override
    protected void addQuestions(DNSMessage aMessage) {
        aMessage.addQuestion(getServiceName(), MDNSRecordType.TYPE_A, MDNSRecordClass.CLASS_IN, false);
    }
}
