/*
 * Runs the sign-in screen. It collects an email and password and shows the consent checkboxes for
 * the region that MappedCountry reports. The sign-in button is enabled only while the input is
 * valid and that region's required boxes are checked. On click it checks connectivity, shows a
 * loading popup and authenticates on an AsyncTask, which packs the account name, type, token and
 * password, or an error message, into an Intent. On success the main thread turns on auto-login
 * and notifies the rules engine. It then loads the extended profile, saves mUser and calls
 * finishLogin; mUser is shared between the background task and these main-thread callbacks.
 */
package com.hp.esupplies;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.util.FontHelper;
import com.dalmelia.util.Func;
import com.dalmelia.util.HPCustomClickableSpan;
import com.dalmelia.util.L;
import com.dalmelia.util.ResourcesWrapper;
import com.dalmelia.util.SimpleObserver;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.authenticator.NetworkUtilities;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.ExpressEnrollmentState;
import com.hp.esupplies.userprofile.ExtendedUserProfileInfo;
import com.hp.esupplies.util.MappedCountry;
import com.hp.esupplies.util.UIUtils;

import rx.Observable;

public class HPSignInActivity extends ManageAccountActivity
{
    public static final String EXPRESS_RE_LOGIN = "EXPRESS_RE_LOGIN";

    /**
     * Extra key for the plain password placed in the result bundle handed on to finishLogin.
     */
    private static final String PARAM_USER_PASS = "USER_PASS";

    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";

    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";

    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";

    /**
     * Extra key that marks a failed sign-in; setUpAutoLogin tests only whether the key is present,
     * never its value.
     */
    private static final String KEY_ERROR_MESSAGE = "ERR_MSG";

	private final String PRIVACY_POLICY_URL_FORMAT = "http://www8.vendor.example/us/en/privacy/privacy.html";

    /**
     * Opened with ACTION_VIEW when the data privacy notice is tapped; checkLocal makes that notice
     * visible only in its fallback region branch.
     */
    private final String PRIVACY_NOTICE_URL_FORMAT = "http://welcome.vendor.example/country/privacy/privacynotice/index.html";

	/**
	 * Loading popup shown while signing in
	 */
	private final PopupFragment mSignInLoading = new PopupFragment(true,
			false);

	/**
	 * EditText for user name
	 */
	private EditText mUserName;

	private EditText mPassword;

	/**
	 * TextView for error message
	 */
	private TextView mError;

	/**
	 * Is in foreground
	 */
	private Boolean isForeground = false;

	/**
	 * Replaced on the background thread by the authenticated user and read later on the main
	 * thread; if the token is null it stays this freshly built User.
	 */
	private User mUser = new User();

	/**
	 * mTopSpacing is used to change spacing between logo and sign in layout
	 */
	private int mTopSpacing;

	/**
	 * Upper content block, started at mTopSpacing and slid to 0 by setupInAnimation.
	 */
	private View mAnimatedContent;

	private View mAnimatedContentBottom;

	private View mAnimatedGradient;

	/**
	 * Show more toggles for data usage & third party info
	 */
	private TextView mShowMoreDataUse, mShowMoreThirdParty;

	/**
	 * Data usage layout & third party info layout
	 */
	private LinearLayout mShowMoreDataUseLayout,
			mShowMoreThirdPartyLayout;


	/**
	 * Region specific layouts
	 */
	private LinearLayout mUsTaiwanEMEALayout,
			mKoreaLayout;

	/**
	 * Region specific agreement checkboxes
	 */
	private CheckBox mCheckAgreeAndCollect,
			mCheckAgreeTaiwan,
			mCheckAgreeUSEMEA,
			mCheckShareInfoThirdParty;

	/**
	 * Data privacy text
	 */
	private TextView mDataPrivacyNotice;

	/**
	 * Read twice: copied onto mUser during authentication, then sent to the profile service once
	 * the extended profile loads.
	 */
	private CheckBox mEmailConsent;

	/**
	 * Layout for check box terms and conditions & Korea Info
	 */
	private RelativeLayout mLayCheckTerms,
			mLayCheckTermsTaiwan,
			mLayCheckKoreaCollect;

	/**
	 * Taiwan terms condition text
	 */
	private TextView mTxtTaiwanCondition;

	/**
	 * US terms and conditions text
	 */
	private TextView mCheckUSTermsTxt;

	/**
	 * Shared tag that lets showDialogFragment find and replace whatever dialog is already shown.
	 */
	private static final String TAG_DIALOG = "dialog";

