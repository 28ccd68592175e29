/*
 * Runs a loopback-only mDNS responder for one printer: a daemon thread started by start() receives
 * each query, answer() matches its questions against the three service types, the instance names
 * and the host name, and the reply goes to the multicast group, or straight back to a sender whose
 * source port differs from the mDNS port. close() ends that thread by closing the socket it polls.
 */
package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in: a network printer's mDNS responder (RFC 6762/6763) on this machine's loopback interface only,
 * answering PTR, SRV, TXT and A questions for its _pdl-datastream._tcp, _ipp._tcp and _printer._tcp services.
 *
 * start() points the app at it: it sets "esupplies.mdns.interface" to the loopback interface and, when unset,
 * "esupplies.mdns.port" to a free port (the app reads the port once). Several printers share that group and port.
 * close() makes the printer vanish without a goodbye, as a printer that is switched off.
 */
public final class MdnsPrinter implements Closeable {
    public static final String[] SERVICE_TYPES = {"_pdl-datastream._tcp.local.", "_ipp._tcp.local.", "_printer._tcp.local."};
    private static final String GROUP = "224.0.0.251";
    private static final int TYPE_A = 1, TYPE_PTR = 12, TYPE_TXT = 16, TYPE_SRV = 33, TYPE_ANY = 255;
    private static final int CLASS_IN = 1, CACHE_FLUSH = 0x8000;
    /** RFC 6762 section 10: 120 s for records naming a host, 75 minutes for the others */
    private static final int HOST_TTL = 120, OTHER_TTL = 4500;

    private final String name;
    private final String host;
    private final InetAddress address;
    private final int port;
    private final Map<String, String> txt = new LinkedHashMap<>();
    private MulticastSocket socket;
    private Thread thread;
    private int mdnsPort;

    /**
     * @param name    the service instance name, e.g. "HP Officejet 6600 [1A2B3C]"
     * @param model   the model, advertised in the TXT keys ty, product and usb_MDL
     * @param address the IPv4 address in the A record
     * @param port    the port in the SRV records
     */
    public MdnsPrinter(String name, String model, InetAddress address, int port) {
        this.name = name;
        this.host = name.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-|-$", "") + ".local.";
        this.address = address;
        this.port = port;
        txt.put("txtvers", "1");
        txt.put("ty", model);
        txt.put("product", "(" + model + ")");
        txt.put("usb_MFG", model.startsWith("HP ") ? "HP" : model.split(" ")[0]);
        txt.put("usb_MDL", model.startsWith("HP ") ? model.substring(3) : model);
        txt.put("rp", "ipp/print");
    }

    /** Adds or replaces a TXT key for all services. */
    public MdnsPrinter txt(String key, String value) {
        txt.put(key, value);
        return this;
    }

    public String hostName() {
        return host;
    }

    public String instanceName(String serviceType) {
        return name + "." + serviceType;
    }

