/*
 * Checks that the shopping feeds, requested through the app's request formatters and answered by
 * the web rule, are read correctly by the app's SAX handlers. Each test builds a URL, opens it and
 * runs parse(), which streams the response through a handler and returns that same handler so its
 * parsed items, offers and dealers can be asserted. The last test covers the price formatter and
 * how an offer without a valid price affects the best price.
 */
package com.hp.esupplies.shoppingServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalmelia.util.IOUtils;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.shopping.parser.CIResellerParser;
import com.hp.esupplies.shopping.parser.EzBuyResellerParser;
import com.hp.esupplies.shopping.parser.ResellerParser;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.shoppingServices.CI.CIParsingHandler;
import com.hp.esupplies.shoppingServices.CI.CIRequestFormatter;
import com.hp.esupplies.shoppingServices.EzBuy.EzBuyParsingHandler;
import com.hp.esupplies.shoppingServices.EzBuy.EzBuyRequestFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The CI and EzBuy feeds, asked for with the app's request formatters and read by its parsers. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingFeedsTest {
    /**
     * Answers the URLs the formatters build, which gives parse() a feed to read.
     */
    @Rule
    public final TestSupport.Web mServices = new TestSupport.Web();
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The stream is closed by try-with-resources even if parsing throws, and the handler is
     * returned so that a call can feed straight into assertions.
     */
    private static <H extends DefaultHandler> H parse(URL url, H handler) throws Exception {
        try (InputStream in = url.openStream()) {
            IOUtils.getParserFactory().newSAXParser().parse(in, handler);
        }
        return handler;
    }

    /**
     * A linear search by part number that fails the test when the part is absent, rather than
     * returning null.
     */
    private static HPShoppingInfo byPart(Iterable<HPShoppingInfo> infos, String part) {
        for (HPShoppingInfo i : infos) {
            if (i.getPartNumber().equals(part)) return i;
        }
        throw new AssertionError("no " + part);
    }

    @Test
    public void ciFeedGivesEachItemTheOffersOfItsDealers() throws Exception {
        URL url = new CIRequestFormatter().shoppingInfoRequest(mContext, Arrays.asList("CH561WN", "CH563WN", "XX000A"));
        CIParsingHandler handler = parse(url, new CIParsingHandler());
        // The SKU nobody carries is not in the feed.
        assertEquals(2, handler.getParsedShoppingInfos().size());
        HPShoppingInfo black = byPart(handler.getParsedShoppingInfos(), "CH561WN");
        assertEquals("Black Ink Cartridge 61", black.getName());
        // getMap is 15.99 and getBestPrice is 13.49, so the best offer lies below it.
        assertEquals(15.99, black.getMap(), 0.001);
        assertEquals(3, black.getOffers().size());
        assertEquals(13.49, black.getBestPrice(), 0.001);
        for (HPShoppingOffer o : black.getOffers()) {
            assertTrue(o.isCIOffers());
            // Direct-to-cart dealers take any number of distinct items, the others ten.
            int max = "R100".equals(o.getSellerID()) ? Integer.MAX_VALUE : 10;
            assertEquals(max, o.getMaximumCountOfUniqueItems());
            // Availability is "YES" only with stock.
            assertEquals(o.getAvailableCount() > 0, o.isAvailable());
        }
        // Copied into a list so that dealers can be indexed in the handler's iteration order; R100
        // is both the direct-to-cart dealer here and the one with no item limit above.
        List<CIDealer> dealers = new ArrayList<>(handler.getParsedDealerInfo());
        assertEquals(Arrays.asList("R100", "R200", "R300"), Arrays.asList(dealers.get(0).getDealerID(), dealers.get(1).getDealerID(), dealers.get(2).getDealerID()));
        assertTrue(dealers.get(0).isDirectToCart());
        assertFalse(dealers.get(1).isDirectToCart());
    }

    @Test
    public void vendorListsOfCiAndEzBuyGiveDealersWithNamesAndLogos() throws Exception {
        ResellerParser ci = parse(new CIRequestFormatter().resellerRequest(), new CIResellerParser());
        // Index 1 is the dealer whose logo path ends in R200 below.
        assertEquals(3, ci.getParsedReSellers().size());
        assertEquals("Paper Planet", ci.getParsedReSellers().get(1).getDealerName());
        // Logos are served by the stand-in itself, so image loads stay on this machine.
        URL logo = new URL(ci.getParsedReSellers().get(1).getDealerLogoURL());
        assertTrue(logo.toString(), logo.getPath().endsWith("/logos/R200.png"));
        // A non-null bitmap shows that the served bytes decode as an image, which a reachable URL
        // alone would not prove.
        assertNotNull(android.graphics.BitmapFactory.decodeStream(logo.openStream()));
        // The US is served from the UK pool; partners are those with offers in the US.
        URL partners = new EzBuyRequestFormatter().resellerRequest();
        // Only the path prefix is fixed; the rest of the request may vary.
        assertTrue(partners.toString(), partners.getPath().startsWith("/uk-hp.kelkoo.com/uk/"));
        ResellerParser ezbuy = parse(partners, new EzBuyResellerParser());
        assertEquals(3, ezbuy.getParsedReSellers().size());
        assertEquals("R100", ezbuy.getParsedReSellers().get(0).getDealerID());
    }

    @Test
    public void ezBuyFeedKeepsOnlyKnownModelsAndReadsShortKeys() throws Exception {
        URL url = new EzBuyRequestFormatter().shoppingInfoRequest(mContext, Arrays.asList("CH561WN", "CH563WN"));
        Map<String, String> names = new HashMap<>();
        names.put("CH561WN", "HP 61 Black");
        // The name map acts as the handler's filter: a product is kept only if its part number has
        // a name here, and it is shown under that name.
        EzBuyParsingHandler handler = parse(url, new EzBuyParsingHandler(names));
        // CH563WN has no name in the map, so its product and offers are dropped.
        assertEquals(1, handler.getParsedShoppingInfos().size());
        HPShoppingInfo black = handler.getParsedShoppingInfos().iterator().next();
        assertEquals("HP 61 Black", black.getName());
        assertEquals(3, black.getOffers().size());
        HPShoppingOffer first = black.getOffers().get(0);
        assertFalse(first.isCIOffers());
        assertEquals(14.99, first.getPrice(), 0.001);
        assertTrue(first.isMultiItemOrderSupported());
        // The first two offers of the same product differ in multi-item support.
        assertFalse(black.getOffers().get(1).isMultiItemOrderSupported());
        // "st" is the stock count: zero leaves the offer unavailable.
        assertFalse(black.getOffers().get(2).isAvailable());
        assertEquals(3, handler.getParsedDealerInfo().size());
    }

    @Test
    public void pricesAreFormattedInTheLocaleCurrencyAndTinyPricesAreInvalid() throws Exception {
        // With an explicit locale the amount gets two decimals and the dollar sign, so 12.5
        // becomes $12.50.
        assertEquals("$12.50", ShoppingInfoPriceFormatter.formatPrice(12.5, Locale.US));
        // The context form, given true, puts "From " before the amount.
        assertEquals("From $9.99", ShoppingInfoPriceFormatter.formatPrice(9.99, mContext, true));
        // Zero formats to null rather than to $0.00, and a price as small as 0.00001 also counts
        // as invalid.
        assertNull(ShoppingInfoPriceFormatter.formatPrice(0.0, Locale.US));
        assertFalse(ShoppingInfoPriceFormatter.isValidPrice(0.00001));
        // An offer whose price is invalid is kept but never becomes the best price.
        HPShoppingInfo info = HPShoppingInfo.fromSureServicesJSON("CH561WN", null);
        HPShoppingOffer free = new HPShoppingOffer();
        HPShoppingOffer paid = new HPShoppingOffer();
        paid.setPrice(5.0);
        info.addOffer(free);
        info.addOffer(paid);
        assertEquals(2, info.getOffers().size());
        // Compared with a delta of 0: the best price is exactly the paid offer's 5.0.
        assertEquals(5.0, info.getBestPrice(), 0.0);
    }
}
