// Stand-in for the EzBuy feeds: offers for part numbers in a country (GetEzbData.php, short-key
// XML) and the partner list of a pool country (HPEzBuyPartners), from stubs/shop/*.csv.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public final class EzBuyService implements HttpHandler {
    private final ShopData fData = ShopData.get();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = WebServices.query(exchange.getRequestURI().getRawQuery());
        if (path.endsWith("/GetEzbData.php") && q.get("cc") != null && q.get("partnr") != null) {
            WebServices.send(exchange, 200, "application/xml", offers(q.get("partnr").split(";"), q.get("cc")));
        } else if (path.endsWith("/HPEzBuyPartners") && q.get("country") != null) {
            WebServices.send(exchange, 200, "application/xml", partners(exchange, q.get("country")));
        } else {
            WebServices.send(exchange, 404, "text/plain", "no such feed");
        }
    }

    private String offers(String[] partNumbers, String country) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ezb>");
        for (String pn : partNumbers) {
            out.append("<p pn=\"").append(ShopData.xml(fData.canonicalSku(pn))).append("\">");
            for (ShopData.Offer o : fData.offersFor(pn, country)) {
                ShopData.Reseller r = fData.resellers.get(o.resellerId);
                out.append("<r id=\"").append(r.id).append("\" pr=\"").append(String.format(Locale.US, "%.2f", o.price))
                        .append("\" st=\"").append(o.stock).append("\" t=\"store\" mp2b=\"").append(r.multiCart ? "1" : "0")
                        .append("\"><n>").append(ShopData.xml(r.name)).append("</n><u>")
                        .append(ShopData.xml(r.buyUrl + "?sku=" + o.sku)).append("</u><m>")
                        .append(ShopData.xml(o.terms)).append("</m></r>");
            }
            out.append("</p>");
        }
        return out.append("</ezb>").toString();
    }

    private String partners(HttpExchange exchange, String country) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><resellers>");
        for (ShopData.Reseller r : fData.resellers.values()) {
            for (ShopData.Offer o : fData.offers) {
                if (o.resellerId.equals(r.id) && o.country.equalsIgnoreCase(country)) {
                    out.append("<reseller id=\"").append(r.id).append("\"><name>").append(ShopData.xml(r.name))
                            .append("</name><logo_square>").append(ShopData.xml(ShopData.logoUrl(exchange, r.id))).append("</logo_square></reseller>");
                    break;
                }
            }
        }
        return out.append("</resellers>").toString();
    }
}
