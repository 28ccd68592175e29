package com.hp.esupplies.supplyState.SNMP;

import com.hp.esupplies.tools.debugSupport.Logger;

import org.snmp4j.PDU;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SNMP v1 requests over UDP to one agent, community "public". Each request is sent up to
 * kATTEMPTS times and waits kTIMEOUT_MS for the reply that carries its request ID; other datagrams
 * are dropped. The agent's port is 161 unless the system property "esupplies.snmp.port" names
 * another.
 */
public class SNMPRequestProcessor implements ISNMPRequestProcessor {

    public static final String kPORT_PROPERTY = "esupplies.snmp.port";

    private static final int kDEFAULT_PORT = 161;

    private static final String kCOMMUNITY = "public";

    private static final int kTIMEOUT_MS = 1500;

    private static final int kATTEMPTS = 2;

    private static final int kMAX_DATAGRAM = 65535;

    /** Request IDs go up from a random start, so replies to an earlier processor don't match. */
    private static final AtomicInteger sRequestID = new AtomicInteger(new SecureRandom().nextInt(0x3FFFFFFF));

    private final DatagramSocket fSocket;

    private final InetAddress fAddress;

    private final int fPort;

    private final byte[] fBuffer = new byte[kMAX_DATAGRAM];

    public SNMPRequestProcessor(InetAddress anAddress) throws SocketException {
        fAddress = anAddress;
        fPort = Integer.getInteger(kPORT_PROPERTY, kDEFAULT_PORT);
        fSocket = new DatagramSocket();
        // A connected socket takes datagrams from the agent only, and an ICMP "port unreachable"
        // ends the wait at once instead of at the timeout.
        fSocket.connect(fAddress, fPort);
    }

    @Override
    public SNMPMessage sendGetRequest(String... anOIDs) throws IOException {
        return send(PDU.GET, anOIDs);
    }

    @Override
    public SNMPMessage sendGetNextRequest(String... anOIDs) throws IOException {
        return send(PDU.GETNEXT, anOIDs);
    }

    @Override
    public void close() {
        fSocket.close();
    }

    private SNMPMessage send(int aType, String... anOIDs) throws IOException {
        int theRequestID = sRequestID.incrementAndGet() & 0x7FFFFFFF;
        byte[] theRequest = SNMPMessage.createRequest(aType, kCOMMUNITY, theRequestID, anOIDs).encode();
        for (int theAttempt = 0; theAttempt < kATTEMPTS; theAttempt++) {
            fSocket.send(new DatagramPacket(theRequest, theRequest.length, fAddress, fPort));
            SNMPMessage theResponse = receive(theRequestID, System.currentTimeMillis() + kTIMEOUT_MS);
            if (theResponse != null) {
                return theResponse;
            }
        }
        throw new SocketTimeoutException("No SNMP reply from " + fAddress.getHostAddress() + ":" + fPort);
    }

    /** The reply to theRequestID, or null when the deadline passes first. */
    private SNMPMessage receive(int aRequestID, long aDeadline) throws IOException {
        while (true) {
            long theWait = aDeadline - System.currentTimeMillis();
            if (theWait <= 0) {
                return null;
            }
            fSocket.setSoTimeout((int) theWait);
            DatagramPacket thePacket = new DatagramPacket(fBuffer, fBuffer.length);
            try {
                fSocket.receive(thePacket);
            }
            catch (SocketTimeoutException e) {
                return null;
            }
            try {
                SNMPMessage theMessage = SNMPMessage.decode(thePacket.getData(), thePacket.getLength());
                if (theMessage.getType() == PDU.RESPONSE && theMessage.getRequestID() == aRequestID) {
                    return theMessage;
                }
                Logger.trace("SNMP - dropped reply to another request: " + theMessage);
            }
            catch (IOException e) {
                Logger.trace("SNMP - dropped malformed datagram", e);
            }
        }
    }
}
