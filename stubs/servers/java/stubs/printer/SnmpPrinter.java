// Stand-in printer, SNMP side: an SNMP v1 agent on 127.0.0.1 that answers get and get-next from a
// data file of OID/value lines (stubs/printer/snmp-*.txt); snmp4j does the BER work.
package stubs.printer;

import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SnmpPrinter implements Closeable {

    private static final int NO_SUCH_NAME = 2;

    private final TreeMap<OID, Variable> objects = new TreeMap<>();
    private String community = "public";
    private DatagramSocket socket;

    /** A printer from a data file on the class path, e.g. "snmp-mib.txt" in stubs/printer/. */
    public static SnmpPrinter fromResource(String name) throws IOException {
        InputStream in = SnmpPrinter.class.getResourceAsStream("/stubs/printer/" + name);
        if (in == null) {
            throw new IOException("No printer data " + name);
        }
        try (InputStream data = in) {
            return new SnmpPrinter(data);
        }
    }

    public SnmpPrinter(InputStream data) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("community")) {
                community = parts[1];
            } else if (parts.length == 3) {
                objects.put(new OID(parts[0]), value(parts[1], parts[2]));
            } else {
                throw new IOException("Bad printer data line: " + line);
            }
        }
    }

    private static Variable value(String type, String text) throws IOException {
        switch (type) {
            case "int": return new Integer32(Integer.parseInt(text));
            case "str": return new OctetString(text);
            case "hex": return OctetString.fromHexStringPairs(text);
            default: throw new IOException("Unknown value type " + type);
        }
    }

    /** Starts answering on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final DatagramSocket s = socket;
        Thread thread = new Thread(() -> serve(s), "snmp-printer");
        thread.setDaemon(true);
        thread.start();
        return s.getLocalPort();
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            socket.close();
        }
    }

    private void serve(DatagramSocket s) {
        byte[] buffer = new byte[65535];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
                byte[] reply = answer(packet.getData(), packet.getLength());
                if (reply != null) {
                    s.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException | RuntimeException e) {
                // A closed socket ends the loop; a malformed datagram is dropped, as an agent does.
            }
        }
    }

    /** The reply to one request datagram, or null when it gets none (other version or community). */
    byte[] answer(byte[] data, int length) throws IOException {
        BERInputStream in = new BERInputStream(ByteBuffer.wrap(data, 0, length));
        BER.decodeHeader(in, new BER.MutableByte());
        Integer32 version = new Integer32();
        version.decodeBER(in);
        OctetString requestCommunity = new OctetString();
        requestCommunity.decodeBER(in);
        PDU request = new PDU();
        request.decodeBER(in);
        // Requests with another version, another community or another PDU type get no reply and no
        // trap, whereas an RFC 1157 agent may send an authenticationFailure trap for a wrong
        // community.
        if (version.getValue() != 0 || !community.equals(requestCommunity.toString())
                || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)) {
            return null;
        }
        PDU response = new PDU();
        response.setType(PDU.RESPONSE);
        response.setRequestID(request.getRequestID());
        List<VariableBinding> bindings = new ArrayList<>();
        int index = 0;
        for (VariableBinding asked : request.getVariableBindings()) {
            index++;
            Map.Entry<OID, Variable> found;
            if (request.getType() == PDU.GET) {
                Variable v = objects.get(asked.getOid());
                found = v != null ? Map.entry(asked.getOid(), v) : null;
            } else {
                found = objects.higherEntry(asked.getOid());
            }
            if (found == null) {
                // SNMP v1: the whole request fails with noSuchName, naming the first bad binding,
                // and the reply carries the request's bindings unchanged.
                response.setErrorStatus(NO_SUCH_NAME);
                response.setErrorIndex(index);
                bindings = new ArrayList<>(request.getVariableBindings());
                break;
            }
            bindings.add(new VariableBinding(found.getKey(), found.getValue()));
        }
        // The reply is never checked against a message size limit, so it never fails with tooBig
        // as an SNMP v1 agent does when the response would not fit.
        response.setVariableBindings(bindings);
        return encode(version, requestCommunity, response);
    }

    private static byte[] encode(Integer32 version, OctetString community, PDU pdu) throws IOException {
        int length = version.getBERLength() + community.getBERLength() + pdu.getBERLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BER.encodeHeader(out, BER.SEQUENCE, length);
        version.encodeBER(out);
        community.encodeBER(out);
        pdu.encodeBER(out);
        return out.toByteArray();
    }

    /** Runs the stand-in alone: java stubs.printer.SnmpPrinter data-file [port, 161 by default]. */
    public static void main(String[] args) throws IOException, InterruptedException {
        SnmpPrinter printer;
        try (InputStream in = new FileInputStream(args[0])) {
            printer = new SnmpPrinter(in);
        }
        int port = printer.start(args.length > 1 ? Integer.parseInt(args[1]) : 161);
        System.out.println("SNMP printer on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
