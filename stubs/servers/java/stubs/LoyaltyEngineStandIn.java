package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the loyalty engine: API keys (POST .../getAPIAccessKey on the sign-in host, other
 * paths go on to the sign-in stand-in) issued for a session token, and rewards messages
 * (host loyalty.vendor.example, POST /LoyaltyEngine/GetMessage) built from engage/rewards.txt.
 */
public final class LoyaltyEngineStandIn implements HttpHandler {

    /** One reward of rewards.txt. */
    public static final class Reward {
        public String name, id, countries, type, title, description, url, text, payload, image;

        boolean forCountry(String country) {
            return countries.equals("*") || Arrays.asList(countries.split(",")).contains(country);
        }
    }

    private final HttpHandler signIn;
    /** API key to the session token it was issued for. */
    private final Map<String, String> keys = new HashMap<>();
    /** Reward names the messages were asked for, oldest first. */
    public final List<String> messagesAsked = new ArrayList<>();

    /** @param signIn the handler for the sign-in host's other calls (may be null) */
    public LoyaltyEngineStandIn(HttpHandler signIn) {
        this.signIn = signIn;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/getAPIAccessKey")) {
            apiKey(exchange);
        } else if (path.endsWith("/LoyaltyEngine/GetMessage")) {
            message(exchange);
        } else if (signIn != null) {
            signIn.handle(exchange);
        } else {
            WebServices.send(exchange, 404, "text/plain", "unknown loyalty call " + path);
        }
    }

    private void apiKey(HttpExchange exchange) throws IOException {
        Element request = parse(WebServices.body(exchange));
        String token = request == null ? "" : text(request, "TOKEN");
        if (token.isEmpty() || !"SuSuServices".equals(text(request, "SERVICE_NAME"))) {
            WebServices.send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><API_KEY_RESPONSE><ERRORS><ERROR>"
                    + "<ERROR_CODE>401</ERROR_CODE><ERROR_REDIRECTION_URL></ERROR_REDIRECTION_URL><REASON_PHRASE>no session token</REASON_PHRASE>"
                    + "</ERROR></ERRORS></API_KEY_RESPONSE>");
            return;
        }
        String key = "LE-" + Integer.toHexString(token.hashCode()) + "-" + (keys.size() + 1);
        keys.put(key, token);
        WebServices.send(exchange, 200, "application/xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><API_KEY_RESPONSE><ACCESS_KEY>" + key + "</ACCESS_KEY></API_KEY_RESPONSE>");
    }

    private void message(HttpExchange exchange) throws IOException {
        Element request = parse(WebServices.body(exchange));
        if (request == null || !keys.containsKey(text(request, "ACCESS_KEY"))) {
            WebServices.send(exchange, 403, "text/plain", "unknown access key");
            return;
        }
        String name = "";
        NodeList props = request.getElementsByTagName("MESSAGE_PROPERTY");
        for (int i = 0; i < props.getLength(); i++) {
            Element p = (Element) props.item(i);
            if ("rewardname".equals(p.getAttribute("name"))) {
                name = text(p, "MESSAGE_PROPERTY_VALUE");
            }
        }
        messagesAsked.add(name);
        for (Reward r : rewards()) {
            if (r.name.equals(name)) {
                WebServices.send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MESSAGE_RESPONSE>\n<MESSAGE>\n<MESSAGE_TYPE>"
                        + escape(r.type) + "</MESSAGE_TYPE>\n</MESSAGE>\n<REWARDS>\n<REWARD>\n<REWARD_ID>" + escape(r.id) + "</REWARD_ID>\n<REWARD_NAME>"
                        + escape(r.name) + "</REWARD_NAME>\n<TITLE>" + escape(r.title) + "</TITLE>\n<DESCRIPTION>" + escape(r.description)
                        + "</DESCRIPTION>\n<IMAGE_URLS>\n<IMAGE name=\"small\">" + escape(r.image) + "</IMAGE>\n<IMAGE name=\"medium\">" + escape(r.image)
                        + "</IMAGE>\n<IMAGE name=\"large\">" + escape(r.image) + "</IMAGE>\n</IMAGE_URLS>\n<LINK>\n<URL>" + escape(r.url) + "</URL>\n<TEXT>"
                        + escape(r.text) + "</TEXT>\n<METHOD>GET</METHOD>\n<PAYLOAD>" + escape(r.payload) + "</PAYLOAD>\n<HEADERS></HEADERS>\n</LINK>\n"
                        + "<TERMS>\n<TERMS_URL_LOCATION></TERMS_URL_LOCATION>\n<TERMS_URL_TEXT></TERMS_URL_TEXT>\n</TERMS>\n</REWARD>\n</REWARDS>\n</MESSAGE_RESPONSE>\n");
                return;
            }
        }
        WebServices.send(exchange, 404, "text/plain", "no reward " + name);
    }

    static List<Reward> rewards() {
        List<Reward> result = new ArrayList<>();
        for (String line : dataLines("rewards.txt")) {
            String[] f = line.split("\\|", -1);
            Reward r = new Reward();
            r.name = f[0].trim();
            r.id = f[1].trim();
            r.countries = f[2].trim();
            r.type = f[3].trim();
            r.title = f[4].trim();
            r.description = f[5].trim();
            r.url = f[6].trim();
            r.text = f[7].trim();
            r.payload = f[8].trim();
            r.image = f[9].trim();
            result.add(r);
        }
        return result;
    }

    /** The lines of stubs/engage/NAME that are not blank or comments. */
    static List<String> dataLines(String name) {
        List<String> lines = new ArrayList<>();
        try (InputStream in = LoyaltyEngineStandIn.class.getResourceAsStream("/stubs/engage/" + name)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + name, e);
        }
        return lines;
    }

    private static Element parse(String xml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