	private Button mSignIn;

	private Context mContext;


	@Override
    protected void onCreate(Bundle savedInstanceState)
    {

		// Reads the extra before super.onCreate; it defaults to -1 when extras exist without the
		// key, and stays 0 when there are no extras at all.
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			mTopSpacing = getIntent().getExtras()
					.getInt("topspacing", -1);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sign_in_layout);

		// After the next layout pass, the title section gets a minimum height of a third of the
		// visible frame, e.g. 1800 px visible gives 600 px.
		ViewUtils
				.playAfterNextLayout(getWindow().getDecorView(),
						new Func<View, Void>()
						{
							@Override
							public Void apply(View input)
							{
								Rect visibleFrame = new Rect();
								getWindow()
										.getDecorView()
										.getWindowVisibleDisplayFrame(
												visibleFrame);
								findViewById(R.id.title_section)
								.setMinimumHeight(
										visibleFrame.height() / 3);

								return null;
							}
						});
		// Base context, used to show the dialog when no activity can open the privacy notice link.
		mContext = getBaseContext();

		mUsTaiwanEMEALayout = (LinearLayout) findViewById(R.id.sign_in_us_taiwan_emea);
		mKoreaLayout = (LinearLayout) findViewById(R.id.sign_in_korea);
		mCheckAgreeAndCollect = (CheckBox) findViewById(R.id.check_agree_collect);
		mCheckAgreeTaiwan = (CheckBox) findViewById(R.id.check_terms_tiawan);
		mCheckAgreeUSEMEA = (CheckBox) findViewById(R.id.check_terms_us_emea);
		mCheckShareInfoThirdParty = (CheckBox) findViewById(R.id.check_share_info_third_party);
		mDataPrivacyNotice = (TextView) findViewById(R.id.view_hp_data_policy);
		mLayCheckTerms = (RelativeLayout) findViewById(R.id.lay_checkbox_terms_cond);
		mLayCheckTermsTaiwan = (RelativeLayout) findViewById(R.id.lay_checkbox_terms_cond_taiwan);
		mLayCheckKoreaCollect = (RelativeLayout) findViewById(R.id.lay_check_agree_collect);
		mTxtTaiwanCondition = (TextView) findViewById(R.id.terms_cond_taiwan_txt);
		mSignIn = (Button) findViewById(R.id.sign_in);
		mCheckUSTermsTxt = (TextView) findViewById(R.id.terms_cond_txt);
		mCheckUSTermsTxt.setMovementMethod(LinkMovementMethod.getInstance());
		ViewUtils.stripUnderlines(mCheckUSTermsTxt);

		// Makes the first occurrence of stringInformation inside the Korea agreement text
		// clickable; the result is applied only when the region is Korea.
		String data = getString(R.string.stringInformation);
		String stringText = getString(R.string.hp_agree_policy_korea);
		SpannableString str = new SpannableString(stringText);
		str = createSpanableString(stringText, data, str,
						HPCustomClickableSpan.URL_MODE.INFORMATION);

		if (MappedCountry.i() == MappedCountry.KOREA)
		{

			mCheckUSTermsTxt.setText(str);
			mCheckUSTermsTxt.setMovementMethod(LinkMovementMethod
					.getInstance());
		}

		TextView thirdPartyInfo = (TextView) findViewById(R.id.check_share_info_third_party_text);
		thirdPartyInfo.setMovementMethod(LinkMovementMethod.getInstance());
		ViewUtils.stripUnderlines(thirdPartyInfo);

		TextView check_agree_collect_text = (TextView) findViewById(R.id.check_agree_collect_text);
		check_agree_collect_text
				.setMovementMethod(LinkMovementMethod.getInstance());
		ViewUtils.stripUnderlines(check_agree_collect_text);

		mTxtTaiwanCondition.setMovementMethod(LinkMovementMethod.getInstance());
		ViewUtils.stripUnderlines(mTxtTaiwanCondition);

		mShowMoreDataUse = (TextView) findViewById(R.id.show_more_one);
		mShowMoreDataUseLayout = (LinearLayout) findViewById(R.id.show_more_layout_one);
		mShowMoreThirdParty = (TextView) findViewById(R.id.show_more_two);
		mShowMoreThirdPartyLayout = (LinearLayout) findViewById(R.id.show_more_layout_two);

