/*
 * Runs an account sign-up screen made of five text fields, country-dependent consent checkboxes
 * and text with clickable legal links. Every text edit and checkbox change calls
 * enableCreateAccountButton, which enables the create button only when all fields have text and
 * the checkboxes required for the country are ticked. Pressing the button validates the input and
 * checks connectivity. It then shows a loading popup, copies the fields into snapshot strings and
 * runs the sign-up call on an AsyncTask. The result bundle carries either an error message, shown
 * in mError, or a profile id and auth token that setUpAutoLogin writes into the shared User before
 * the host activity finishes the login.
 */
package com.hp.esupplies.fragments;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelia.util.FlowLayout;
import com.dalmelia.util.HPCustomClickableSpan;
import com.dalmelia.util.HPCustomClickableSpan.URL_MODE;
import com.dalmelia.util.L;
import com.dalmelia.util.SimpleObserver;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.HPCreateAccountActivity;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.authenticator.NetworkUtilities;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.userprofile.ExtendedUserProfileInfo;
import com.hp.esupplies.util.MappedCountry;

import rx.Observable;

/**
 * This is the fragment which contains the UI for creating an HP account.
 */
public class CreateAccountFragment extends SureFragment {

    /**
     * Loading popup shown by processCreateAccount and dismissed in onPostExecute. It is made
     * non-cancelable so the user cannot close it while the sign-up request is still running.
     */
    private final PopupFragment mCraretLoading = new PopupFragment(true, false);
    private TextView mShow_more_one;
    private TextView mShow_more_two;
    private TextView mTxtTaiwanCond;
    /**
     * Snapshot of the form, filled by getInformation on the main thread just before the AsyncTask
     * starts. The background call and setUpAutoLogin read these trimmed copies rather than the
     * edit boxes.
     */
    String firstName, lastName, emailAddress, accountPassword;
    private EditText mFirstNameEditBox;
    private EditText mSecondNameEditBox;
    private EditText mEmailAddEditBox;
    private EditText mPasswordEditBox;
    private EditText mConfirmPwdEditBox;
    /**
     * Account type taken from the launching intent's "ACCOUNT_TYPE" extra and copied unchanged
     * into the result bundle. It is null when the extra is absent.
     */
    private String mAccountType;
    private TextView mError, hp_privacy_notice, transfer_txt;
    /**
     * Bundle and intent key for the profile id: doBackgroundTask writes it and setUpAutoLogin
     * reads it back from the result intent.
     */
    public static final String KEY_PROFILE_ID = "profile_id";
    private TextView terms_conditions_txt;
    private CheckBox mCountry, mThirdParty, mHpCheckBox, mEmailConsent, transfer_checkbox;
    private Button mCreate_account;
    private LinearLayout mShowMoreThirdPartyLayoutKr, mShowMoreThirdPartyLayoutKrs, mLayout_checkbox_terms_condition, mLayout_checkbox_privacy_url, transfer_checkbox_layout;
    private LinearLayout include1, include2;
    private LinearLayout second_checkbox, third_checkbox;
    /**
     * Display width in pixels that triggers the label margin change in setViewBasedOnDeviceSize;
     * only an exact match counts.
     */
    private static final int MAX_WIDTH = 1080;
    /**
     * Set to true only by checkLocale for Korea, and never reset. It decides which checkboxes
     * isCheckBoxChecked requires.
     */
    private boolean isKorean = false;
    /**
     * Address opened by the privacy notice click listener through an ACTION_VIEW intent.
     */
    private String PRIVACY_NOTICE_URL_FORMAT = "http://www.vendor.example/country/privacy/privacynotice/index.html";
    private LinearLayout mKoreaLayout;
    private TextView check_share_info_country_label, check_share_info_third_party_label;

    public CreateAccountFragment() {
        setTitleResID(R.string.create_account);
    }

    /**
     * Example: with all five fields filled but the required checkbox unticked, isCheckBoxChecked
     * is false, so the button stays disabled. This method is not called during onCreateView, so
     * the button keeps its layout default until the first edit or checkbox change.
     */
    private void enableCreateAccountButton() {
        boolean enabled = (isCheckBoxChecked() && isEmptyField());
        mCreate_account.setEnabled(enabled);
    }

