/*
 * Hosts either a label scan screen or a code input screen in R.id.fragment_container, and swaps
 * them when the bottom switch toggles, updating the two switch icons to match. On the first resume
 * after each attach it loads the scan screen. If the settings manager's QR-only flag is set and
 * the disclaimer has not yet appeared in this instance, it first shows a disclaimer popup, and the
 * popup's yes and no buttons store the flag and then load the scan screen. mDisclamerShown is
 * shared by the switch listener, checkForDisclaimer and showDisclaimer, and it decides whether the
 * popup or the scan screen comes next.
 */
package com.hp.esupplies.copyprotection;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;

/**
 * Fragment representing the two options in terms of hosting fragment for verify cartridge.
 * Scan QR, or enter a code for verification.
 * 
 */
public class VerifyCartridgeFragment extends SureFragment{

	/**
	 * Unchecked selects the label scan screen and checked selects code input. It is assigned in
	 * onCreateView, which runs before onViewStateRestored reads it.
	 */
	private Switch mSwitch;
	/**
	 * Set the first time showDisclaimer runs and never cleared, so the popup appears at most once
	 * per fragment instance, even across detach and re-attach.
	 */
	private boolean mDisclamerShown = false;
	/**
	 * Set on every attach and cleared on the next onResume, so checkForDisclaimer runs once per
	 * attach rather than on every resume.
	 */
	private boolean isFirstResume = false;
	
	public VerifyCartridgeFragment(){
		super(R.layout.verify_catridge_fragment_layout, R.string.verify_cartridges);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		isFirstResume = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(isFirstResume){
			checkForDisclaimer();
			isFirstResume = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		final ImageView leftIcon = (ImageView) view.findViewById(R.id.switch_icon_left);
		final ImageView rightIcon = (ImageView) view.findViewById(R.id.switch_icon_right);
		
        mSwitch = (Switch) view.findViewById(R.id.bottom_switch);
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isSelected) {
				L.D("inside onCheckedChanged");
				// isSelected is the new checked state: false means the user moved to the scan
				// side, true means the code input side.
				if (!isSelected) {
					
					// With the QR-only flag set, the scan screen loads directly only if the
					// disclaimer was already shown. Otherwise the popup appears, and one of its
					// buttons loads the scan screen later.
					if (CopyProtectionSettingsManager.defaultManager.getValidateQROnly(getActivity())) {
						L.D("boolean value of getValidateQROnly " + CopyProtectionSettingsManager.defaultManager.getValidateQROnly(getActivity()));
						// show disclaimer only once per fragment instance
						if (mDisclamerShown) {
							FragmentTransaction trans = getChildFragmentManager().beginTransaction();
							trans.replace(R.id.fragment_container, new LabelScanFragment());
							// commitAllowingStateLoss does not throw if the fragment's state has
							// already been saved, unlike the plain commit used in
							// checkForDisclaimer.
							trans.commitAllowingStateLoss();
						}
						else {
							showDisclaimer();
						}
					}
					else {
						L.D("inside else of onCheckedChanged");
						FragmentTransaction trans = getChildFragmentManager().beginTransaction();
						trans.replace(R.id.fragment_container, new LabelScanFragment());
						trans.commitAllowingStateLoss();
					}

					leftIcon.setImageResource(R.drawable.ic_verify_selected);
					rightIcon.setImageResource(R.drawable.ic_code_default);
				} else {
					L.D("else of IfSelected");
					FragmentTransaction trans = getChildFragmentManager().beginTransaction();
					trans.replace(R.id.fragment_container, new CodeInputFragment());
					trans.commitAllowingStateLoss();

					leftIcon.setImageResource(R.drawable.ic_verify_default);
					rightIcon.setImageResource(R.drawable.ic_code_selected);
				}
			}
		});
		
		return view;
	}

	/**
	 * check for disclaimer
	 */
	private void checkForDisclaimer() {
		// Same decision as the unchecked branch of the switch listener, run once per attach so
		// that the fragment opens on the scan screen or on the disclaimer.
		if (CopyProtectionSettingsManager.defaultManager.getValidateQROnly(getActivity())) {
			L.D("boolean value of getValidateQROnly... "+ CopyProtectionSettingsManager.defaultManager.getValidateQROnly(getActivity()));
			if (mDisclamerShown) {
				FragmentTransaction trans = getChildFragmentManager().beginTransaction();
				trans.replace(R.id.fragment_container, new LabelScanFragment());
				trans.commit();
			} else {
				showDisclaimer();
			}
		} else {
			L.D("inside isFinish() check");
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			trans.replace(R.id.fragment_container, new LabelScanFragment());
			trans.commit();
		}
	}

	/**
	 * Show disclaimer only once per fragment instance
	 */
	private void showDisclaimer() {
		// Setting the flag before building the popup means a second call, from the listener or
		// from onResume, cannot stack another popup.
		if (!mDisclamerShown) {
			mDisclamerShown = true;
			PopupFragment popup = new PopupFragment(false, true);
			popup.setTitle(getString(R.string.verify_disclaimer_title));
			popup.setInfo(getString(R.string.verify_disclaimer_info));
			popup.setYes(getString(R.string.verify_disclaimer_yes), new Callback<PopupFragment>() {
				@Override public void done(PopupFragment result, Exception error) {
					// Verify Cartridges Yes Selected
					CopyProtectionSettingsManager.defaultManager.setValidateQROnly(getActivity(), false);
					FragmentTransaction trans = getChildFragmentManager().beginTransaction();
					trans.replace(R.id.fragment_container, new LabelScanFragment());
					trans.commit();
				}
			});
			popup.setNo(getString(R.string.verify_disclaimer_no), new Callback<PopupFragment>() {
				@Override public void done(PopupFragment result, Exception error) {
					// Verify Cartridges No Selected
					CopyProtectionSettingsManager.defaultManager.setValidateQROnly(getActivity(), true);
					FragmentTransaction trans = getChildFragmentManager().beginTransaction();
					trans.replace(R.id.fragment_container, new LabelScanFragment());
					trans.commit();
				}
			});
			popup.setCancelable(false);
			//Calling verify cartridges accept/decline analytics tracking
			getServices().getUsageTracker().logVerifyCatridgeAcceptDecline();
			showDialogFragment(popup);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Forces the switch back to unchecked after restoration. If the restored state was
		// checked, the change fires the listener, which shows the scan screen.
		mSwitch.setChecked(false);
	}
	
	@Override
	public String getTitle() {
		// Returns null when the fragment is not added, because getActivity would not be usable
		// then.
		return isAdded() ? getActivity().getString(R.string.verify_cartridges) : null;
	}
}
