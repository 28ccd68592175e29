package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.packets.DataReadHelper;

/**
 * Walks TXT record data (RFC 6763 section 6): a run of strings, each a length byte and that many
 * bytes, each "key=value", "key=" or a bare "key". The key ends at the first '='.
 */
final class TXTRecordReader {

    private final byte[] fData;
    private int fPosition = 0;

    TXTRecordReader(byte[] aData) {
        fData = aData;
    }

    /**
     * Clears both builders and fills them from the next string: a bare key leaves the value
     * empty. Returns false when no string is left, or when a string's length runs past the data
     * (the rest is then dropped).
     */
    boolean readNextProperty(StringBuilder aName, StringBuilder aValue) {
        aName.setLength(0);
        aValue.setLength(0);
        if (fData == null || fPosition >= fData.length) {
            return false;
        }
        final int theLength = fData[fPosition] & 0xFF;
        final int theStart = fPosition + 1;
        final int theEnd = theStart + theLength;
        if (theEnd > fData.length) {
            fPosition = fData.length;
            return false;
        }
        fPosition = theEnd;
        int theEquals = theStart;
        while (theEquals < theEnd && fData[theEquals] != '=') {
            ++theEquals;
        }
        DataReadHelper.readUTF(fData, theStart, theEquals - theStart, aName);
        if (theEquals < theEnd) {
            DataReadHelper.readUTF(fData, theEquals + 1, theEnd - theEquals - 1, aValue);
        }
        return true;
    }
}
