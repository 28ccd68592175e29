package com.hp.esupplies.settings.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.authenticator.NetworkUtilities;
import com.hp.esupplies.authenticator.User;

import rx.Observable;
import rx.Observer;

/**
 * This fragment is used to change the user password. Using this fragment user can change it's
 * password without logging out. Both user old and new password must be valid. User need to have a
 * valid password to change.
 * 
 */
public class ChangePasswordSettingFragment extends BaseSettingsFragment {

	/** A password minimum length allowed. */
	private static final int	MIN_LEN_PASSWORD		= 6;

	/** Button to trigger the password change process. */
	private Button				mChangePasswordButton;

	/** Old password entry. */
	private EditText			mCurrentPassword;

	/** New pass word entry. */
	private EditText			mChangePassword;

	/** Confirm password entry to validate whether new and confirmed password are the same */
	private EditText			mConfirmPassword;

	/** Errpr label. */
	private TextView			mError;

	/** Loading pop up */
	private final PopupFragment	mChangePasswordLoading	= new PopupFragment(true, false);
	
	/**
	 * The background task writes this, and it is shown when the task returns no profile id. It is
	 * reset to empty at the start of each attempt, so a null result without an exception shows an
	 * empty message.
	 */
	private String Error_MSG = "";

	public ChangePasswordSettingFragment() {
		super(R.layout.activity_change_password, R.string.change_password);
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		View v = super.onCreateView(aInflater, aContainer, aSavedInstanceState);

		mCurrentPassword = (EditText) v.findViewById(R.id.current_password);
		mChangePassword = (EditText) v.findViewById(R.id.new_password);
		mConfirmPassword = (EditText) v.findViewById(R.id.confirm_password);
		mError = (TextView) v.findViewById(R.id.error_msg);

		// Hide keyboard on create.
		ViewUtils.hideSoftKeyboard(getActivity().getCurrentFocus());

		mChangePasswordButton = (Button) v.findViewById(R.id.but_change_password);
		mChangePasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aV) {
				String msg = isValidInput();

				if (msg != null) {
					mError.setText(msg);
					mError.setVisibility(View.VISIBLE);
				} else {
					mChangePasswordLoading.setTitle(getString(R.string.change_password_loading));
					// The popup can't be cancelled, so it stays up until the request returns or
					// the fragment pauses.
					mChangePasswordLoading.setCancelable(false);
					showDialogFragment(mChangePasswordLoading);
					changePassword();
				}
			}
		});

		// Every edit rechecks whether all three fields are filled and hides the last error.
		mCurrentPassword.addTextChangedListener(mTextWatcher);
		mChangePassword.addTextChangedListener(mTextWatcher);
		mConfirmPassword.addTextChangedListener(mTextWatcher);

		return v;
	}

	/**
	 * Check whether all three password fields are filled in.
	 * 
	 * @return true if none of the fields is empty
	 */
	private boolean isDataValid() {
		boolean resp = true;

		// This only checks for empty fields. Length, characters and matching are checked on click
		// by isValidInput.
		if (mCurrentPassword.getText().toString().length() == 0 || mChangePassword.getText().toString().length() == 0
				|| mConfirmPassword.getText().toString().length() == 0) {
			resp = false;
		}

		return resp;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The popup may be dismissed here, so onPostExecute checks isResumed before dismissing it
		// again.
		if (mChangePasswordLoading.isVisible()) {
			mChangePasswordLoading.dismiss();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ViewUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
	}

	/** Validation for pasword fields. */
	private final TextWatcher	mTextWatcher	= new TextWatcher() {

											@Override
											public void onTextChanged(CharSequence s, int start, int before, int count) {
												// Hide error and new password flag
												mError.setVisibility(View.GONE);
												mChangePasswordButton.setEnabled(isDataValid());
											}

											@Override
											public void beforeTextChanged(CharSequence s, int start, int count, int after) {
											}

											@Override
											public void afterTextChanged(Editable s) {

											}
										};

	/**
	 * Validates the new and confirmed password fields and return error message if any.
	 * 
	 * @return error string message if validation fails else returns null.
	 */
	private String isValidInput() {
		String resp = null;
		// The checks run in this order and only the first failure is reported. For example, a
		// 5-character new password gets the length message even if the confirmation differs. Only
		// the server checks the current password.
		if (mChangePassword.getText().length() < MIN_LEN_PASSWORD) {
			resp = getString(R.string.sign_in_error_msg);
		} else if (!NetworkUtilities.isAlphaNumeric(mChangePassword.getText().toString())) {
			resp = getString(R.string.pwd_char_error);
		} else if (!mConfirmPassword.getText().toString().equals(mChangePassword.getText().toString())) {
			resp = getString(R.string.pwd_eq_error);
		}

		return resp;
	}

	/**
	 * After gathering all the fields value try to change the password. It will validate the current
	 * password and if everything is fine then update the current password to the new password.
	 */
	private void changePassword() {
		L.D(this, "> changePassword");
		// The field values are read here on the main thread, because the views must not be touched
		// from doInBackground.
		final String currentPwd = mCurrentPassword.getText().toString();
		final String newPwd = mChangePassword.getText().toString();
		final String confirmPwd = mConfirmPassword.getText().toString();
		final String userId = getServices().getUserService().get().getUsername();
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... aNa) {
				L.D(this, "> changePassword starting");
			
				String resp = null;
				Error_MSG = "";
				try {
					// Any exception counts as failure, and its message becomes the error text.
					resp = getServices().getServerAuthenticate().changePassword(userId, currentPwd, newPwd,
							confirmPwd);
				} catch (Exception e) {
					L.W(this, "Error: " + e);
					Error_MSG = e.getMessage();
				}
				return resp;
			}

			@Override
			protected void onPostExecute(final String profileId) {
				L.E("Password Changed Result " + profileId);
				// A screen rotated or closed meanwhile has no activity left to show the outcome on.
				if (!isAdded()) {
					return;
				}
				if (mChangePasswordLoading.isResumed()) {
					mChangePasswordLoading.dismiss();
				}
				// A non-null result counts as success and is taken as the user's profile id.
				if (profileId != null) {
					PopupFragment emailPopUp = new PopupFragment(false, true);
					emailPopUp.setTitle(getString(R.string.password_changed_msg));
					emailPopUp.setDontShowYesButton();
					emailPopUp.setNo(getString(R.string.email_dismiss_button), new Callback<PopupFragment>() {

						@Override
						public void done(PopupFragment result, Exception error) {
							// The profile id is stored before success is reported, because
							// SettingHolderActivity finishes as soon as it is told.
							result.dismiss();
							savePassWord(newPwd,profileId);
							setSettingsActionResult(true, null);
						}
					});
					showDialogFragment(emailPopUp);
				} else {
					mError.setText(Error_MSG);
					mError.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
		
		
	}
	private void savePassWord(final String password, final String profileId)
	{
		final User user=getServices().getUserService().get();
		// The profile id from the server is put on the signed-in user, and then the user is saved.
		user.setProfileId(profileId);
		Observable<User> mUserSaveObs = getServices().getUserService().save(user);
		 mUserSaveObs.subscribe(new Observer<User>() {

		        @Override
		        public void onCompleted() {

		        }

		        @Override
		        public void onError(Throwable e) {
		        }

		        @Override
		        public void onNext(User u) {


		        }
		    });
	}


}
