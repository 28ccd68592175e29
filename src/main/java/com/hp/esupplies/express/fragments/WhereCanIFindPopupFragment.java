/*
 * An OK-only info popup explaining where an invitation code can be found, opened from both the
 * question screen and the code validation screen.
 */
package com.hp.esupplies.express.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;

public class WhereCanIFindPopupFragment extends PopupFragment {

    public WhereCanIFindPopupFragment() {
        super(false, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.where_can_i_find_my_invitation_code));
        setInfo(getString(R.string.you_may_receive_an_invitation_code_in_an_e_mail_from_your_reseller_or_find_it_at_their_website_or_store_check_with_your_reseller_for_participation_in_the_hp_suresupply_express_program));
        // Only the negative button is configured, labelled OK, with a null listener.
        setNo(getString(android.R.string.ok), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // This runs after super.onCreateView because it changes the view the base class has just
        // built.
        setDontShowYesButton();
        return v;
    }
}
