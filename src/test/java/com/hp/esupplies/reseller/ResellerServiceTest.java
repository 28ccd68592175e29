/*
 * Asks ResellerService for the offers on SKUs and checks the parsed offers, best prices and
 * dealers. The service is built for the US locale and talks through the TestSupport.Web rule,
 * which one test rebinds to fail with a 503. fetch() subscribes and captures whatever arrives
 * before subscribe returns, either a ResellerInfoAware or the error, so the tests depend on the
 * service answering on the subscribing thread.
 */
package com.hp.esupplies.reseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.esupplies.TestSupport;
import com.hp.esupplies.reseller.impl.RequestParams;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import rx.Observer;
import stubs.WebServices;

/** Offers of the resellers for SKUs, from the reseller-info stand-in through ResellerService. */
@RunWith(RobolectricTestRunner.class)
public class ResellerServiceTest {
    @Rule
    public final TestSupport.Web mServices = new TestSupport.Web();
    private ResellerService mService;

    @Before
    public void setUp() throws Exception {
        // Built for Locale.US; the same app context and locale apply to every test.
        mService = new ResellerService(RuntimeEnvironment.getApplication(), Locale.US);
    }

    /** The service answers on the subscribing thread: one value or one error. */
    private Object fetch(String program, String resellerId, String... skus) {
        // A one-element array lets the anonymous observer write the result where the enclosing
        // method can read it.
        final Object[] result = new Object[1];
        mService.getResellerInfoBySKU(Arrays.asList(skus), program, resellerId).subscribe(new Observer<ResellerInfoAware>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { result[0] = e; }
            @Override public void onNext(ResellerInfoAware info) { result[0] = info; }
        });
        // The result is only set inside the callbacks, so a non-null value shows the answer
        // arrived during subscribe.
        assertNotNull(result[0]);
        return result[0];
    }

    @Test
    public void severalResellersOfferTheSkuAndTheLowestValidPriceIsBest() {
        // Core program with no reseller id: every reseller's offers for both SKUs.
        ResellerInfoAware info = (ResellerInfoAware) fetch(RequestParams.Program.core.name(), null, "CH561WN", "CH562WN");
        List<HPShoppingInfo> infos = new ArrayList<>(info.getParsedShoppingInfos());
        assertEquals(2, infos.size());
        HPShoppingInfo black = infos.get(0);
        assertEquals("CH561WN", black.getPartNumber());
        assertEquals(3, black.getOffers().size());
        // The best price is 13.49 while the offer list still includes R300, which is out of stock.
        assertEquals(13.49, black.getBestPrice(), 0.001);
        HPShoppingOffer outOfStock = black.getOffers().get(2);
        assertEquals("R300", outOfStock.getSellerID());
        assertTrue(!outOfStock.isAvailable());
        // Dealers come once each, in the order they first appear, with their cart flags.
        List<CIDealer> dealers = new ArrayList<>(info.getParsedDealerInfo());
        // Three distinct dealers across both SKUs; each appears once even when it offers both.
        assertEquals(3, dealers.size());
        assertEquals("Inkwell Supply", dealers.get(0).getDealerName());
        assertTrue(dealers.get(0).isMultiItemSupported());
        assertTrue(!dealers.get(1).isMultiItemSupported());
    }

    @Test
    public void expressUsersGetOnlyTheirReseller() {
        // Express program with reseller id R200: only that reseller's dealer and offers come back.
        ResellerInfoAware info = (ResellerInfoAware) fetch(RequestParams.Program.express.name(), "R200", "CH561WN", "CH562WN");
        assertEquals(1, info.getParsedDealerInfo().size());
        for (HPShoppingInfo i : info.getParsedShoppingInfos()) {
            // Each SKU keeps exactly one offer, R200's.
            assertEquals(1, i.getOffers().size());
            assertEquals("R200", i.getOffers().get(0).getSellerID());
        }
    }

    @Test
    public void aFailedAnswerIsReportedAsAnError() {
        // The reseller-info host now answers every request with a 503.
        mServices.host("reseller-info.api.example", exchange -> WebServices.send(exchange, 503, "text/plain", "down"));
        Object result = fetch(RequestParams.Program.core.name(), null, "CH561WN");
        // The failed answer arrives through onError as an IOException, not as an empty
        // ResellerInfoAware.
        assertTrue(String.valueOf(result), result instanceof IOException);
    }
}
