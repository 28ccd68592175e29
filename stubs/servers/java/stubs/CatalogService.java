// Stand-in for the catalog service (printers and their images, the supplies of a printer, supplies
// by sku or by cartridge number) and for the landing pages behind the printers' QR codes, from
// stubs/catalog/catalog.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

public final class CatalogService implements HttpHandler {
    public static final String CATALOG_HOST = "catalog.vendor.example";
    public static final String QR_HOST = "qr.scanlife.example";

    private final JSONObject fPrinters;
    private final JSONArray fSupplies;

    public CatalogService() {
        try (InputStream in = CatalogService.class.getResourceAsStream("/stubs/catalog/catalog.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            JSONObject catalog = new JSONObject(out.toString(StandardCharsets.UTF_8));
            fPrinters = catalog.getJSONObject("printers");
            fSupplies = catalog.getJSONArray("supplies");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalog data", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        String host = parts[0];
        String last = parts[parts.length - 1];
        Map<String, String> q = WebServices.query(exchange.getRequestURI().getRawQuery());
        try {
            if (CATALOG_HOST.equals(host)) {
                catalog(exchange, last, q);
            } else {
                qrLanding(exchange, parts, q);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void catalog(HttpExchange exchange, String service, Map<String, String> q) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/" + CATALOG_HOST + "/images/") && service.endsWith(".png")) {
            // A printer's picture: a plain grey placeholder for each printer of the catalog.
            JSONObject printer = printerWhere("sku", service.substring(0, service.length() - 4));
            if (printer == null) {
                WebServices.send(exchange, 404, "text/plain", "no image");
            } else {
                byte[] png = placeholderPng();
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            }
        } else if ("printers".equals(service)) {
            // Category -> series -> printers, with only the fields of a printer.
            JSONObject tree = new JSONObject();
            for (Iterator<String> c = fPrinters.keys(); c.hasNext(); ) {
                String category = c.next();
                JSONObject series = new JSONObject();
                for (Iterator<String> s = fPrinters.getJSONObject(category).keys(); s.hasNext(); ) {
                    String name = s.next();
                    JSONArray in = fPrinters.getJSONObject(category).getJSONArray(name);
                    JSONArray out = new JSONArray();
                    for (int i = 0; i < in.length(); i++) {
                        JSONObject p = new JSONObject(in.getJSONObject(i).toString());
                        p.remove("supplies");
                        p.remove("qrCode");
                        // The images are served here, under this server's "/host/" prefix.
                        String image = p.optString("imageUrl", null);
                        if (image != null && image.startsWith("https://" + CATALOG_HOST + "/")) {
                            p.put("imageUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"
                                    + image.substring("https://".length()));
                        }
                        out.put(p);
                    }
                    series.put(name, out);
                }
                tree.put(category, series);
            }
            WebServices.send(exchange, 200, "application/json", tree.toString());
        } else if ("printerSupplies".equals(service) && q.get("printerSku") != null) {
            JSONObject printer = printerWhere("sku", q.get("printerSku"));
            if (printer == null) {
                WebServices.send(exchange, 404, "application/json", "{\"error\":\"unknown printer\"}");
                return;
            }
            JSONArray skus = printer.getJSONArray("supplies");
            JSONArray out = new JSONArray();
            for (int i = 0; i < skus.length(); i++) {
                addSuppliesWhere(out, "sku", skus.getString(i));
            }
            WebServices.send(exchange, 200, "application/json", out.toString());
        } else if ("supplies".equals(service) && (q.get("sku") != null || q.get("selNo") != null)) {
            JSONArray out = new JSONArray();
            if (q.get("sku") != null) {
                addSuppliesWhere(out, "sku", q.get("sku").trim());
            } else {
                addSuppliesWhere(out, "selNo", q.get("selNo").trim());
            }
            WebServices.send(exchange, out.length() == 0 ? 404 : 200, "application/json", out.toString());
        } else {
            WebServices.send(exchange, 400, "application/json", "{\"error\":\"bad request\"}");
        }
    }

    /**
     * The code's URL /c/CODE answers a page whose script names the next URL; /r?code=CODE
     * redirects to the printer page, whose URL carries PrinterSKU; an unknown code gives 404.
     * URLs are written under this server's "/host/" prefix.
     */
    private void qrLanding(HttpExchange exchange, String[] parts, Map<String, String> q) throws IOException, JSONException {
        String prefix = "/" + parts[0];
        if (parts.length == 3 && "c".equals(parts[1])) {
            String next = prefix + "/r?code=" + URLEncoder.encode(parts[2], "UTF-8");
            WebServices.send(exchange, 200, "text/html",
                    "<html><head><script>var url = \"" + next + "\";window.location = url;</script></head><body></body></html>");
        } else if (parts.length == 2 && "r".equals(parts[1]) && q.get("code") != null) {
            JSONObject printer = printerWhere("qrCode", q.get("code"));
            if (printer == null) {
                WebServices.send(exchange, 404, "text/html", "<html><body>Unknown code</body></html>");
                return;
            }
            String location = "http://" + exchange.getRequestHeaders().getFirst("Host") + prefix
                    + "/printer?PrinterSKU=" + URLEncoder.encode(printer.getString("sku"), "UTF-8");
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (parts.length == 2 && "printer".equals(parts[1]) && q.get("PrinterSKU") != null) {
            JSONObject printer = printerWhere("sku", q.get("PrinterSKU"));
            WebServices.send(exchange, printer == null ? 404 : 200, "text/html",
                    "<html><body>" + (printer == null ? "Unknown printer" : printer.getString("modelName")) + "</body></html>");
        } else {
            WebServices.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static byte[] placeholderPng() throws IOException {
        BufferedImage img = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, 0xB0BEC5);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private JSONObject printerWhere(String field, String value) throws JSONException {
        for (Iterator<String> c = fPrinters.keys(); c.hasNext(); ) {
            JSONObject category = fPrinters.getJSONObject(c.next());
            for (Iterator<String> s = category.keys(); s.hasNext(); ) {
                JSONArray printers = category.getJSONArray(s.next());
                for (int i = 0; i < printers.length(); i++) {
                    JSONObject p = printers.getJSONObject(i);
                    if (value.equalsIgnoreCase(p.optString(field))) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    private void addSuppliesWhere(JSONArray out, String field, String value) throws JSONException {
        for (int i = 0; i < fSupplies.length(); i++) {
            JSONObject s = fSupplies.getJSONObject(i);
            if (value.equalsIgnoreCase(s.getString(field))) {
                out.put(s);
            }
        }
    }
}
