/*
 * Searches the catalog for supplies matching text the user types. The same text is queried first
 * as a SKU and then as a SelNo, and both result lists are merged into one map keyed by SKU.
 * performSearch invalidates any pending callback, resets the merged map and starts the SKU lookup,
 * whose callback always chains into the SelNo lookup. The SelNo callback either opens the details
 * activity with the merged list or shows an error dialog. mSearchCallback holds whichever request
 * is current, so cancelling the loading popup or starting a new search makes late results be
 * ignored.
 */
package com.hp.esupplies.supplysearch;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.util.BaseDrawerNavigationActivity;
import com.dalmelia.util.Callback;
import com.dalmelia.util.InvalidatableCallback;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.SupplySearchDetailsActivity;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.network.CatalogSupply;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows user to search for cartridges by SKU or SelNo
 */
public class SupplySearchFragment extends SureFragment {

    // Views
    private EditText mSelNoEditText;
    private View mErrorText;

    /**
     * One loading popup is reused for every search; its cancel action only marks the current
     * callback invalid and does not stop the request itself.
     */
    private final PopupFragment mLoadingPopup = new PopupFragment(true, false);

    /**
     * Reassigned at each stage of the SKU-then-SelNo chain, so markInvalid always reaches the
     * stage that is still pending.
     */
    private InvalidatableCallback<List<CatalogSupply>> mSearchCallback;

    private Button mFindButton;

    /**
     * Set in onAttach and cleared by the first onResume, so focus and keyboard setup run once per
     * attach rather than on every resume.
     */
    private boolean isFirstResume = false;

