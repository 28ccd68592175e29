// Data of the shops' stand-in services (stubs/shop/*.csv): resellers, their prices and stock per SKU
// and country, stores with coordinates, and the places the geocoder knows.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ShopData {
    static final double EARTH_RADIUS_MILES = 3958.8;

    static final class Reseller {
        String id, name, logoColor, buyUrl;
        boolean multiCart, directToCart;
    }

    static final class Offer {
        String sku, country, resellerId, terms;
        double price;
        int stock;
    }

    static final class Place {
        String zip, city, state, country;
        double lat, lon;

        String formatted() {
            return city + ", " + state + " " + zip + ", " + country;
        }
    }

    static final class Store {
        String dealerId, storeId, name, address, city, state, zip, country, phone;
        double lat, lon;
    }

    final Map<String, String> skuNames = new LinkedHashMap<>();
    final Map<String, String> skuMapPrices = new LinkedHashMap<>();
    final Map<String, Reseller> resellers = new LinkedHashMap<>();
    final List<Offer> offers = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final List<Store> stores = new ArrayList<>();
    final Map<String, String> ciRegions = new LinkedHashMap<>();

    private static ShopData sData;

    static synchronized ShopData get() {
        if (sData == null) {
            sData = new ShopData();
        }
        return sData;
    }

    private ShopData() {
        for (String[] r : read("skus.csv")) {
            skuNames.put(r[0], r[1]);
            skuMapPrices.put(r[0], r[2]);
        }
        for (String[] r : read("resellers.csv")) {
            Reseller s = new Reseller();
            s.id = r[0]; s.name = r[1]; s.logoColor = r[2]; s.buyUrl = r[3];
            s.multiCart = Boolean.parseBoolean(r[4]); s.directToCart = Boolean.parseBoolean(r[5]);
            resellers.put(s.id, s);
        }
        for (String[] r : read("offers.csv")) {
            Offer o = new Offer();
            o.sku = r[0]; o.country = r[1]; o.resellerId = r[2];
            o.price = Double.parseDouble(r[3]); o.stock = Integer.parseInt(r[4]); o.terms = r[5];
            offers.add(o);
        }
        for (String[] r : read("places.csv")) {
            Place p = new Place();
            p.zip = r[0]; p.city = r[1]; p.state = r[2]; p.country = r[3];
            p.lat = Double.parseDouble(r[4]); p.lon = Double.parseDouble(r[5]);
            places.add(p);
        }
        for (String[] r : read("stores.csv")) {
            Store s = new Store();
            s.dealerId = r[0]; s.storeId = r[1]; s.name = r[2]; s.address = r[3]; s.city = r[4]; s.state = r[5];
            s.zip = r[6]; s.country = r[7]; s.phone = r[8];
            s.lat = Double.parseDouble(r[9]); s.lon = Double.parseDouble(r[10]);
            stores.add(s);
        }
        for (String[] r : read("ci_regions.csv")) {
            ciRegions.put(r[0], r[1]);
        }
    }

    /** Offers for one SKU in one country; SKUs compare without case. */
    List<Offer> offersFor(String sku, String country) {
        List<Offer> result = new ArrayList<>();
        for (Offer o : offers) {
            if (o.sku.equalsIgnoreCase(sku) && o.country.equalsIgnoreCase(country)) {
                result.add(o);
            }
        }
        return result;
    }

    String canonicalSku(String sku) {
        for (String known : skuNames.keySet()) {
            if (known.equalsIgnoreCase(sku)) {
                return known;
            }
        }
        return sku;
    }

    Place placeByZip(String zip) {
        for (Place p : places) {
            if (p.zip.equals(zip)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Where a reseller's logo is: on this same stand-in (the CI host's /logos/ path), so that the
     * app's image loads stay on this machine.
     */
    static String logoUrl(com.sun.net.httpserver.HttpExchange exchange, String resellerId) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/wtb.channelintelligence.com/logos/" + resellerId + ".png";
    }

    /** A reseller's logo: a small PNG filled with its colour; null for an unknown reseller. */
    byte[] logoPng(String resellerId) {
        Reseller r = resellers.get(resellerId);
        if (r == null) {
            return null;
        }
        int rgb = Integer.parseInt(r.logoColor, 16);
        int w = 48, h = 24;
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[8192];
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        while (!deflater.finished()) {
            data.write(buf, 0, deflater.deflate(buf));
        }
        chunk(png, "IDAT", data.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    static Comparator<Place> nearestTo(final double lat, final double lon) {
        return Comparator.comparingDouble(p -> miles(lat, lon, p.lat, p.lon));
    }

    static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String upper(String s) {
        return s == null ? "" : s.toUpperCase(Locale.US);
    }

    private static List<String[]> read(String name) {
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = ShopData.class.getResourceAsStream("/stubs/shop/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing stubs/shop/" + name);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    rows.add(line.split(",", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
