package com.hp.esupplies.settings.fragments;

import android.app.Activity;

import com.hp.esupplies.application.SureFragment;

/**
 * Base Fragment used in setting screens, it may have 0 for layout and title to use the default one.
 * 
 */
public class BaseSettingsFragment extends SureFragment {

	private SettingActionListener	mSettingActionListener;
	
	/**
	 * The no-arg constructor lets the framework recreate the fragment.
	 */
	public BaseSettingsFragment()
	{
		super();
	}

	public BaseSettingsFragment(int layoutResourceId, int titleResourceId) {
		super(layoutResourceId, titleResourceId);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement SettingActionListener, or this cast throws
		// ClassCastException on attach.
		mSettingActionListener = (SettingActionListener) activity;
	}

	/**
	 * Call this only after onAttach; before that the listener is null.
	 */
	protected void setSettingsActionResult(boolean result, Exception e) {
		mSettingActionListener.settingActionDone(result, e);
	}

	/**
	 * This interface is to get the call back from setting action like password change, or user profile
	 * informations
	 * 
	 */
	public interface SettingActionListener {
		void settingActionDone(boolean result, Exception e);
	}
}