    /**
     * Keyed by SKU, so a supply returned by both lookups appears only once. Recreated at the start
     * of each search so results from an earlier search never leak into the next one.
     */
    private Map<String, CatalogSupply> mMergedSupplySearchResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.supply_search_fragment, null);
        // The shopping cart is emptied whenever the view is created, and again on every resume.
        getServices().getShoppingService(true).clearCart();

        mLoadingPopup.setTitle(getResources().getString(R.string.printer_qr_scan_searching));
        mLoadingPopup.setCancel(new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                if (mSearchCallback != null)
                    mSearchCallback.markInvalid();
            }
        });

        mSelNoEditText = (EditText) view.findViewById(R.id.cartridge_edittext);
        mErrorText = view.findViewById(R.id.error_text);

        mSelNoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The search action is reported as handled even when the trimmed text is
                    // empty; in that case nothing is searched.
                    if (mSelNoEditText.getText().toString().trim().length() > 0)
                        performSearch();
                    return true;
                }
                return false;
            }
        });

        mSelNoEditText.addTextChangedListener(new TextWatcher() {

            // Guards against re-entry: the setText call below fires this watcher again, and the
            // flag makes that nested call do nothing.
            boolean stop = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!stop) {
                    // Find is enabled only when the trimmed text is non-empty, so pressing it
                    // never starts a search for blank input.
                    mFindButton.setEnabled(mSelNoEditText.getText().toString().trim().length() > 0);
                    // Whitespace is stripped as soon as it is typed: for " ab" the field is reset
                    // to "ab" with the cursor at the end. This is why performSearch can read the
                    // text without trimming it.
                    if (!mSelNoEditText.getText().toString().equals(mSelNoEditText.getText().toString().trim())) {
                        stop = true;
                        mSelNoEditText.setText(mSelNoEditText.getText().toString().trim());
                        mSelNoEditText.setSelection(mSelNoEditText.getText().toString().length());
                        stop = false;
                    }
                }
            }
        });



        mFindButton = (Button) view.findViewById(R.id.find_cartridges_button);
        mFindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });
        return view;
    }

    private void performSearch() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the loading popup appears, whether or not a connection is
        // available.
        imm.hideSoftInputFromWindow(mSelNoEditText.getWindowToken(), 0);

        // check for a network connection
        if (ViewUtils.isConnectionAvailable(getActivity())) {
            mErrorText.setVisibility(View.GONE);
            final String sku = mSelNoEditText.getText().toString();
            showDialogFragment(mLoadingPopup);

            // The previous request is invalidated before the new chain starts, so its result
            // cannot mix into the new merged map.
            if (mSearchCallback != null) {
                mSearchCallback.markInvalid();
            }

            mMergedSupplySearchResults = new HashMap<String, CatalogSupply>();
            getSuppliesForSKU(sku);
        } else
            showDialogFragment(ViewUtils.getNetworkErrorPopUp(getActivity()));
    }

    private void getSuppliesForSKU(final String sku) {
        // The same text is queried first as a SKU, then as a SelNo. The SelNo lookup runs whatever
        // the SKU outcome, as long as this callback is valid and the fragment is attached.
        getServices().getSureService().suppliesForSKU(sku, mSearchCallback = new InvalidatableCallback<List<CatalogSupply>>() {
            @Override
            public void done(List<CatalogSupply> result, Exception error) {
                // isValid turns false after markInvalid and isAdded turns false once the fragment
                // is detached; in either case the SelNo stage is never started.
                if (isValid() && isAdded()) {
                    // An error and an empty result are both logged as incorrect, and the merged
                    // map stays empty; the chain continues either way.
                    if (error != null)  // some kind of error
                        getServices().getUsageTracker().logSearchForCartridgesIncorrect(sku);
                    else if (result != null && result.size() > 0) {
                        // The SKU results replace the empty map outright; the SelNo stage then
                        // adds its own results on top.
                        mMergedSupplySearchResults = listToMap(result);
                        getServices().getUsageTracker().logSearchForCartridgesSelect(sku);
                    } else    // no supplies
                        getServices().getUsageTracker().logSearchForCartridgesIncorrect(sku);

                    getSuppliesForSelNo(sku);
                }
                else {
                    // A stale or detached result ends the chain here.
                }
            }
        });
    }

    private void getSuppliesForSelNo(final String selNo) {
        getServices().getSureService().suppliesForSelNo(selNo, mSearchCallback = new InvalidatableCallback<List<CatalogSupply>>() {
            @Override
            public void done(List<CatalogSupply> result, Exception error) {
                // The loading indicator is removed before the validity check, so it closes even
                // for stale or detached results.
                removeLoadingIndicator();

                if (isValid() && isAdded()) {
                    if (error != null) {    // some kind of error

                        // If the SelNo lookup fails but the SKU lookup found supplies, the SKU
                        // results are still shown; the error dialog appears only when both lookups
                        // came back empty.
                        if (mMergedSupplySearchResults.size() > 0) {
                            getServices().getUsageTracker().logSearchForCartridgesIncorrect(selNo);
                            SupplySearchDetailsActivity.startNewActivity(
                                    mapToList(mMergedSupplySearchResults), selNo, getActivity());
                        } else {
                            // The network-problem toast is shown only when the error's cause is an
                            // UnknownHostException, meaning the host name could not be resolved;
                            // the error dialog follows in every case.
                            if (error.getCause() instanceof UnknownHostException && getActivity() != null)
                                Toast.makeText(getActivity(), getActivity().getString(R.string.supply_search_network_problem), Toast.LENGTH_LONG).show();

                            handleError();
                            getServices().getUsageTracker().logSearchForCartridgesIncorrect(selNo);
                        }
                    } else if (result != null && result.size() > 0) {
                        getServices().getUsageTracker().logSearchForCartridgesSelect(selNo);
                        // A SelNo entry with the same SKU as an SKU-lookup entry replaces it in
                        // the map.
                        mMergedSupplySearchResults.putAll(listToMap(result));
                        SupplySearchDetailsActivity.startNewActivity(
                                mapToList(mMergedSupplySearchResults), selNo, getActivity());
                    } else {
                        if (mMergedSupplySearchResults.size() > 0) {
                            getServices().getUsageTracker().logSearchForCartridgesIncorrect(selNo);
                            SupplySearchDetailsActivity.startNewActivity(
                                    mapToList(mMergedSupplySearchResults), selNo, getActivity());
                        } else {
                            handleError();
                            getServices().getUsageTracker().logSearchForCartridgesIncorrect(selNo);
                        }
                    }
                }
            }
        });
    }

    /**
     * If the list holds two supplies with the same sku(), the later one overwrites the earlier
     * one.
     */
    private Map<String, CatalogSupply> listToMap(List<CatalogSupply> list) {
        Map<String, CatalogSupply> map = new HashMap<String, CatalogSupply>();
        for (CatalogSupply cs : list) {
            map.put(cs.sku(), cs);
        }
        return map;
    }


    /**
     * The list follows HashMap iteration order, not the order the service returned.
     */
    private List<CatalogSupply> mapToList(Map<String, CatalogSupply> map) {
        return new ArrayList<CatalogSupply>(map.values());
    }

    // Handlers
    private void removeLoadingIndicator() {
        // Any exception from dismiss is swallowed, so removing the indicator never interrupts the
        // caller.
        if (mLoadingPopup != null && mLoadingPopup.isAdded()) {
            try {
                mLoadingPopup.dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    private void handleError() {
        // Instead of the inline error text, the error is reported through the dialog posted below,
        // while focus and the keyboard are put back on the field for correction.
        mErrorText.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSelNoEditText, InputMethodManager.SHOW_FORCED);
        mSelNoEditText.requestFocus();
        mSelNoEditText.selectAll();

        // This checks isVisible, whereas removeLoadingIndicator checks isAdded; both paths swallow
        // dismiss failures.
        if (mLoadingPopup != null && mLoadingPopup.isVisible()) {
            try {
                mLoadingPopup.dismiss();
            } catch (Exception ignore) {
            }
        }

        // The dialog is posted 20 ms later on this thread's looper rather than shown immediately,
        // which lets the loading popup dismissal above go first.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(getString(R.string.supply_search_error_text), getString(R.string.email_dismiss_button));
            }
        }, 20l);
    }

    /**
     * showDialog
     * <p/>
     * Creates and shows the alert dialog.
     *
     * @param message the message for the dialog
     * @param noButtonText the text of the dismiss button
     */
    public void showDialog(String message, String noButtonText) {

        PopupFragment errorPopup = new PopupFragment(false, true);
        errorPopup.setTitle(message);
        errorPopup.setDontShowYesButton();
        errorPopup.setNo(noButtonText, new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                result.dismiss();
                // Clearing the field also runs the text watcher, which disables the Find button
                // until new text is typed.
                mSelNoEditText.setText("");
            }
        });

        showDialogFragment(errorPopup);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isFirstResume = true;
    }

    @Override
    public void onResume() {

        super.onResume();

        // On every resume the cart is emptied and the loading popup is closed, both through
        // removeLoadingIndicator and by a direct dismiss attempt.
        getServices().getShoppingService(true).clearCart();
        removeLoadingIndicator();
        if (mLoadingPopup != null) {
            try {
                mLoadingPopup.dismiss();
            } catch (Exception ignore) {}
        }

        if (isFirstResume) {
            mSelNoEditText.requestFocus();
            mSelNoEditText.selectAll();

            // The keyboard is requested 100 ms later, and only if the fragment is still attached
            // and the drawer is closed; the cast requires the host activity to be a
            // BaseDrawerNavigationActivity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        if (!((BaseDrawerNavigationActivity) getActivity()).isDrawerOpen()) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mSelNoEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 100l);

            removeLoadingIndicator();
            isFirstResume = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle aSavedInstanceState) {
        super.onActivityCreated(aSavedInstanceState);
        // The search screen is logged once for each time the host activity is created, not on
        // every resume.
        getServices().getUsageTracker().logSearchForCartridges();
    }
}
