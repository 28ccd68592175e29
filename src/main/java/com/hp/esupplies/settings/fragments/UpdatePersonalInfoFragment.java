/*
 * Lets a signed-in user change their first name, last name and email address, using a password
 * passed in the fragment arguments under PASSWORD_KEY. onCreateView wires the fields only when
 * that password is present, and a text watcher enables Save only while the fields differ from the
 * stored user. Save checks the email format and connectivity, then runs UpdateInfoAsyncTask: it
 * calls modifyUser and changeEmail off the main thread, and back on the main thread it saves the
 * user locally and shows either an error or a success popup. onAttach and onResume share
 * isFirstResume so that Save starts disabled after the fields are filled in. The loading popup is
 * shared by the task and onPause.
 */
package com.hp.esupplies.settings.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.dalmelia.util.SimpleObserver;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.authenticator.NetworkUtilities;
import com.hp.esupplies.authenticator.User;

public class UpdatePersonalInfoFragment extends BaseSettingsFragment {

    private EditText mNameFirst;
    private EditText mNameLast;
    /**
     * Inline validation message; hidden again whenever a field or the consent checkbox changes.
     */
    private TextView mError;
    private Button mSaveChangesButton;
    private EditText mUsernameEditBox;
    private EditText mEmailEditBox;
    private CheckBox mConsent;

    /**
     * A single loading popup, reused for every save; onPreExecute shows it, and onPostExecute or
     * onPause dismisses it.
     */
    private final PopupFragment mLoadingPopup = new PopupFragment(true,false);
    private final Handler mHandler = new Handler();

    /**
     * Only set when the arguments hold PASSWORD_KEY; passed to the task as element 0 and used
     * there only for the email change.
     */
    private String mPassword;
    public static final String PASSWORD_KEY = "password";
    /**
     * Set on attach and cleared by the first onResume, so Save is forced off once after the stored
     * values fill the fields.
     */
    private boolean isFirstResume = false;

    public UpdatePersonalInfoFragment() {
        super(R.layout.update_personal_info_fragment,R.string.update_info);
    }

    /**
     * Called when a fragment is first attached to its activity.
     * onCreate() will be called after this (as long as this is
     * not a retained fragment).
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isFirstResume = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final Bundle bundle = getArguments();
        mNameFirst = (EditText) view.findViewById(R.id.update_info_fname);
        mNameLast = (EditText) view.findViewById(R.id.update_info_lname);
        mUsernameEditBox = (EditText) view.findViewById(R.id.update_info_username);
        mEmailEditBox = (EditText) view.findViewById(R.id.update_info_email_address);
        mError = (TextView) view.findViewById(R.id.error_msg);
        mSaveChangesButton = (Button) view.findViewById(R.id.update_info_save_changes);
        // Without a password the edit fields are never wired, and the settings action is reported
        // as failed.
        if (!bundle.containsKey(PASSWORD_KEY)) {
            Toast.makeText(getActivity(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            super.setSettingsActionResult(false, new Exception(getString(R.string.unknown_error)));
        } else {
            mPassword = bundle.getString(PASSWORD_KEY);
            // The values are passed in the order password, first name, last name, username, email,
            // and doInBackground reads them by those indexes.
            ViewUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
            mSaveChangesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = isValidInput();
                    if (msg == null) {
                        if (!ViewUtils.isConnectionAvailable(getActivity())) {
                            showDialogFragment(ViewUtils.getNetworkErrorPopUp(getActivity()));
                        } else {
                            mLoadingPopup.setTitle(getString(R.string.change_password_loading));
                            mLoadingPopup.setCancelable(false);

                            new UpdateInfoAsyncTask(UpdatePersonalInfoFragment.this).execute(
                                    mPassword,
                                    mNameFirst.getText().toString(),
                                    mNameLast.getText().toString(),
                                    mUsernameEditBox.getText().toString(),
                                    mEmailEditBox.getText().toString());
                        }
                    } else {
                        mError.setText(msg);
                        mError.setVisibility(View.VISIBLE);
                    }
                }
            });
            // All four fields share one watcher, so an edit in any of them re-evaluates
            // isDataValid.
            mNameFirst.addTextChangedListener(mTextWatcher);
            mNameLast.addTextChangedListener(mTextWatcher);
            mUsernameEditBox.addTextChangedListener(mTextWatcher);
            mEmailEditBox.addTextChangedListener(mTextWatcher);
        }
        // The consent checkbox is wired even without a password, and checking or unchecking it
        // enables Save without the isDataValid check.
        mConsent = (CheckBox) view.findViewById(R.id.check_consent);
        mConsent.setVisibility(View.VISIBLE);
        mConsent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mError.setVisibility(View.GONE);
                mSaveChangesButton.setEnabled(true);
            }
        });
        return view;
    }

    /**
     * Returns null when the input is acceptable and an error string otherwise. Only the email is
     * checked: an empty email passes, so a save can change just the names.
     */
    private String isValidInput() {
        String msg = null;
        if (!TextUtils.isEmpty(mEmailEditBox.getText())) {
            if (!NetworkUtilities.isEmailValid(mEmailEditBox.getText().toString())) {
                msg = getString(R.string.email_error);
            }
        }
        return msg;
    }

