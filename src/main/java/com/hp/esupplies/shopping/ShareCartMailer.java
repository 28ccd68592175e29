/*
 * Builds a share-by-email message for the shopping options the user has selected and opens the
 * system chooser to send it. shareExpressOrder builds the mail at once from an order number and
 * amounts the caller supplies. shareCartridge first loads the selected offers into the shared
 * shopping service and asks it to resolve a cart URL. The answer comes back through
 * shareShoppingCart, which builds the mail with that URL as a link. Both paths read the same
 * ShoppingOptions and ShoppingListViewCreator, and isShareCancel carries a cancel from the loading
 * popup to the asynchronous answer.
 */
package com.hp.esupplies.shopping;

import android.content.Intent;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Toast;

import com.dalmelia.util.BaseActivity;
import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.shoppingCart.ISuppliesOrder;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;
import com.hp.esupplies.util.UIUtils;

public class ShareCartMailer {
    /**
     * Closes the message body, and also follows the linked seller header when a cart URL is
     * present.
     */
    private static final String SUPPLIES_ORDER_DIVIDER = "---------------------\n";
    /**
     * Loading popup kept in a field so that the asynchronous callback can dismiss the same
     * instance that shareCartridge showed.
     */
    private final PopupFragment mShareShoppingCartLoading = new PopupFragment(true, false);
    private L sLog = new L(ShareCartMailer.class.getSimpleName(), 3);
    private BaseActivity mContext;
    private Handler mHandler;
    /**
     * Set by the popup's cancel callback and reset at the start of each share, so a result that
     * arrives after a cancel is dropped.
     */
    private boolean isShareCancel = false;
    private ShoppingOptions mShoppingOptions;
    private ShoppingListViewCreator mShoppingAdapter;

    public ShareCartMailer(BaseActivity ctx, ShoppingOptions shoppingOptions,
            ShoppingListViewCreator shoppingAdapter) {
        this.mContext = ctx;
        this.mHandler = new Handler();
        mShoppingOptions = shoppingOptions;
        mShoppingAdapter = shoppingAdapter;
    }

    /**
     * Passes a null URL, so the body takes the tax, subtotal and final-amount branch instead of a
     * linked total.
     */
    public void shareExpressOrder(String orderNumber, String finalAmt, String taxAmt,
            String taxDescription) {
        sLog.d("shareExpressOrder ");
        Intent shareIntent = createShoppingCartMailIntent(orderNumber, finalAmt,
                taxAmt, null, taxDescription);
        if (shareIntent != null) {
            mContext.startActivity(Intent.createChooser(shareIntent,
                    mContext.getString(R.string.select_option)));
        }
    }

