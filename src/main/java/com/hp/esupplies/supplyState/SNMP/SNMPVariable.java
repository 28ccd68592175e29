package com.hp.esupplies.supplyState.SNMP;

import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import java.nio.charset.StandardCharsets;

/**
 * One variable binding of an SNMP message: an OID in dotted form and its value.
 */
public class SNMPVariable {

    private final VariableBinding fBinding;

    SNMPVariable(VariableBinding aBinding) {
        fBinding = aBinding;
    }

    /** The OID in dotted form, e.g. "1.3.6.1.2.1.43.11.1.1.6.1.1". */
    public String getOID() {
        return fBinding.getOid() != null ? fBinding.getOid().toDottedString() : null;
    }

    /**
     * An OCTET STRING read as UTF-8 text; any other value in its own text form. Null for a NULL
     * value.
     */
    public String getStringValue() {
        Variable theValue = fBinding.getVariable();
        if (theValue == null || theValue instanceof Null) {
            return null;
        }
        if (theValue instanceof OctetString) {
            return new String(((OctetString) theValue).getValue(), StandardCharsets.UTF_8);
        }
        return theValue.toString();
    }

    /** An INTEGER, Counter, Gauge or TimeTicks value; null for any other type. */
    public Number getNumberValue() {
        Variable theValue = fBinding.getVariable();
        if (theValue instanceof Integer32) {
            return ((Integer32) theValue).getValue();
        }
        // Counter32, Gauge32 and TimeTicks are unsigned 32-bit values, so they need a long.
        if (theValue instanceof UnsignedInteger32 || theValue instanceof Counter64) {
            return theValue.toLong();
        }
        return null;
    }

    /** The raw bytes of an OCTET STRING (or Opaque) value; null for any other type. */
    public byte[] getDataValue() {
        Variable theValue = fBinding.getVariable();
        if (theValue instanceof OctetString) {
            return ((OctetString) theValue).getValue();
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(fBinding);
    }
}
