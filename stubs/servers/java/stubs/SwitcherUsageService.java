// Stand-in for the switcher service: takes the app's UPDATE_USAGE_REQUEST posts (a ShopForSupplies request,
// SFSR, of one printer) at /SwitcherService/api/V1/UpdateUsage and keeps what each printer reported.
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
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers 200 to a well-formed UPDATE_USAGE_REQUEST holding a ShopForSuppliesRequest whose device has a
 * serial number and at least one supply, 400 to any other body, 405 to other methods and 404 to other paths.
 */
public final class SwitcherUsageService implements HttpHandler {
    private static final String PATH = "/SwitcherService/api/V1/UpdateUsage";

    /** One accepted report: the printer's model and serial and its supplies (selectability number, level). */
    public static final class Report {
        public final String model;
        public final String serial;
        public final List<String[]> supplies;
        public final String xml;

        Report(String model, String serial, List<String[]> supplies, String xml) {
            this.model = model;
            this.serial = serial;
            this.supplies = supplies;
            this.xml = xml;
        }
    }

    private final List<Report> reports = new ArrayList<>();

    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String own = path.substring(path.indexOf('/', 1));
        if (!PATH.equalsIgnoreCase(own)) {
            WebServices.send(exchange, 404, "text/plain", "unknown path " + own);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            WebServices.send(exchange, 405, "text/plain", "POST only");
            return;
        }
        String body = WebServices.body(exchange);
        Report report = parse(body);
        if (report == null) {
            WebServices.send(exchange, 400, "text/plain", "not an update usage request");
            return;
        }
        synchronized (this) {
            reports.add(report);
        }
        WebServices.send(exchange, 200, "text/plain", "");
    }

    private static Report parse(String body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            Element root = document.getDocumentElement();
            if (!"UPDATE_USAGE_REQUEST".equals(root.getLocalName())) {
                return null;
            }
            Element request = first(root, "ShopForSuppliesRequest");
            Element identification = (request == null) ? null : first(request, "DeviceIdentification");
            String serial = text(identification, "SerialNumber");
            if (serial == null || serial.isEmpty()) {
                return null;
            }
            List<String[]> supplies = new ArrayList<>();
            NodeList supplyNodes = request.getElementsByTagNameNS("*", "Supply");
            for (int i = 0; i < supplyNodes.getLength(); i++) {
                Element supply = (Element) supplyNodes.item(i);
                supplies.add(new String[]{text(supply, "GloballyUniqueSupplyModelID"), text(supply, "Level")});
            }
            if (supplies.isEmpty()) {
                return null;
            }
            return new Report(text(identification, "MakeAndModel"), serial, supplies, body);
        } catch (Exception malformed) {
            return null;
        }
    }

    private static Element first(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String localName) {
        Element element = (parent == null) ? null : first(parent, localName);
        return element == null ? null : element.getTextContent().trim();
    }
}
