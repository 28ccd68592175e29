/*
 * A single-button popup about the preferred reseller. Its Yes button, labelled go_shopping, only
 * dismisses it, and the No button is hidden when the content is built.
 */
package com.hp.esupplies.shopping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmelia.util.Callback;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;

public class PreferredPopupFragment extends PopupFragment {

    public PreferredPopupFragment() {
        super(false, true, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.preferred_reseller_popup));

        setYes(getString(R.string.go_shopping), new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                result.dismiss();
            }
        });
    }

    @Override
    protected View onCreatePopupContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreatePopupContent(inflater, container, savedInstanceState);

        // Both buttons exist only after super.onCreatePopupContent, so restyling and hiding follow
        // that call.
        mYesButton.setBackgroundResource(R.drawable.bg_hp_button_primary);
        mNoButton.setVisibility(View.GONE);


        return v;
    }
}
