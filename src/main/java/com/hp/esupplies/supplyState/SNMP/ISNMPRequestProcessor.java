package com.hp.esupplies.supplyState.SNMP;

import java.io.IOException;

/**
 * Sends SNMP requests to one agent and hands back its reply. A processor holds a socket, so it
 * must be closed when done.
 */
public interface ISNMPRequestProcessor {

    /** Asks for the values of the given OIDs (dotted form). */
    SNMPMessage sendGetRequest(String... anOIDs) throws IOException;

    /** Asks for the values that follow each of the given OIDs in the agent's MIB. */
    SNMPMessage sendGetNextRequest(String... anOIDs) throws IOException;

    void close();
}
