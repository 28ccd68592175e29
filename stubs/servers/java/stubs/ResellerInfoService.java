// Stand-in for the reseller-info web service (getresellerinfobysku): the offers of the resellers
// for each SKU in the request's country, from stubs/shop/offers.csv; a SKU nobody carries has none.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public final class ResellerInfoService implements WebServices.JsonHandler {
    private final ShopData fData = ShopData.get();

    @Override
    public void answer(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> q = WebServices.query(exchange.getRequestURI().getRawQuery());
        if (!"getresellerinfobysku".equals(q.get("service")) || q.get("sku") == null) {
            WebServices.send(exchange, 400, "application/json", "{\"error\":\"bad request\"}");
            return;
        }
        String country = ShopData.upper(q.getOrDefault("loc", "us"));
        // Express users see only their express reseller.
        String onlyReseller = "express".equals(q.get("program")) ? q.get("resellerId") : null;
        JSONArray skus = new JSONArray();
        for (String sku : q.get("sku").split(",")) {
            if (sku.isEmpty()) {
                continue;
            }
            JSONArray resellers = new JSONArray();
            for (ShopData.Offer o : fData.offersFor(sku, country)) {
                if (onlyReseller != null && !onlyReseller.equals(o.resellerId)) {
                    continue;
                }
                ShopData.Reseller r = fData.resellers.get(o.resellerId);
                resellers.put(new JSONObject()
                        .put("resellerId", r.id)
                        .put("resellerName", r.name)
                        .put("resellerLogo", ShopData.logoUrl(exchange, r.id))
                        .put("buyUrl", r.buyUrl + "?sku=" + o.sku)
                        .put("price", o.price)
                        .put("stockStatus", o.stock > 0)
                        .put("shippingTerms", o.terms)
                        .put("isMultiCart", r.multiCart));
            }
            skus.put(new JSONObject().put("sku", fData.canonicalSku(sku)).put("resellers", resellers));
        }
        WebServices.send(exchange, 200, "application/json", new JSONObject().put("skus", skus).toString());
    }
}
