/*
 * Builds one cart row per selected printer colour for a ShoppingCartActivity, using a
 * ShoppingOptions and a quantity array indexed the same way. initShoppingAction rebuilds mQuantity
 * and mOrdered from the options. It carries over the quantity of any entry that matches a previous
 * order by first colour name, printer id and SKU colour. createView inflates a row, fills in
 * colour, name, price and stock state, and wires the quantity label to the QuantityPicker and the
 * row to CartridgeActivity. Picker results either update mQuantity and the PrinterColor and call
 * the activity's refreshLayout, or, on zero, remove the cartridge through the shopping service.
 */
package com.hp.esupplies.shopping;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.util.L;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.express.InvalidateOrderCallback;
import com.hp.esupplies.express.proto.Errors;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;
import com.hp.esupplies.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View is created inside ShoppingList Layout
 */
public class ShoppingListViewCreator {
    /**
     * Row position last sent to CartridgeActivity; set by displayCartridgeList and reused by
     * callbackCartridgesSelector so both launches report the same index.
     */
    public int mCurrentIndex = 0;
    private ShoppingCartActivity mContext;
    /**
     * Quantity per row, at the same index as the options' ordered list; initShoppingAction
     * replaces the whole array, so an array taken earlier from getSelectedQuantities no longer
     * changes.
     */
    private int[] mQuantity;
    private String mSellerID;

    private LayoutInflater mInflater;

    private ShoppingOptions mShoppingOptions;
    private final IShoppingService mShoppingService;
    private QuantityPicker mPicker;

    /**
     * When the constructor gets a non-null list, that very list is kept here and is cleared and
     * refilled by initShoppingAction, so the caller's list changes too.
     */
    private List<PrinterColor> mOrdered = new ArrayList<PrinterColor>();
    private View view;
    /**
     * When false, createView disables the row and the quantity label; it only affects views
     * created after setClickable is called.
     */
    private boolean isViewClick = true;

    public ShoppingListViewCreator(ShoppingCartActivity mContext, ShoppingOptions shoppingOptions, String sellerID, QuantityPicker quantity, IShoppingService shoppingService, List<PrinterColor> ordered) {
        this.mContext = mContext;
        mPicker = quantity;

        // Must be assigned before initShoppingAction runs, because that method reads mOrdered to
        // carry earlier quantities into the new rows.
        if (ordered != null) {
            mOrdered = ordered;
        }

        // Sets mShoppingOptions, which the dealer assignment below needs.
        initShoppingAction(shoppingOptions);

        mInflater = LayoutInflater.from(mContext);
        mSellerID = sellerID;
        mShoppingOptions.setSelectedDealerID(mSellerID);
        mShoppingService = shoppingService;
    }

    public List<PrinterColor> getOrdered() {
        return mOrdered;
    }

    public void updateShoppingOption(ShoppingOptions shoppingOptions) {
        initShoppingAction(shoppingOptions);
    }

    public String resellerId() {
        return mSellerID;
    }

    /**
     * Every row starts at quantity 1 and takes an earlier quantity only if a previous entry
     * matches. For example, with a previous order of black for printer P at 3 and new rows [P
     * black, P cyan], tempQuantity becomes [3, 1].
     */
    private void initShoppingAction(ShoppingOptions shoppingOptions) {
        mShoppingOptions = shoppingOptions;
        final int totalCount = shoppingOptions.getCount();
        final int[] tempQuantity = new int[totalCount];

        for (int i = 0, size = tempQuantity.length; i < size; i++) {
            tempQuantity[i] = 1;
        }

        if (mOrdered.size() > 0) {
            for (int i = 0, size = tempQuantity.length; i < size; i++) {
                tempQuantity[i] = 1;

                final PrinterColor pc = mShoppingOptions.getPrinterColor(i);

                for (int j = 0; j < mOrdered.size(); j++) {

                    // A match needs equal first colour name, printer id and SKU colour; if several
                    // previous entries match, the last one in the list wins.
                    if (mOrdered.get(j).color.get(0).name().equals(pc.color.get(0).name()) && mOrdered.get(j).printerId.equals(pc.printerId) && mOrdered.get(j).getSkuColor().equals(pc.getSkuColor())) {
                        tempQuantity[i] = mOrdered.get(j).getQuantity();
                        pc.setQuantity(tempQuantity[i]);
                    }
                }
            }
        }

        // Cleared only after matching, since the loop above reads the old contents; it is then
        // refilled with the options' own PrinterColor objects.
        mOrdered.clear();

        for (int i = 0; i < totalCount; i++) {
            final PrinterColor pc = mShoppingOptions.getPrinterColor(i);
            pc.setQuantity(tempQuantity[i]);
            mOrdered.add(pc);
        }

        mQuantity = tempQuantity;
    }

