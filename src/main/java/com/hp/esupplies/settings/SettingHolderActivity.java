/*
 * Hosts one settings screen, chosen by an int extra. The static factories build the launch intent
 * with the screen code (plus the password for the update-info screen) and log a usage event.
 * onCreate reads the code back, getFragment maps it to a fragment, and the fragment is added to
 * the holder container. The fragment reports back through SettingActionListener, which
 * BaseSettingsFragment casts the activity to in onAttach, and settingActionDone closes the
 * activity.
 */
package com.hp.esupplies.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.settings.fragments.BaseSettingsFragment;
import com.hp.esupplies.settings.fragments.ChangePasswordSettingFragment;
import com.hp.esupplies.settings.fragments.UpdatePersonalInfoFragment;

/**
 * This is a holder activity for the setting sub screen fragments. It helps to add all fragments from
 * here.
 */
public class SettingHolderActivity extends SureActivity implements BaseSettingsFragment.SettingActionListener {

	private static final int	UPDATE_INFO_SCREEN		= 1;
	private static final int	CHANGE_PASSWORD_SCREEN	= 0;
	private static final String SUB_SCREEN_EXTRA = "sub_screen_extra";
	private static final String PASSWORD_KEY = "password";

	public static Intent getLaunchIntentForChangePassword(Context context)
	{
		Intent intent = new Intent(context, SettingHolderActivity.class);

		intent.putExtra(SUB_SCREEN_EXTRA, CHANGE_PASSWORD_SCREEN);

		// The usage event is logged when the intent is built, whether or not it is later started.
		AppServices.i().getUsageTracker().logSettingsChangePassword();
		return intent;
	}

	public static Intent getLaunchIntentForUpdateInfo(Context context, String password)
	{
		Intent intent = new Intent(context, SettingHolderActivity.class);

		intent.putExtra(SUB_SCREEN_EXTRA, UPDATE_INFO_SCREEN);
		intent.putExtra(PASSWORD_KEY, password);

		AppServices.i().getUsageTracker().logSettingsUpdateInformations();
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_holder);
		// On recreation the fragment manager restores the fragment added earlier, so adding
		// another here would stack a second copy.
		if (savedInstanceState != null) {
			return;
		}

		// A missing extra yields 0, which is CHANGE_PASSWORD_SCREEN.
		int mSettingSubScreen = getIntent().getIntExtra(SUB_SCREEN_EXTRA, 0);
		BaseSettingsFragment fragment = getFragment(mSettingSubScreen);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().add(R.id.seting_holder, fragment).commit();
		} else {

			// An unknown code, such as 5, leaves the container empty and only shows this toast.
			Toast.makeText(this, getString(R.string.invalid_setting_sub_screen), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get the fragment for the specific setting screen.
	 * 
	 * @param aScreen
	 * @return the fragment, or null for an unknown screen
	 */
	private BaseSettingsFragment getFragment(int aScreen) {
		BaseSettingsFragment mFragment = null;

		switch (aScreen) {
		case CHANGE_PASSWORD_SCREEN:
			mFragment = new ChangePasswordSettingFragment();
			break;
		case UPDATE_INFO_SCREEN:
			mFragment = new UpdatePersonalInfoFragment();
			Bundle bundle = new Bundle();
			// The password from the launch intent is passed on as a fragment argument; it is null
			// when the extra was never set.
			bundle.putString(PASSWORD_KEY, getIntent().getStringExtra(PASSWORD_KEY));
			mFragment.setArguments(bundle);
			break;
		}
		return mFragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.action_done:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The result flag and exception are not read; any outcome closes the screen.
	 */
	@Override
	public void settingActionDone(boolean result, Exception e) {

		// As soon as a result is there close this activity.
		finish();

	}
}
