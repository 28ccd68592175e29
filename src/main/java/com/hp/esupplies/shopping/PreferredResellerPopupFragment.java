/*
 * Asks whether the seller named in the arguments should become the preferred reseller. Yes stores
 * the seller id and name in local preferences and reports the new id to the user profile service.
 * Either answer then finishes the host activity, ending the flow that FinishPopupFragment hands
 * over when no preferred reseller is stored.
 */
package com.hp.esupplies.shopping;

import android.os.Bundle;

import com.dalmelia.util.Callback;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;

public class PreferredResellerPopupFragment extends PopupFragment {

    /**
     * A package-private factory: name and id go into the argument Bundle under "name" and "id",
     * which onCreate reads back after any recreation.
     */
    static PreferredResellerPopupFragment newInstance(String name, String id) {
        PreferredResellerPopupFragment f = new PreferredResellerPopupFragment();

        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("id", id);

        f.setArguments(args);
        return f;
    }

    public PreferredResellerPopupFragment() {
        super(false, true, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final String mSellerName = getArguments().getString("name");
        final String mSellerID = getArguments().getString("id");

        setTitle(getString(R.string.save_preference_alert, mSellerName));

        setYes(getString(R.string.yes), new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                // update local preferences
                getServices().getLocalPreferenceManager().setPreferredReseller(mSellerID, mSellerName);
                // notify the user profile service
                getServices().getUserProfileService().preferredResellerChanged(mSellerID);
                getActivity().finish();
            }
        });
        setNo(getString(R.string.not_yet), new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                getActivity().finish();
            }
        });
    }
}