    /**
     * Ignored after clear() has set the options to null; otherwise refreshLayout redraws the rows,
     * and getSelectedOfferFor then picks offers for the new dealer.
     */
    public void setSellerID(String sellerID) {
        if (mShoppingOptions != null) {
            this.mSellerID = sellerID;
            mShoppingOptions.setSelectedDealerID(mSellerID);
            size();
            mContext.refreshLayout();
        }
    }

    public String getPrinterID(int index) {
        return mShoppingOptions.getKeyFor(index).printerId;
    }

    /**
     * Not bounds-checked: pos must be below the length of the current quantity array.
     */
    public int getSelectedQuantity(int pos) {
        return mQuantity[pos];
    }

    public int size() {
        if (mShoppingOptions == null) {
            return 0;
        }
        return mShoppingOptions.getCount();
    }

    public void setClickable(boolean mode) {
        this.isViewClick = mode;


    }

    /**
     * The picker opens at the row's current quantity, and the listener keeps pos, so the result
     * always applies to the row that was tapped.
     */
    private void displayPicker(final int pos) {

        mPicker.show(mQuantity[pos], new QuantityPicker.Listener() {

            @Override
            public void onQuantityPicked(int quantity) {
                // Removal goes only to the shopping service; mQuantity and mOrdered are not
                // touched here.
                if (quantity == 0) {// a zero quantity removes the cartridge
                    removeCartridge(pos);
                } else {
                    mQuantity[pos] = quantity;
                    mOrdered.get(pos).setQuantity(quantity);
                    mContext.refreshLayout();
                }
            }
        });
    }

