package com.hp.esupplies.network.MDNS.serviceBrowser.requests;

import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

/**
 * The browse: PTR questions for the printer service types (RFC 6763 section 4), repeated while
 * not suspended, never expiring. Its id is "Services".
 */
public class MDNSBrowseServicesRequest extends DNSRequest {

    public static final String kREQUEST_ID = "Services";

    /** RFC 6762 section 5.2: continuous queries may stretch to one hour apart */
    private static final long kMAX_INTERVAL = 60L * 60L * 1000L;

    private static final String[] kSERVICE_TYPES = {
        INetworkService.kPDL_DATASTREAM_SERVICE_TYPE, INetworkService.kIPP_TCP_SERVICE_TYPE
    };

    public MDNSBrowseServicesRequest() {
        super(kREQUEST_ID, null, 0, kMAX_INTERVAL);
    }

    @Override
    protected void addQuestions(DNSMessage aMessage) {
        for (String theType : kSERVICE_TYPES) {
            aMessage.addQuestion(theType, MDNSRecordType.TYPE_PTR, MDNSRecordClass.CLASS_IN, false);
        }
    }
}
