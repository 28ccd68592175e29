/*
 * Hosts the cartridge selection screen. intentForSelectingOptions builds the launching intent from
 * a printer color's shopping options, keeping only options that have offers. It packs their
 * supplies, best prices and availability into parallel extras, along with the current supply, the
 * key color, the currency symbol and the express flag. onCreate places a CartridgeFragment over
 * the content view, and the fragment reads those extras back. onNewIntent replaces the stored
 * intent, so getIntent returns the latest extras.
 */
package com.hp.esupplies.shopping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra keys below are shared with CartridgeFragment, which reads the same names.
 * CARTRIDGE_RESULT and CARTRIDGE_SKU name the result it returns.
 */
public class CartridgeActivity extends SureActivity {
    public static final String CARTRIDGE_PRICES = "cartridgePrices";
    public static final String CARTRIDGE_AVAILABLE = "cartridgeAvailable";
    public static final String CURRENCY_SYMBOL = "currencySymbol";
    public static final String RELATED_SUPPLIES = "relatedSupplies";
    public static final String CURRENT_SUPPLY = "currentSupply";
    public static final String KEY_COLOR = "keyColors";
    public static final String CARTRIDGE_RESULT = "cartridgeResult";
    public static final String CARTRIDGE_SKU = "cartridgeSku";
    public static final String IS_EXPRESS = "IS_EXPRESS";

    /**
     * Counts the options with an empty offer list, so the arrays built in
     * intentForSelectingOptions can be sized to the remaining options.
     */
    private static int countUnavailable(List<HPShoppingInfo> all_options) {
        int unavailable = 0;
        for (HPShoppingInfo temp_hp_shopping_info : all_options) {
            if (temp_hp_shopping_info.getOffers().size() == 0) {
                unavailable++;
            }
        }
        return unavailable;
    }

    public static Intent intentForSelectingOptions(final Context ctx, final ShoppingOptions shopping_opt, final int pos,
                                                   final ShoppingOptions last_shopping_options, boolean is_express) {
        // The current selection and key colors always come from last_shopping_options at pos, even
        // in express mode.
        final HPShoppingInfo selected = last_shopping_options.getSelectedShoppingOptionFor(pos);
        final List<CatalogSupply.Color> key_colors = last_shopping_options.getKeyFor(pos).color;
        final List<HPShoppingInfo> all_options;

        // In express mode, pos indexes last_shopping_options, so the matching entry in
        // shopping_opt is found by printer id and the name of the first color. If nothing matches,
        // curr_pos stays 0 and the first entry's options are used.
        if (is_express) {
            final PrinterColor last_pc = last_shopping_options.getKeyFor(pos);
            int curr_pos = 0;
            for (int i = 0; i < shopping_opt.getCount(); i++) {
                final PrinterColor pc = shopping_opt.getKeyFor(i);
                if (pc.printerId.equals(last_pc.printerId) && pc.color.get(0).name().equals(last_pc.color.get(0).name())) {
                    curr_pos = i;
                    break;
                }
            }
            all_options = shopping_opt.getShoppingOptionsFor(curr_pos);

        } else {
            all_options = shopping_opt.getShoppingOptionsFor(pos);
        }

        final int unavailable_offers = countUnavailable(all_options);
        // For example, 4 options where one has no offers give 3 entries in prices, available and
        // supplies.
        final int n_offers = all_options.size() - unavailable_offers;

        final ArrayList<CatalogSupply> supplies = new ArrayList<CatalogSupply>();
        final String[] prices = new String[n_offers];
        final boolean[] available = new boolean[n_offers];

        // j advances only for options with offers, so index j in prices and available lines up
        // with the same index in supplies.
        int j = 0;
        for (HPShoppingInfo temp_hp_shopping_info : all_options) {
            if (temp_hp_shopping_info.getOffers().size() != 0) {
                supplies.add(temp_hp_shopping_info.relatedSupply());
                prices[j] = temp_hp_shopping_info.getBestPrice() + "";
                // Availability is taken from the first offer only, and the price is the option's
                // best price turned into a string.
                available[j] = temp_hp_shopping_info.getOffers().get(0).isAvailable();
                j++;
            }
        }

        final String currency_symbol = shopping_opt.getCurrencySymbol();

        final Intent intent = new Intent(ctx, CartridgeActivity.class);
        intent.putExtra(CARTRIDGE_PRICES, prices);
        intent.putExtra(CURRENCY_SYMBOL, currency_symbol);
        intent.putExtra(CURRENT_SUPPLY, selected.relatedSupply());
        // Only the first key color is passed on, and the fragment uses it for the title color.
        intent.putExtra(KEY_COLOR, key_colors.get(0));
        intent.putExtra(CARTRIDGE_AVAILABLE, available);
        intent.putExtra(IS_EXPRESS, is_express);
        intent.putParcelableArrayListExtra(RELATED_SUPPLIES, supplies);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added on every onCreate, including recreation, and replace swaps out any
        // existing fragment in the content view.
        addCartridgeFragment();
        boolean is_express = false;
        if(getIntent().getExtras() != null) {
            is_express = getIntent().getExtras().getBoolean(IS_EXPRESS, false);
        }
        getServices().getUsageTracker().logShoppingSupplyList(is_express);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    private void addCartridgeFragment() {
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            CartridgeFragment hpCartridgeFragment = new CartridgeFragment();
            mFragmentTransaction.replace(android.R.id.content, hpCartridgeFragment);
            mFragmentTransaction.commit();
    }
}
