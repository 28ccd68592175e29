/*
 * Checks the SNMP v1 message codec from both sides: createRequest must produce exact BER bytes,
 * and decode must read a response built with SNMP4J. Decoded variables expose their value through
 * typed getters that return null when the value's type does not fit. Truncated data and a
 * non-numeric OID must be rejected with the named exceptions. The private encode helper wraps an
 * SNMP4J PDU in the v1 envelope, so decoding is tested against an encoder other than SNMPMessage's
 * own.
 */
package com.hp.esupplies.supplyState.SNMP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The BER form of SNMP v1 messages and the value rules of their variables. */
public class SNMPMessageTest {

    @Test
    public void getRequestHasTheV1WireForm() {
        // The array is 40 bytes, and the outer length 0x26 (38) counts everything after the first
        // two. That is 3 for the version, 8 for the community and 27 for the PDU, whose own length
        // 0x19 (25) covers three 3-byte integers plus the 16-byte variable list. The lone
        // variable's value is NULL (05 00), since a GET carries no values.
        byte[] theExpected = {
                0x30, 0x26, 0x02, 0x01, 0x00,                              // SEQUENCE, version 0 (v1)
                0x04, 0x06, 'p', 'u', 'b', 'l', 'i', 'c',                  // community
                (byte) 0xA0, 0x19, 0x02, 0x01, 0x07, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00, // GetRequest, id 7
                0x30, 0x0E, 0x30, 0x0C, 0x06, 0x08, 0x2B, 0x06, 0x01, 0x02, 0x01, 0x01, 0x01, 0x00, 0x05, 0x00};
        // The comparison is byte for byte, so any change in how lengths, the request ID or the
        // NULL placeholder are written fails here.
        assertArrayEquals(theExpected, SNMPMessage.createRequest(PDU.GET, "public", 7, "1.3.6.1.2.1.1.1.0").encode());
    }

    @Test
    public void responseValuesReadByType() throws IOException {
        // The response is built with SNMP4J's own PDU, so decode is checked against bytes it did
        // not produce itself.
        PDU thePDU = new PDU();
        thePDU.setType(PDU.RESPONSE);
        thePDU.setRequestID(new Integer32(99));
        thePDU.add(new VariableBinding(new OID("1.3.6.1.2.1.43.11.1.1.9.1.1"), new Integer32(-3)));
        thePDU.add(new VariableBinding(new OID("1.3.6.1.2.1.43.11.1.1.6.1.1"), new OctetString("cyan ink")));
        // Four raw bytes in an OctetString let getDataValue be checked to hand them back
        // unchanged.
        thePDU.add(new VariableBinding(new OID("1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.5.4.1.26.0"),
                new OctetString(new byte[]{0, 0, 0, (byte) 0x87})));
        // 4294967295 is the largest Counter32 value (2^32 - 1) and does not fit an int, so its
        // number value is read with longValue.
        thePDU.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.10.1"), new Counter32(4294967295L)));
        thePDU.add(new VariableBinding(new OID("1.3.6.1.2.1.1.1.0"), new Null()));
        byte[] theData = encode(thePDU);

        SNMPMessage theMessage = SNMPMessage.decode(theData, theData.length);

        assertEquals(99, theMessage.getRequestID());
        assertEquals(PDU.RESPONSE, theMessage.getType());
        // Copied into a list so variables can be read by index; the asserts rely on decode keeping
        // the PDU's order of bindings.
        List<SNMPVariable> theVariables = new ArrayList<SNMPVariable>(theMessage.getVariables());
        assertEquals("1.3.6.1.2.1.43.11.1.1.9.1.1", theVariables.get(0).getOID());
        assertEquals(-3, theVariables.get(0).getNumberValue().intValue());
        assertEquals("cyan ink", theVariables.get(1).getStringValue());
        // A string variable yields no number rather than an attempt to parse one.
        assertNull(theVariables.get(1).getNumberValue());
        assertArrayEquals(new byte[]{0, 0, 0, (byte) 0x87}, theVariables.get(2).getDataValue());
        assertEquals(4294967295L, theVariables.get(3).getNumberValue().longValue());
        // A counter yields no raw data; only its number getter answers.
        assertNull(theVariables.get(3).getDataValue());
        // The NULL binding has no string form either.
        assertNull(theVariables.get(4).getStringValue());
    }

    @Test
    public void malformedDataAndOIDsAreRejected() {
        byte[] theData = SNMPMessage.createRequest(PDU.GET, "public", 1, "1.3.6.1.2.1.1.1.0").encode();
        try {
            // Dropping the last three bytes leaves the BER lengths promising more data than is
            // given, so decode must throw IOException instead of returning a partial message.
            SNMPMessage.decode(theData, theData.length - 3);
            fail("a cut datagram decoded");
        }
        catch (IOException expected) {
        }
        try {
            // Only dotted numeric OIDs are accepted; a symbolic first arc must fail with
            // IllegalArgumentException already when the request is created.
            SNMPMessage.createRequest(PDU.GET, "public", 1, "iso.3.6.1");
            fail("a non-numeric OID was sent");
        }
        catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Writes the v1 envelope: a SEQUENCE header whose length is the sum of the three parts' BER
     * lengths, then version 0, the community and the PDU, in that order, mirroring the layout
     * checked byte by byte above.
     */
    private static byte[] encode(PDU aPDU) throws IOException {
        Integer32 theVersion = new Integer32(0);
        OctetString theCommunity = new OctetString("public");
        ByteArrayOutputStream theOutput = new ByteArrayOutputStream();
        BER.encodeHeader(theOutput, BER.SEQUENCE,
                theVersion.getBERLength() + theCommunity.getBERLength() + aPDU.getBERLength());
        theVersion.encodeBER(theOutput);
        theCommunity.encodeBER(theOutput);
        aPDU.encodeBER(theOutput);
        return theOutput.toByteArray();
    }
}
