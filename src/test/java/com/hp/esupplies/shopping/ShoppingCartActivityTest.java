/*
 * Robolectric tests of the shopping cart screen, run through the app's own service singletons and
 * the feeds served by the web rule. Each test first fills the cart through cart(), which saves the
 * printer, waits for its cartridges and adds colors. It then opens the screen with openCart(),
 * which waits until loading has ended in one of three ways. Asynchronous work is awaited by
 * await() and waitUntil(), which poll while advancing the main looper's clock. The controller
 * field holds the open screen so that stop() can tear it down, and tests that reopen the screen
 * destroy the first one themselves.
 */
package com.hp.esupplies.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.hp.esupplies.CatalogTestApp;
import com.hp.esupplies.R;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.EnrollmentLiteService;
import com.hp.esupplies.network.CatalogPrinter;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.printers.ISureService;
import com.hp.esupplies.settings.fragments.SelectPreferredReSellerPopupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Observer;

/** The shopping cart screen: offers of the resellers, quantities, total, preferences, sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CatalogTestApp.class)
public class ShoppingCartActivityTest {
    /**
     * The printer SKU most tests shop for; its cartridges' prices give the totals asserted below.
     */
    private static final String PRINTER = "CH340A";
    /**
     * As a JUnit rule it wraps each test, including start() and stop(), so the served feeds are in
     * place before the catalog loads.
     */
    @Rule
    public final TestSupport.Web mServices = new TestSupport.Web();
    /**
     * Set by openCart to the latest screen; stop() destroys only that one, so a test that opens a
     * second screen must destroy the first itself.
     */
    private ActivityController<ShoppingCartActivity> mController;

    /**
     * The catalog must be loaded before cart() can look a printer up by SKU or ask for its
     * supplies.
     */
    @Before
    public void start() throws Exception {
        ISureService sure = AppServices.i().getSureService();
        await(sure.initAsync().ensureLoaded());
    }

    @After
    public void stop() {
        // Null when a test failed before it opened the screen.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /**
     * Blocks until the observable ends and returns the last value it emitted, or null if it
     * completed without emitting. Slot 1 records how it ended, TRUE on completion or the Throwable
     * on error, and an error is rethrown wrapped in an AssertionError so the test fails with its
     * cause.
     */
    static <T> T await(Observable<T> obs) throws InterruptedException {
        final Object[] result = new Object[2];
        obs.subscribe(new Observer<T>() {
            @Override public void onCompleted() { result[1] = Boolean.TRUE; }
            @Override public void onError(Throwable e) { result[1] = e; }
            @Override public void onNext(T t) { result[0] = t; }
        });
        waitUntil(() -> result[1] != null);
        if (result[1] instanceof Throwable) {
            throw new AssertionError((Throwable) result[1]);
        }
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /**
     * Polls the condition up to 1000 times, each pass sleeping 10 ms of real time and then running
     * 10 ms of main-looper time, so it gives up after about ten seconds of each. A checked
     * exception from the condition becomes an AssertionError, while InterruptedException and
     * assertion failures pass through unchanged.
     */
    static void waitUntil(Callable<Boolean> condition) throws InterruptedException {
        try {
            // The app's clock is Robolectric's: a worker's Thread.sleep ends only as it advances.
            for (int i = 0; i < 1000 && !condition.call(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            }
            // Checked once more after the loop, so a condition that turned true during the last
            // pass still passes.
            assertTrue("timed out", condition.call());
        } catch (InterruptedException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the printer in the user's list and its cartridges of the given colors in the cart. */
    private static void cart(String printerSku, CatalogSupply.Color... colors) throws InterruptedException {
        ISureService sure = AppServices.i().getSureService();
        CatalogPrinter printer = sure.printerBySku(printerSku);
        await(AppServices.i().getCuratedPrinterList().save(new CuratedPrinter(printer)));
        // As the printer page does: its cartridges are asked for before shopping.
        final List<CatalogSupply> supplies = new ArrayList<>();
        final boolean[] done = {false};
        // The callback may be answered more than once. Only a non-empty list with no null entries
        // is taken, and the list is cleared first so that a later full answer replaces an earlier
        // one. An answer that carries an error or an empty list never sets done, so the wait below
        // then times out.
        sure.suppliesForPrinter(printerSku, new com.dalmelia.util.Callback<List<CatalogSupply>>() {
            @Override public void done(List<CatalogSupply> result, Exception error) {
                if (result != null && !result.isEmpty() && !result.contains(null)) {
                    supplies.clear();
                    supplies.addAll(result);
                    done[0] = true;
                }
            }
        });
        waitUntil(() -> done[0]);
        // Built from the list the wait above filled, so it reflects every fetched cartridge; each
        // addColorToCart call below receives it.
        CompatibleSupplies comps = CompatibleSupplies.from(RuntimeEnvironment.getApplication(), printerSku, supplies);
        IShoppingService shopping = AppServices.i().getShoppingService();
        for (CatalogSupply.Color color : colors) {
            shopping.addColorToCart(printerSku, color, comps);
        }
    }

    private ShoppingCartActivity openCart() throws InterruptedException {
        // setup() takes the screen through create, start and resume before any loading is waited
        // on.
        mController = Robolectric.buildActivity(ShoppingCartActivity.class).setup();
        final ShoppingCartActivity activity = mController.get();
        // Loading ends in one of three ways: the total is filled, the dealer-fetch error popup is
        // shown, or the screen finishes, as it does when no reseller carries the cartridges.
        // Waiting on any of them lets each test assert its own ending.
        waitUntil(() -> total(activity).length() > 0
                || unableToFetchShown(activity) || activity.isFinishing());
        return activity;
    }

    /**
     * Looks for the dealer-fetch error popup among the support fragments by type, whatever its
     * tag.
     */
    private static boolean unableToFetchShown(ShoppingCartActivity activity) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof UnableFetchDealerPopupFragment) return true;
        }
        return false;
    }

    private static String total(ShoppingCartActivity activity) {
        // Rows have price fields too; the total is the summary's.
        return ((TextView) activity.findViewById(R.id.summary_layout).findViewById(R.id.price)).getText().toString();
    }

    /** The quantity fields of the cart rows, in order. */
    private static List<TextView> quantities(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    /**
     * Depth-first in child order, so rows come out top to bottom; a quantity view is treated as a
     * leaf and its children are not searched.
     */
    private static void collect(View v, List<TextView> found) {
        if (v.getId() == R.id.quantity) {
            found.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    @Test
    public void twoCartridgesFromSeveralResellersAndAQuantityChangeUpdateTheTotal() throws Exception {
        cart(PRINTER, CatalogSupply.Color.BLACK, CatalogSupply.Color.TRI_COLOR);
        ShoppingCartActivity activity = openCart();
        // Every reseller with an offer for the cartridges gets a logo to choose it by.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.seller_logo_layout)).getChildCount());
        // The first reseller's prices: 14.99 + 18.99.
        assertEquals("33.98", total(activity));
        List<TextView> rows = quantities(activity.findViewById(R.id.cartridge_list));
        assertEquals(2, rows.size());
        // Tapping the first row's quantity opens the number-picker dialog that getLatestDialog
        // returns.
        rows.get(0).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the update posted to the main looper before the total is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A quantity of 2 for the black row adds a second 14.99: 33.98 + 14.99 = 48.97.
        assertEquals("48.97", total(activity));
    }

    /** The names shown in the cart rows, in order. */
    private static List<String> rowNames(ShoppingCartActivity activity) {
        List<String> names = new ArrayList<>();
        for (TextView q : quantities(activity.findViewById(R.id.cartridge_list))) {
            // Each name is looked up under the quantity field's parent, so a row's name and
            // quantity must share one parent view.
            names.add(((TextView) ((View) q.getParent()).findViewById(R.id.printer_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void preferredResellerAndCartridgeAreStoredAndUsedNextTime() throws Exception {
        cart(PRINTER, CatalogSupply.Color.BLACK, CatalogSupply.Color.TRI_COLOR);
        ShoppingCartActivity first = openCart();
        // The save-preference popup of a purchase, answered yes.
        PreferredResellerPopupFragment.newInstance("Paper Planet", "R200").show(first.getSupportFragmentManager(), "pref");
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping yes saves R200 as the preferred reseller id, which is checked once the screen is
        // destroyed.
        first.getSupportFragmentManager().findFragmentByTag("pref").getView().findViewById(R.id.yes_button).performClick();
        // The cartridge preference popup, high yield chosen, saved as its callers save it.
        com.hp.esupplies.settings.fragments.PreferredCartridgePopupFragment cartridges =
                new com.hp.esupplies.settings.fragments.PreferredCartridgePopupFragment();
        cartridges.show(first.getSupportFragmentManager(), "cartridges");
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.RadioButton) cartridges.getView().findViewById(R.id.radio2)).setChecked(true);
        // Stores 1 for high yield and 0 otherwise.
        AppServices.i().getLocalPreferenceManager().setCartridgePreferences(cartridges.isHighSelected() ? 1 : 0);
        // Destroyed here so that the next openCart reads the saved preferences afresh; the
        // controller field then holds only the second screen.
        mController.pause().stop().destroy();

        assertEquals("R200", AppServices.i().getLocalPreferenceManager().getPreferredResellerId());
        ShoppingCartActivity next = openCart();
        // The preferred store stands alone instead of the row of logos.
        assertEquals(View.VISIBLE, next.findViewById(R.id.seller_prefer_logo_layout).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.seller_logo_scroll).getVisibility());
        // High yield puts the 61XL first for black; Paper Planet has none, so only its
        // tri-color counts.
        assertTrue(rowNames(next).toString(), rowNames(next).get(0).contains("61XL"));
        assertEquals("19.49", total(next));
    }

    @Test
    public void sharingTheCartComposesAMailWithTheItems() throws Exception {
        cart(PRINTER, CatalogSupply.Color.BLACK, CatalogSupply.Color.TRI_COLOR);
        final ShoppingCartActivity activity = openCart();
        // Clicks the share item through the activity's options menu.
        shadowOf(activity).clickMenuItem(R.id.menuShareCart);
        final Intent[] chooser = new Intent[1];
        // Other screens the app starts (its locale check restarts at the splash) are passed over.
        waitUntil(() -> {
            // Each pass drains every started intent and keeps the last chooser seen, so the
            // screens started before it cannot end the wait early.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            }
            return chooser[0] != null;
        });
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("HP 61 Black Original Ink Cartridge"));
        assertTrue(body, body.contains("HP 61 Tri-color Original Ink Cartridge"));
        // 33.98 is the same first-reseller total that the screen shows for these two cartridges.
        assertTrue(body, body.contains("33.98"));
    }

    @Test
    public void tappingAnOptionOnTheCartridgeScreenReturnsIt() throws Exception {
        cart(PRINTER, CatalogSupply.Color.BLACK);
        ShoppingCartActivity activity = openCart();
        // Only black is in the cart, so the first card that findViewById returns is the only row.
        activity.findViewById(R.id.cartridge_list).findViewById(R.id.cartridge_card_layout).performClick();
        Intent options = shadowOf(activity).getNextStartedActivity();
        // Skips other started screens until the cartridge screen's intent comes up.
        while (!CartridgeActivity.class.getName().equals(options.getComponent().getClassName())) {
            options = shadowOf(activity).getNextStartedActivity();
        }
        // Built from that intent, so the cartridge screen receives whatever the cart passed to it.
        CartridgeActivity screen = Robolectric.buildActivity(CartridgeActivity.class, options).setup().get();
        ((GridView) screen.findViewById(R.id.cartridge_view)).performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("CH563WN", shadowOf(screen).getResultIntent().getStringExtra(CartridgeActivity.CARTRIDGE_SKU));
    }

    @Test
    public void cartridgesNoResellerCarriesShowTheNoResellerMessage() throws Exception {
        // The Officejet's 920 cartridges are in no reseller's list.
        cart("CN555A", CatalogSupply.Color.BLACK);
        ShoppingCartActivity activity = openCart();
        // The latest toast holds the no-reseller message, and the screen finishes instead of
        // showing a cart.
        assertEquals(activity.getString(R.string.shopping_cart_no_reseller), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aResellerPickedFromTheProfilesListIsTheOneTheCartOpensOnAndItsPopupChangesIt() throws Exception {
        cart(PRINTER, CatalogSupply.Color.BLACK, CatalogSupply.Color.CYAN);
        ShoppingCartActivity first = openCart();
        // The list that Settings offers a guest, who holds no loyalty key; the choice saved as Settings saves it.
        first.showDialogFragment(new SelectPreferredReSellerPopupFragment());
        TestSupport.pickReseller(first, "Paper Planet");
        // Destroyed so that the next screen reads the saved choice.
        mController.pause().stop().destroy();

        ShoppingCartActivity next = openCart();
        Button buy = next.findViewById(R.id.buy_button);
        assertEquals("Buy from Paper Planet", buy.getText().toString());
        // Tapping the lone preferred logo reopens the reseller list, and a new pick relabels the
        // buy button at once, without reopening the screen.
        next.findViewById(R.id.seller_prefer_logo_layout).performClick();
        TestSupport.pickReseller(next, "Inkwell Supply");
        assertEquals("Buy from Inkwell Supply", buy.getText().toString());
    }

    @Test
    public void anExpressUserShopsAtTheResellerTheInvitationCodeEnrolledWith() throws Exception {
        cart(PRINTER, CatalogSupply.Color.BLACK, CatalogSupply.Color.CYAN);
        // The user's enrollment comes from verifying an invitation code, and the user is saved
        // synchronously so that the screen opened next finds it.
        User user = new User();
        user.setUsername("bo@example.com");
        user.setExpressLiteEnrollment(await(EnrollmentLiteService.i().verifyResellerCode("PAPERPAL7")));
        AppServices.i().getUserService().saveSync(user);
        ShoppingCartActivity activity = openCart();
        // The enrolled reseller names the buy button even though no preference was saved.
        assertEquals("Buy from Paper Planet", ((Button) activity.findViewById(R.id.buy_button)).getText().toString());
    }
}