    /**
     * Runs the server updates in the background. The three fields below carry the outcome to
     * onPostExecute on the main thread. owner is the fragment that receives the final success
     * result.
     */
    private class UpdateInfoAsyncTask extends AsyncTask<String, Void, User> {

        private String KEY_ERROR = "";
        private String SUCCESS_MSG = "";
        private boolean isSaveUser = false;
        private final BaseSettingsFragment owner;

        UpdateInfoAsyncTask(BaseSettingsFragment owner) {
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialogFragment(mLoadingPopup);
        }

        @Override
        protected User doInBackground(final String... strings) {
            // The stored user is read before the try block, so it is returned and reaches
            // onPostExecute even when an update throws.
            User user = getServices().getUserService().get();
            try {
                KEY_ERROR = "";
                SUCCESS_MSG = "";
                isSaveUser = false;

                // Update the First name and LastName
                if (!TextUtils.isEmpty(strings[1]) || !TextUtils.isEmpty(strings[2])) {
                    if(TextUtils.isEmpty(strings[1])) {
                        strings[1] = user.getFirstName();
                    }
                    if(TextUtils.isEmpty(strings[2])) {
                        strings[2] = user.getLastName();
                    }
                    L.D("updating First and Last name ");

                    String profileID = getServices().getServerAuthenticate().modifyUser(strings[1], strings[2], user.getSessionToken());
                    // A null profile ID leaves the user's names unchanged and is reported as an
                    // error.
                    if (profileID == null) {
                        throw new Exception(getString(R.string.unknown_error));
                    } else {
                        isSaveUser = true;
                        L.D("updating Name successful");
                        // Kept so that a later email failure can prefix its error with this text,
                        // showing that the name change did go through.
                        SUCCESS_MSG = "Name updated.";
                        user.setFirstName(strings[1]);
                        user.setLastName(strings[2]);
                    }
                }

                // Update the email address
                if (!TextUtils.isEmpty(strings[4])) {
                    if (!strings[4].equals(user.getEmailAddress())) {
                        L.D("updating email");
                        String profileID = getServices().getServerAuthenticate().changeEmail(user.getEmailAddress(), strings[4], strings[0]);
                        if (profileID == null) {
                            throw new Exception(getString(R.string.unknown_error));
                        } else {
                            isSaveUser = true;
                            L.D("updating email successful");
                            user.setEmailAddress(strings[4]);
                        }
                    }
                }

            } catch (Exception e) {
                L.E("processChangeUser Exception " + e.getMessage());
                // For example, a name success followed by an email failure gives "Name updated.  "
                // plus the exception message. isSaveUser stays true, so the new names are still
                // saved locally.
                KEY_ERROR = SUCCESS_MSG + "  " + e.getMessage();
            }
            return user;
        }