    public synchronized MdnsPrinter start() throws IOException {
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        mdnsPort = Integer.getInteger("esupplies.mdns.port", 0);
        if (mdnsPort == 0) {
            try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                mdnsPort = probe.getLocalPort();
            }
            System.setProperty("esupplies.mdns.port", Integer.toString(mdnsPort));
        }
        System.setProperty("esupplies.mdns.interface", loopback.getName());
        socket = new MulticastSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(mdnsPort));
        socket.setNetworkInterface(loopback);
        socket.joinGroup(new InetSocketAddress(GROUP, mdnsPort), loopback);
        socket.setSoTimeout(200);
        MulticastSocket s = socket;
        thread = new Thread(() -> serve(s), "mdns-printer " + name);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            socket.close();
            socket = null;
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void serve(MulticastSocket s) {
        byte[] buffer = new byte[9000];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
                byte[] reply = answer(packet.getData(), packet.getLength());
                if (reply != null) {
                    boolean legacy = packet.getPort() != mdnsPort;
                    InetSocketAddress to = legacy ? (InetSocketAddress) packet.getSocketAddress() : new InetSocketAddress(GROUP, mdnsPort);
                    // Replies go out at once, where a real responder waits 20 to 120 ms before
                    // answering with shared records such as PTR.
                    s.send(new DatagramPacket(reply, reply.length, to));
                }
            } catch (SocketTimeoutException e) {
                // poll the closed flag
            } catch (IOException | RuntimeException e) {
                if (!s.isClosed()) System.err.println("MdnsPrinter " + name + ": " + e);
            }
        }
    }

    /** The response to a query, or null for a response, an unreadable message or no question of ours. */
    public byte[] answer(byte[] data, int length) {
        Reader in = new Reader(data, length);
        int id = in.u16(), flags = in.u16(), questions = in.u16();
        if ((flags & 0x8000) != 0) return null;
        // A real responder reads these answer records as known answers and leaves out the records
        // the querier already holds (RFC 6762 section 7.1); this stub skips them and answers in
        // full.
        in.u16(); in.u16(); in.u16();
        Writer answers = new Writer(), additionals = new Writer();
        List<Object[]> an = new ArrayList<>(), ar = new ArrayList<>();
        for (int i = 0; i < questions; i++) {
            String qname = in.name().toLowerCase(Locale.ROOT);
            int qtype = in.u16();
            // The class is skipped, so the unicast-response bit in its top bit is ignored and
            // every reply goes where serve() sends it, while a real responder may unicast when
            // that bit is set.
            in.u16();
            for (String type : SERVICE_TYPES) {
                String instance = instanceName(type);
                if (qname.equals(type) && (qtype == TYPE_PTR || qtype == TYPE_ANY)) {
                    add(an, type, TYPE_PTR, instance);
                    add(ar, instance, TYPE_SRV, null);
                    add(ar, instance, TYPE_TXT, null);
                    add(ar, host, TYPE_A, null);
                }
                if (qname.equals(instance.toLowerCase(Locale.ROOT))) {
                    if (qtype == TYPE_SRV || qtype == TYPE_ANY) {
                        add(an, instance, TYPE_SRV, null);
                        add(ar, host, TYPE_A, null);
                    }
                    if (qtype == TYPE_TXT || qtype == TYPE_ANY) add(an, instance, TYPE_TXT, null);
                }
            }
            if (qname.equals(host.toLowerCase(Locale.ROOT)) && (qtype == TYPE_A || qtype == TYPE_ANY)) add(an, host, TYPE_A, null);
        }
        if (an.isEmpty()) return null;
        ar.removeIf(r -> contains(an, r));
        Writer out = new Writer();
        // ID 0 and no question section are written even for a legacy query, with cache-flush bits
        // and full TTLs; RFC 6762 section 6.7 has a real responder echo the query ID and question
        // there, without cache-flush and with TTLs of at most 10 s.
        out.u16(0);
        out.u16(0x8400);
        out.u16(0);
        out.u16(an.size());
        out.u16(0);
        out.u16(ar.size());
        for (Object[] r : an) record(out, r);
        for (Object[] r : ar) record(out, r);
        return out.toByteArray();
    }

    private static void add(List<Object[]> list, String owner, int type, String target) {
        Object[] r = {owner, type, target};
        if (!contains(list, r)) list.add(r);
    }

    private static boolean contains(List<Object[]> list, Object[] r) {
        for (Object[] o : list) if (o[0].equals(r[0]) && o[1].equals(r[1]) && String.valueOf(o[2]).equals(String.valueOf(r[2]))) return true;
        return false;
    }

    private void record(Writer out, Object[] r) {
        String owner = (String) r[0];
        int type = (Integer) r[1];
        out.name(owner);
        out.u16(type);
        out.u16(CLASS_IN | (type == TYPE_PTR ? 0 : CACHE_FLUSH));
        out.u32(type == TYPE_A || type == TYPE_SRV ? HOST_TTL : OTHER_TTL);
        int lengthAt = out.size();
        out.u16(0);
        switch (type) {
            case TYPE_PTR: out.name((String) r[2]); break;
            case TYPE_SRV: out.u16(0); out.u16(0); out.u16(port); out.name(host); break;
            case TYPE_TXT:
                for (Map.Entry<String, String> e : txt.entrySet()) {
                    byte[] s = (e.getKey() + "=" + e.getValue()).getBytes(StandardCharsets.UTF_8);
                    out.write(Math.min(s.length, 255));
                    out.write(s, 0, Math.min(s.length, 255));
                }
                break;
            default: out.write(address.getAddress(), 0, 4);
        }
        out.patch16(lengthAt, out.size() - lengthAt - 2);
    }

    /** DNS writer with name compression (RFC 1035 section 4.1.4). */
    private static final class Writer extends ByteArrayOutputStream {
        private final Map<String, Integer> names = new HashMap<>();

        void u16(int v) { write(v >> 8); write(v); }
        void u32(int v) { u16(v >>> 16); u16(v & 0xFFFF); }
        void patch16(int at, int v) { buf[at] = (byte) (v >> 8); buf[at + 1] = (byte) v; }

        void name(String n) {
            String rest = n.endsWith(".") ? n.substring(0, n.length() - 1) : n;
            while (!rest.isEmpty()) {
                Integer at = names.get(rest.toLowerCase(Locale.ROOT));
                if (at != null) { u16(0xC000 | at); return; }
                if (count < 0x3FFF) names.put(rest.toLowerCase(Locale.ROOT), count);
                int dot = rest.indexOf('.');
                // instance names may hold dots of their own only before the service type; printers' names have none
                byte[] label = (dot < 0 ? rest : rest.substring(0, dot)).getBytes(StandardCharsets.UTF_8);
                write(label.length);
                write(label, 0, label.length);
                rest = dot < 0 ? "" : rest.substring(dot + 1);
            }
            write(0);
        }
    }

    /** DNS reader: big-endian numbers and names with compression pointers to earlier offsets only. */
    private static final class Reader {
        private final byte[] data;
        private final int end;
        private int pos;

        Reader(byte[] data, int end) { this.data = data; this.end = end; }

        int u8() {
            if (pos >= end) throw new IllegalArgumentException("short message");
            return data[pos++] & 0xFF;
        }

        int u16() { return u8() << 8 | u8(); }

        String name() {
            StringBuilder sb = new StringBuilder();
            int limit = pos, back = -1;
            for (int len = u8(); len != 0; len = u8()) {
                if ((len & 0xC0) == 0xC0) {
                    int target = (len & 0x3F) << 8 | u8();
                    if (target >= limit) throw new IllegalArgumentException("bad pointer");
                    if (back < 0) back = pos;
                    pos = limit = target;
                } else {
                    sb.append(new String(data, pos, Math.min(len, end - pos), StandardCharsets.UTF_8)).append('.');
                    pos += len;
                }
            }
            if (back >= 0) pos = back;
            return sb.toString();
        }
    }

    /** Runs one printer until killed: MdnsPrinter "name" "model" [port]. */
    public static void main(String[] args) throws Exception {
        MdnsPrinter p = new MdnsPrinter(args[0], args[1], InetAddress.getLoopbackAddress(), args.length > 2 ? Integer.parseInt(args[2]) : 8080).start();
        System.out.println("mDNS printer " + p.host + " on loopback, mDNS port " + p.mdnsPort);
        Thread.currentThread().join();
    }
}
