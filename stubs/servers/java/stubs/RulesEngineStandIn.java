package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the rules engine / event manager (host rules.example, POST /SSEventManager/EventManager):
 * reads the ROUTE_REQUEST and answers a ROUTE_RESPONSE from the first rule of engage/rules.txt that
 * fits the event; "@reward" picks the next reward of engage/rewards.txt for that user and country.
 */
public final class RulesEngineStandIn implements HttpHandler {

    /** One event as the stand-in read it. */
    public static final class Event {
        public final String type, userId, country, printerSku;
        public final Map<String, String> properties;

        Event(String type, String userId, String country, String printerSku, Map<String, String> properties) {
            this.type = type;
            this.userId = userId;
            this.country = country;
            this.printerSku = printerSku;
            this.properties = properties;
        }
    }

    private static final class Rule {
        String event, condition, action;
        final List<String[]> parameters = new ArrayList<>();
    }

    private final List<Rule> rules = new ArrayList<>();
    private final Map<String, Set<String>> rewardsGiven = new HashMap<>();
    /** Events received, oldest first. */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public RulesEngineStandIn() {
        for (String line : LoyaltyEngineStandIn.dataLines("rules.txt")) {
            String[] f = line.split("\\|", -1);
            Rule rule = new Rule();
            rule.event = f[0].trim();
            rule.condition = f[1].trim();
            rule.action = f[2].trim();
            for (String p : f[3].split(";")) {
                int eq = p.indexOf('=');
                if (eq > 0) {
                    rule.parameters.add(new String[] {p.substring(0, eq).trim(), p.substring(eq + 1).trim()});
                }
            }
            rules.add(rule);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/SSEventManager/EventManager")) {
            WebServices.send(exchange, 404, "text/plain", "unknown rules engine call");
            return;
        }
        Event event;
        try {
            event = read(WebServices.body(exchange));
        } catch (Exception e) {
            WebServices.send(exchange, 200, "application/xml", error(400, "bad request: " + e.getMessage()));
            return;
        }
        events.add(event);
        for (Rule rule : rules) {
            if ((rule.event.equals("-") || rule.event.equals(event.type)) && fits(rule.condition, event)) {
                WebServices.send(exchange, 200, "application/xml", answer(rule, event));
                return;
            }
        }
        WebServices.send(exchange, 200, "application/xml", error(404, "no rule for " + event.type));
    }

    private static Event read(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Map<String, String> properties = new LinkedHashMap<>();
        NodeList props = doc.getElementsByTagName("EVENT_PROPERTY");
        for (int i = 0; i < props.getLength(); i++) {
            Element p = (Element) props.item(i);
            properties.put(p.getAttribute("name"), text(p, "EVENT_PROPERTY_VALUE"));
        }
        String type = text(doc.getDocumentElement(), "EVENT_TYPE");
        if (type.isEmpty()) {
            throw new IllegalArgumentException("no EVENT_TYPE");
        }
        return new Event(type, text(doc.getDocumentElement(), "USER_ID"), text(doc.getDocumentElement(), "COUNTRY"),
                text(doc.getDocumentElement(), "PRINTER_SKU"), properties);
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static boolean fits(String condition, Event event) {
        if (condition.equals("-")) return true;
        if (condition.equals("user")) return !event.userId.isEmpty();
        if (condition.equals("printer")) return !event.printerSku.isEmpty();
        if (condition.startsWith("country=")) return Arrays.asList(condition.substring(8).split(",")).contains(event.country);
        if (condition.startsWith("property=")) return event.properties.containsKey(condition.substring(9));
        return false;
    }

    private String answer(Rule rule, Event event) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROUTE_RESPONSE>\n<ACTION>\n<ACTION_TYPE>")
                .append(rule.action).append("</ACTION_TYPE>\n<ACTION_PARAMETERS>\n");
        for (String[] p : rule.parameters) {
            String value = p[1];
            if (value.equals("@reward")) {
                value = nextReward(event);
                if (value == null) {
                    // Nothing left to give: no message this time.
                    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROUTE_RESPONSE><ACTION><ACTION_TYPE>NoAction</ACTION_TYPE><ACTION_PARAMETERS/></ACTION></ROUTE_RESPONSE>";
                }
            }
            sb.append("<ACTION_PARAMETER name=\"").append(p[0]).append("\">\n<ACTION_PARAMETER_VALUES>\n");
            for (String v : value.split(",")) {
                sb.append("<ACTION_PARAMETER_VALUE>").append(LoyaltyEngineStandIn.escape(v.trim())).append("</ACTION_PARAMETER_VALUE>\n");
            }
            sb.append("</ACTION_PARAMETER_VALUES>\n</ACTION_PARAMETER>\n");
        }
        return sb.append("</ACTION_PARAMETERS>\n</ACTION>\n</ROUTE_RESPONSE>\n").toString();
    }

    private String nextReward(Event event) {
        Set<String> given = rewardsGiven.computeIfAbsent(event.userId, k -> new HashSet<>());
        for (LoyaltyEngineStandIn.Reward reward : LoyaltyEngineStandIn.rewards()) {
            if (reward.forCountry(event.country) && given.add(reward.name)) {
                return reward.name;
            }
        }
        return null;
    }

    private static String error(int code, String description) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROUTE_RESPONSE>\n<ERROR_RESPONSE>\n<ERROR_CODE>" + code
                + "</ERROR_CODE>\n<ERROR_DESCRIPTION>" + LoyaltyEngineStandIn.escape(description) + "</ERROR_DESCRIPTION>\n</ERROR_RESPONSE>\n</ROUTE_RESPONSE>\n";
    }
}
