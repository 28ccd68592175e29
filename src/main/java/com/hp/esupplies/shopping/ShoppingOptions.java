/*
 * Holds a reseller's parsed dealers and shopping infos and maps each selected printer colour to a
 * ranked list of matching infos. processShoppingInfoNew makes one PrinterColor per printer and
 * colour, attaches its compatible supplies from the service, and keeps it only if rebuildFor finds
 * a matching info that has offers. The head of each list is the current choice, and
 * setSelectedOptionFor reorders it. Positions in the accessors index mOrdered. Offers are chosen
 * by matching their seller ID with the selected dealer, which defaults to the first dealer.
 */
package com.hp.esupplies.shopping;

import android.text.TextUtils;

import com.dalmelia.util.L;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.reseller.ResellerInfoAware;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShoppingOptions {
    private static final L sLog = new L("ShoppingOptions", 2);
    private static final L sOfferLog = new L("ShoppingOptions", 6);
    private static final L sRebLog = new L("Rebuild", 3);

    /**
     * Never null; the constructor throws NullPointerException otherwise.
     */
    private final Currency fDefaultCurrency;

    /**
     * Copied into unmodifiable lists at construction, so later changes to the source lists are not
     * seen here.
     */
    private final List<CIDealer> mCIDealers;
    private final List<HPShoppingInfo> mMasterShoppingInfos;

    private final int mUserPreference;

    private String mSelectedDealerID;

    private List<PrinterColor> mOrdered = new ArrayList<PrinterColor>();
    /**
     * Lookups depend on PrinterColor's equality, since the same key object or an equal one must be
     * used to find a row's list.
     */
    private HashMap<PrinterColor, LinkedList<HPShoppingInfo>> mOptionsForSelection = new HashMap<PrinterColor, LinkedList<HPShoppingInfo>>();

    @Deprecated
    public String getCurrencySymbol() {
        return getCurrency().getSymbol();
    }

    public Currency getCurrency() {
        return fDefaultCurrency;
    }

    public static void dumpShoppingInfo(Deque<HPShoppingInfo> shoppingInfos) {
        sLog.i("--- HP ShoppingInfo ---");
        for (HPShoppingInfo shoppingInfo : shoppingInfos) {
            sLog.i("Price: " + shoppingInfo.getBestPrice() + ", Assoc" + shoppingInfo.relatedSupply());
            sLog.i("--> Start Offers");
            for (HPShoppingOffer o : shoppingInfo.getOffers()) {
                sLog.i("Offer " + o);
            }
            sLog.i("--> End Offers");
        }
        sLog.i("-----------------------");
    }


    public ShoppingOptions(ResellerInfoAware shoppingInfo, int userPref, Currency aDefaultCurrency) {
        if (aDefaultCurrency == null) {
            throw new NullPointerException();
        }
        fDefaultCurrency = aDefaultCurrency;

        mCIDealers = Collections.unmodifiableList(new ArrayList<CIDealer>(shoppingInfo.getParsedDealerInfo()));
        mMasterShoppingInfos = Collections.unmodifiableList(new ArrayList<HPShoppingInfo>(shoppingInfo.getParsedShoppingInfos()));
        L.D(this, "Shopping info length is " + mMasterShoppingInfos.size());
        mSelectedDealerID = null;

        // With no dealers the selected ID stays null, so getSelectedOfferFor returns null for
        // every row.
        if (!mCIDealers.isEmpty()) {
            mSelectedDealerID = mCIDealers.get(0).getDealerID();
        }

        mUserPreference = userPref;
    }


    public void setSelectedDealerID(String selectedDealerID) {
        mSelectedDealerID = selectedDealerID;
    }

    public List<CIDealer> getDealers() {
        return mCIDealers;
    }


    public void dump() {
        sLog.i("DUMP");

        for (Map.Entry<PrinterColor, LinkedList<HPShoppingInfo>> entry : mOptionsForSelection.entrySet()) {
            sLog.i("---");
            sLog.i("PC: " + entry.getKey());
            sLog.i("-");
            dumpShoppingInfo(entry.getValue());
            sLog.i("---");
        }

        sLog.i("END DUMP");
    }

    /**
     * Throws for an out-of-range pos, unlike getPrinterColor, which returns null.
     */
    public PrinterColor getKeyFor(int pos) {
        return mOrdered.get(pos);
    }

    public HPShoppingInfo getSelectedShoppingOptionFor(int pos) {
        PrinterColor pc = mOrdered.get(pos);
        // The first element is the selected option; null when the row has no list or an empty one.
        return ((getShoppingOptionsFor(pos) == null) || (getShoppingOptionsFor(pos).isEmpty())) ? null : getShoppingOptionsFor(pos).get(0);
    }

    public LinkedList<HPShoppingInfo> getShoppingOptionsFor(int pos) {
        PrinterColor pc = mOrdered.get(pos);
        return mOptionsForSelection.get(pc);
    }

    /**
     * Returns the first offer of the selected info whose seller ID equals the selected dealer; for
     * example, offers from sellers A and B with dealer B gives B's offer, and dealer C gives null.
     */
    public HPShoppingOffer getSelectedOfferFor(int pos) {
        HPShoppingInfo selectedInfo = getSelectedShoppingOptionFor(pos);
        if (selectedInfo == null) {
            return null;
        } else {
            if (!TextUtils.isEmpty(mSelectedDealerID)) {
                for (HPShoppingOffer candidateOffer : selectedInfo.getOffers()) {
                    if (candidateOffer.getSellerID().equals(mSelectedDealerID)) {
                        return candidateOffer;
                    }
                }
            }
            return null;
        }
    }

    public int getCount() {
        return mOrdered.size();
    }

    public PrinterColor getPrinterColor(int pos) {
        return (pos < mOrdered.size()) ? mOrdered.get(pos) : null;
    }

    /**
     * Visits colours, then their compatible supplies, then master infos in order, and adds each
     * related info once. Only a non-empty result is stored; otherwise any earlier entry for pc is
     * left unchanged.
     */
    public boolean rebuildFor(PrinterColor pc) {
        CompatibleSupplies comps = pc.comps;

        sRebLog.i("-- for " + pc + " for comps " + pc.comps);

        LinkedList<HPShoppingInfo> matchingInfos = new LinkedList<HPShoppingInfo>();

        for (CatalogSupply.Color c : pc.color) {
            sRebLog.i("color " + c);
            List<CatalogSupply> supplies = comps.suppliesForColor(c);
            sRebLog.i("compatible Sup " + supplies);

            for (CatalogSupply cs : supplies) {
                sRebLog.i("compatible Sup " + cs.name());

                for (HPShoppingInfo shoppingInfo : mMasterShoppingInfos) {
                    sRebLog.i("master  " + shoppingInfo);
                    // Infos without offers are skipped so a row never selects an info that has
                    // nothing to buy.
                    if (shoppingInfo.getOffers().size() == 0) {
                        sRebLog.i("no offers, removing " + shoppingInfo);
                        continue;
                    }

                    if (shoppingInfo.isRelated(cs)) {
                        // assoc records the matched supply on the info, which the list view later
                        // reads through relatedSupply.
                        shoppingInfo.assoc(cs);
                        if (!matchingInfos.contains(shoppingInfo)) {
                            matchingInfos.add(shoppingInfo);
                            sRebLog.i("ADDING  " + shoppingInfo);
                        }
                    }
                }
            }
        }

        if (matchingInfos.size() > 0) {
            mOptionsForSelection.put(pc, matchingInfos);
            return true;
        }

        return false;
    }


    public void processShoppingInfoNew(IShoppingService serv, HashMap<String, List<CatalogSupply.Color>> selectedColorForPrinter) {
        sOfferLog.i("User Preference is " + mUserPreference);
        // Only mOrdered is reset; entries in mOptionsForSelection from earlier runs remain.
        mOrdered.clear();

        // Populate the ordered list of init print-color
        for (String printerId : selectedColorForPrinter.keySet()) {
            List<CatalogSupply.Color> colors = selectedColorForPrinter.get(printerId);

            for (CatalogSupply.Color color : colors) {
                PrinterColor pc = new PrinterColor(printerId, Arrays.asList(new CatalogSupply.Color[] {color}));
                CompatibleSupplies comps = serv.getCompatibleForPrinterWithId(pc.printerId);
                pc.comps = comps;
                if (rebuildFor(pc)) {
                    mOrdered.add(pc);
                    // rebuildFor returned true, so the list is non-empty and its head is non-null;
                    // its part number becomes the SKU colour that ShoppingListViewCreator uses to
                    // match earlier quantities.
                    pc.setSkuColor(getSelectedShoppingOptionFor(mOrdered.indexOf(pc)).getPartNumber());

                }
            }
        }

        dump();
    }

    /**
     * Moves the chosen info to the head so it becomes the selection; result indexes the list
     * before the move, e.g. [A, B, C] with result 2 becomes [C, A, B]. info and infos are the same
     * list.
     */
    public void setSelectedOptionFor(int currentIndex, int result) {

        PrinterColor pc = mOrdered.get(currentIndex);
        PrinterColor newpc = pc;
        List<HPShoppingInfo> info  = getShoppingOptionsFor(currentIndex);
        HPShoppingInfo newSel= info.get(result);

        LinkedList<HPShoppingInfo> infos = mOptionsForSelection.get(newpc);
        infos.remove(newSel);
        infos.push(newSel);

    }
}
