package com.hp.esupplies.network.MDNS.serviceBrowser.requests;

import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

/**
 * Asks for the TXT record of one service instance until answered or expired.
 */
public class MDNSTXTRecordResolveRequest extends DNSRequest {

    private static final long kMAX_INTERVAL = 60L * 1000L;

    public MDNSTXTRecordResolveRequest(String aServiceName, long aTimeout) {
        super(getRequestId(aServiceName), aServiceName, aTimeout, kMAX_INTERVAL);
    }

    /** The id of the request for aServiceName, which an answer completes. */
    public static String getRequestId(String aServiceName) {
        return "TXT:" + aServiceName;
    }

    @Override
    protected void addQuestions(DNSMessage aMessage) {
        aMessage.addQuestion(getServiceName(), MDNSRecordType.TYPE_TXT, MDNSRecordClass.CLASS_IN, false);
    }
}
