/*
 * Runs the account settings screen. onCreateView wires the row click handlers and the cartridge
 * popup. onStart refreshes the data-sharing and reseller subtexts, and onResume sets row and
 * sign-out button visibility from the current user. The update-info row opens a password dialog;
 * submitting it runs ValidatePasswordAsyncTask in the background, which signs in again, refreshes
 * mUser and opens the update-info screen or an error popup that can reopen the dialog. The
 * isPasswordVisble flag is shared by these callbacks to stop a second password dialog from
 * stacking, so every exit path must clear it. The sign-out button clears stored messages, cart,
 * preferences and user, then restarts the app at the splash screen.
 */
package com.hp.esupplies.settings.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.util.APKUtils;
import com.dalmelia.util.BaseFragment;
import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.dalmelia.util.SimpleObserver;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.DistributionVersionChecker;
import com.hp.esupplies.HPPrivacySettings;
import com.hp.esupplies.HPSignInActivity;
import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.ILocalPreferenceManager;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.SplashScreenActivity;
import com.hp.esupplies.TutorialActivity;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.authenticator.HPPassportException;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.settings.SettingHolderActivity;
import com.hp.esupplies.util.MappedCountry;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Observer;

public class MyAccountFragment extends SureFragment {
    private static final String HP_SUPPORT_URL = "http://h10025.www1.hp.com/ewfrf/wc/product?product=6973719";

    /**
     * Kept as fields so updateState and resetPreferences can rewrite them after a popup closes.
     * They are null until onCreateView runs, which is why updateState checks them.
     */
    private TextView mDataSharingPreferenceSubText, mPreferredResellerSubText;
    /**
     * Created on the thread that builds the fragment and used only to delay showing dialogs and
     * starting the validation task by 300 or 500 ms.
     */
    private final Handler mHandler = new Handler();
    /**
     * One instance reused for every password check. It is shown in onPreExecute and dismissed in
     * onPostExecute, or in onResume if the task finished while the screen was not resumed.
     */
    private final PopupFragment mLoadingPopup = new PopupFragment(true, false);
    /**
     * Set when the update-info row opens the password flow and cleared by each dialog callback
     * that ends it, by the offline branch and by onResume. While set, further taps on the row are
     * ignored.
     */
    private boolean isPasswordVisble = false;

    // cartridge goop
    private TextView mCartPrefField;
    /**
     * Rebuilt on each onCreateView. showPreferredCartridgePopupLayer checks isAdded so a second
     * tap does not add it twice.
     */
    private PreferredCartridgePopupFragment mPreferredCartridgePopupFragment;

    /**
     * Passes the layout and title resources to the base class, which inflates the view in
     * super.onCreateView.
     */
    public MyAccountFragment() {
        super(R.layout.my_account_fragment_layout, R.string.my_account);
    }

    @Override
    public void onResume() {
        super.onResume();
        User theuser = getServices().getUserService().get();
        if (theuser!=null && (theuser.isEnrolledWithExpressLite() || theuser.isSingleReseller())){
            getView().findViewById(R.id.preferred_reseller_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.preferred_reseller_layout_border).setVisibility(View.GONE);
        }

        updateSignoutVisibility();
        if(theuser!=null && !theuser.isGuest()){
            getView().findViewById(R.id.signedup_user_info_holder).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.signedup_user_info_holder).setVisibility(View.GONE);
        }
        try {
            // A validation task that finished while the screen was paused skipped its dismiss, so
            // a leftover loading popup is closed here. Any exception from dismiss is only printed.
            if (mLoadingPopup.isAdded()) {
                mLoadingPopup.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        L.E("OnResume Called");
        // Returning from the update-info or password screens leaves the flag set, because success
        // never clears it. Resetting it here lets the row work again.
        isPasswordVisble = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setOnClickListerOnView(view);
        // cartridge ui work
        mPreferredCartridgePopupFragment = new PreferredCartridgePopupFragment();
        mPreferredCartridgePopupFragment.setTitle(getString(R.string.cartridge_pref_popup_title));
        mCartPrefField = (TextView) view.findViewById(R.id.cartridge_field);

        updateCartridgePreferenceText();

        // The "no" slot acts as the save button. It stores 1 when high yield is selected and 0
        // otherwise, marks the choice as shown, and redraws the text.
        mPreferredCartridgePopupFragment.setNo(getString(R.string.save_preference_button_text), new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                ILocalPreferenceManager prefs = getServices().getLocalPreferenceManager();
                prefs.setCartRidgeShownPreference(true);
                if (mPreferredCartridgePopupFragment.isHighSelected()) {
                    prefs.setCartridgePreferences(1);
                } else {
                    prefs.setCartridgePreferences(0);
                }
                prefs.setCartRidgeShownPreference(true);
                updateCartridgePreferenceText();
            }
        });

