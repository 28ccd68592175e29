/*
 * Presents a choice between a Standard and a High cartridge type as two radio buttons. The
 * inherited no button is restyled as the Save button, and the yes button is hidden. On each resume
 * the stored choice is restored if the stored shown flag is set; otherwise both buttons are
 * cleared and Save stays disabled until a radio button changes. On pause the selection is cleared
 * and the listeners are removed, so each resume rebuilds the state from preferences. Callers read
 * the result through isHighSelected().
 */
package com.hp.esupplies.settings.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalmelia.util.L;
import com.hp.esupplies.ILocalPreferenceManager;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;

public class PreferredCartridgePopupFragment extends PopupFragment {

    private RadioButton mHigh;
    private RadioButton mStandard;
    private RadioGroup mRadioGroup;

    public PreferredCartridgePopupFragment() {
        super(false,true,0,true);
    }

    @Override public void onResume() {
        super.onResume();
        L.D(this,"PreferredCartridgePopupFragment onResume");
        ILocalPreferenceManager prefs =  getServices().getLocalPreferenceManager();
        // The stored cartridge type is restored only if the preference was shown before. A
        // stored type of 0 checks Standard; any other stored type checks High. If it was not shown,
        // both buttons start unchecked and Save stays disabled until the user picks one.
        if(prefs.getCartRidgeShownPreference()){
            int carttype =prefs.getCartridgePreferences();
            L.D(this, "Cart type b4" + carttype);
            if(carttype==0)
                mStandard.setChecked(true);
            else
                mHigh.setChecked(true);
            mNoButton.setEnabled(true);
        }else{
            mStandard.setChecked(false);
            mHigh.setChecked(false);
            mNoButton.setEnabled(false);
        }

        // The listeners are attached only after the setChecked calls above. If they were attached
        // first, a setChecked(false) that changed a checked button would fire the enabler and
        // re-enable Save in the not-shown branch.
        CheckedChangeEnabler enabler = new CheckedChangeEnabler();
        mHigh.setOnCheckedChangeListener(enabler);
        mStandard.setOnCheckedChangeListener(enabler);
    }

    /**
     * Any change, whether a button becomes checked or unchecked, enables Save; the boolean
     * argument is ignored.
     */
    private   class CheckedChangeEnabler implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            mNoButton.setEnabled(true);
        }
    }

    @Override public void onPause() {
        // clearCheck runs while the enabler is still attached, so it may enable Save here.
        // onResume sets the enabled state again before the popup is shown.
        mRadioGroup.clearCheck();
        mHigh.setOnCheckedChangeListener(null);
        mStandard.setOnCheckedChangeListener(null);
        super.onPause();
    }


    /**
     * Returns false both when Standard is checked and when nothing is checked, so the two cases
     * cannot be told apart here.
     */
    public boolean isHighSelected()
    {
        return mHigh.isChecked();
    }
    
    @Override
    protected View onCreatePopupContent(LayoutInflater inflater,
                                        ViewGroup container, Bundle savedInstanceState) {
        // The super call must come first, because mNoButton is used right after it and the
        // returned view is searched for the radio group.
        View v = super.onCreatePopupContent(inflater, container, savedInstanceState);
        setDontShowYesButton();
        mNoButton.setBackgroundResource(R.drawable.bg_hp_button_primary);
        mNoButton.setText(getString(R.string.save_preference_button_text));
        mRadioGroup = (RadioGroup) v.findViewById(R.id.inputType);
        mHigh = (RadioButton) v.findViewById(R.id.radio2);
        // Builds the label as HTML: the first string in bold, then a line break, then the second
        // string in plain text. The strings are inserted unescaped, so any markup in them is
        // interpreted.
        mHigh.setText(Html.fromHtml("<b> "+getString(R.string.cartridge_pref_popup_radio_text2) +"</b>" + "<br>" + getString(R.string.cartridge_pref_popup_radio_text3)));

        mStandard = (RadioButton) v.findViewById(R.id.radio1);
        mStandard.setText(Html.fromHtml("<b> "+getString(R.string.cartridge_pref_popup_radio_text1) +"</b>"));
        return v;
    }

}
