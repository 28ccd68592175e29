/*
 * Fills the shopping cart for every network-backed printer with low supplies, then opens
 * ShoppingCartActivity. prepareShoppingCartForLowSuppliesPrinter loads the curated printer list.
 * The observer's onNext keeps only network-backed printers in mCurateds, and onCompleted asks the
 * supply service for each one's compatible supplies. Each answer goes through processPrinter,
 * which adds the low colors to the cart and removes that printer from mCurateds. mCurateds
 * therefore doubles as the list of pending printers, and the cart screen opens once it is empty.
 */
package com.hp.esupplies.shopping;

import android.content.Context;
import android.content.Intent;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.dalmelia.util.Lists;
import com.dalmelia.util.Predicate;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.printers.InkToCartridgeMatcher;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;

public class NotificationToCartHelper {
    private static NotificationToCartHelper mInstance;
    private Context mCtx;
    private List<CuratedPrinter> mCurateds = new ArrayList<CuratedPrinter>();
    private NotificationToCartHelper(Context context) {

        mCtx = context.getApplicationContext();
    }

    /**
     * Lazily created singleton. The application context of the context passed on the first call is
     * kept for its lifetime and is used to start ShoppingCartActivity.
     */
    public static NotificationToCartHelper i(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationToCartHelper(context);
        }
        return mInstance;
    }
    private void loadCuratedList() {
        // Clearing first keeps printers left from an earlier run from counting as pending; onNext
        // then replaces the list.
        mCurateds.clear();
        AppServices.i().getCuratedPrinterList().load().subscribe(mCuratedListObserver);
    }
    private void notifyCuratedLoaded() {
        L.I("notifyCuratedLoaded()");

        for (CuratedPrinter cp : mCurateds) {
            if (!cp.isNetworkBacked()) {
                L.E("found a non network printer! Shouldn't be here. Skipping...");
                continue;
            }

            // Each request gets its own ModifiedCallback, so the asynchronous reply can be matched
            // back to its printer.
            AppServices.i().getSureService().suppliesForPrinter(cp.getPartNumber(), new ModifiedCallback(cp));
        }
    }
    private void processPrinter(CuratedPrinter cp, List<CatalogSupply> result) {
        IShoppingService ss = AppServices.i().getShoppingService();
        CompatibleSupplies comps = CompatibleSupplies.from(mCtx, cp.getId(), result);
        L.D("Compatible supply " + comps);
        for (SupplyLevelInfo supplyLevelInfo : cp.getLastSuppliesState().getLevelsInfo()) {
            // A level counts as low at or below 0.2: a reading of 0.2 or 0.15 adds its color,
            // while 0.25 does not. The cart color is mapped from the level info through
            // InkToCartridgeMatcher.forInkColor.
            if (supplyLevelInfo.getPercentage() <= .2f) {
                ss.addColorToCart(cp.getPartNumber(),
                        InkToCartridgeMatcher.forInkColor(supplyLevelInfo),
                        comps);
            }
        }
        mCurateds.remove(cp);

        // The activity starts only after the last pending printer is processed.
        // FLAG_ACTIVITY_NEW_TASK is required because mCtx is the application context, not an
        // Activity. If no network-backed printer was loaded, no request is made and this point is
        // never reached.
        if(mCurateds.size() == 0) {
            hideLoading();
            Intent i = new Intent(mCtx, ShoppingCartActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mCtx.startActivity(i);
        }
    }
    public void prepareShoppingCartForLowSuppliesPrinter() {
        showLoading();
        loadCuratedList();
    }




    private class ModifiedCallback implements Callback<List<CatalogSupply>> {
        private final CuratedPrinter mCp;

        ModifiedCallback(CuratedPrinter cp) {
            mCp = cp;
        }

        @Override
        public void done(List<CatalogSupply> result, Exception error) {
            L.D("supplies list " + result + "   error " + error + " cp " + mCp);
            processPrinter(mCp, result);
        }
    }

    private Observer<List<CuratedPrinter>> mCuratedListObserver = new Observer<List<CuratedPrinter>>() {
        @Override
        public void onCompleted() {
            L.I("CuratedPrinter list is loaded");
            notifyCuratedLoaded();
        }

        @Override
        public void onError(Throwable e) {
            // On error no printer is processed and the cart screen is not opened.
            L.E("CuratedPrinter list failed to load " + e);
            hideLoading();
        }

        @Override
        public void onNext(final List<CuratedPrinter> networkPrinter) {
            // A second onNext call would replace the printers kept from the first.
            mCurateds = Lists.pour(Lists.filter(networkPrinter, new Predicate<CuratedPrinter>() {
                @Override public boolean apply(CuratedPrinter unit) {
                    return unit.isNetworkBacked();
                }
            }));
        }
    };
    private void showLoading() {
    }
    private void hideLoading() {
    }
}