    /**
     * Inflates a new view on every call with no recycling, and returns null for any pos at or
     * beyond size(), which includes every pos after clear().
     */
    public View createView(final int pos, ViewGroup parent) {
    	
        L.D("createView for pos " + pos);
        
        View localView;

        
        if (pos >= size()) {
            localView = null;
        } else {
            HPShoppingInfo selectedShoppingInfo = mShoppingOptions.getSelectedShoppingOptionFor(pos);
            localView = mInflater.inflate(R.layout.shopping_list, parent, false);

          
            ListItemHolder holder = new ListItemHolder();

            holder.cartridge_icon = (Dots) localView.findViewById(R.id.cartridge_icon);
            holder.colorName = (TextView) localView.findViewById(R.id.color_name);
            holder.printerName = (TextView) localView.findViewById(R.id.printer_name);
            holder.quantity = (TextView) localView.findViewById(R.id.quantity);
            holder.price = (TextView) localView.findViewById(R.id.price);
            holder.priceSymbol = (TextView) localView.findViewById(R.id.price_symbol);
            holder.priceInfo = (TextView) localView.findViewById(R.id.price_info);
            holder.borderLayout=(RelativeLayout)localView.findViewById(R.id.cartridge_card_layout);
            holder.stockInfo = (TextView) localView.findViewById(R.id.stock_info);
            localView.setTag(holder);

            // Null when no dealer is selected or no offer from the selected dealer exists.
            HPShoppingOffer hpShoppingOffer = mShoppingOptions.getSelectedOfferFor(pos);
            L.I("CURRENT OFFER " + hpShoppingOffer);

            if(selectedShoppingInfo != null)
            {
                CatalogSupply cs = selectedShoppingInfo.relatedSupply();

                if(cs != null)
                {
                    holder.colorName.setText(cs.getColorTitle(mContext));
                    String name = selectedShoppingInfo.relatedSupply() != null ? selectedShoppingInfo.relatedSupply().name() : selectedShoppingInfo.getName();
                    holder.printerName.setText(name);
                    holder.cartridge_icon.setForColors(cs.colors());
                    UIUtils.setBackgroundDrawableAndRetainPadding(holder.borderLayout, UIUtils.getDrawable(cs.colors()));
                }
            }
            else
            {
                holder.printerName.setText("-N/A-");
                UIUtils.setBackgroundDrawableAndRetainPadding(holder.borderLayout, UIUtils.getDrawable(CatalogSupply.Color.BLACK));
            }

            final String currencySymbol = mShoppingOptions.getCurrencySymbol();
            holder.priceSymbol.setText(currencySymbol);

            holder.quantity.setText("" + mQuantity[pos]);
            holder.quantity.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    displayPicker(pos);
                }
            });
            holder.quantity.setVisibility(View.VISIBLE);


            // Without an offer the price reads "-N/A-" and the quantity, price info and symbol are
            // hidden, so the quantity cannot be tapped.
            if(hpShoppingOffer != null) {

                String price = UIUtils.formatPrice(hpShoppingOffer.getPrice());
                holder.price.setText(price);
            } else {

                holder.price.setText("-N/A-");
                holder.quantity.setVisibility(View.INVISIBLE);
                holder.priceInfo.setVisibility(View.INVISIBLE);
                holder.priceSymbol.setVisibility(View.INVISIBLE);

            }

            localView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayCartridgeList(pos);
                }
            });
            // The row is reset to enabled first; the out-of-stock and non-clickable checks below
            // can then turn parts of it off.
            localView.setClickable(true);
            localView.setEnabled(true);
            holder.quantity.setClickable(true);
            holder.quantity.setEnabled(true);

            // Out of stock: the label shows 0 but mQuantity keeps its value, the quantity cannot
            // be changed, and the price text is greyed with the stock notice shown.
            if(hpShoppingOffer != null && !hpShoppingOffer.isAvailable()) {
                holder.quantity.setClickable(false);
                holder.quantity.setEnabled(false);

                holder.quantity.setText("0");
                holder.priceInfo.setTextColor(localView.getResources().getColor(R.color.choose_cartridge_subhead_bg_gray_light));
                holder.priceSymbol.setTextColor(localView.getResources().getColor(R.color.choose_cartridge_subhead_bg_gray_light));
                holder.price.setTextColor(localView.getResources().getColor(R.color.choose_cartridge_subhead_bg_gray_light));
                holder.stockInfo.setVisibility(View.VISIBLE);
                holder.priceInfo.setVisibility(View.VISIBLE);
                holder.priceSymbol.setVisibility(View.VISIBLE);

            }
            L.E("View Clickable value : "+isViewClick);
            // Runs last, so it overrides the states above; it also strips the quantity label's
            // compound drawables.
            if (!isViewClick) {
                L.E("View Clickable False Called");
                localView.setClickable(false);
                localView.setEnabled(false);
                holder.quantity.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.quantity.setClickable(false);
                holder.quantity.setEnabled(false);
            }
        }
        return localView;
    }

    /**
     * Only the first colour of the PrinterColor is sent for removal.
     */
    private void removeCartridge(int pos) {
        PrinterColor pc = mShoppingOptions.getPrinterColor(pos);
        mShoppingService.removeColorFromCart(pc.printerId, pc.color.get(0));
    }

    private class ListItemHolder {
        Dots cartridge_icon;
        TextView colorName;
        TextView printerName;
        TextView quantity;
        TextView price;
        TextView priceInfo;
        TextView priceSymbol;
        TextView stockInfo;
        RelativeLayout borderLayout;
    }


    public int[] getSelectedQuantities() {
        return mQuantity;
    }

    /**
     * Request code 100 identifies this launch in the activity's result handling; the current
     * options are passed both as the option source and as the second options argument.
     */
    private void displayCartridgeList(int pos) {
        mCurrentIndex = pos;
        Intent aboutToLaunch = CartridgeActivity.intentForSelectingOptions(mContext, mShoppingOptions, mCurrentIndex, mShoppingOptions, mContext.isExpressLiteExperience);
        mContext.startActivityForResult(aboutToLaunch, 100);
    }

    /**
     * Dismisses mLoadingPopup, then after 100 ms launches CartridgeActivity with the returned
     * options and mCurrentIndex; a null result launches nothing, and errors and error are not
     * read.
     */
    private InvalidateOrderCallback<ShoppingOptions> callbackCartridgesSelector = new InvalidateOrderCallback<ShoppingOptions>() {
        @Override
        public void done(final ShoppingOptions result, Errors errors, Exception error) {
            mContext.processDialoginPauseState(mLoadingPopup, 0);
            mContext.getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (result != null) {
                        Intent aboutToLaunch = CartridgeActivity.intentForSelectingOptions(mContext, result, mCurrentIndex, mShoppingOptions, mContext.isExpressLiteExperience);
                        mContext.startActivityForResult(aboutToLaunch, 100);
                    }
                }
            }, 100);
        }
    };

    /**
     * Declared after the callback, but the callback reads it only when done runs, by which point
     * construction has finished and this field is set.
     */
    private final PopupFragment mLoadingPopup = new PopupFragment(true, false);


    /**
     * After this, size() is 0, createView returns null and setSellerID does nothing, until
     * updateShoppingOption supplies new options.
     */
    public void clear() {
        mShoppingOptions = null;
        mContext.refreshLayout();
    }
}
