// Stand-in for the Cordova version's web API (the webApiRoot of its configuration): the printer list
// (printers/getAllPrinters) and the Mobile Notification Service (mns/*), from stubs/cordova/.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * POST only, JSON bodies. getAllPrinters answers the printers of printers.csv sold in hybridAppLoc.
 * buildMessages (eventType UpdateUsage) keeps the latest usage ticket (a URL-encoded ShopForSupplies
 * request) of each printer serial. buildMessagesWithReferenceId (eventType MessagePoll) builds, under
 * its referenceId, one message for each reported supply at or below mns.properties' lowLevel that was
 * not told yet; retrieveMessages answers them as {"messages": [...]} and forgets them.
 * A body missing what its request needs gets 400; other paths 404.
 */
public final class MnsService implements HttpHandler {
    private final Properties settings = new Properties();
    private final List<String[]> printers = new ArrayList<>();
    /** serial -> {model}, then {selectibility number, level, label code} a supply, of the latest ticket */
    private final Map<String, List<String[]>> tickets = new LinkedHashMap<>();
    private final Set<String> told = new HashSet<>();
    private final Map<String, JSONArray> built = new HashMap<>();

    public MnsService() {
        try (InputStream in = resource("mns.properties");
             BufferedReader printerLines = new BufferedReader(new InputStreamReader(resource("printers.csv"), StandardCharsets.UTF_8))) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = printerLines.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) printers.add(line.split("\\|", -1));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static InputStream resource(String name) {
        return MnsService.class.getResourceAsStream("/stubs/cordova/" + name);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            WebServices.send(exchange, 405, "text/plain", "POST only");
            return;
        }
        try {
            JSONObject body = new JSONObject(WebServices.body(exchange));
            String answer;
            if (path.endsWith("/printers/getAllPrinters")) {
                answer = allPrinters(body.getString("hybridAppLang"), body.getString("hybridAppLoc"));
            } else if (path.endsWith("/mns/buildMessages") && "UpdateUsage".equals(body.getString("eventType"))) {
                answer = keepTicket(URLDecoder.decode(body.getString("ticket"), "UTF-8"));
            } else if (path.endsWith("/mns/buildMessagesWithReferenceId") && "MessagePoll".equals(body.getString("eventType"))) {
                answer = buildMessages(body.getString("referenceId"));
            } else if (path.endsWith("/mns/retrieveMessages")) {
                answer = retrieveMessages(body.getString("referenceId"));
            } else {
                WebServices.send(exchange, 404, "text/plain", "unknown path " + path);
                return;
            }
            WebServices.send(exchange, answer == null ? 400 : 200, "application/json", answer == null ? "" : answer);
        } catch (JSONException e) {
            WebServices.send(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private String allPrinters(String language, String country) throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] p : printers) {
            if (p[3].equals("*") || (',' + p[3] + ',').contains(',' + country.toUpperCase() + ',')) {
                list.put(new JSONObject().put("name", p[0]).put("productNumber", p[1]).put("supplies", new JSONArray(List.of(p[2].split(",")))));
            }
        }
        return new JSONObject().put("language", language).put("country", country).put("printers", list).toString();
    }

    private synchronized String keepTicket(String sfsr) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(sfsr.getBytes(StandardCharsets.UTF_8)));
            String serial = text(document.getDocumentElement(), "SerialNumber");
            if (serial == null || serial.isEmpty()) return null;
            List<String[]> report = new ArrayList<>();
            report.add(new String[] {text(document.getDocumentElement(), "MakeAndModel")});
            NodeList supplies = document.getElementsByTagNameNS("*", "Supply");
            for (int i = 0; i < supplies.getLength(); i++) {
                Element supply = (Element) supplies.item(i);
                report.add(new String[] {text(supply, "ConsumableSelectibilityNumber"), text(supply, "Level"), text(supply, "ConsumableLabelCode")});
            }
            tickets.remove(serial);
            tickets.put(serial, report);
            return "{}";
        } catch (Exception notATicket) {
            return null;
        }
    }

    private synchronized String buildMessages(String referenceId) throws JSONException {
        int lowLevel = Integer.parseInt(settings.getProperty("lowLevel"));
        JSONArray messages = new JSONArray();
        for (Map.Entry<String, List<String[]>> ticket : tickets.entrySet()) {
            String model = ticket.getValue().get(0)[0];
            for (String[] supply : ticket.getValue().subList(1, ticket.getValue().size())) {
                String key = ticket.getKey() + '/' + supply[2] + '/' + supply[0];
                boolean low = supply[1] != null && supply[1].matches("\\d+") && Integer.parseInt(supply[1]) <= lowLevel;
                if (low && told.add(key)) {
                    messages.put(new JSONObject().put("messageId", key)
                            .put("messageTitle", String.format(settings.getProperty("messageTitle"), model, supply[0], supply[1])));
                } else if (!low) {
                    told.remove(key);
                }
            }
        }
        built.put(referenceId, messages);
        return "{}";
    }

    private synchronized String retrieveMessages(String referenceId) throws JSONException {
        JSONArray messages = built.remove(referenceId);
        return messages == null ? null : new JSONObject().put("messages", messages).toString();
    }

    private static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
