package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's and the shops' web services: one local HTTP server on 127.0.0.1.
 * The app reaches it through {@code com.hp.esupplies.util.ServiceEndpoint} (system property
 * {@code esupplies.services}), which puts the original host as the first path segment:
 * {@code /host.example/path?query}. Each service registers a handler for its host.
 */
public final class WebServices {
    private final HttpServer server;
    private final Map<String, HttpHandler> hosts = new LinkedHashMap<>();

    public WebServices() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        // Each part adds its services here.
        host("reseller-info.api.example", new ResellerInfoService());
        host("wtb.channelintelligence.com", new ChannelIntelligenceService());
        host("shop.example", new EzBuyService());
        for (String pool : new String[] {"br", "de", "dk", "es", "fr", "it", "nl", "no", "se", "uk"}) host(pool + "-hp.kelkoo.com", new EzBuyService());
        host("maps.googleapis.com", new GeocoderService());
        host("switcher.vendor.example", new SwitcherUsageService());
        host("usage-service.example", new SwitcherUsageService());
        host("webapi.example", new MnsService());
        host("express-services.example", new ExpressApiService());
        host("services.vendor.example", new PassportService());
        host("services.vendor.example", new LoyaltyEngineStandIn(hosts.get("services.vendor.example")));
        host("loyalty.vendor.example", hosts.get("services.vendor.example"));
        host("rules.example", new RulesEngineStandIn());
        host("api.example", new UserProfileStandInService());
        for (String labels : new String[] {"www.vendor.example", "vendor.example", "supplies.example"}) host(labels, new LabelVerificationService());
        for (String catalog : new String[] {CatalogService.CATALOG_HOST, CatalogService.QR_HOST}) host(catalog, new CatalogService());
    }

    /** Starts the server and points the app at it; returns the base URL. */
    public String start() {
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("esupplies.services", base);
        return base;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("esupplies.services");
    }

    public WebServices host(String host, HttpHandler handler) {
        hosts.put(host, handler);
        return this;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = path.length() > 1 ? path.substring(1).split("/", 2)[0] : "";
        HttpHandler handler = hosts.get(host);
        if (handler == null) {
            send(exchange, 404, "text/plain", "no service for " + host);
        } else {
            handler.handle(exchange);
        }
    }

    /** A handler whose answer builds JSON: a JSONException fails the exchange as an IOException. */
    public interface JsonHandler extends HttpHandler {
        void answer(HttpExchange exchange) throws IOException, org.json.JSONException;

        @Override
        default void handle(HttpExchange exchange) throws IOException {
            try {
                answer(exchange);
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** The query string's parameters, decoded; a repeated name keeps the first value. */
    public static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.putIfAbsent(name, value);
            }
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
