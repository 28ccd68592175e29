/*
 * Hosts SupplySearchFragment in a bare FragmentActivity, with the TestSupport.Web rule serving the
 * catalog, and drives the search box and find button. A successful search must start
 * SupplySearchDetailsActivity with the found supplies in the SUPPLY_LIST_KEY extra. openResults
 * checks those SKUs, removes the fragment and builds the details activity from that intent, so
 * later steps can inspect it. The cases are a cartridge number, a SKU, a SKU whose number lookup
 * answers with an empty list, continuing to shopping where the reseller query must carry both
 * SKUs, and an unknown number that must show the not-found popup and start nothing.
 */
package com.hp.esupplies.supplysearch;

import static com.hp.esupplies.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.esupplies.CatalogTestApp;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.SupplySearchDetailsActivity;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.shopping.ShoppingCartActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.CatalogService;
import stubs.ResellerInfoService;
import stubs.WebServices;

/** Supply search screen, hosted by a plain activity, answered by the catalog stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CatalogTestApp.class)
public class SupplySearchScreenTest {
    /**
     * Serves the catalog host for each test; a test can swap a host's handler through host, as two
     * tests below do.
     */
    @Rule
    public final TestSupport.Web mWeb = new TestSupport.Web().catalog();
    private FragmentActivity mHost;
    private SupplySearchFragment mFragment;

    @Before
    public void start() throws Exception {
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mFragment = new SupplySearchFragment();
        // commitNow makes the fragment's view exist before search looks up its widgets.
        mHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
    }

    private void search(String number) throws InterruptedException {
        ((EditText) mFragment.getView().findViewById(R.id.cartridge_edittext)).setText(number);
        Button find = mFragment.getView().findViewById(R.id.find_cartridges_button);
        // Asserting the button is enabled after the text is set catches a click that would
        // otherwise do nothing.
        assertTrue(find.isEnabled());
        find.performClick();
    }

    /** Searches the text and opens the results' details screen. */
    private SupplySearchDetailsActivity openResults(String text, List<String> expected) throws Exception {
        search(text);
        // The search answers asynchronously, so waitFor polls until an activity start has been
        // recorded.
        Intent next = waitFor(() -> shadowOf(mHost).getNextStartedActivity());
        assertNotNull(next);
        assertEquals(SupplySearchDetailsActivity.class.getName(), next.getComponent().getClassName());
        List<String> skus = new ArrayList<>();
        // The SKUs are sorted so the comparison does not depend on the order the catalog returns
        // them in.
        for (Object o : next.getParcelableArrayListExtra("SUPPLY_LIST_KEY")) skus.add(((CatalogSupply) o).sku());
        java.util.Collections.sort(skus);
        assertEquals(expected, skus);

        // The search screen's keyboard hint needs the drawer activity: it leaves first.
        mHost.getSupportFragmentManager().beginTransaction().remove(mFragment).commitNow();
        SupplySearchDetailsActivity details = Robolectric.buildActivity(SupplySearchDetailsActivity.class, next).setup().get();
        // Drains the main looper so anything the details screen posts has run before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    @Test
    public void aCartridgeNumberOpensItsDetails() throws Exception {
        // The details screen names the number and shows one bar label per cartridge colour.
        SupplySearchDetailsActivity details = openResults("61", List.of("CH561WN", "CH562WN"));
        // The info text only has to contain the searched number, not equal it.
        assertTrue(((TextView) details.findViewById(R.id.search_cartridge_info)).getText().toString().contains("61"));
        ViewGroup names = details.findViewById(R.id.ink_levels_names);
        List<String> labels = new ArrayList<>();
        // Only visible labels count; hidden children stay in the layout but are left out of the
        // comparison.
        for (int i = 0; i < names.getChildCount(); i++) {
            if (names.getChildAt(i).getVisibility() == android.view.View.VISIBLE) {
                labels.add(((TextView) names.getChildAt(i)).getText().toString());
            }
        }
        assertEquals(List.of("Black", "Tri-color"), labels);
    }

    @Test
    public void aSkuOpensItsResults() throws Exception {
        openResults("ce285a", List.of("CE285A"));
    }

    @Test
    public void aSkuWhoseNumberLookupFindsNoSuppliesStillOpensItsResults() throws Exception {
        // A catalog that answers the number lookup with an empty list instead of not found.
        CatalogService catalog = new CatalogService();
        // Requests carrying a selNo parameter get an empty JSON array with status 200, and all
        // others go to the regular CatalogService, so the SKU search must still reach its result.
        mWeb.host("catalog.vendor.example", exchange -> {
            if (WebServices.query(exchange.getRequestURI().getRawQuery()).get("selNo") != null) {
                WebServices.send(exchange, 200, "application/json", "[]");
            } else {
                catalog.handle(exchange);
            }
        });
        openResults("ce285a", List.of("CE285A"));
    }

    @Test
    public void shoppingFromAResultAsksTheResellersForItsSkuAndShowsOffers() throws Exception {
        List<String> asked = new ArrayList<>();
        mWeb.host("reseller-info.api.example", exchange -> {
            // Records the sku parameter of each reseller request, then lets ResellerInfoService
            // answer it as usual.
            asked.add(WebServices.query(exchange.getRequestURI().getRawQuery()).get("sku"));
            new ResellerInfoService().handle(exchange);
        });
        SupplySearchDetailsActivity details = openResults("61", List.of("CH561WN", "CH562WN"));
        ViewGroup bars = details.findViewById(R.id.ink_levels);
        bars.getChildAt(0).performClick();
        AppServices.i().getLocalPreferenceManager().setCartRidgeShownPreference(true);
        // The preference is set just before the continue click, which must then start the shopping
        // cart activity.
        details.findViewById(R.id.bn_continueToShopping).performClick();
        Intent shop = shadowOf(details).getNextStartedActivity();
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, shop).setup().get();
        // Waits until seller logos have been added, meaning the reseller answer has been shown.
        waitFor(() -> ((LinearLayout) cart.findViewById(R.id.seller_logo_layout)).getChildCount() > 0);
        // Exactly one reseller request is made, and its sku joins both cartridge SKUs with a
        // comma, in that order.
        assertEquals(List.of("CH561WN,CH562WN"), asked);
    }

    @Test
    public void anUnknownNumberShowsTheNotFoundPopup() throws Exception {
        search("999");
        // The lambda returns the child fragment tagged "dialog" only once its title equals the
        // not-found text; returning null makes waitFor keep polling.
        PopupFragment popup = (PopupFragment) waitFor(() -> {
            Fragment f = mFragment.getChildFragmentManager().findFragmentByTag("dialog");
            return f != null && f.getView() != null
                    && mHost.getString(R.string.supply_search_error_text).contentEquals(
                            ((TextView) f.getView().findViewById(R.id.alert_title)).getText()) ? f : null;
        });
        assertNotNull(popup);
        // The not-found case must not start any activity.
        assertTrue(shadowOf(mHost).getNextStartedActivity() == null);
    }
}
