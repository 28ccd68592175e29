/*
 * Checks the DNS message codec against hand-built wire bytes. A query is encoded and compared byte
 * for byte with its expected compressed form, then decoded back. Decoding is checked for
 * compression pointers inside names and inside record data, for each record type the codec knows
 * plus an unknown one, and for pointers that point into their own label or past the end. A message
 * cut inside a record header must be rejected. The bytes helper writes each plain string as a
 * length-prefixed label, so a run of strings ending in 0 forms a full name.
 */
package com.hp.esupplies.network.MDNS.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** DNS wire format: name compression both ways, record types and classes, truncated messages. */
@RunWith(RobolectricTestRunner.class)
public class DNSCodecTest {

    /** Builds wire bytes: ints are single bytes, "s:" strings are written raw, other strings as one label. */
    private static byte[] bytes(Object... parts) {
        // Ints go through ByteArrayOutputStream.write(int), which keeps only the low 8 bits, so
        // each is one byte such as 0xC0; a label's length prefix is likewise a single byte.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Integer) {
                out.write((Integer) p);
            } else {
                String s = (String) p;
                // A string starting with "s:" loses that prefix and is written with no length
                // byte.
                byte[] b = (s.startsWith("s:") ? s.substring(2) : s).getBytes(StandardCharsets.UTF_8);
                if (!s.startsWith("s:")) out.write(b.length);
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    private static DNSMessage read(byte[] data) {
        // The packet spans the whole array, as a received datagram would.
        return new DNSMessage(new DatagramPacket(data, data.length));
    }

    @Test
    public void queryWritesLaterNamesAsPointersToEarlierSuffixes() {
        DNSMessage query = new DNSMessage(0, 0);
        query.addQuestion("_pdl-datastream._tcp.local.", MDNSRecordType.TYPE_PTR, MDNSRecordClass.CLASS_IN, false);
        query.addQuestion("_ipp._tcp.local.", MDNSRecordType.TYPE_PTR, MDNSRecordClass.CLASS_IN, false);
        // printer.local lacks the trailing dot yet is written as the same labels; the last
        // argument sets the top bit of its class, giving 0x80 1.
        query.addQuestion("printer.local", MDNSRecordType.TYPE_A, MDNSRecordClass.CLASS_IN, true);
        query.addQuestion("Office v1.2._ipp._tcp.local.", MDNSRecordType.TYPE_SRV, MDNSRecordClass.CLASS_IN, false);

        // The header is twelve bytes with zero ID and flags and a question count of 4. The first
        // name fills 12 to 39 (16 + 5 + 6 bytes plus the end byte), so _tcp sits at 28 and local
        // at 33. The second question starts at 44, so the SRV name ends with a pointer to _ipp at
        // 44, which in turn points to 28.
        byte[] expected = bytes(0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0,
                "_pdl-datastream", "_tcp", "local", 0, 0, 12, 0, 1,
                "_ipp", 0xC0, 28, 0, 12, 0, 1,          // "_tcp.local" starts at 12 + 16
                "printer", 0xC0, 33, 0, 1, 0x80, 1,     // "local" at 28 + 5; unicast-response bit
                "Office v1.2", 0xC0, 44, 0, 33, 0, 1);  // an instance label keeps its dot
        assertArrayEquals(expected, query.getData());

        List<String> names = new ArrayList<>();
        // Decoding adds a trailing dot to every name and follows each pointer chain, so the SRV
        // name resolves through 44 and then 28.
        for (DNSQuestion q : read(expected).getQuestions()) names.add(q.getName() + " " + q.getRecordType());
        assertEquals("[_pdl-datastream._tcp.local. TYPE_PTR, _ipp._tcp.local. TYPE_PTR, printer.local. TYPE_A, Office v1.2._ipp._tcp.local. TYPE_SRV]", names.toString());
    }

    @Test
    public void answersFollowPointersIntoNamesAndRecordDataAndDecodeEachType() {
        // The flags mark a response, and the answer count is 5. In the PTR record the TTL bytes
        // 0x11 0x94 give 17 × 256 + 148 = 4500, and its 9 data bytes are the label Office at 39
        // and a pointer to 12.
        byte[] data = bytes(0, 0, 0x84, 0, 0, 0, 0, 5, 0, 0, 0, 0,
                // 12: PTR _ipp._tcp.local. -> Office._ipp._tcp.local.
                "_ipp", "_tcp", "local", 0, 0, 12, 0, 1, 0, 0, 0x11, 0x94, 0, 9, "Office", 0xC0, 12,
                // 48: SRV, its name a pointer into the PTR data; target "host" + pointer to "local"
                0xC0, 39, 0, 33, 0x80, 1, 0, 0, 0, 120, 0, 13, 0, 0, 0, 0, 0x1F, 0x90, "host", 0xC0, 22,
                // 73: TXT with two strings
                0xC0, 39, 0, 16, 0x80, 1, 0, 0, 0x11, 0x94, 0, 14, "ty=HP X", "rp=ab",
                // A for the SRV target
                0xC0, 66, 0, 1, 0x80, 1, 0, 0, 0, 120, 0, 4, 127, 0, 0, 9,
                // an unknown type keeps its raw bytes
                0xC0, 66, 0, 99, 0, 1, 0, 0, 0, 1, 0, 2, 7, 8);
        List<DNSRecord> records = new ArrayList<>(read(data).getAllAnswers());

        assertEquals("_ipp._tcp.local.", records.get(0).getName());
        assertEquals(MDNSRecordType.TYPE_PTR, records.get(0).getRecordType());
        assertEquals("Office._ipp._tcp.local.", records.get(0).getData().getData());
        assertEquals(4500, records.get(0).getTTL());

        DNSRecord srv = records.get(1);
        // The SRV name is a pointer to 39, so it reads Office and then follows the pointer at 46
        // to 12.
        assertEquals("Office._ipp._tcp.local.", srv.getName());
        // Class bytes 0x80 1 set the cache-flush bit over class IN, which isUnique reports.
        assertTrue(srv.isUnique());
        assertEquals(MDNSRecordClass.CLASS_IN, srv.getRecordClass());
        DNSRecord.IRecordData.IServerInfo server = (DNSRecord.IRecordData.IServerInfo) srv.getData().getData();
        // The SRV data is priority 0, weight 0 and port 0x1F90 = 8080, then the target label host
        // at 66 with a pointer to local at 22.
        assertEquals("host.local.", server.getHostName());
        assertEquals(8080, server.getPort());

        assertEquals(MDNSRecordType.TYPE_TXT, records.get(2).getRecordType());
        // TXT data comes back raw, each string keeping its length byte, which is why the expected
        // value is built with bytes(); its length is 8 + 6 = 14.
        assertArrayEquals(bytes("ty=HP X", "rp=ab"), (byte[]) records.get(2).getData().getData());
        // The A record's name points to 66, the start of host inside the SRV data, giving
        // host.local.
        assertEquals("host.local.", records.get(3).getName());
        assertArrayEquals(new byte[] {127, 0, 0, 9}, (byte[]) records.get(3).getData().getData());
        // Type 99 is unknown to the codec, so the record keeps its 2 data bytes as they are.
        assertEquals(MDNSRecordType.TYPE_UNKNOWN, records.get(4).getRecordType());
        assertArrayEquals(new byte[] {7, 8}, (byte[]) records.get(4).getData().getData());
    }

    @Test
    public void pointersToThemselvesOrForwardEndTheNameInsteadOfLooping() {
        // The first name's pointer, at 14, targets 13, the byte inside its own label. The second's
        // target, 60, lies past the 40-byte message. Both names stop at the label read so far
        // instead of following the pointer.
        byte[] data = bytes(0, 0, 0x84, 0, 0, 0, 0, 2, 0, 0, 0, 0,
                "a", 0xC0, 13, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0,    // pointer to its own label
                "b", 0xC0, 60, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0);   // pointer past the end
        List<DNSRecord> records = new ArrayList<>(read(data).getAllAnswers());
        assertEquals("a.", records.get(0).getName());
        assertEquals("b.", records.get(1).getName());
        // The second record is type A with zero data bytes, and its data decodes to null.
        assertNull(records.get(1).getData().getData());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMessageEndingInsideARecordHeaderIsRejected() {
        // The first record is complete; the second ends right after its type field, with no class,
        // TTL or length, and the constructor throws.
        read(bytes(0, 0, 0x84, 0, 0, 0, 0, 2, 0, 0, 0, 0,
                "a", 0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 4, 1, 2, 3, 4,
                "b", 0, 0, 1));
    }
}
