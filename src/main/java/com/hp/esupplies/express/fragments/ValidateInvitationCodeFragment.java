/*
 * Lets the user type an invitation code and checks it with the reseller service. The validate
 * button is enabled only for a non-empty code with no inner spaces. A tap hides the keyboard,
 * checks the connection, adds a loading fragment on the back stack and subscribes to the check.
 * Each result pops that entry, and onBackStackChanged restores the form and unsubscribes once the
 * loading fragment is gone, so a back press during loading cancels the request the same way.
 */
package com.hp.esupplies.express.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.express.EnrollmentLiteService;
import com.hp.esupplies.express.ExpressEnrollmentState;
import com.hp.esupplies.express.InvitationCodeActivity2;
import com.hp.esupplies.express.proto.ResellerModel;

import rx.Observer;
import rx.Subscription;

public class ValidateInvitationCodeFragment extends SureFragment implements TextWatcher,
        TextView.OnEditorActionListener, View.OnClickListener,
        FragmentManager.OnBackStackChangedListener {
    /**
     * The same tag is used both to add the loading fragment and to find out whether it is still
     * present.
     */
    private static final String FRAG_TAG_LOADING = "loading";
    private static final L sLog = new L(ValidateInvitationCodeFragment.class, 3);
    private EditText mValidationCodeEditBox;
    private TextView mErrorsField;
    private Button mButton;
    private TextView mCancel;
    /**
     * The pending verification request, kept so it can be unsubscribed when loading ends or the
     * fragment pauses.
     */
    private Subscription mSubscriptionToVerify;

    /**
     * Verifies the entered invitation code with the reseller service.
     */
    private void validateInvitationCode() {

        ViewUtils.hideSoftKeyboard(mValidationCodeEditBox);
        final String code = mValidationCodeEditBox.getText().toString().trim();
        // validation has been already done

        if (!TextUtils.isEmpty(code)) {
            // With no connection, only the network error popup is shown and the loading fragment
            // is never added.
            if (!ViewUtils.isConnectionAvailable(getActivity())) {
                showDialogFragment(ViewUtils.getNetworkErrorPopUp(getActivity()));
            } else {
                showLoading();
                sLog.i("Verifying code >" + code + "<");
                mSubscriptionToVerify = EnrollmentLiteService.i().verifyResellerCode(code)
                        .subscribe(new Observer<ResellerModel>() {
                    // Holds the last value from onNext; onCompleted decides from it, so a stream
                    // that completes without emitting counts as a rejection.
                    private ResellerModel response;

                    @Override
                    public void onCompleted() {
                        hideLoading();
                        // it's good!
                        if (response != null && response.getErrors() == null) {
                            L.I(this, "saving express lite enrollment " + response);
                            // The entered code is saved with the reseller model, and third-party
                            // usage tracking is switched on, before the host is told.
                            ExpressEnrollmentState.i().setResellerModel(response, code);

                            getServices().getLocalPreferenceManager().setThirdPartyUsageDataTrackingPreference(true);

                            sLog.d("user update info complete" + getActivity());
                            // A null or different host skips navigation, but the result has
                            // already been saved.
                            if (getActivity() != null
                                    && getActivity() instanceof InvitationCodeActivity2) {
                                ((InvitationCodeActivity2) getActivity()).userVerifiedCode();
                            }
                        } else {
                            // For a rejection, the button text changes to invite a retry, and the
                            // button fades back in after hideLoading's pop.
                            mErrorsField.setVisibility(View.VISIBLE);
                            mButton.setText(getString(R.string.verify_cartridge_error_try_again));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        mErrorsField.setVisibility(View.VISIBLE);
                        mButton.setText(getString(R.string.verify_cartridge_error_try_again));
                        sLog.e("Error! ", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(ResellerModel args) {
                        this.response = args;
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(this);
        updateButtonEnabled();
    }

    @Override
    public void onPause() {
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(this);
        // Pausing drops any pending request, so its callbacks cannot update a paused screen.
        unsub();
        super.onPause();
    }

    private void showLoading() {
        // Because the loading fragment is added on top and put on the back stack, either
        // hideLoading or a user back press removes it with a single pop.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.express_fade_in, 0, R.anim.express_fade_out, 0)
                .add(R.id.middle_section, InlineLoadingFragment.newInstance(null), FRAG_TAG_LOADING)
                .addToBackStack(null)
                .commit();
        ViewUtils.fadeOut(mButton);
        ViewUtils.fadeOut(mCancel);
        // All child views are disabled so the code cannot be edited or sent again while a request
        // is pending.
        ViewUtils.setEnabledRecursive(false, (ViewGroup) getView());

    }

    private void hideLoading() {
        // popping the back stack removes the loading fragment
        if (loadingShown()) {
            // popBackStack runs asynchronously, and the controls come back later in
            // onBackStackChanged, not here.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getServices().getUsageTracker().logExpressInvitationPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.express_frag_code_validation,
                container, false);

        mValidationCodeEditBox = (EditText) view
                .findViewById(R.id.express_validation_code_edit_text);
        mValidationCodeEditBox.addTextChangedListener(this);
        mValidationCodeEditBox.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mValidationCodeEditBox.setOnEditorActionListener(this);

        mErrorsField = (TextView) view.findViewById(R.id.express_textfield_error);
        mErrorsField.setVisibility(View.GONE);

        mButton = (Button) view.findViewById(R.id.express_validate_button);
        mButton.setOnClickListener(this);

        mCancel = (TextView) view.findViewById(R.id.cancel_code);
        mCancel.setOnClickListener(this);

        view.findViewById(R.id.link_where_can_i_find).setOnClickListener(this);
        // During startup the link is hidden, although its click listener is still set.
        if (ExpressEnrollmentState.i().isDuringStartup()) {
            view.findViewById(R.id.link_where_can_i_find).setVisibility(View.GONE);
        }

        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        return view;
    }

    private boolean loadingShown() {
        return getActivity().getSupportFragmentManager().findFragmentByTag(FRAG_TAG_LOADING) != null;
    }

    @Override
    public void onBackStackChanged() {
        // This runs for every back stack change; it acts only once the loading fragment is gone,
        // so both a result pop and a user back press restore the form.
        if (!loadingShown()) {
            L.I(this, "onBackStack show: mButton.alpha " + mButton.getAlpha() + ", mCancel.alpha " + mCancel.getAlpha());
            ViewUtils.fadeIn(mButton);
            ViewUtils.fadeIn(mCancel);
            ViewUtils.setEnabledRecursive(true, (ViewGroup) getView());
            updateButtonEnabled();
            unsub();
        }
    }

    private void unsub() {
        if (mSubscriptionToVerify != null) {
            mSubscriptionToVerify.unsubscribe();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateButtonEnabled();
        // INVISIBLE keeps the error's space in the layout while typing, unlike the GONE state set
        // in onCreateView.
        mErrorsField.setVisibility(View.INVISIBLE);
    }

    private boolean isDataValid() {
        boolean dataValid = false;
        String invitationCode = mValidationCodeEditBox.getText().toString().trim();
        // " AB12 " passes after trimming, but "AB 12" fails because of its inner space.
        if (invitationCode.length() > 0 && !invitationCode.contains(" ")) {
            dataValid = true;
        }
        return dataValid;
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The keyboard action only hides the keyboard and consumes the event; it never submits the
        // code.
        ViewUtils.hideSoftKeyboard(mValidationCodeEditBox);
        return true;
    }

    private void updateButtonEnabled() {
        mButton.setEnabled(isDataValid());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_code) {
            getActivity().onBackPressed();
        } else if (view.getId() == R.id.link_where_can_i_find) {
            showDialogFragment(new WhereCanIFindPopupFragment());
        } else {
            // Listeners are set on only three views, so this branch handles the validate button.
            validateInvitationCode();
        }
    }
}