		// The label doubles as the toggle state: if it reads show_more, the section expands and
		// the label flips to show_less, and vice versa.
		mShowMoreDataUse.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mShowMoreDataUse.getText().toString().equals(getString(R.string.show_more)))
				{
					mShowMoreDataUse
							.setText(getString(R.string.show_less));
					mShowMoreDataUseLayout
							.setVisibility(View.VISIBLE);
				} else
				{
					mShowMoreDataUse
							.setText(getString(R.string.show_more));
					mShowMoreDataUseLayout
							.setVisibility(View.GONE);
				}
			}
		});

		mShowMoreThirdParty.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mShowMoreThirdParty.getText().toString()
						.equals(getString(R.string.show_more)))
				{
					mShowMoreThirdParty
							.setText(getString(R.string.show_less));
					mShowMoreThirdPartyLayout
							.setVisibility(View.VISIBLE);
				} else
				{
					mShowMoreThirdParty
							.setText(getString(R.string.show_more));
					mShowMoreThirdPartyLayout
							.setVisibility(View.GONE);
				}
			}
		});

		// Must run after the checkbox fields are looked up, since it changes their visibility and
		// attaches the listener that gates the sign-in button.
		checkLocal();

		mSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Without a connection only the network error popup appears and no sign-in starts.
                if (!ViewUtils.isConnectionAvailable(getApplicationContext()))
                {
                    showDialogFragment(ViewUtils.getNetworkErrorPopUp(getApplicationContext()));
                }
                else
                {
                    processSignIn();
                }
			}
		});

		mSignInLoading.setTitle(getString(R.string.signin_loading));
		mSignInLoading.setCancelable(false);

		// Each edit to either field goes through mTextWatcher, which hides the error and
		// recomputes whether sign-in is enabled.
		mUserName = (EditText) findViewById(R.id.email);
		mUserName.addTextChangedListener(mTextWatcher);

		mPassword = (EditText) findViewById(R.id.password);
		mPassword.addTextChangedListener(mTextWatcher);

		ViewUtils.hideSoftKeyboard(getCurrentFocus());
		mUserName.clearFocus();

		mError = (TextView) findViewById(R.id.error_msg);

		mDataPrivacyNotice
				.setMovementMethod(LinkMovementMethod
						.getInstance());
		mDataPrivacyNotice
				.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri
						.parse(PRIVACY_NOTICE_URL_FORMAT));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					UIUtils.showActivityNotFoundDialog(mContext);
				}
			}
		});

		//consent
		mEmailConsent = (CheckBox) findViewById(R.id.check_consent);
		// The email consent row is made visible for every region.
		View mLayCheckConsent = findViewById(R.id.lay_checkbox_consent);
		mLayCheckConsent.setVisibility(View.VISIBLE);

		setupInAnimation();

		getServices().getUsageTracker().logSignInSignIn();
	}

	private SpannableString createSpanableString(String stringTxt,
			String dataTxt, SpannableString str,
			HPCustomClickableSpan.URL_MODE modeEnum)
	{

		if (stringTxt.contains(dataTxt))
		{

			str.setSpan(new HPCustomClickableSpan(getBaseContext(),
					modeEnum),
					stringTxt.indexOf(dataTxt), stringTxt
							.indexOf(dataTxt)
							+ dataTxt.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return str;
	}

	/**
	 * Shows the layouts for the current region and attaches mOnCheckedChangeListener to the boxes
	 * that isValidInput demands there. Korea shows both the shared layout and the Korea layout
	 * with three listened boxes. Taiwan listens to its own box only. The US and every other region
	 * use the US/EMEA box, and only that fallback shows the privacy notice.
	 */
	private void checkLocal() {
		if (MappedCountry.i() == MappedCountry.KOREA) {
			mUsTaiwanEMEALayout.setVisibility(View.VISIBLE);
			mKoreaLayout.setVisibility(View.VISIBLE);
			mCheckAgreeAndCollect.setVisibility(View.VISIBLE);
			mCheckAgreeTaiwan.setVisibility(View.GONE);
			mLayCheckTermsTaiwan.setVisibility(View.GONE);
			mCheckAgreeUSEMEA.setVisibility(View.VISIBLE);
			mLayCheckTerms.setVisibility(View.VISIBLE);
			mDataPrivacyNotice.setVisibility(View.GONE);
			mLayCheckKoreaCollect.setVisibility(View.VISIBLE);

			mCheckAgreeUSEMEA
					.setOnCheckedChangeListener(mOnCheckedChangeListener);
			mCheckShareInfoThirdParty
					.setOnCheckedChangeListener(mOnCheckedChangeListener);
			mCheckAgreeAndCollect
					.setOnCheckedChangeListener(mOnCheckedChangeListener);
		} else if (MappedCountry.i() == MappedCountry.TAIWAN) {
			mCheckAgreeTaiwan.setVisibility(View.VISIBLE);
			mLayCheckTermsTaiwan.setVisibility(View.VISIBLE);
			mUsTaiwanEMEALayout.setVisibility(View.VISIBLE);
			mKoreaLayout.setVisibility(View.GONE);
			mCheckAgreeAndCollect.setVisibility(View.GONE);
			mCheckAgreeUSEMEA.setVisibility(View.GONE);
			mLayCheckTerms.setVisibility(View.GONE);
			mDataPrivacyNotice.setVisibility(View.GONE);
			mLayCheckKoreaCollect.setVisibility(View.GONE);

			mCheckAgreeTaiwan
					.setOnCheckedChangeListener(mOnCheckedChangeListener);
		} else if (MappedCountry.i() == MappedCountry.US) {
			mUsTaiwanEMEALayout.setVisibility(View.VISIBLE);
			mCheckAgreeUSEMEA.setVisibility(View.VISIBLE);
			mLayCheckTerms.setVisibility(View.VISIBLE);
			mCheckAgreeTaiwan.setVisibility(View.GONE);
			mLayCheckTermsTaiwan.setVisibility(View.GONE);
			mKoreaLayout.setVisibility(View.GONE);
			mCheckAgreeAndCollect.setVisibility(View.GONE);
			mDataPrivacyNotice.setVisibility(View.GONE);
			mLayCheckKoreaCollect.setVisibility(View.GONE);

			mCheckAgreeUSEMEA
					.setOnCheckedChangeListener(mOnCheckedChangeListener);
		} else {
			mUsTaiwanEMEALayout.setVisibility(View.VISIBLE);
			mCheckAgreeUSEMEA.setVisibility(View.VISIBLE);
			mCheckAgreeUSEMEA
					.setOnCheckedChangeListener(mOnCheckedChangeListener);

			mLayCheckTerms.setVisibility(View.VISIBLE);
			mCheckAgreeTaiwan.setVisibility(View.GONE);
			mLayCheckTermsTaiwan.setVisibility(View.GONE);
			mKoreaLayout.setVisibility(View.GONE);
			mCheckAgreeAndCollect.setVisibility(View.GONE);
			mDataPrivacyNotice.setVisibility(View.VISIBLE);
			mLayCheckKoreaCollect.setVisibility(View.GONE);
		}
	}

	/**
	 * Do animation
	 */
	private void setupInAnimation() {
		// Both blocks start offset by mTopSpacing. The bottom block returns to 0 over 2500 ms,
		// accelerating; the top block waits 500 ms, then returns over 500 ms, decelerating.
		mAnimatedContent = findViewById(R.id.animated_content);
		mAnimatedContentBottom = findViewById(R.id.animated_content_bottom);
		mAnimatedContent.setTranslationY(mTopSpacing);
		mAnimatedContentBottom.setTranslationY(mTopSpacing);

		if (mAnimatedContentBottom != null) {
			mAnimatedContentBottom.animate().translationY(0)
					.setDuration(2500)
					.setInterpolator(new AccelerateInterpolator());
		}

		if (mAnimatedContent != null) {
			mAnimatedContent.animate().translationY(0).setStartDelay(500)
					.setDuration(500)
					.setInterpolator(new DecelerateInterpolator());
		}

		// The gradient fades in after 800 ms, only when the view is set.
		if (mAnimatedGradient != null) {
			mAnimatedGradient.animate().alpha(1).setDuration(200)
					.setStartDelay(800);
		}

	}

	/**
	 * Requires a non-empty username that passes the email check after trimming and a non-empty,
	 * untrimmed password. Then requires the region's boxes: all three for Korea, the Taiwan box
	 * for Taiwan, and the US/EMEA box for every other region.
	 */
	private boolean isValidInput() {
		boolean isValidInput = true;
		if (mUserName.getText().length() == 0
				|| !NetworkUtilities.isEmailValid(mUserName.getText()
						.toString().trim())
				|| mPassword.getText().length() == 0) {
			isValidInput = false;
		} else {
			if (MappedCountry.i() == MappedCountry.KOREA) {

				isValidInput = checkKoreaInfo();
			} else if (MappedCountry.i() == MappedCountry.TAIWAN) {

				if (!mCheckAgreeTaiwan.isChecked()) {
					isValidInput = false;
				}
			} else {

				if (!mCheckAgreeUSEMEA.isChecked()) {
					isValidInput = false;
				}
			}
		}

		return isValidInput;
	}

	/**
	 * Korea needs the terms, third-party sharing and collection boxes all checked; any one
	 * unchecked fails.
	 */
	private boolean checkKoreaInfo() {
		boolean isValidInput = true;
		if (!mCheckAgreeUSEMEA.isChecked()
				|| !mCheckShareInfoThirdParty.isChecked()
				|| !mCheckAgreeAndCollect.isChecked()) {
			isValidInput = false;
		}
		return isValidInput;
	}

	/**
	 * Checkbox listener
	 */
	private final CheckBox.OnCheckedChangeListener mOnCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {
		// Enables sign-in only when the toggled box is enabled and checked and the whole input
		// validates, so unchecking any listened box always disables it.
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			boolean enabled = buttonView.isEnabled()
					&& buttonView.isChecked() && isValidInput();
			mSignIn.setEnabled(enabled);
		}
	};

	/**
	 * Textwatcher
	 */
	private final TextWatcher mTextWatcher = new TextWatcher() {

		// Runs on every keystroke in either field, so a stale error vanishes as soon as the user
		// edits.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mError.setVisibility(View.GONE);
			mSignIn.setEnabled(isValidInput());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Handler
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Resources wrapper
	 */
	private ResourcesWrapper mResources = null;

	/**
	 * Shows the popup first and sets isForeground so onPause knows this popup was opened by a
	 * sign-in; submit then starts the background work.
	 */
	void processSignIn()
	{
		showDialogFragment(mSignInLoading);
		isForeground = true;
		submit();
	}

	/**
	 * @param frag
	 */
	@Override
	public void showDialogFragment(final DialogFragment frag)
    {
		// Removes any fragment tagged "dialog" in the same transaction, adds it to the back stack
		// and shows the new dialog under that tag, so each new dialog replaces the previous one.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(TAG_DIALOG);
		if (prev != null)
        {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		frag.show(ft, TAG_DIALOG);
	}

	/**
	 * Sends username/password to the server for authentication.
	 */
	void submit()
	{
		L.D(this, "> Sign in clicked");
		// The username is trimmed to match the email check in isValidInput; the password is sent
		// exactly as typed.
		final String userName = mUserName.getText().toString().trim();
		final String password = mPassword.getText().toString();

		new AsyncTask<String, Void, Intent>()
		{
			@Override
			protected Intent doInBackground(String... params)
			{
				L.D(this, "> Started authenticating");
				Bundle data = new Bundle();
				try {
					// A null token skips the user fetch but still yields a bundle without the
					// error key, so setUpAutoLogin takes its success path.
					String authToken = getServices()
							.getServerAuthenticate().userSignIn(
									userName, password,
									mAuthTokenType);
					if (authToken != null) {
						mUser = getServices()
								.getServerAuthenticate()
								.getUser(authToken);
						// Copies the single-reseller flag from the stored user when one exists.
						if (getServices().getUserService()
								.get() != null) {
							mUser.setSingleReseller(getServices()
									.getUserService()
									.get()
									.isSingleReseller());
						}
						mUser.setEmailConsent(mEmailConsent
								.isChecked());
					}

					data.putString(AccountManager.KEY_ACCOUNT_NAME,
							userName);
					// Fixed account type that goes with the name, token and password in the result
					// bundle.
					data.putString(
							AccountManager.KEY_ACCOUNT_TYPE,
							"com.hp.esupplies.authenticator");
					data.putString(AccountManager.KEY_AUTHTOKEN,
							authToken);
					data.putString(PARAM_USER_PASS, password);

				}
				catch (Exception e)
				{
					// Any exception records its message under the error key; even a null message
					// marks failure, because hasExtra checks only the key.
					L.E("UserSign Error : " + e.getMessage());
					data.putString(KEY_ERROR_MESSAGE, e.getMessage());
				}

				final Intent res = new Intent();
				res.putExtras(data);
				return res;
			}

			@Override
			protected void onPostExecute(final Intent intent)
			{
				setUpAutoLogin(intent);
			}
		}.execute();
	}

	/**
	 * On failure, shows the generic error and hides the loading popup. On success, turns on
	 * auto-login and third-party tracking, gives mUser the session token, notifies the rules
	 * engine, then loads the extended profile before saving.
	 */
	private void setUpAutoLogin(final Intent i) {
		if (i.hasExtra(KEY_ERROR_MESSAGE)) {

			mError.setText(getString(R.string.sign_in_error_msg));
			mError.setVisibility(View.VISIBLE);
			hideLoading();
		} else {

			getServices().getAppPreferencesManager().setAutoLogin(true);
			getServices().getLocalPreferenceManager()
					.setThirdPartyUsageDataTrackingPreference(true);

			if (mUser != null) {
				mUser.setSessionToken(i.getStringExtra(AccountManager.KEY_AUTHTOKEN));
				getServices().getRulesEngine().userLogin(mUser);
				final Observable<ExtendedUserProfileInfo> eup = getServices()
						.getUserProfileService()
						.getExtendedUserProfileInfo(
								mUser.getProfileId());
				// With no profile observable, the flow goes straight to saving.
				if (eup != null) {
					eup.subscribe(new SimpleObserver<ExtendedUserProfileInfo>() {
						@Override
						public void onCompleted(ExtendedUserProfileInfo eup) {
							getServices().getUserProfileService()
									.emailConsent(mEmailConsent.isChecked());

							getServices().getLocalPreferenceManager()
									.setPreferredReseller(eup.userProfileInfo
											.preferredResellerId, eup.preferredResellerName);
							if (ExpressEnrollmentState.i().resellerData() == null) {
								mUser.setExpressLiteEnrollment(eup.expressReseller);
							}
							updateUserAndFinish(i);
						}

						@Override
						public void onError(Throwable e) {
							L.D("loading of the EUP failed!");
							updateUserAndFinish(i);
						}
					});
				} else {
					updateUserAndFinish(i);
				}
			}
		}
	}

	/**
	 * Saves mUser; once the save completes it runs the terms rules, logs success and hands the
	 * Intent to finishLogin. A save failure shows the same error as a failed sign-in and hides the
	 * popup, leaving the user on this screen.
	 */
	private void updateUserAndFinish(Intent i) {
		getServices().getUserService().save(mUser)
				.subscribe(new SimpleObserver<User>() {
					@Override
					public void onCompleted(User user) {
						getServices().getRulesEngine().appLoginTNC(mUser);
						getServices().getUsageTracker().logSuccessfulLogin();
						finishLogin(i);
					}

					public void onError(Throwable e) {
						L.E("User save Error : " + e.getMessage());
						mError.setText(getString(R.string.sign_in_error_msg));
						mError.setVisibility(View.VISIBLE);
						hideLoading();
					}
				});
	}

	/**
	 * Method to process hide loading scenario.
	 */
	private void hideLoading()
	{
		// Dismisses the popup 500 ms later through mHandler; any exception while posting is
		// swallowed.
		if (mSignInLoading != null)
		{
			try
			{
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run() {
						mSignInLoading.dismiss();
					}
				}, 500);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Method to process forgot my password
	 */
	public void onButtonForgotClick(final View v) {
		// Acts only on the forgot_password view and opens HPForgotPasswordActivity.
		if (R.id.forgot_password == v.getId()) {
			Intent i = new Intent(v.getContext(),
					HPForgotPasswordActivity.class);
			startActivity(i);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the slide-back transition after the default back handling.
		overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// FontHelper gets the first chance to inflate the view; the default inflation runs only
		// when it returns null.
		final View view = FontHelper.i().onCreateView(name, context, attrs);
		return view != null ? view : super.onCreateView(name, context, attrs);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Hides the keyboard for whichever view holds focus when the screen stops.
		ViewUtils.hideSoftKeyboard(getCurrentFocus());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismisses the popup only if a sign-in showed it and it is still visible, then clears the
		// flag so later pauses do nothing.
		if (isForeground & mSignInLoading.isVisible()) {
			mSignInLoading.dismiss();
			isForeground = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requests focus on the animated content layout when it reports itself not focusable.
		final LinearLayout layoutHideKeyboard = (LinearLayout) findViewById(R.id.animated_content);

		if (!layoutHideKeyboard.isFocusable()) {
			layoutHideKeyboard.requestFocus();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Switches the window to a 32-bit RGBA pixel format once it is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public Resources getResources() {
		// Wraps the base Resources on first call; every later call returns that same wrapper.
		if (mResources == null) {
			mResources = new ResourcesWrapper(super.getResources());
		}
		return mResources;
	}

}
