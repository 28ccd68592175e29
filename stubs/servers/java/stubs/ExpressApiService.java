package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Express enrollment API (host express-services.example): looks invitation codes
 * and reseller ids up in stubs/accounts/express_resellers.txt and answers a ResellerModel XML, or
 * a 404 whose ResellerModel holds only ERRORS with ERROR_CODE 3 (reseller not found).
 */
public final class ExpressApiService implements HttpHandler {
    private static final String API = "/ExpressApi/Api/Reseller/";

    private final List<String[]> resellers = new ArrayList<>();

    public ExpressApiService() {
        try (InputStream in = ExpressApiService.class.getResourceAsStream("/stubs/accounts/express_resellers.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    resellers.add(line.split("\\|", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf(API);
        if (!"GET".equals(exchange.getRequestMethod()) || at < 0) {
            WebServices.send(exchange, 404, "text/plain", "unknown Express call " + path);
            return;
        }
        String rest = path.substring(at + API.length());
        String[] found = rest.startsWith("code/") ? find(0, rest.substring(5)) : find(1, rest);
        if (found == null) {
            WebServices.send(exchange, 404, "application/xml",
                    "<ResellerModel><ERRORS><ERROR><ERROR_CODE>3</ERROR_CODE>"
                            + "<DESCRIPTION>Reseller not found</DESCRIPTION></ERROR></ERRORS></ResellerModel>");
        } else {
            WebServices.send(exchange, 200, "application/xml", "<ResellerModel>"
                    + "<LogoUrlLarge>" + found[4] + "</LogoUrlLarge><LogoUrlMedium>" + found[4] + "</LogoUrlMedium>"
                    + "<LogoUrlSmall>" + found[4] + "</LogoUrlSmall><DealerId>" + found[1] + "</DealerId>"
                    + "<ResellerName>" + found[2] + "</ResellerName><TradingName>" + found[3] + "</TradingName>"
                    + "</ResellerModel>");
        }
    }

    /** Codes match without regard to case; dealer ids exactly. */
    private String[] find(int column, String value) {
        for (String[] reseller : resellers) {
            if (column == 0 ? reseller[0].equalsIgnoreCase(value) : reseller[1].equals(value)) {
                return reseller;
            }
        }
        return null;
    }
}