    /**
     * Adds nothing beyond the superclass; no field of this fragment is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view is looked up before createSpanableTextView, checkLocale and setButton run,
        // because those methods dereference the fields without null checks.
        View view = inflater.inflate(R.layout.activity_create_account, container, false);
        mCraretLoading.setTitle(getString(R.string.create_account_loading));
        mCraretLoading.setCancelable(false);
        mCraretLoading.setCancelable(false);
        mError = (TextView) view.findViewById(R.id.error_msg);
        mFirstNameEditBox = (EditText) view.findViewById(R.id.firstname);
        mSecondNameEditBox = (EditText) view.findViewById(R.id.secondname);
        mEmailAddEditBox = (EditText) view.findViewById(R.id.emailadd);
        mPasswordEditBox = (EditText) view.findViewById(R.id.password);
        mConfirmPwdEditBox = (EditText) view.findViewById(R.id.confirmpassword);
        terms_conditions_txt = (TextView) view.findViewById(R.id.terms_cond_text);
        hp_privacy_notice = (TextView) view.findViewById(R.id.privacy_ema);
        check_share_info_country_label = (TextView) view.findViewById(R.id.check_share_info_country_label);
        check_share_info_third_party_label = (TextView) view.findViewById(R.id.check_share_info_third_party_label);

        hp_privacy_notice.setMovementMethod(LinkMovementMethod.getInstance());
        // Tapping the notice hands the address to whichever app handles ACTION_VIEW for it.
        hp_privacy_notice.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(PRIVACY_NOTICE_URL_FORMAT));
                startActivity(i);
            }
        });
        mTxtTaiwanCond = (TextView) view.findViewById(R.id.terms_cond_taiwan_txt);
        mAccountType = getActivity().getIntent().getStringExtra("ACCOUNT_TYPE");

        // One shared watcher instance serves all five fields, so an edit to any of them
        // re-evaluates the button.
        mFirstNameEditBox.addTextChangedListener(mTextWatcher);
        mSecondNameEditBox.addTextChangedListener(mTextWatcher);
        mEmailAddEditBox.addTextChangedListener(mTextWatcher);
        mPasswordEditBox.addTextChangedListener(mTextWatcher);
        mConfirmPwdEditBox.addTextChangedListener(mTextWatcher);

        ViewUtils.hideSoftKeyboard(getView());

        mLayout_checkbox_terms_condition = (LinearLayout) view.findViewById(R.id.lay_checkbox_terms_cond);
        second_checkbox = (LinearLayout) view.findViewById(R.id.second_checkbox);
        third_checkbox = (LinearLayout) view.findViewById(R.id.third_checkbox);
        include1 = (LinearLayout) view.findViewById(R.id.include1);
        include2 = (LinearLayout) view.findViewById(R.id.include2);
        mCreate_account = (Button) view.findViewById(R.id.but_create_account);
        mThirdParty = (CheckBox) view.findViewById(R.id.check_share_info_country);
        mShow_more_one = (TextView) view.findViewById(R.id.show_more_two);
        mShow_more_two = (TextView) view.findViewById(R.id.show_more_one);
        mShowMoreThirdPartyLayoutKr = (LinearLayout) view.findViewById(R.id.show_more_layout_two);
        mShowMoreThirdPartyLayoutKrs = (LinearLayout) view.findViewById(R.id.show_more_layout_one);

        mCountry = (CheckBox) view.findViewById(R.id.check_share_info_third_party);
        mHpCheckBox = (CheckBox) view.findViewById(R.id.check_terms);

        mKoreaLayout = (LinearLayout) view.findViewById(R.id.korea_layout);

        mLayout_checkbox_privacy_url = (LinearLayout) view.findViewById(R.id.lay_checkbox_privacy_url);
        transfer_checkbox = (CheckBox) view.findViewById(R.id.transfer_checkbox);
        transfer_txt = (TextView) view.findViewById(R.id.transfer_info_txt);
        transfer_checkbox_layout = (LinearLayout) view.findViewById(R.id.transfer_checkbox_layout);

        // The link spans are built before checkLocale hides or shows their views, so each label is
        // ready whichever country layout becomes visible.
        createSpanableTextView(view);
        // Show or hide the consent views depending on the country
        checkLocale(view);

        setButton();
        setViewBasedOnDeviceSize();

        // The email consent box gets no change listener, so it never affects whether the button is
        // enabled. Its state is read only in setUpAutoLogin.
        mEmailConsent = (CheckBox) view.findViewById(R.id.check_consent);

        // The consent row is made visible for every country, after checkLocale has run.
        view.findViewById(R.id.lay_checkbox_consent).setVisibility(View.VISIBLE);

        // Logged each time the view is created, including re-creation of the same fragment.
        getServices().getUsageTracker().logCreateAccount();

        return view;
    }

    private void setViewBasedOnDeviceSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        // Only a width of exactly MAX_WIDTH pixels matches; every other width keeps the layout's
        // own parameters.
        if (display.getWidth() == MAX_WIDTH) {
            // One params object is shared by all three labels, with pixel margins of 18 on the
            // left and 14 at the bottom.
            LinearLayout.LayoutParams tnc_Layout = new LinearLayout.LayoutParams(new FlowLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tnc_Layout.setMargins(18, 0, 0, 14);
            terms_conditions_txt.setLayoutParams(tnc_Layout);
            check_share_info_third_party_label.setLayoutParams(tnc_Layout);
            check_share_info_country_label.setLayoutParams(tnc_Layout);
        }
    }

    /**
     * Turns known phrases inside several resource strings into clickable spans. The URL_MODE
     * passed with each phrase selects what HPCustomClickableSpan opens.
     */
    private void createSpanableTextView(View view) {
        final String stringTerms = getString(R.string.stringterms);
        final String stringPrivacy = getString(R.string.stringPrivacy);
        final String stringInformation = getString(R.string.stringInformation);
        String completeString = getString(R.string.privacy_strings);
        SpannableString span_strings = new SpannableString(completeString);
        // Each chained call marks one phrase in the same spannable and returns it. A phrase that
        // is missing from the full string leaves the spannable unchanged.
        span_strings = createSpanableString(completeString, stringTerms, span_strings, URL_MODE.TERM);
        span_strings = createSpanableString(completeString, stringPrivacy, span_strings, URL_MODE.PRIVACY);
        span_strings = createSpanableString(completeString, stringInformation, span_strings, URL_MODE.INFORMATION);

        // A LinkMovementMethod is required for the clickable spans to receive taps; without it the
        // text is shown but does not react.
        terms_conditions_txt.setText(span_strings);
        terms_conditions_txt.setMovementMethod(LinkMovementMethod.getInstance());
        ViewUtils.stripUnderlines(terms_conditions_txt);

        // Taiwan
        String taiwan_str = getString(R.string.create_account_hp_agree_policy_taiwan);
        // The Taiwan text links only the privacy and information phrases; it has no terms link.
        String stringPrivacyTaiwan = getString(R.string.privacyStrings);
        SpannableString span_string_taiwan = new SpannableString(taiwan_str);
        span_string_taiwan = createSpanableString(taiwan_str, stringPrivacyTaiwan, span_string_taiwan, URL_MODE.PRIVACY);
        span_string_taiwan = createSpanableString(taiwan_str, stringInformation, span_string_taiwan, URL_MODE.INFORMATION);
        mTxtTaiwanCond.setText(span_string_taiwan);
        mTxtTaiwanCond.setMovementMethod(LinkMovementMethod.getInstance());

        // Korea
        String korea_transfer_str = getString(R.string.create_act_tansfer_info_txt);
        SpannableString span_string_korea = new SpannableString(korea_transfer_str);
        span_string_korea = createSpanableString(korea_transfer_str, stringInformation, span_string_korea, URL_MODE.INFORMATION);
        transfer_txt.setText(span_string_korea);
        transfer_txt.setMovementMethod(LinkMovementMethod.getInstance());
        ViewUtils.stripUnderlines(transfer_txt);

        // The Korea variable is reused, and a new SpannableString is created for each label, so
        // spans never carry over between labels.
        korea_transfer_str = getString(R.string.share_info);
        span_string_korea = new SpannableString(korea_transfer_str);
        span_string_korea = createSpanableString(korea_transfer_str, stringInformation, span_string_korea, URL_MODE.INFORMATION);
        check_share_info_country_label.setText(span_string_korea);
        check_share_info_country_label.setMovementMethod(LinkMovementMethod.getInstance());
        ViewUtils.stripUnderlines(check_share_info_country_label);

        korea_transfer_str = getString(R.string.collect_info);
        span_string_korea = new SpannableString(korea_transfer_str);
        span_string_korea = createSpanableString(korea_transfer_str, stringInformation, span_string_korea, URL_MODE.INFORMATION);
        check_share_info_third_party_label.setText(span_string_korea);
        check_share_info_third_party_label.setMovementMethod(LinkMovementMethod.getInstance());
        ViewUtils.stripUnderlines(check_share_info_third_party_label);
    }

