// Stand-in for the CI where-to-buy feeds: the dealers feed (items, dealers and their offers for
// SKUs), the vendors list of a region, the store feed (stores within a radius of a ZIP code,
// nearest first) and the resellers' logos, computed from stubs/shop/*.csv.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ChannelIntelligenceService implements HttpHandler {
    private final ShopData fData = ShopData.get();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = WebServices.query(exchange.getRequestURI().getRawQuery());
        if (path.contains("/logos/") && path.endsWith(".png")) {
            String id = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            byte[] png = fData.logoPng(id);
            if (png == null) {
                WebServices.send(exchange, 404, "text/plain", "no logo");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                try (java.io.OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            }
        } else if (path.endsWith("/CDI_ss_Feed.asp")) {
            String country = fData.ciRegions.get(q.get("nRGID"));
            if (country == null || q.get("sSKU") == null) {
                WebServices.send(exchange, 400, "text/plain", "unknown region or no SKU");
            } else {
                WebServices.send(exchange, 200, "application/xml", dealersFeed(exchange, q.get("sSKU").split(","), country));
            }
        } else if (path.endsWith("/CDI_GetVendors.asp")) {
            String country = fData.ciRegions.get(q.get("nRGID"));
            if (country == null) {
                WebServices.send(exchange, 400, "text/plain", "unknown region");
            } else {
                WebServices.send(exchange, 200, "application/xml", vendors(exchange, country));
            }
        } else if (path.endsWith("/ppxml.asp")) {
            ShopData.Place center = fData.placeByZip(q.get("sZip"));
            if (center == null) {
                WebServices.send(exchange, 404, "text/plain", "unknown ZIP code");
            } else {
                WebServices.send(exchange, 200, "application/xml", storesNear(exchange, center, Double.parseDouble(q.getOrDefault("nradius", "25"))));
            }
        } else {
            WebServices.send(exchange, 404, "text/plain", "no such feed");
        }
    }

    private String dealersFeed(HttpExchange exchange, String[] skus, String country) {
        StringBuilder items = new StringBuilder();
        StringBuilder dealerItems = new StringBuilder();
        Set<String> dealerIds = new LinkedHashSet<>();
        int itemId = 0;
        for (String sku : skus) {
            String name = fData.skuNames.get(fData.canonicalSku(sku));
            List<ShopData.Offer> offers = fData.offersFor(sku, country);
            if (name == null || offers.isEmpty()) {
                continue;
            }
            itemId++;
            items.append("<item id=\"").append(itemId).append("\"><model>").append(ShopData.xml(fData.canonicalSku(sku)))
                    .append("</model><manufacturer_sku>").append(ShopData.xml(fData.canonicalSku(sku)))
                    .append("</manufacturer_sku><name>").append(ShopData.xml(name))
                    .append("</name><MAP>").append(fData.skuMapPrices.get(fData.canonicalSku(sku))).append("</MAP></item>");
            for (ShopData.Offer o : offers) {
                ShopData.Reseller r = fData.resellers.get(o.resellerId);
                dealerIds.add(r.id);
                dealerItems.append("<dealer_item><dealer_id>").append(r.id).append("</dealer_id><item_id>").append(itemId)
                        .append("</item_id><buy_url>").append(ShopData.xml(r.buyUrl + "?sku=" + o.sku))
                        .append("</buy_url><count>").append(o.stock).append("</count><price>")
                        .append(String.format(Locale.US, "%.2f", o.price)).append("</price><availability>")
                        .append(o.stock > 0 ? "YES" : "NO").append("</availability><shipping_terms>")
                        .append(ShopData.xml(o.terms)).append("</shipping_terms></dealer_item>");
            }
        }
        StringBuilder dealers = new StringBuilder();
        for (String id : dealerIds) {
            appendDealer(exchange, dealers, fData.resellers.get(id), true);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ci_data><items>" + items + "</items><dealers>" + dealers
                + "</dealers><dealer_items>" + dealerItems + "</dealer_items></ci_data>";
    }

    /** The resellers with at least one offer in the country. */
    private String vendors(HttpExchange exchange, String country) {
        StringBuilder dealers = new StringBuilder();
        for (ShopData.Reseller r : fData.resellers.values()) {
            for (ShopData.Offer o : fData.offers) {
                if (o.resellerId.equals(r.id) && o.country.equalsIgnoreCase(country)) {
                    appendDealer(exchange, dealers, r, false);
                    break;
                }
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ci_data><dealers>" + dealers + "</dealers></ci_data>";
    }

    private static void appendDealer(HttpExchange exchange, StringBuilder out, ShopData.Reseller r, boolean withCartFlags) {
        out.append("<dealer id=\"").append(r.id).append("\"><name>").append(ShopData.xml(r.name))
                .append("</name><dealer_logo>").append(ShopData.xml(ShopData.logoUrl(exchange, r.id))).append("</dealer_logo>");
        if (withCartFlags) {
            out.append("<home_url>").append(ShopData.xml(r.buyUrl)).append("</home_url><directtocart>")
                    .append(r.directToCart).append("</directtocart><multiitemcart>").append(r.multiCart).append("</multiitemcart>");
        }
        out.append("</dealer>");
    }

    private String storesNear(HttpExchange exchange, ShopData.Place center, double radiusMiles) {
        List<ShopData.Store> near = new ArrayList<>();
        for (ShopData.Store s : fData.stores) {
            if (ShopData.miles(center.lat, center.lon, s.lat, s.lon) <= radiusMiles) {
                near.add(s);
            }
        }
        near.sort((a, b) -> Double.compare(ShopData.miles(center.lat, center.lon, a.lat, a.lon),
                ShopData.miles(center.lat, center.lon, b.lat, b.lon)));
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ci_data><location>");
        property(out, "zip", center.zip);
        property(out, "country", center.country);
        property(out, "latitude", String.valueOf(center.lat));
        property(out, "longitude", String.valueOf(center.lon));
        out.append("</location><dealer_items>");
        for (ShopData.Store s : near) {
            out.append("<dealer_store><name>");
            property(out, "dealer_id", s.dealerId);
            property(out, "vendor_store_id", s.storeId);
            out.append("</name>");
            property(out, "supplemental_name", s.name);
            property(out, "logo", ShopData.logoUrl(exchange, s.dealerId));
            property(out, "address1", s.address);
            property(out, "city", s.city);
            property(out, "state", s.state);
            property(out, "zip", s.zip);
            property(out, "country", s.country);
            property(out, "phone", s.phone);
            property(out, "distance", String.format(Locale.US, "%.2f", ShopData.miles(center.lat, center.lon, s.lat, s.lon)));
            property(out, "latitude", String.valueOf(s.lat));
            property(out, "longitude", String.valueOf(s.lon));
            out.append("</dealer_store>");
        }
        return out.append("</dealer_items></ci_data>").toString();
    }

    private static void property(StringBuilder out, String id, String value) {
        out.append("<property id=\"").append(id).append("\">").append(ShopData.xml(value)).append("</property>");
    }
}
