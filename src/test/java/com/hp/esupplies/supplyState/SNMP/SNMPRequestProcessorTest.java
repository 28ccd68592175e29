/*
 * Exercises SNMPRequestProcessor against a plain DatagramSocket bound to an ephemeral loopback
 * port, whose number reaches the processor through the kPORT_PROPERTY system property. The
 * property is set before each test and cleared after it. In one test an agent thread answers the
 * first request with a wrong request ID and the resent copy with the right one, so the processor
 * must drop the mismatch, resend with the same ID and return only the matching reply. In the other
 * test nothing answers, so the call must end in SocketTimeoutException.
 */
package com.hp.esupplies.supplyState.SNMP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.PDU;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/** Request/reply matching, resending and the timeout of the UDP exchange. */
public class SNMPRequestProcessorTest {

    private DatagramSocket fAgent;

    @Before
    public void bindAgent() throws Exception {
        fAgent = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // The 10 s receive timeout keeps the agent thread from blocking forever when fewer than
        // two requests arrive.
        fAgent.setSoTimeout(10000);
        System.setProperty(SNMPRequestProcessor.kPORT_PROPERTY, String.valueOf(fAgent.getLocalPort()));
    }

    @After
    public void closeAgent() {
        fAgent.close();
        // Cleared so the port number does not carry over into later tests in the same JVM.
        System.clearProperty(SNMPRequestProcessor.kPORT_PROPERTY);
    }

    @Test
    public void strayReplyIsDroppedAndTheRequestResent() throws Exception {
        final List<Integer> theSeenIDs = new ArrayList<Integer>();
        // Any exception, the receive timeout included, ends this thread quietly; a missing
        // exchange then shows up as a wrong count in theSeenIDs.
        Thread theAgent = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exactly two requests are expected: the original and one resend after the
                    // stray reply.
                    for (int i = 0; i < 2; i++) {
                        DatagramPacket thePacket = new DatagramPacket(new byte[1500], 1500);
                        fAgent.receive(thePacket);
                        // Decoding is limited to getLength, so the unused tail of the 1500-byte
                        // buffer is ignored.
                        SNMPMessage theRequest = SNMPMessage.decode(thePacket.getData(), thePacket.getLength());
                        theSeenIDs.add(theRequest.getRequestID());
                        // The first copy gets a reply to some other request, the resent copy the
                        // real one.
                        int theID = i == 0 ? theRequest.getRequestID() + 1 : theRequest.getRequestID();
                        // The reply is built with createRequest but typed RESPONSE, reusing the
                        // request encoder to form a one-variable answer.
                        byte[] theReply = SNMPMessage.createRequest(PDU.RESPONSE, "public", theID,
                                "1.3.6.1.4.1.11.2.4.3.1.10.0").encode();
                        fAgent.send(new DatagramPacket(theReply, theReply.length, thePacket.getSocketAddress()));
                    }
                }
                catch (Exception ignored) {
                }
            }
        });
        theAgent.start();
        SNMPRequestProcessor theProcessor = new SNMPRequestProcessor(InetAddress.getLoopbackAddress());
        try {
            SNMPMessage theReply = theProcessor.sendGetNextRequest("1.3.6.1.4.1.11.2.4.3.1.10");
            // Waits up to 5 s for the agent to finish its second send before the recorded IDs are
            // checked.
            theAgent.join(5000);
            assertEquals(2, theSeenIDs.size());
            // The resend must reuse the first request's ID, which is what lets the correct reply
            // match it.
            assertEquals(theSeenIDs.get(0), theSeenIDs.get(1));
            assertEquals((int) theSeenIDs.get(0), theReply.getRequestID());
        }
        finally {
            theProcessor.close();
        }
    }

    @Test
    public void silentAgentEndsInTimeout() throws Exception {
        SNMPRequestProcessor theProcessor = new SNMPRequestProcessor(InetAddress.getLoopbackAddress());
        try {
            // The agent socket is bound but never read in this test, so no reply comes back.
            theProcessor.sendGetRequest("1.3.6.1.4.1.11.2.4.3.1.10.0");
            fail("a silent agent gave a reply");
        }
        catch (SocketTimeoutException expected) {
        }
        finally {
            theProcessor.close();
        }
    }
}