        mLoadingPopup.setTitle(getString(R.string.processing));
        mLoadingPopup.setCancelable(false);

        mDataSharingPreferenceSubText = (TextView) view.findViewById(R.id.data_sharing_subtext);
        mDataSharingPreferenceSubText.setOnClickListener(mClickListener);

        mPreferredResellerSubText = (TextView) view.findViewById(R.id.preferred_reseller_subtext);
        // Shows the reseller id at first. onStart runs after onCreateView and replaces it with the
        // reseller name through updateState.
        mPreferredResellerSubText.setText(getServices().getLocalPreferenceManager().getPreferredResellerId());
        mPreferredResellerSubText.setOnClickListener(mClickListener);

        // Cached for resetPreferences, performSignOut and the validation task. The task may
        // replace it with a freshly fetched user.
        mUser = getServices().getUserService().get();
        Log.e("USER",mUser.toString());
        if(mUser!=null && !mUser.isGuest()){
            view.findViewById(R.id.signedup_user_info_holder).setVisibility(View.VISIBLE);
        }

        // The data-sharing row and its border are shown only when the mapped country is KOREA.
        if(MappedCountry.i() != MappedCountry.KOREA){
            view.findViewById(R.id.data_sharing_layout).setVisibility(View.GONE);
            view.findViewById(R.id.data_sharing_layout_border).setVisibility(View.GONE);
        }

        if(mUser.isEnrolledWithExpressLite() || mUser.isSingleReseller()){
            view.findViewById(R.id.preferred_reseller_layout).setVisibility(View.GONE);
            view.findViewById(R.id.preferred_reseller_layout_border).setVisibility(View.GONE);
        }

        setVersionInfo(view);

