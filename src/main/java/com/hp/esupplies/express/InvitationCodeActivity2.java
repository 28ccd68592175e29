/*
 * Runs an enrollment wizard: a single container shows one fragment step at a time, starting with a
 * yes/no question step or directly with invitation-code validation, depending on an intent flag.
 * Steps are swapped by fragment transactions with slide animations and pushed on the back stack,
 * while a header swaps between a single and a paired logo through a layout transition. After every
 * back-stack change, back presses are ignored for the platform's long animation time, tracked by a
 * flag that a delayed handler message clears. Results from sign-in screens and the final code
 * verification decide the result this screen returns and where the user goes next.
 */
package com.hp.esupplies.express;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.dalmelia.util.Func;
import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.HPSignInActivity;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.NavigationController;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.fragments.DoYaHaveFragment;
import com.hp.esupplies.express.fragments.ValidateInvitationCodeFragment;

import java.util.ArrayList;

public class InvitationCodeActivity2 extends SureActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Boolean intent extra; true starts the wizard at the question step, false or absent starts at
     * code validation.
     */
    public static final String EXTRA_KEY_DURING_STARTUP = "extra_during_startup";

    /**
     * Each tag is also the name of the back-stack entry that pushed its fragment, which
     * getTagAtTopOfBackStack relies on.
     */
    private static final String FRAG_TAG_DO_YOU = "do_you";
    private static final String FRAG_TAG_EXPRESS_WELCOME = "express_welcome";
    private static final String FRAG_TAG_VALIDATE_CODE = "validate";
    private static final int LOGO_ANIM_DURATION = 500;
    /**
     * Request codes matched in onActivityResult.
     */
    private static final int LINK_ACCOUNTS_CODE = 1;
    private static final int ALREADY_ENROLLED_CODE = 2;
    /**
     * Message ids handled by mHandler below.
     */
    private static final int MSG_CLEAN = 291;
    private static final int MSG_SHOW_SINGLE = 292;
    private View mLogoSingle;
    private View mLogoPaired;

    /**
     * Created with the looper of the constructing thread, so delayed messages are handled there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_SINGLE:
                    // MSG_SHOW_SINGLE carries the view to reveal in obj.
                    if (msg.obj != null && msg.obj instanceof View) {
                        ((View) msg.obj).setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_CLEAN:
                    // The transition has had time to finish, so back navigation is allowed again.
                    mAnimating = false;
                    break;
            }
        }
    };

    /**
     * Arguments are enter, exit, pop-enter and pop-exit animations; the same transaction is
     * returned for chaining.
     */
    private static FragmentTransaction setAnims(FragmentTransaction ft) {
        return ft.setCustomAnimations(R.anim.express_slide_in_and_fade, R.anim.express_slide_out_and_fade, R.anim.express_slide_back_in_and_fade,
                R.anim.express_slide_back_out_and_fade);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so leaving by back reports a cancel; userVerifiedCode switches it to OK.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.fragment_express_wizard);

        final boolean isDuringStartup = getIntent().getBooleanExtra(EXTRA_KEY_DURING_STARTUP, false);

        final ViewGroup mHeader = (ViewGroup) findViewById(R.id.express_header);
        mLogoSingle = mHeader.findViewById(R.id.logo_single);
        mLogoPaired = mHeader.findViewById(R.id.logo_paired);

        // The paired logo is only revealed through animateHeader when a welcome step is shown.
        mLogoPaired.setVisibility(View.GONE);

        ExpressEnrollmentState.i().setDuringStartup(isDuringStartup);

        // On recreation the fragment manager restores the steps itself, so adding the first one
        // again would duplicate it.
        if (savedInstanceState == null) {
            setupInAnimation();
            L.I(this, "isDuringStartup: " + isDuringStartup);
            if (isDuringStartup) {
                goNextStep(DoYaHaveFragment.newInstance(), FRAG_TAG_DO_YOU, null);
            } else {
                goNextStep(new ValidateInvitationCodeFragment(), FRAG_TAG_VALIDATE_CODE, null);
            }
        }

        // Registered on every creation and removed in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Animates the header logos when animateHeader toggles them between GONE and VISIBLE.
        LayoutTransition lt = new LayoutTransition();
        lt.setDuration(LOGO_ANIM_DURATION);

        Animator animatorOut = AnimatorInflater.loadAnimator(this, R.animator.express_logo_out);
        fixRenderingIssue(animatorOut);
        lt.setAnimator(LayoutTransition.DISAPPEARING, animatorOut);
        // Zero delays let the outgoing and incoming logo animations play at the same time.
        lt.setStartDelay(LayoutTransition.DISAPPEARING, 0);

        Animator animatorIn = AnimatorInflater.loadAnimator(this, R.animator.express_logo_in);
        fixRenderingIssue(animatorIn);
        lt.setAnimator(LayoutTransition.APPEARING, animatorIn);
        lt.setStartDelay(LayoutTransition.APPEARING, 0);

        lt.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                //nothing to do
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // Redraws the whole window once each logo change ends.
                getWindow().getDecorView().invalidate();
            }
        });
        mHeader.setLayoutTransition(lt);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExpressEnrollmentState.i().setResellerModel(null, null);
    }

    /**
     * Only acts on an AnimatorSet with at least two children whose second child is an
     * ObjectAnimator; that child then invalidates the window on every frame. Any other animator,
     * including null or a set with one child, is left untouched.
     */
    private void fixRenderingIssue(Animator anim) {
        if (anim != null && anim instanceof AnimatorSet) {
            AnimatorSet animSet = (AnimatorSet) anim;
            ArrayList<Animator> childAnimations = animSet.getChildAnimations();
            if (childAnimations != null && childAnimations.size() > 1) {
                Animator childAnimator = childAnimations.get(1);
                if (childAnimator != null && childAnimator instanceof ObjectAnimator) {
                    ((ObjectAnimator) childAnimator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            getWindow().getDecorView().invalidate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads the int extra "topspacing"; when missing it stays -1 and no intro animation is played.
     */
    private void setupInAnimation() {
        int top = -1;
        if (this.getIntent() != null && this.getIntent().getExtras()!= null){
            top = this.getIntent().getExtras().getInt("topspacing", -1);
        }
        if (top >= 0) {
            final int the_top = top;
            // Waits for layout so the logo's on-screen position is real before computing the
            // offset.
            ViewUtils.playAfterNextLayout(mLogoSingle, new Func<View, Void>() {
                @Override
                public Void apply(View source) {

                    final TextView logoName = (TextView)findViewById(R.id.hp_logo_name);
                    logoName.setText(R.string.sure_supply);
                    // No target yet; the set below applies logoName to both fades.
                    ObjectAnimator disappear = ObjectAnimator.ofFloat(null, View.ALPHA, 1f, 0f);
                    disappear.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            logoName.setText(R.string.hp_sure_supply);
                        }
                    });
                    // Text fades out for 400 ms, switches to the longer name at the end, then
                    // fades back in for 400 ms.
                    disappear.setDuration(400);
                    ObjectAnimator reappear = ObjectAnimator.ofFloat(null, View.ALPHA, 0f, 1f);
                    reappear.setDuration(400);
                    AnimatorSet setAppearDisappear = new AnimatorSet();
                    setAppearDisappear.playSequentially(disappear, reappear);
                    setAppearDisappear.setTarget(logoName);

                    // Example: topspacing 300 with the logo laid out at y 120 gives 180, so both
                    // views start 180 px lower and slide up to their place over 800 ms.
                    float travelDistance = the_top - ViewUtils.getPositionOnScreen(mLogoSingle).y;
                    // Set before the animators start so the first frame already shows the shifted
                    // position.
                    mLogoSingle.setTranslationY(travelDistance);
                    logoName.setTranslationY(travelDistance);
                    ObjectAnimator translateLogoName = ObjectAnimator.ofFloat(logoName, View.TRANSLATION_Y, travelDistance, 0);
                    translateLogoName.setDuration(800);
                    translateLogoName.setInterpolator(new AccelerateDecelerateInterpolator());
                    translateLogoName.setTarget(logoName);
                    translateLogoName.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            getWindow().getDecorView().invalidate();
                        }
                    });
                    ObjectAnimator translateLogoImage = ObjectAnimator.ofFloat(mLogoSingle, View.TRANSLATION_Y, travelDistance, 0);
                    translateLogoImage.setDuration(800);
                    translateLogoImage.setInterpolator(new AccelerateDecelerateInterpolator());
                    translateLogoImage.setTarget(mLogoSingle);
                    translateLogoImage.start();
                    translateLogoName.start();
                    AnimatorSet translateTheTwo = new AnimatorSet();
                    // Wrapping the single fade sequence lets the 500 ms delay apply, so the name
                    // fade runs from 500 to 1300 ms.
                    translateTheTwo.playTogether(setAppearDisappear);
                    translateTheTwo.setStartDelay(500);
                    translateTheTwo.start();
                    View container = findViewById(R.id.container);
                    // Hidden first, then faded in from 1300 ms, when the name fade has finished.
                    container.setAlpha(0);
                    ObjectAnimator appearMainContainer = ObjectAnimator.ofFloat(container,View.ALPHA, 0,1);
                    appearMainContainer.setStartDelay(1300);
                    appearMainContainer.setDuration(800).start();
                    return null;
                }
            });

        }
    }


    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a pending unblock and clears the flag directly, so back is not left blocked after
        // the activity returns.
        this.mHandler.removeMessages(MSG_CLEAN);
        this.mAnimating = false;
    }

    /**
     * True while back presses are ignored; set by inhibitBack, cleared by MSG_CLEAN or onPause.
     */
    private boolean mAnimating = false;

    /**
     * An empty or null prevTag adds the first step without animation or back-stack entry;
     * otherwise the step replaces the current one with slide animations and is pushed under
     * nextTag, so back returns to the earlier step. Only the emptiness of prevTag is checked.
     */
    private void goNextStep(Fragment frag, String nextTag, String prevTag) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (!TextUtils.isEmpty(prevTag)) {
            setAnims(ft).replace(R.id.container, frag, nextTag).addToBackStack(nextTag).commit();
            inhibitBack();
        } else {
            ft.add(R.id.container, frag, nextTag).commit();
        }

        // Runs the transaction now so the fragment is attached before the header change and before
        // this method returns.
        getSupportFragmentManager().executePendingTransactions();

        // The welcome step swaps the single logo for the paired one and shows the second logo
        // name.
        if (FRAG_TAG_EXPRESS_WELCOME.equals(nextTag)) {
            animateHeader(mLogoPaired, mLogoSingle);
            this.findViewById(R.id.hp_logo_name_express).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when to_show is already visible. Otherwise to_disappear goes at once, starting
     * its disappearing animation, and to_show appears 500 ms later, matching LOGO_ANIM_DURATION;
     * an earlier pending reveal is cancelled so two quick calls don't reveal both views.
     */
    private void animateHeader(View to_show, View to_disappear) {
        if (to_show.getVisibility() != View.VISIBLE) {
            this.mHandler.removeMessages(MSG_SHOW_SINGLE);
            to_disappear.setVisibility(View.GONE);
            this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_SHOW_SINGLE, to_show), 500);
        }
    }

    private void inhibitBack() {
        // Platform duration in milliseconds for which back presses are ignored.
        final long time = getResources().getInteger(android.R.integer.config_longAnimTime);
        this.mAnimating = true;
        this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_CLEAN), time);

    }

    /**
     * Returns the name of the newest back-stack entry, or "" when the stack is empty, as it is on
     * the first step.
     */
    private String getTagAtTopOfBackStack() {
        final FragmentManager fm = getSupportFragmentManager();
        final int lastIdx = fm.getBackStackEntryCount() - 1;
        return lastIdx < 0 ? "" : fm.getBackStackEntryAt(lastIdx).getName();
    }


    @Override
    public void onBackPressed() {
        if (!mAnimating) {
            super.onBackPressed();
            // Checked after the pop. Example: with entries validate then welcome, back pops
            // welcome, the top is validate again, and the single logo returns.
            if (FRAG_TAG_VALIDATE_CODE.equals(getTagAtTopOfBackStack())) {
                animateHeader(mLogoSingle, mLogoPaired);
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // Every push or pop, including pops from back presses, blocks back for the animation time.
        inhibitBack();
    }

    /**
     * Moves from the question step to code validation, pushing it on the back stack.
     */
    public void clickHaveInvitation() {
        goNextStep(new ValidateInvitationCodeFragment(), FRAG_TAG_VALIDATE_CODE, FRAG_TAG_DO_YOU);
    }

    /** An enrolled user signs in instead; a sign-in that answers RESULT_OK closes this screen. */
    public void clickAlreadyEnrolled() {
        startActivityForResult(new Intent(this, HPSignInActivity.class), ALREADY_ENROLLED_CODE);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        switch (request) {
            case LINK_ACCOUNTS_CODE:
                // Successful linking ends the wizard.
                if (result == Activity.RESULT_OK) {
                    finish();
                } else if (result == Activity.RESULT_CANCELED) {
                    // A cancelled link turns off auto-login and third-party tracking and clears
                    // the stored user's guest flag.
                    getServices().getAppPreferencesManager().setAutoLogin(false);
                    getServices().getLocalPreferenceManager().setThirdPartyUsageDataTrackingPreference(false);
                    User user = getServices().getUserService().get();
                    if (user != null) {
                        user.setRSSIGuest(false);
                        // subscribe() with no arguments is what starts the save; its outcome is
                        // not observed.
                        getServices().getUserService().save(user).subscribe();
                    }
                    // Pops the newest back-stack entry when a validation step exists, returning
                    // toward the question step.
                    if (getSupportFragmentManager().findFragmentByTag(FRAG_TAG_VALIDATE_CODE) != null) {
                        getSupportFragmentManager().popBackStackImmediate();
                    }
                }
                break;
            case ALREADY_ENROLLED_CODE:
                if (result == Activity.RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    /**
     * Sets RESULT_OK before navigating, picks the confirmation screen for a user with a username
     * and the welcome screen otherwise, then turns tracking and auto-login on, the reverse of a
     * cancelled link. This screen is not finished here.
     */
    public void userVerifiedCode() {
        setResult(Activity.RESULT_OK);
            if (userLoggedIn()) {

                        NavigationController.startExpressEnrollmentConfirmation(this);

            } else {
                NavigationController.startWelcomeActivity(this, 0);
            }
        getServices().getLocalPreferenceManager().setThirdPartyUsageDataTrackingPreference(true);
        getServices().getAppPreferencesManager().setAutoLogin(true);
        // Applies to the activity start requested just above.
        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Logged in means a stored user exists and has a non-empty username.
     */
    private boolean userLoggedIn() {
       User user = AppServices.i().getUserService().get();
        return (user != null && !TextUtils.isEmpty(user.getUsername()));
    }

    @Override
    public void finish (){
        super.finish();
        this.overridePendingTransition(R.anim.nothing, R.anim.fade_and_scale_out);

    }
}
