// Stand-in printer, LEDM side: an HTTP server on 127.0.0.1 answering the LEDM documents (discovery tree,
// product config, status, consumables, ShopForSupplies, ...) filled from stubs/printer/ledm-printer.properties.
package stubs.printer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A printer answering LEDM over HTTP. Every GET of /any/path/Name.xml is answered with the template
 * stubs/printer/ledm/Name.xml, its ${name} fields filled from the printer's data file; a part between
 * {@code <!--each cartridge-->} and {@code <!--end-->} is written once for each cartridge, with the
 * cartridge's own fields (label, type, level, productNumber, selectibility, serial, id) and two computed
 * ones: station (its position) and state (ok, low at 25 % or less, veryLow at 10 % or less).
 * <p>
 * {@link Behaviour#NOT_LEDM} is a network device without LEDM (404 for every path);
 * {@link Behaviour#SILENT} accepts connections and never answers.
 * The app's devcom2.Device talks to a host on port {@link #LEDM_PORT}.
 */
public final class LedmPrinter implements Closeable {

    /** The port com.hp.sdd.nerdcomm.devcom2.Device sends LEDM requests to. */
    public static final int LEDM_PORT = 8080;

    public enum Behaviour { LEDM, NOT_LEDM, SILENT }

    private static final Pattern FIELD = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");
    private static final String EACH_START = "<!--each cartridge-->";
    private static final String EACH_END = "<!--end-->";

    private final Properties data;
    private final Behaviour behaviour;
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private ServerSocket silentSocket;
    private final List<Socket> silentConnections = new ArrayList<>();

    /** The printer of stubs/printer/ledm-printer.properties. */
    public static LedmPrinter standard(Behaviour behaviour) throws IOException {
        return fromResource("ledm-printer.properties", behaviour);
    }

    public static LedmPrinter fromResource(String name, Behaviour behaviour) throws IOException {
        Properties data = new Properties();
        try (InputStream in = resource(name)) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return new LedmPrinter(data, behaviour);
    }

    public LedmPrinter(Properties data, Behaviour behaviour) {
        this.data = data;
        this.behaviour = behaviour;
    }

    /** Starts answering on 127.0.0.1:{@link #LEDM_PORT}. */
    public LedmPrinter start() throws IOException {
        return start(LEDM_PORT);
    }

    /**
     * Starts answering on 127.0.0.1:port (0 for a free port, see {@link #port()}). While another
     * printer holds the port (another test run on this machine), it waits for it, up to a minute.
     */
    public LedmPrinter start(int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                bind(address);
                return this;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > deadline) {
                    throw busy;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw busy;
                }
            }
        }
    }

    private void bind(InetSocketAddress address) throws IOException {
        if (behaviour == Behaviour.SILENT) {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(address);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            silentSocket = socket;
            Thread acceptor = new Thread(this::acceptSilently, "LedmPrinter-silent");
            acceptor.setDaemon(true);
            acceptor.start();
        } else {
            server = HttpServer.create(address, 0);
            server.createContext("/", this::answer);
            server.start();
        }
    }

    public int port() {
        return (server != null) ? server.getAddress().getPort() : silentSocket.getLocalPort();
    }

    /** The paths asked for so far, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (silentSocket != null) {
            try {
                silentSocket.close();
            } catch (IOException ignored) {
            }
            synchronized (silentConnections) {
                for (Socket socket : silentConnections) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                silentConnections.clear();
            }
            silentSocket = null;
        }
    }

    /** The document for a path, or null when this printer has none. */
    public String document(String path) throws IOException {
        if (behaviour != Behaviour.LEDM) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.matches("[A-Za-z0-9]+\\.xml")) {
            return null;
        }
        InputStream in = LedmPrinter.class.getResourceAsStream("/stubs/printer/ledm/" + name);
        if (in == null) {
            return null;
        }
        String template;
        try (InputStream stream = in) {
            template = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        return fill(template);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path);
        }
        exchange.getRequestBody().readAllBytes();
        String document = "GET".equals(exchange.getRequestMethod()) ? document(path) : null;
        byte[] body = (document != null ? document : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", document != null ? "text/xml" : "text/plain");
        exchange.sendResponseHeaders(document != null ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String fill(String template) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        int start;
        while ((start = template.indexOf(EACH_START, from)) >= 0) {
            int end = template.indexOf(EACH_END, start);
            out.append(substitute(template.substring(from, start), null));
            String part = template.substring(start + EACH_START.length(), end);
            String[] labels = data.getProperty("cartridges", "").split(",");
            for (int i = 0; i < labels.length; i++) {
                if (!labels[i].trim().isEmpty()) {
                    out.append(substitute(part, cartridgeFields(labels[i].trim(), i)));
                }
            }
            from = end + EACH_END.length();
        }
        out.append(substitute(template.substring(from), null));
        return out.toString();
    }

    private Properties cartridgeFields(String label, int station) {
        Properties fields = new Properties();
        String prefix = "cartridge." + label + ".";
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                fields.setProperty(key.substring(prefix.length()), data.getProperty(key));
            }
        }
        fields.setProperty("label", label);
        fields.setProperty("station", String.valueOf(station));
        int level = Integer.parseInt(fields.getProperty("level", "0"));
        fields.setProperty("state", level <= 10 ? "veryLow" : (level <= 25 ? "low" : "ok"));
        return fields;
    }

    private String substitute(String text, Properties cartridge) {
        Matcher matcher = FIELD.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = (cartridge != null && cartridge.containsKey(key)) ? cartridge.getProperty(key) : data.getProperty(key, "");
            matcher.appendReplacement(out, Matcher.quoteReplacement(escape(value)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void acceptSilently() {
        ServerSocket socket = silentSocket;
        while (socket != null && !socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                synchronized (silentConnections) {
                    silentConnections.add(connection);
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = LedmPrinter.class.getResourceAsStream("/stubs/printer/" + name);
        if (in == null) {
            throw new IOException("No printer data " + name);
        }
        return in;
    }
}