    /**
     * Collects every row with a selected offer into the shared order, then shares only if the
     * priced total is positive; otherwise it shows the empty-cart toast.
     */
    public void shareCartridge() {
        sLog.d("Share Cartridge ");
        IShoppingService aShoppingCart = AppServices.i().getShoppingService();
        // Clears earlier lines so the order holds only the current selection before the URL is
        // resolved.
        aShoppingCart.resetOrder();
        int totalColor = 0;

        for (int i = 0; i < mShoppingOptions.getCount(); i++) {
            HPShoppingInfo hpsi = mShoppingOptions.getSelectedShoppingOptionFor(i);
            HPShoppingOffer offer = mShoppingOptions.getSelectedOfferFor(i);
            int quantity = mShoppingAdapter.getSelectedQuantity(i);
            // Rows with no selected offer are skipped, but a row whose quantity is 0 is still
            // added to the order.
            if (offer != null) {
                // Used only to decide whether anything is priced; for example, two rows with
                // quantity 0 leave it at 0 and nothing is shared.
                totalColor += offer.getPrice() * quantity;
                aShoppingCart.addOrder(hpsi, offer, quantity);
            }
        }
        sLog.d("Share Cartridge total " + totalColor);
        if (totalColor > 0) {
            isShareCancel = false;
            mShareShoppingCartLoading.setTitle(mContext.getString(R.string.share_cart_text));
            mShareShoppingCartLoading.setCancel(new Callback<PopupFragment>() {
                @Override
                public void done(PopupFragment result, Exception error) {
                    isShareCancel = true;

                }
            });
            mContext.showDialogFragment(mShareShoppingCartLoading);
            // Hands off to the shopping service; the mail is built later in shareShoppingCart, not
            // here.
            aShoppingCart.resolveShoppingURI(shareShoppingCart);
        } else {
            Toast.makeText(mContext, R.string.cartridge_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the resolved order and builds the mail with its shipping URL, or shows a network
     * error when no order comes back.
     */
    private Callback<ISuppliesOrder> shareShoppingCart =
            new Callback<ISuppliesOrder>() {
                @Override
                public void done(final ISuppliesOrder aISuppliesOrder, Exception error) {
                    // Posted to the Handler made in the constructor, so dismissing the popup,
                    // showing toasts and starting the chooser all run on the thread that created
                    // this mailer.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismisses only while the popup is resumed, so an answer that arrives
                            // after the popup was closed skips the dismiss.
                            if (mShareShoppingCartLoading.isResumed()) {
                                mShareShoppingCartLoading.dismiss();
                            }
                            // After a cancel, no mail is built and no error is shown, even if the
                            // order resolved.
                            if (!isShareCancel) {
                                if (aISuppliesOrder != null) {
                                    sLog.d("Share Shopping Cart URL  :"
                                            + aISuppliesOrder.getShippingURL());
                                    Intent shareIntent = createShoppingCartMailIntent(null, null,
                                            null,
                                            aISuppliesOrder.getShippingURL(), null);
                                    if (shareIntent != null) {
                                        String title = mContext.getString(R.string.select_option);
                                        mContext.startActivity(Intent.createChooser(shareIntent,
                                                title));
                                    }
                                } else {
                                    sLog.d("Share Shopping Cart URL Call back Exception :"
                                            + error);
                                    Toast.makeText(mContext,
                                            R.string.network_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    });

                }
            };

    /**
     * Returns null only when the composed body is null; otherwise it returns a SEND intent with
     * the cart title as subject and the styled body as text.
     */
    private Intent createShoppingCartMailIntent(String orderNumber, String finalAmt,
            String taxAmt, String shoppingUrl, String taxLabel) {
        Intent emailIntent = null;
        Spanned intentBody = composeSpannedMessageBody(orderNumber, finalAmt, taxAmt, shoppingUrl,
                taxLabel);
        if (intentBody != null) {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The RFC 822 MIME type asks the chooser to offer mail apps.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    mContext.getString(R.string.shopping_cart_title));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, intentBody);
        }
        return emailIntent;
    }

    /**
     * Composes the body in this order: a seller header, optional order reference, one line per
     * selected item, then totals and a closing divider.
     */
    private Spanned composeSpannedMessageBody(String orderNumber, String finalAmt, String taxAmt,
            String ShippingUrl, String taxLabel) {
        int startIndex;
        int endIndex;
        SpannableStringBuilder resultData = new SpannableStringBuilder();
        StringBuilder suppliesData = new StringBuilder();
        URLSpan urlSpan;
        double totalPrice = 0;
        boolean isSellerNameAdded = false;
        HPShoppingOffer offer;
        HPShoppingInfo info;
        int quantity;
        String currencySymbol = mShoppingOptions.getCurrencySymbol();
        for (int i = 0; i < mShoppingOptions.getCount(); i++) {
            info = mShoppingOptions.getSelectedShoppingOptionFor(i);
            offer = mShoppingOptions.getSelectedOfferFor(i);
            if (offer != null && info != null && info.getOffers() != null
                    && info.getOffers().size() > 0) {
                // The seller name comes only from the first row that qualifies; later rows add
                // item lines only.
                if (!isSellerNameAdded) {
                    startIndex = resultData.length();
                    resultData.append(offer.getSellerName()).append(" ")
                            .append(String.format("(%s)", UIUtils.getDisplayCountry()));
                    endIndex = resultData.length();
                    resultData.append("\n");
                    // The order reference goes into suppliesData before any item line, so it
                    // prints above the list.
                    if (orderNumber != null && !orderNumber.isEmpty()) {
                        suppliesData.append(mContext.getString(R.string.express_order_ref) + " "
                                + orderNumber);
                        suppliesData.append("\n\n");
                    }
                    if (ShippingUrl != null) {
                        urlSpan = new URLSpan(ShippingUrl);
                        // Links just the seller name and country; endIndex is taken before the
                        // newline, so the line break is not part of the link.
                        resultData.setSpan(urlSpan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        resultData.append(SUPPLIES_ORDER_DIVIDER).append("\n");
                    }
                    isSellerNameAdded = true;
                }
                quantity = mShoppingAdapter.getSelectedQuantity(i);
                totalPrice += offer.getPrice() * quantity;
                suppliesData.append(" - ").append(info.getName());
                // Each line reads " - name (qty x symbol price)" with the unit price, not the line
                // total; for example, quantity 2 at a unit price of 12.5 adds 25 to totalPrice but
                // shows that 12.5 formatted.
                suppliesData.append(String.format(" (%d x %s)",
                        mShoppingAdapter.getSelectedQuantity(i),
                        currencySymbol + " "
                                + UIUtils.formatPrice(mShoppingOptions
                                        .getSelectedOfferFor(i).getPrice())));
                suppliesData.append("\n\n");
            }
        }
        String priceFormat = mContext.getString(R.string.shopping_cart_total);

        // If no row qualified, the body holds only these blank lines, the totals with zero
        // subtotal, and the divider.
        resultData.append("\n\n");
        resultData.append(suppliesData);
        resultData.append("\n");
        // The cart-URL path shows a single locally computed total, while the express path shows
        // the tax and final amount the caller passed in.
        if (ShippingUrl != null) {
            resultData.append(String.format(priceFormat, currencySymbol + " "
                    + UIUtils.formatPrice(totalPrice)));
            resultData.append("\n");
        } else {
            // Falls back to the stock tax title when no label is given.
            resultData.append((taxLabel == null ? mContext.getString(R.string.exp_tax_title) :
                                        taxLabel) + " : " + taxAmt);
            resultData.append("\n");
            resultData.append(mContext.getString(R.string.exp_sub_title) + " : "
                    + UIUtils.formatPrice(totalPrice));
            resultData.append("\n");
            resultData.append(mContext.getString(R.string.ext_title) + " : " + finalAmt);
            resultData.append("\n");
        }
        resultData.append(SUPPLIES_ORDER_DIVIDER).append("\n");
        return resultData;
    }

}
