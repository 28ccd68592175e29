/*
 * Picks the CI or the EzBuy implementation for building shopping and reseller request URLs and for
 * parsing their responses. The choice comes from the stored shop service preference, read again on
 * each call. For EzBuy, the response parser gets a map of SKU to supply name, built from the
 * supplies the Sure service can resolve.
 */
package com.hp.esupplies.shopping;

import android.content.Context;

import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.printers.ISureService;
import com.hp.esupplies.shopping.parser.CIResellerParser;
import com.hp.esupplies.shopping.parser.EzBuyResellerParser;
import com.hp.esupplies.shopping.parser.ResellerParser;
import com.hp.esupplies.shoppingServices.BaseParsingHandler;
import com.hp.esupplies.shoppingServices.CI.CIParsingHandler;
import com.hp.esupplies.shoppingServices.CI.CIRequestFormatter;
import com.hp.esupplies.shoppingServices.EzBuy.EzBuyParsingHandler;
import com.hp.esupplies.shoppingServices.EzBuy.EzBuyRequestFormatter;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class ShoppingRequestResponseHelper {

    /**
     * Accessor for current generate shoppingRequestURI implementation
     *
     * @param context
     * @param skuIDs
     * @return URL
     */
    public static URL generateShoppingRequestURI(Context context, List<String> skuIDs) {
        // A new formatter is created on every call; which one depends on isCI at that moment.
        return isCI() ? new CIRequestFormatter().shoppingInfoRequest(context, skuIDs) : new EzBuyRequestFormatter().shoppingInfoRequest(context, skuIDs);
    }

    /**
     * Accessor for the current shopping response parser implementation
     *
     * @param mCtx
     * @param skuIDs
     * @return BaseParsingHandler
     */
    public static BaseParsingHandler getShoppingResponseParser(Context mCtx, List<String> skuIDs) {
        BaseParsingHandler handler;

        if (isCI()) {
            handler = new CIParsingHandler();
        } else {

            ISureService sureService = AppServices.i().getSureService();
            HashMap<String, String> theNamesMap = new HashMap<String, String>();

            // SKUs the Sure service cannot resolve are left out of the map, so the EzBuy parser
            // gets no name for them.
            for (String id : skuIDs) {
                CatalogSupply cs = sureService.supplyBySku(id);
                if (cs != null) {
                    theNamesMap.put(cs.sku(), cs.name());
                }
            }

            handler = new EzBuyParsingHandler(theNamesMap);
        }

        return handler;
    }

    public static ResellerParser getResellerResponseParser() {
        return isCI() ? new CIResellerParser() : new EzBuyResellerParser();
    }

    /**
     * For EzBuy this can throw CountryNotSupportedException, which the caller must handle.
     */
    public static URL generateFetchReSellerURL() throws EzBuyRequestFormatter.CountryNotSupportedException {
        return isCI() ? new CIRequestFormatter().resellerRequest() : new EzBuyRequestFormatter().resellerRequest();
    }

    /**
     * Read fresh each time, so a changed preference applies to the next call; any value other than
     * CI selects EzBuy.
     */
    public static boolean isCI() {
        return AppServices.i().getLocalPreferenceManager().getPrefShopService() == PrefShopService.CI;
    }

}