    /**
     * @param mainStr
     *            : Complete Strings
     * @param searchStr
     *            : Strings require to change as a TEXT style
     * @param spannableStr
     *            : the spannable that receives the clickable span
     * @param mode
     *            : Its depends upon which text
     * @return the given spannable
     */
    private SpannableString createSpanableString(String mainStr, String searchStr, SpannableString spannableStr, URL_MODE mode) {
        // Only the first occurrence is linked. Example: mainStr "Read the Terms" with searchStr
        // "Terms" gives a span from 9 to 14. A search string that is absent leaves the spannable
        // untouched.
        if (mainStr.indexOf(searchStr) != -1) {
            spannableStr.setSpan(new HPCustomClickableSpan(getActivity(), mode), mainStr.indexOf(searchStr), mainStr.indexOf(searchStr) + searchStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStr;
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any keystroke hides a previous validation or server error before the button state is
            // recomputed.
            mError.setVisibility(View.GONE);
            enableCreateAccountButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void setButton() {
        mShow_more_one.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label text itself holds the toggle state. Comparing it with the show_more
                // string decides whether to expand the hidden section and switch the label to
                // show_less, or to collapse it.
                if (mShow_more_one.getText().toString().equals(getString(R.string.show_more))) {
                    mShow_more_one.setText(getString(R.string.show_less));
                    mShowMoreThirdPartyLayoutKr.setVisibility(View.VISIBLE);
                } else {
                    mShow_more_one.setText(getString(R.string.show_more));
                    mShowMoreThirdPartyLayoutKr.setVisibility(View.GONE);
                }

            }
        });

        mShow_more_two.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mShow_more_two.getText().toString().equals(getString(R.string.show_more))) {
                    mShow_more_two.setText(getString(R.string.show_less));
                    mShowMoreThirdPartyLayoutKrs.setVisibility(View.VISIBLE);
                } else {
                    mShow_more_two.setText(getString(R.string.show_more));
                    mShowMoreThirdPartyLayoutKrs.setVisibility(View.GONE);
                }

            }
        });

        mCreate_account.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                // isValidInput returns null when every check passes and the first failing message
                // otherwise. Only a valid form goes on to the connectivity check and then the
                // sign-up.
                String msg = isValidInput();
                if (msg == null) {
                    if (!ViewUtils.isConnectionAvailable(getActivity())) {
                        showDialogFragment(ViewUtils.getNetworkErrorPopUp(getActivity()));
                    } else {
                        processCreateAccount();
                    }
                } else {
                    // Validation failures stay on screen until the next edit, when the text
                    // watcher hides them.
                    mError.setText(msg);
                    mError.setVisibility(View.VISIBLE);
                }
            }
        });

        // The same listener is used on all four consent boxes, and on setChecked calls from
        // onActivityResult, so any change re-evaluates the button.
        mCountry.setOnCheckedChangeListener(checkBoxListener);
        mHpCheckBox.setOnCheckedChangeListener(checkBoxListener);
        mThirdParty.setOnCheckedChangeListener(checkBoxListener);
        transfer_checkbox.setOnCheckedChangeListener(checkBoxListener);
    }

    /**
     * Shows or hides the terms, privacy and consent views depending on the country
     *
     * @param view
     *            : root view
     */
    private void checkLocale(View view) {

        // Four branches: Korea, Taiwan, US and all other countries. Only Korea shows the transfer
        // checkbox and hides the terms checkbox, which matches the Korean rule in
        // isCheckBoxChecked.
        if (MappedCountry.i() == MappedCountry.KOREA) {
            isKorean = true;
            mLayout_checkbox_terms_condition.setVisibility(View.GONE);
            mHpCheckBox.setVisibility(View.GONE);
            mLayout_checkbox_privacy_url.setVisibility(View.GONE);
            mThirdParty.setVisibility(View.VISIBLE);
            hp_privacy_notice.setVisibility(View.GONE);
            mTxtTaiwanCond.setVisibility(View.GONE);
            transfer_checkbox_layout.setVisibility(View.VISIBLE);

        } else if (MappedCountry.i() == MappedCountry.TAIWAN) {
            mHpCheckBox.setVisibility(View.VISIBLE);
            mLayout_checkbox_terms_condition.setVisibility(View.VISIBLE);
            terms_conditions_txt.setVisibility(View.GONE);
            mTxtTaiwanCond.setVisibility(View.VISIBLE);
            mLayout_checkbox_privacy_url.setVisibility(View.GONE);
            hp_privacy_notice.setVisibility(View.GONE);
            second_checkbox.setVisibility(View.GONE);
            third_checkbox.setVisibility(View.GONE);
            include2.setVisibility(View.GONE);
            include1.setVisibility(View.GONE);
            transfer_checkbox_layout.setVisibility(View.GONE);

        } else if (MappedCountry.i() == MappedCountry.US) {
            mLayout_checkbox_terms_condition.setVisibility(View.VISIBLE);
            mLayout_checkbox_privacy_url.setVisibility(View.GONE);
            second_checkbox.setVisibility(View.GONE);
            third_checkbox.setVisibility(View.GONE);
            include1.setVisibility(View.GONE);
            include2.setVisibility(View.GONE);
            mTxtTaiwanCond.setVisibility(View.GONE);
            hp_privacy_notice.setVisibility(View.GONE);
            transfer_checkbox_layout.setVisibility(View.GONE);
        } else {
            // The default branch differs from US only in showing the privacy notice link.
            mLayout_checkbox_terms_condition.setVisibility(View.VISIBLE);
            mLayout_checkbox_privacy_url.setVisibility(View.GONE);
            hp_privacy_notice.setVisibility(View.VISIBLE);
            mLayout_checkbox_privacy_url.setVisibility(View.GONE);
            second_checkbox.setVisibility(View.GONE);
            third_checkbox.setVisibility(View.GONE);
            include1.setVisibility(View.GONE);
            include2.setVisibility(View.GONE);
            mTxtTaiwanCond.setVisibility(View.GONE);
            transfer_checkbox_layout.setVisibility(View.GONE);
        }

    }

    /**
     * @return true when every input field has text
     */
    private boolean isEmptyField() {

        // The result is true only when all five fields have at least one character; whitespace
        // counts as text here. Any single empty field returns false.
        boolean isEmpty = true;
        if ((mFirstNameEditBox.getText().toString().length() == 0) || (mSecondNameEditBox.getText().toString().length() == 0) || (mEmailAddEditBox.getText().toString().length() == 0)
                || (mPasswordEditBox.getText().toString().length() == 0) || (mConfirmPwdEditBox.getText().toString().length() == 0)) {

            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * @return true when all checkboxes required for the current country are checked
     */
    private boolean isCheckBoxChecked() {
        boolean isValid = true;

        // In Korea all three of the transfer, mThirdParty and mCountry boxes must be ticked;
        // elsewhere only mHpCheckBox is needed. Example: in Korea with transfer and mThirdParty
        // ticked but mCountry not, the result is false.
        if (isKorean) {
            if (!transfer_checkbox.isChecked()) {
                isValid = false;
            } else if (!mThirdParty.isChecked()) {
                isValid = false;
            } else if (!mCountry.isChecked()) {
                isValid = false;
            }
        } else {
            if (!mHpCheckBox.isChecked()) {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Shared by all four consent checkboxes; it ignores which box changed and recomputes the whole
     * rule.
     */
    private final CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            enableCreateAccountButton();
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is hidden whenever the fragment stops, so it is not left open over the next
        // screen.
        ViewUtils.hideSoftKeyboard(getView());
    }

    /**
     * The checks run in order and the first failure wins: email format, minimum password length,
     * alphanumeric password, then matching confirmation.
     */
    private String isValidInput() {
        String msg = null; // null indicates okay
        if (!NetworkUtilities.isEmailValid(mEmailAddEditBox.getText().toString())) {
            msg = getString(R.string.email_error);
        } else if (mPasswordEditBox.getText().length() < 6) {
            msg = getString(R.string.sign_in_error_msg);
        } else if (!NetworkUtilities.isAlphaNumeric(mPasswordEditBox.getText().toString())) {
            msg = getString(R.string.pwd_char_error);
        } else if (!mPasswordEditBox.getText().toString().equals(mConfirmPwdEditBox.getText().toString())) {
            msg = getString(R.string.pwd_eq_error);
        }
        return msg;
    }

    private void processCreateAccount() {
        // The popup is shown before the task starts, so it is already visible when onPostExecute
        // tries to dismiss it.
        showDialogFragment(mCraretLoading);
        createAccount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 111 drives mThirdParty and 112 drives mCountry. A result code other than OK
        // or CANCELED leaves the box unchanged.
        if (requestCode == 111) {
            // Make sure the request was successful

            if (resultCode == getActivity().RESULT_OK) {
                L.D(this, "result ok +++ ");
                // setChecked fires checkBoxListener, so the button state is updated as well.
                mThirdParty.setChecked(true);
            }

            if (resultCode == getActivity().RESULT_CANCELED) {
                L.D(this, " result cancel ++++");
                mThirdParty.setChecked(false);
            }

        } else if (requestCode == 112) {
            // Make sure the request was successful
            if (resultCode == getActivity().RESULT_OK) {
                L.D(this, "result ok +++ ");
                mCountry.setChecked(true);
            }

            if (resultCode == getActivity().RESULT_CANCELED) {
                L.D(this, " result cancel ++++");
                mCountry.setChecked(false);
            }
        }
    }

    private void getInformation() {
        // These values are read once here on the main thread; the background task works on this
        // snapshot, even if the user edits the fields while the request runs.
        firstName = mFirstNameEditBox.getText().toString().trim();
        lastName = mSecondNameEditBox.getText().toString().trim();
        emailAddress = mEmailAddEditBox.getText().toString().trim();
        accountPassword = mPasswordEditBox.getText().toString().trim();
    }

    private void createAccount() {
        getInformation();
        // doInBackground runs off the main thread and only fills a Bundle. onPostExecute runs on
        // the main thread and is the only place that touches views afterward.
        new AsyncTask<String, Void, Intent>() {

            @Override
            protected Intent doInBackground(String... params) {
                L.D(this, "> Started authenticating");

                final Bundle data = new Bundle();
                // doBackgroundTask never throws out of this method: it stores either account data
                // or an "Error_MESSAGE" entry in the bundle.
                doBackgroundTask(data);

                Intent res = new Intent();
                res.putExtras(data);
                return res;
            }

            @Override
            protected void onPostExecute(Intent intent) {
                // Dismissal is skipped when the popup is not resumed, for example when the
                // fragment went to the background during the request.
                if (mCraretLoading.isResumed()) {
                    mCraretLoading.dismiss();
                }

                // The presence of the error key alone selects the error branch; otherwise the
                // result is treated as a successful sign-up.
                if (intent.hasExtra("Error_MESSAGE")) {
                    mError.setText(intent.getStringExtra("Error_MESSAGE"));
                    mError.setVisibility(View.VISIBLE);
                } else {
                    setUpAutoLogin(intent);
                }
            }
        }.execute();
    }

    private void setUpAutoLogin(Intent intent) {
        // Auto-login and third-party usage tracking are both switched on by account creation,
        // before the user object is filled.
        getServices().getAppPreferencesManager().setAutoLogin(true);
        getServices().getLocalPreferenceManager().setThirdPartyUsageDataTrackingPreference(true);

        // The shared User from the user service is changed in place, so other services that read
        // it see the new profile id, names and token.
        final User user = getServices().getUserService().get();

        user.setEmailAddress(emailAddress);
        user.setProfileId(intent.getStringExtra(KEY_PROFILE_ID));
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setUsername(emailAddress);
        user.setEmailConsent(mEmailConsent.isChecked());
        // The session token is the auth token that doBackgroundTask stored under
        // AccountManager.KEY_AUTHTOKEN.
        user.setSessionToken(intent.getStringExtra(AccountManager.KEY_AUTHTOKEN));
        getServices().getRulesEngine().createAccount(user);

        // save the email consent
        Observable<ExtendedUserProfileInfo> observable = getServices().getUserProfileService().getExtendedUserProfileInfo(getServices().getUserService().get().getProfileId());
        // Every path ends in updateUserAndFinish: success after saving email consent, an error
        // after logging, or a null observable right away. Email consent is sent to the profile
        // service only on the success path.
        if (observable != null) {
            observable.subscribe(new SimpleObserver<ExtendedUserProfileInfo>() {
                @Override
                public void onCompleted(ExtendedUserProfileInfo eup) {
                    getServices().getUserProfileService().emailConsent(mEmailConsent.isChecked());
                    updateUserAndFinish(user, intent);
                }

                @Override
                public void onError(Throwable e) {
                    // A failed profile load does not block account creation; the flow still
                    // finishes the login.
                    L.D("loading of the EUP failed!");
                    updateUserAndFinish(user, intent);
                }
            });
        } else {
            updateUserAndFinish(user, intent);
        }
    }

    private void updateUserAndFinish(User user, Intent intent) {
        // The save is only subscribed here; the guest flag change and the call to finishLogin
        // happen right after, without waiting for the save to complete.
        getServices().getUserService().save(user).subscribe(new SimpleObserver<User>() {
            @Override
            public void onCompleted(User user) {
                L.I(getActivity(), "user saved");
            }

            @Override
            public void onError(Throwable e) {
            }
        });

        // The host activity must be an HPCreateAccountActivity, because the cast that calls
        // finishLogin would otherwise throw a ClassCastException.
        user.setGuest(false);
        getServices().getUsageTracker().logClickCreateAccount();

        ((HPCreateAccountActivity) getActivity()).finishLogin(intent);
    }

    private void doBackgroundTask(Bundle data) {

        try {

            // Going by how the result is stored, index 0 holds the profile id and index 1 the auth
            // token.
            final String[] authData = getServices().getServerAuthenticate().userSignUp(firstName, lastName, emailAddress, accountPassword, "Full access");
            L.I(this, "user getProfileId : " + authData[0]);
            L.I(this, "user authtoken received");

            // These entries become the result intent's extras: setUpAutoLogin reads the profile id
            // and token, and the whole intent is passed on to finishLogin.
            data.putString(AccountManager.KEY_ACCOUNT_NAME, emailAddress);
            data.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
            data.putString(AccountManager.KEY_AUTHTOKEN, authData[1]);
            data.putString("USER_PASS", accountPassword);
            data.putBoolean("IS_ADDING_ACCOUNT", true);
            data.putString(KEY_PROFILE_ID, authData[0]);
        } catch (Exception e) {
            // Any exception, including a failed network call or a short result array, is turned
            // into the message shown to the user. Only the message text is kept.
            data.putString("Error_MESSAGE", e.getMessage());
        }
    }
}
