package com.hp.esupplies.supplyState.SNMP;

import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An SNMP v1 message: SEQUENCE { version INTEGER, community OCTET STRING, PDU }. The BER work of
 * the PDU and its values is done by snmp4j.
 */
public class SNMPMessage {

    /** SNMP v1 is version 0 on the wire. */
    static final int kVERSION_1 = 0;

    private final int fVersion;

    private final String fCommunity;

    private final PDU fPDU;

    private final List<SNMPVariable> fVariables;

    private SNMPMessage(int aVersion, String aCommunity, PDU aPDU) {
        fVersion = aVersion;
        fCommunity = aCommunity;
        fPDU = aPDU;
        List<SNMPVariable> theVariables = new ArrayList<SNMPVariable>();
        for (VariableBinding theBinding : aPDU.getVariableBindings()) {
            theVariables.add(new SNMPVariable(theBinding));
        }
        fVariables = Collections.unmodifiableList(theVariables);
    }

    /**
     * A request of the given PDU type (PDU.GET or PDU.GETNEXT) whose variables name the OIDs with
     * NULL values. An OID that is not in dotted numeric form throws IllegalArgumentException.
     */
    static SNMPMessage createRequest(int aType, String aCommunity, int aRequestID, String... anOIDs) {
        PDU thePDU = new PDU();
        thePDU.setType(aType);
        thePDU.setRequestID(new Integer32(aRequestID));
        for (String theOID : anOIDs) {
            OID theParsedOID;
            try {
                theParsedOID = new OID(theOID);
            }
            catch (RuntimeException e) {
                throw new IllegalArgumentException("Not a dotted OID: " + theOID, e);
            }
            // The loaders match reply OIDs by their dotted text, so the text must come back as sent.
            if (!theParsedOID.isValid() || !theParsedOID.toDottedString().equals(theOID)) {
                throw new IllegalArgumentException("Not a dotted OID: " + theOID);
            }
            thePDU.add(new VariableBinding(theParsedOID));
        }
        return new SNMPMessage(kVERSION_1, aCommunity, thePDU);
    }

    /** Reads a message from the first aLength bytes of aData. Malformed data throws IOException. */
    static SNMPMessage decode(byte[] aData, int aLength) throws IOException {
        try {
            return decodeMessage(aData, aLength);
        }
        catch (RuntimeException e) {
            // A datagram cut short runs the buffer dry inside snmp4j.
            throw new IOException("Malformed SNMP message", e);
        }
    }

    private static SNMPMessage decodeMessage(byte[] aData, int aLength) throws IOException {
        BERInputStream theInput = new BERInputStream(ByteBuffer.wrap(aData, 0, aLength));
        BER.MutableByte theType = new BER.MutableByte();
        int theLength = BER.decodeHeader(theInput, theType);
        if (theType.getValue() != BER.SEQUENCE || theLength > theInput.available()) {
            throw new IOException("Not an SNMP message");
        }
        Integer32 theVersion = new Integer32();
        theVersion.decodeBER(theInput);
        OctetString theCommunity = new OctetString();
        theCommunity.decodeBER(theInput);
        PDU thePDU = new PDU();
        thePDU.decodeBER(theInput);
        return new SNMPMessage(theVersion.getValue(), theCommunity.toString(), thePDU);
    }

    byte[] encode() {
        Integer32 theVersion = new Integer32(fVersion);
        OctetString theCommunity = new OctetString(fCommunity);
        int thePayloadLength = theVersion.getBERLength() + theCommunity.getBERLength() + fPDU.getBERLength();
        ByteArrayOutputStream theOutput = new ByteArrayOutputStream(thePayloadLength + 6);
        try {
            BER.encodeHeader(theOutput, BER.SEQUENCE, thePayloadLength);
            theVersion.encodeBER(theOutput);
            theCommunity.encodeBER(theOutput);
            fPDU.encodeBER(theOutput);
        }
        catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        return theOutput.toByteArray();
    }

    int getType() {
        return fPDU.getType();
    }

    int getRequestID() {
        return fPDU.getRequestID().getValue();
    }

    /** 0 is noError; SNMP v1 also has tooBig(1), noSuchName(2), badValue(3), readOnly(4), genErr(5). */
    public int getErrorStatus() {
        return fPDU.getErrorStatus();
    }

    public Collection<? extends SNMPVariable> getVariables() {
        return fVariables;
    }

    @Override
    public String toString() {
        return "SNMPMessage{v" + (fVersion + 1) + ", " + fPDU + '}';
    }
}
