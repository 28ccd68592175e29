/*
 * Shows a popup saying the dealer list could not be fetched. It offers only an OK button, and
 * pressing OK dismisses the popup and finishes the host activity.
 */
package com.hp.esupplies.shopping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmelia.util.Callback;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;

public class UnableFetchDealerPopupFragment extends PopupFragment {
    public UnableFetchDealerPopupFragment() {
        super(false, true, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.unable_fetch_dealer));

        setYes(getString(R.string.ok),new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                result.dismiss();
                // Finishing the activity closes the screen that needed the dealers, not just the
                // popup.
                getActivity().finish();
            }
        });

    }

    @Override
    protected View onCreatePopupContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreatePopupContent(inflater, container, savedInstanceState);
        mYesButton.setBackgroundResource(R.drawable.bg_hp_button_primary);
        // Hides the second button, so OK is the only way to answer.
        mNoButton.setVisibility(View.GONE);
        return v;
    }
}