        getServices().getUsageTracker().logSettings();
        return view;
    }

    /**
     * With the shown flag false, updateCartridgePreferenceText blanks the field whatever value is
     * stored.
     */
    private void resetCartridgePreference() {
        // sets pref for standard and clears the is-shown flag
        getServices().getLocalPreferenceManager().setCartridgePreferences(0);
        getServices().getLocalPreferenceManager().setCartRidgeShownPreference(false);
        updateCartridgePreferenceText();
    }

    /**
     * Example: shown flag true and stored value 1 gives the high-yield string. Shown true with 0
     * or any other value gives standard. Shown false gives empty text.
     */
    private void updateCartridgePreferenceText() {
        ILocalPreferenceManager prefs = getServices().getLocalPreferenceManager();
        if (!prefs.getCartRidgeShownPreference()){
            mCartPrefField.setText("");
        } else {
            int i = prefs.getCartridgePreferences() == 1 ? R.string.cartridge_yield_high_yield : R.string.cartridge_yield_standard;
            mCartPrefField.setText(i);
        }
    }

    /**
     * Builds text such as "Version: 2.0, Revision: 105". Throwable is caught so the version line
     * is always set. A non-empty distribution report adds only two spaces to the text; the report
     * itself goes to the warning log.
     */
    private void setVersionInfo(View v) {
        TextView tv = (TextView) v.findViewById(R.id.version_info);
        APKUtils utils = new APKUtils(getActivity());
        StringBuilder sb = new StringBuilder(50);
        sb.append("Version: ");
        sb.append(utils.versionName());
        sb.append(", ");

        String readyForDistributionReport;
        try {
            readyForDistributionReport = new DistributionVersionChecker().checkReadyForDistribution();
        } catch (Throwable th) {
            readyForDistributionReport = "Exception while checking for distribution: " + th.getMessage();
        }

        if (!TextUtils.isEmpty(readyForDistributionReport)) {
            sb.append("  ");
            L.W(this, readyForDistributionReport);
        }

        sb.append("Revision: ");
        sb.append("105");
        tv.setText(sb.toString());
    }

    /**
     * Every row shares mClickListener, which picks the action by view id.
     */
    private void setOnClickListerOnView(View view) {
        view.findViewById(R.id.reset_title).setOnClickListener(mClickListener);
        view.findViewById(R.id.password_title).setOnClickListener(mClickListener);
        view.findViewById(R.id.retake_tour_title).setOnClickListener(mClickListener);
        view.findViewById(R.id.cartridge_layout).setOnClickListener(mClickListener);
        view.findViewById(R.id.preferred_reseller_layout).setOnClickListener(mClickListener);
        view.findViewById(R.id.data_sharing_layout).setOnClickListener(mClickListener);
        view.findViewById(R.id.hp_supp_title).setOnClickListener(mClickListener);
        view.findViewById(R.id.update_info).setOnClickListener(mClickListener);
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.update_info:
                    // The flag stays set until the password flow ends, so repeated taps during the
                    // 300 ms display delay open only one dialog.
                    if (!isPasswordVisble) {
                        isPasswordVisble = true;
                        showPasswordDialog();
                    }
                    break;
                case R.id.password_title:
                    // Opens the change-password screen directly. No password check or guard is
                    // involved, unlike the update-info row.
                    startActivity(SettingHolderActivity.getLaunchIntentForChangePassword(getActivity()));
                    break;
                case R.id.cartridge_layout:
                    showPreferredCartridgePopupLayer();
                    break;
                case R.id.preferred_reseller_layout:
                    showSelectPreferredResellerPopup();
                    break;
                case R.id.data_sharing_layout: {
                    Intent dataCollectionIntent = new Intent(getActivity(), HPPrivacySettings.class);
                    // The from_setting extra is passed to both the privacy and tutorial
                    // activities.
                    dataCollectionIntent.putExtra("from_setting", true);
                    startActivity(dataCollectionIntent);
                    break;
                }
                case R.id.retake_tour_title: {
                    Intent tutorialIndent = new Intent(getActivity(), TutorialActivity.class);
                    tutorialIndent.putExtra("from_setting", true);
                    startActivity(tutorialIndent);
                    break;
                }
                case R.id.hp_supp_title:
                    showHpSupportView();
                    break;
                case R.id.reset_title:
                    resetPreferences();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The first callback only clears the guard. The second clears it and calls showPasswordDialog
     * again, restarting the flow. The popup appears after 500 ms.
     */
    private void showErrorDialog(String errorMsg) {
        final PopupFragment errorPopup = ViewUtils.getErrorPopUp(getActivity(), errorMsg, new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                isPasswordVisble = false;
            }
        }, new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment pFSubmitPopup, Exception e) {
                isPasswordVisble = false;
                showPasswordDialog();
            }
        });

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialogFragment(errorPopup);
            }
        }, 500);
    }

    private void showPasswordDialog() {
        // Offline, only a network error popup is shown. The guard is cleared here because no
        // password dialog exists whose callbacks could clear it.
        if (!ViewUtils.isConnectionAvailable(getActivity())) {
            showDialogFragment(ViewUtils.getNetworkErrorPopUp(getActivity()));
            isPasswordVisble = false;
        } else {
            final PasswordDialogFragment passwordDialogFragment = PasswordDialogFragment.newInstance();
            passwordDialogFragment.setNoListener(new Callback<PasswordDialogFragment>() {
                @Override
                public void done(PasswordDialogFragment passwordDialogFragment, Exception e) {
                    isPasswordVisble = false;
                }
            });
            passwordDialogFragment.setCancel(new Callback<PopupFragment>() {
                @Override
                public void done(PopupFragment result, Exception error) {
                    isPasswordVisble = false;
                }
            });
            // Submitting does not clear the guard. It stays set through validation until the error
            // popup's callbacks or the next onResume clear it.
            passwordDialogFragment.setListener(new Callback<PasswordDialogFragment>() {
                @Override
                public void done(final PasswordDialogFragment result, Exception error) {
                    // The task starts 500 ms after submission, and the password is read from the
                    // dialog when that delayed runnable runs.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new ValidatePasswordAsyncTask(MyAccountFragment.this).execute(result.getPassword());
                        }
                    }, 500);
                }
            });

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialogFragment(passwordDialogFragment);
                }
            }, 300);
        }
    }

    /**
     * Called from the validation task's background thread. The save result is only logged, and
     * failures do not reach the user.
     */
    private void updateUser(User user) {
        Observable<User> obs = getServices().getUserService().save(user);
        obs.subscribe(new Observer<User>() {

            @Override
            public void onCompleted() {
                L.D("user update info complete");
            }

            @Override
            public void onError(Throwable e) {
                L.D("user update info error " + e);
            }

            @Override
            public void onNext(User user) {
                L.D("user update info next ");
            }
        });
    }


    /**
     * The usage event is logged only when the popup is actually added.
     */
    private void showPreferredCartridgePopupLayer() {
        if (!mPreferredCartridgePopupFragment.isAdded()) {
            showDialogFragment(mPreferredCartridgePopupFragment);
            getServices().getUsageTracker().logTypeOfCartridge("settings");
        }
    }


    private void showHpSupportView() {
        Intent urlIntent = new Intent(Intent.ACTION_VIEW);
        // Both locale getters run, but their results are discarded; the constant URL is opened
        // unchanged in an ACTION_VIEW intent.
        SettingsManager.defaultManager.getLocaleCountry();
        SettingsManager.defaultManager.getLocaleLanguage();
        String urlString = HP_SUPPORT_URL;
        urlIntent.setData(Uri.parse(urlString));
        startActivity(urlIntent);
    }

    /**
     * Offline shows the network error popup instead. The usage event is logged only when the
     * reseller popup is shown.
     */
    private void showSelectPreferredResellerPopup() {
        if (!ViewUtils.isConnectionAvailable(getActivity())) {
            showDialogFragment(ViewUtils.getNetworkErrorPopUp(getActivity()));
        } else {
            showDialogFragment(new ResellerPopup());
            getServices().getUsageTracker().logSettingsPreferredReseller();
        }
    }


    /**
     * Shown in this fragment's child manager, so its parent is the screen behind. A dialog closed
     * by the screen's own destruction reports after the popup has left it, and refreshes nothing.
     */
    public static class ResellerPopup extends SelectPreferredReSellerPopupFragment {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // super runs first so the dialog is fully closed before the parent refreshes its
            // subtexts.
            super.onDismiss(dialog);
            if (isAdded()) {
                ((MyAccountFragment) getParentFragment()).updateState();
            }
        }
    }

    /**
     * Resets the curated printer list through its observable. Each outcome is only logged at info
     * level.
     */
    private void doRemovePrinter() {
        L.D("inside doRemovePrinter()");
        ICuratedPrinterList mCuratedPrinterList = getServices().getCuratedPrinterList();

        Observable<List<CuratedPrinter>> obs = mCuratedPrinterList.reset();
        obs.subscribe(new Observer<List<CuratedPrinter>>() {

            @Override
            public void onCompleted() {
                L.I(this, "Curated Printer delete process done ");
            }

            @Override
            public void onError(Throwable e) {
                L.I(this, "Error in deleting Curated Printer!", e);
            }

            @Override
            public void onNext(List<CuratedPrinter> curatedPrinters) {
                L.I(this, "Curated Printer Deleted.");
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        L.E("OnStart Called");
        // Also called from ResellerPopup on dismiss, so the subtexts reflect a newly chosen
        // reseller or privacy setting.
        updateState();
    }

    private void updateState() {
        // Checked because updateState can be called from a dismiss callback when the fragment may
        // not be attached.
        if (getActivity() != null) {
            // Checks only the subtext's own visibility flag, not whether its enclosing row is
            // hidden.
            if (mDataSharingPreferenceSubText != null && mDataSharingPreferenceSubText.getVisibility() == View.VISIBLE) {
                mDataSharingPreferenceSubText.setText(getServices().getLocalPreferenceManager().getThirdPartyUsageDataTracking() ? R.string.data_sharing_subtext_on : R.string.data_sharing_subtext_off);
            }
            if (mPreferredResellerSubText != null) {
                mPreferredResellerSubText.setText(getServices().getLocalPreferenceManager().getPreferredReSellerName());
            }
        }
    }

    private void resetMessageCentre() {
        L.D("inside resetMessageCentre()");
        // Resets the message store through a static persister on Application. Results are only
        // logged.
        Observable<List<Message>> obs = Application.sMessagePersister.reset();
        obs.subscribe(new Observer<List<Message>>() {
            @Override
            public void onCompleted() {
                L.D("Message delete process done......");
            }

            @Override
            public void onError(Throwable e) {
                L.D("Error in deleting Messages.....");
            }

            @Override
            public void onNext(List<Message> messages) {
                L.D("Messages deleted.....");
            }
        });
    }

    private void resetPreferences() {
        // The cartridge preference is always reset, whatever the user type.
        resetCartridgePreference();
        // the reseller is only reset when it isn't tied to an express lite enrollment
        if (mUser.isGuest() || !mUser.isEnrolledWithExpressLite()) {
            // Clearing the reseller to null, null and then reporting null to the profile service
            // keeps local and profile state in step.
            getServices().getLocalPreferenceManager().setPreferredReseller(null, null);
            // preferred reseller has changed in the implicit sense; we need to inform the
            //  system of that
            getServices().getUserProfileService().preferredResellerChanged(null);
            // Reads the id back after clearing, so the subtext shows whatever the preference
            // manager now returns for an empty reseller.
            mPreferredResellerSubText.setText(getServices().getLocalPreferenceManager().getPreferredResellerId());
        }
    }

    /**
     * Builds a yes/no confirmation. The title differs for users enrolled with express lite, and
     * nothing is cleared unless yes is chosen.
     */
    private void performSignOut() {
        L.D("Settings sign_out");
        final PopupFragment popupFragment = new PopupFragment(false, true);
        boolean isExpress = mUser != null && mUser.isEnrolledWithExpressLite();
        popupFragment.setTitle(getString(isExpress ? R.string.express_logout_message : R.string.logout_message));
        popupFragment.setYes(getString(R.string.yes), new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                popupFragment.dismiss();
                boolean removePrinter = false;
                // The user is read before the user service remove below, so the enrollment check
                // still sees the signed-in user.
                User user = getServices().getUserService().get();

                // remove messages
                resetMessageCentre();

                // clear cart
                getServices().getShoppingService().clearCart();

                // clear local preferences
                getServices().getLocalPreferenceManager().removeAllPreference();

                // disable auto login
                getServices().getAppPreferencesManager().setAutoLogin(false);
                getServices().getAppPreferencesManager().setShouldBeAskedForInvitationCode(true);

                if (user != null){
                    removePrinter = user.isEnrolledWithExpressLite();
                }

                if (removePrinter) {
                    // Unenrollment is fired and only logged. The code does not wait for it, or for
                    // the user removal below, before navigating away.
                    getServices().getUserProfileService().expressUnEnroll().subscribe(new SimpleObserver<Void>() {
                                @Override public void onError(Throwable e) {
                                    L.E(this, "ERROR while trying to unenroll", e);
                                }

                                @Override public void onCompleted(Void aVoid) {
                                    L.I(this, "Unenroll successful.");
                                }
                            });
                }

                getServices().getUserService().remove().subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Boolean user) {
                        L.D("user removed!");
                    }
                });

                getServices().getLocalPreferenceManager().removeLoyaltyApiAccessKey();

                // Also sets auto-login false again, matching the call above.
                moveToWelcomeScreenWithResetAutoLogin();
            }
        });
        popupFragment.setNo(getString(R.string.no), new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                popupFragment.dismiss();
            }
        });
        showDialogFragment(popupFragment);

        // Logged when the confirmation is shown, whichever answer is later given.
        getServices().getUsageTracker().logSettingsLogoutConfirmation();
    }

    private void moveToWelcomeScreenWithResetAutoLogin() {
        getServices().getAppPreferencesManager().setAutoLogin(false);
        Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
        // NEW_TASK with CLEAR_TASK starts the splash screen in a fresh task, removing this
        // activity from the back stack. finish and a zero-duration transition close the current
        // screen without animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("move_to_welcome", true);
        startActivity(intent);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Disables auto-login, hides the tutorial, stores the EXPRESS in-app experience and opens
     * sign-in with the EXPRESS_RE_LOGIN extra set.
     */
    private void moveToSignScreen(boolean b) {
        getServices().getAppPreferencesManager().setAutoLogin(false);
        getServices().getLocalPreferenceManager().setShowTutorial(false);
        getServices().getLocalPreferenceManager().saveInAppExp(InAppExp.EXPRESS);
        Intent intent = new Intent(getActivity(), HPSignInActivity.class);
        intent.putExtra("EXPRESS_RE_LOGIN", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Read by the click handlers and the sign-out flow on the main thread, and replaced by the
     * validation task on its background thread.
     */
    private User mUser;
    /**
     * Null until the base class calls getTopRightActionBarView, hence the check in
     * updateSignoutVisibility.
     */
    private View signoutButton;

    @Override
    protected View getTopRightActionBarView() {
        // Uses the application context to build the button, which starts the sign-out confirmation
        // when tapped.
        signoutButton = new ImageButton(getActivity().getApplicationContext());
        signoutButton.setBackgroundResource(R.drawable.settings_sign_out_selector);
        signoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                performSignOut();
            }
        });
        return signoutButton;
    }

    private void updateSignoutVisibility() {
        User theUser = getServices().getUserService().get();
        if (signoutButton != null) {
            // For guests or a missing user, the button is shifted 3000 px to the right, out of
            // view, instead of having its visibility changed. Signed-in users get offset 0.
            signoutButton.setTranslationX((theUser != null && !theUser.isGuest()) ? 0 : 3000);
        }
    }

    @Override
    protected void prepareContainer(RelativeLayout aTopRightContainer) {
        // Adds right padding from a dimension resource so the sign-out button is not flush with
        // the edge.
        aTopRightContainer.setPadding(0, 0, getActivity().getResources().getDimensionPixelSize(R.dimen.top_right_margin), 0);
    }

    /**
     * Checks the password by signing in again off the main thread. The result map holds either the
     * password key, on success, or the error key with a message to show.
     */
    private class ValidatePasswordAsyncTask extends AsyncTask<String, Void, HashMap<String, String>> {
        private static final String KEY_password = "key_passwordr";
        private static final String KEY_ERROR = "key_error";
        /**
         * The fragment used to resolve error strings and to start the update-info activity.
         */
        private final BaseFragment owner;

        ValidatePasswordAsyncTask(BaseFragment owner) {
            this.owner = owner;
        }

        @Override
        protected HashMap<String, String> doInBackground(String... strings) {
            L.D(this, "> validate user password starting");
            HashMap<String, String> toRet = new HashMap<String, String>();
            try {
                String password = strings[0];
                // A null token means the credentials were rejected without an exception, and is
                // reported as an incorrect password.
                String authToken = getServices().getServerAuthenticate().userSignIn(mUser.getUsername(), password, "");
                L.D(this, "> validate user password authToken received: " + (authToken != null));

                if (authToken != null) {
                    User user = getServices().getServerAuthenticate().getUser(authToken);
                    if (user != null) {
                        // The fetched user takes the enrollment and email consent from the cached
                        // user before replacing it. If the fetch returns null, the cached user is
                        // kept and only its token is updated.
                        user.setExpressLiteEnrollment(mUser.getExpressLiteEnrollment());
                        user.setEmailConsent(mUser.getEmailConsent());
                        mUser = user;
                    }
                    mUser.setSessionToken(authToken);
                    updateUser(mUser);
                    L.D(this, "> validate user password update ");
                    toRet.put(KEY_password, password);
                } else {
                    toRet.put(KEY_ERROR, owner.getString(R.string.password_incorrrect));
                }
                L.D(this, "> validate user password done ");
            } catch (HPPassportException e) {
                L.E(this, "HPPassportException. Type is " + e.getType());
                if (e.getType().equals(HPPassportException.Type.USER)) {
                    toRet.put(KEY_ERROR, owner.getString(R.string.password_incorrrect));
                } else {
                    toRet.put(KEY_ERROR, owner.getString(R.string.server_error_msg));
                }
            } catch (IOException e) {
                L.E(this, "network Exception " + e.getMessage());
                toRet.put(KEY_ERROR, owner.getString(R.string.network_problem_error));
            } catch (Exception e) {
                L.E(this, "Exception " + e.getMessage());
                toRet.put(KEY_ERROR, owner.getString(R.string.server_error_msg));
            }
            return toRet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, so the loading popup covers the
            // wait.
            showDialogFragment(mLoadingPopup);
        }

        @Override
        protected void onPostExecute(HashMap<String, String> ret) {
            super.onPostExecute(ret);
            // Skipped when the screen is not resumed. The loading popup is then left for onResume
            // to dismiss, and neither the error nor the next screen is shown.
            if (MyAccountFragment.this.isResumed()) {
                mLoadingPopup.dismiss();
                if (ret.containsKey(KEY_ERROR)) {
                    showErrorDialog(ret.get(KEY_ERROR));
                } else {
                    // Passes the checked password to the update-info screen. The guard stays set
                    // until onResume on return.
                    owner.startActivity(SettingHolderActivity.getLaunchIntentForUpdateInfo(owner.getActivity(), ret.get(KEY_password)));
                }
            }
        }
    }
}
