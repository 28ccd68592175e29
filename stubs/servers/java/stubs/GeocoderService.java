// Stand-in for the remote geocoder (geocode/json): forward lookups match a place's ZIP code, city,
// state or country in stubs/shop/places.csv; reverse lookups give the places nearest first.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GeocoderService implements WebServices.JsonHandler {
    private final ShopData fData = ShopData.get();

    @Override
    public void answer(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> q = WebServices.query(exchange.getRequestURI().getRawQuery());
        List<ShopData.Place> found = new ArrayList<>();
        if (q.get("latlng") != null) {
            String[] ll = q.get("latlng").split(",");
            // Reverse lookups here return every known place, nearest first, however far away; a
            // geocoder answering in this format returns only addresses at or around the given
            // point.
            found.addAll(fData.places);
            found.sort(ShopData.nearestTo(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
        } else if (q.get("address") != null) {
            String address = q.get("address").trim().toLowerCase(Locale.US);
            for (ShopData.Place p : fData.places) {
                if (p.zip.equals(address) || p.city.toLowerCase(Locale.US).contains(address)
                        || p.country.equalsIgnoreCase(address) || p.state.equalsIgnoreCase(address)
                        || p.formatted().toLowerCase(Locale.US).startsWith(address)) {
                    found.add(p);
                }
            }
        }
        JSONArray results = new JSONArray();
        for (ShopData.Place p : found) {
            results.put(new JSONObject()
                    .put("formatted_address", p.formatted())
                    .put("address_components", new JSONArray()
                            .put(component(p.zip, "postal_code"))
                            .put(component(p.city, "locality"))
                            .put(component(p.state, "administrative_area_level_1"))
                            .put(component(p.country, "country")))
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.lat).put("lng", p.lon))));
        }
        JSONObject answer = new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
        WebServices.send(exchange, 200, "application/json", answer.toString());
    }

    private static JSONObject component(String shortName, String type) throws JSONException {
        // Both names carry the same text in this stub; a geocoder using this format can give a
        // short form, such as a state abbreviation, in short_name and the full name in long_name.
        return new JSONObject().put("short_name", shortName).put("long_name", shortName)
                .put("types", new JSONArray().put(type).put("political"));
    }
}
