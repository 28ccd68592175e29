/*
 * A screen for requesting a password reset, with an email field and an optional user name field.
 * The send button is enabled only while the email passes validation. A click first checks
 * connectivity and then shows a non-cancellable loading popup. An AsyncTask then calls the server.
 * A non-null reply shows a confirmation popup that closes the screen, and a null reply shows an
 * inline error.
 */
package com.hp.esupplies;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.authenticator.NetworkUtilities;

/**
 * Activity for sending password reset request
 */
public class HPForgotPasswordActivity extends SureActivity {

    private EditText mEmail;
    private EditText mUserName;
    private Button mSendReq;
    private TextView mError;
    private final String TAG = HPForgotPasswordActivity.class.getSimpleName();
    /**
     * Created once with the activity and reused for every click.
     */
    private final PopupFragment mResetPasswordLoading = new PopupFragment(true,false);

    /**
     * Listener for enabling or disabling the send request button based on input (email format)
     */
    private TextWatcher mTextWatcher= new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Any edit hides an earlier error and recomputes whether sending is allowed.
            mError.setVisibility(View.GONE);
            mSendReq.setEnabled (isValidInput());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_layout);
        mEmail =  (EditText) findViewById (R.id.email);
        mUserName = (EditText)findViewById (R.id.username);
        mSendReq = (Button) findViewById (R.id.send_request);
        mError   = (TextView) findViewById (R.id.error_msg);
        ViewUtils.hideSoftKeyboard(getCurrentFocus ());
        mEmail.addTextChangedListener(mTextWatcher);
        mUserName.addTextChangedListener (mTextWatcher);
        mSendReq.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!ViewUtils.isConnectionAvailable(getApplicationContext())){
                    showDialogFragment(ViewUtils.getNetworkErrorPopUp(getApplicationContext()));
                } else {
                    mResetPasswordLoading.setTitle(getString(R.string.loading_reset_pwd));
                    mResetPasswordLoading.setCancelable (false);
                    showDialogFragment(mResetPasswordLoading);
                    resetPassword();
                }
            }
        });
        // Logs the visit once each time the screen is created.
        getServices().getUsageTracker().logForgotPassword();
    }

    /**
     * Check input to enable or disable password reset button
     * @return - valid or not
     */
    private boolean isValidInput(){
        boolean isValid = false;
        // An empty email returns false without calling the validator. The user name is never
        // checked and does not affect the result.
        if(mEmail.getText().length() > 0){
            isValid = NetworkUtilities.isEmailValid (mEmail.getText ().toString ());

        }
        return isValid;
    }

    /**
     * Sends the password reset request for the entered email address in the background
     */
    public void resetPassword(){
        L.D(this,"> resetPassword");
        final String emailAddress = mEmail.getText().toString();
        // The user name is trimmed, but the email is used exactly as typed.
        final String userName = mUserName.getText ().toString ().trim ();

        new AsyncTask<String,Void,String>() {

            @Override
            protected String doInBackground(String... strings) {
                L.D(this,"> resetPassword starting");
                String result = null;
                try {
                    // A blank user name falls back to the email: for "  ", trimming gives "", the
                    // length is 0, and the email address is sent as the first argument. Any
                    // exception is swallowed, so the result stays null and is treated as a
                    // failure.
                    result = getServices().getServerAuthenticate ().resetPassword (userName.length() > 0 ? userName : emailAddress,emailAddress);
                } catch (Exception e) {

                }
                return result;
            }

            @Override
            protected void onPostExecute(final String profileId) {
                L.E("Password Reset Result " + profileId);
                // Dismisses only when the popup is resumed, because onPause may already have
                // dismissed it while the task kept running.
                if(mResetPasswordLoading.isResumed()) {
                    mResetPasswordLoading.dismiss ();
                }
                // Any non-null result counts as success; its value is only logged.
                if(profileId !=null){
                    PopupFragment emailPopUp = new PopupFragment(false,true);
                    emailPopUp.setTitle(getString(R.string.email_link_mesg));
                    emailPopUp.setDontShowYesButton();
                    // Not cancellable, so the only way out is the button, which finishes the
                    // activity.
                    emailPopUp.setCancelable(false);
                    emailPopUp.setNo(getString(R.string.email_dismiss_button),new com.dalmelia.util.Callback<PopupFragment>() {
                        @Override
                        public void done(PopupFragment result, Exception ignore) {
                            result.dismiss();
                            finish();
                        }
                    });
                    showDialogFragment(emailPopUp);
                }else{
                    mError.setText(getString(R.string.error_msg));
                    mError.setVisibility (View.VISIBLE);
                }

            }

        }.execute();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId())  {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    protected void onResume(){
        super.onResume();
    }

    /**
     * Close the loading dialog
     */
    protected void onPause(){
        super.onPause();
        // Leaving the screen closes the loading popup. The background request continues, and
        // onPostExecute still runs afterwards.
        if(mResetPasswordLoading != null && mResetPasswordLoading.isVisible ()){
            mResetPasswordLoading.dismiss();
        }

    }
    protected void onStop () {
        super.onStop ();
        // Hides the keyboard so it does not stay open after the screen is gone.
        ViewUtils.hideSoftKeyboard (getCurrentFocus ());
    }

}
