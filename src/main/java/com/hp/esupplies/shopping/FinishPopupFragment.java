/*
 * A popup shown when a purchase is finished, asking whether to save a preference for the seller
 * passed to newInstance. Yes finishes the host ShoppingCartActivity, or queues
 * PreferredResellerPopupFragment when the user is not express-lite and no preferred reseller is
 * stored. On either Yes path it then clears the carts and reports the completed purchase. No only
 * saves the current cart.
 */
package com.hp.esupplies.shopping;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;

public class FinishPopupFragment extends PopupFragment {
    private static final long LOADING_ADDED_DELAY = 80;
    private Handler mHandler = new Handler();

    public FinishPopupFragment() {
        super(false, true, 1);
    }

    /**
     * The values travel in the argument Bundle under the keys "name", "id" and
     * "isExpressLiteUser", which onCreate reads back. The framework restores them when it
     * recreates the fragment.
     */
    public static FinishPopupFragment newInstance(String name, String id, boolean isExpressLiteUser) {
        FinishPopupFragment f = new FinishPopupFragment();

        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("id", id);
        args.putBoolean("isExpressLiteUser", isExpressLiteUser);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String mSellerName = getArguments().getString("name");
        final String mSellerID = getArguments().getString("id");
        final boolean isExpressLiteUser = getArguments().getBoolean("isExpressLiteUser");

        setTitle(getString(R.string.save_preference, mSellerName));

        setYes(getString(R.string.yes), new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                result.dismiss();
                // The cast requires the host to be ShoppingCartActivity. The reference is taken
                // before the delayed task, so the Runnable keeps it.
                final ShoppingCartActivity act = (ShoppingCartActivity) getActivity();

                if (isExpressLiteUser) {
                    act.finish();
                } else {
                    /* no preferred reseller yet: offer to make the current reseller the preferred one */
                    if (TextUtils.isEmpty(getServices().getLocalPreferenceManager().getPreferredResellerId())) {
                        // The follow-up popup is posted on mHandler to run LOADING_ADDED_DELAY
                        // (80) ms later, so the cart clearing and purchaseCompleted below run
                        // before it appears. That popup finishes the activity itself on either
                        // answer.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PopupFragment newFragment = PreferredResellerPopupFragment.newInstance(mSellerName, mSellerID);
                                act.showDialogFragment(newFragment);
                            }
                        }, LOADING_ADDED_DELAY);
                    } else {
                        act.finish();
                    }
                }
                /*
                    Clear the shopping cart
                 */
                getServices().getShoppingService().clearCart();
                // clearCart is also called on the service from getShoppingService(true). Both
                // calls run on every Yes path, whether the activity was finished or the popup was
                // queued.
                getServices().getShoppingService(true).clearCart();

                act.purchaseCompleted();

                L.D(this, "Should show preferred reseller?");
            }
        });
        // No leaves the activity open and only persists the cart.
        setNo(getString(R.string.not_yet), new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                // save the cart
                getServices().getShoppingService().saveCart();
            }
        });
    }

    @Override
    protected View onCreatePopupContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreatePopupContent(inflater, container, savedInstanceState);

        // mYesButton is set up by super.onCreatePopupContent, so the restyling must follow that
        // call.
        mYesButton.setBackgroundResource(R.drawable.bg_hp_button_primary);

        return v;
    }
}