        @Override
        protected void onPostExecute(User user) {
            super.onPostExecute(user);
            // A screen rotated or closed meanwhile has no activity left to show the outcome on.
            if (!isAdded()) {
                return;
            }
            mLoadingPopup.dismiss();

            // isSaveUser is set by a successful name or email update, so the user is stored only
            // in those cases. Consent is read from the checkbox at this point.
            if (isSaveUser) {
                user.setEmailConsent(mConsent.isChecked());
                updateUser(user);
            }

            // An empty KEY_ERROR means no step threw, including the case where nothing was sent.
            // Only the success popup's dismiss button reports success to the owner.
            if (!KEY_ERROR.equalsIgnoreCase("")) {
                showErrorDialog(KEY_ERROR);
            } else {
                L.D("updating stored user");
                final PopupFragment emailPopUp = new PopupFragment(false, true);
                emailPopUp.setTitle(getString(R.string.user_account_renamed));
                emailPopUp.setDontShowYesButton();
                emailPopUp.setNo(getString(R.string.email_dismiss_button), new Callback<PopupFragment>() {
                    @Override
                    public void done(PopupFragment result, Exception exception) {
                        result.dismiss();
                        owner.setSettingsActionResult(true, null);
                    }
                });
                showDialogFragment(emailPopUp);
            }
        }

        /**
         * Saves asynchronously through the user service, and sends the consent flag to the profile
         * service only after the save completes. A failure is only logged, and the success popup
         * has already been shown by then.
         */
        private void updateUser(User user) {
            getServices().getUserService()
                    .save(user)
                    .subscribe(new SimpleObserver<User>() {
                        @Override
                        public void onCompleted(User t) {
                            getServices().getUserProfileService().emailConsent(mConsent.isChecked());
                            L.D("user update info complete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            L.E("user update info error " + e);
                        }
                    });
        }
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int position, int count, int remaining) {
        }

        @Override
        public void onTextChanged(CharSequence s, int begin, int before, int added) {
            // onResume's setText calls also land here, which is why the first resume disables Save
            // afterwards.
            mError.setVisibility(View.GONE);
            mSaveChangesButton.setEnabled(isDataValid());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * True when at least one field is non-empty and at least one differs from the stored user. For
     * example, stored first name "Ann" with "Anna" typed gives true, and clearing all three fields
     * gives false.
     */
    private boolean isDataValid() {
        boolean dataValid = false;
        User user = getServices().getUserService().get();
        if (!TextUtils.isEmpty(mNameFirst.getText()) || !TextUtils.isEmpty(mNameLast.getText()) || !TextUtils.isEmpty(mEmailEditBox.getText())) {
            if (!mNameFirst.getText().toString().equals(user.getFirstName()) || !mNameLast.getText().toString().equals(user.getLastName()) || !mEmailEditBox.getText().toString().equals(user.getEmailAddress())) {
                dataValid = true;
            }
        }
        return dataValid;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the loading popup when the screen is paused, so it is not left showing.
        // onPostExecute dismisses it again when the task finishes.
        if (mLoadingPopup.isVisible()) {
            mLoadingPopup.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the fields from the stored user on every resume, so edits that were not saved are
        // replaced.
        User user=getServices().getUserService().get();
        if(user != null){
            mNameFirst.setText(user.getFirstName());
            mNameLast.setText(user.getLastName());
            mEmailEditBox.setText(user.getEmailAddress());
            mConsent.setChecked(user.getEmailConsent());
        }

        if (isFirstResume) {
            mSaveChangesButton.setEnabled(false);
            isFirstResume = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
    }

    /**
     * The popup's single button only dismisses it. It is shown 500 ms later through the fragment's
     * handler, after onPostExecute has dismissed the loading popup.
     */
    private void showErrorDialog(String errorMsg) {
        final PopupFragment errorPopup = new PopupFragment(false, true);
        errorPopup.setTitle(errorMsg);
        errorPopup.setDontShowYesButton();
        errorPopup.setNo(getString(R.string.ok), new Callback<PopupFragment>() {

            @Override
            public void done(PopupFragment result, Exception e) {
                result.dismiss();
            }
        });

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialogFragment(errorPopup);
            }
        }, 500);
    }
}
