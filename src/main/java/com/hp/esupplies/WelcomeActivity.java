/*
 * Runs the welcome screen, which offers sign-in, account creation or continuing as a guest, and
 * can slide its content into place on entry. onCreate reads the intent extras first, because
 * setupInAnimation depends on the top spacing parsed there. When a move-to-sign-in extra is
 * present, onCreate starts the chosen auth screen and finishes, but layout setup still runs after
 * that. Whether express enrollment state holds reseller data decides two things: onResume hides
 * the guest option, and finish uses a back-slide transition.
 */
package com.hp.esupplies;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.ExpressEnrollmentState;

public class WelcomeActivity extends SureActivity {
	private static final String	ARG_ACCOUNT_TYPE				= "ACCOUNT_TYPE";
	private View				mAnimatedContent;
	private View				mAnimatedContentBottom;
	private View				mAnimatedGradient;
	private static final String	MOVE_TO_SIGN_IN_EXTRA			= "move_to_sign_in";
	public static final String	SETTING_EXTRA					= "move_to_welcome";

	private int					mTopSpacing;
	private boolean				isFromSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		if ((getIntent() != null) && (getIntent().getExtras() != null)) {
			// A default of -1, or 0 when there are no extras at all, disables the entry animation,
			// because setupInAnimation acts only when the value is above 0.
			mTopSpacing = getIntent().getExtras().getInt("topspacing", -1);
			isFromSetting = getIntent().getBooleanExtra(SETTING_EXTRA, false);
			// hasExtra is checked so that a missing extra launches nothing. An extra that is
			// present but false opens account creation instead of sign-in.
			if (getIntent().hasExtra(MOVE_TO_SIGN_IN_EXTRA)) {
				boolean isSingIn = getIntent().getBooleanExtra(MOVE_TO_SIGN_IN_EXTRA, false);
				startAuthActivity(isSingIn);
			}
		}

		// The layout is still set even when startAuthActivity has already called finish, because
		// finish does not stop the rest of onCreate from running.
		setContentView(R.layout.welcome_layout);
		setUpButtons();
		loginAsGuest();
		setupInAnimation();
		getServices().getUsageTracker().logSignInDefault();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ExpressEnrollmentState state = ExpressEnrollmentState.i();
		// INVISIBLE rather than GONE, so the guest link still takes up its layout space while
		// hidden.
		findViewById(R.id.continue_as_guest).setVisibility(state.resellerData() == null ? TextView.VISIBLE : TextView.INVISIBLE);
	}

	private void setUpButtons() {
		Button mSignIn = (Button) findViewById(R.id.sign_in);
		mSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), HPSignInActivity.class));
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		});
		Button mCreateAccount = (Button) findViewById(R.id.create_act);
		mCreateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), HPCreateAccountActivity.class);
				// Passes the account type string under the ARG_ACCOUNT_TYPE key, so the
				// create-account screen knows which account type to add.
				intent.putExtra(ARG_ACCOUNT_TYPE, "com.hp.esupplies.authenticator");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		});
	}

	private void loginAsGuest() {

		TextView mContinueAsGuest = (TextView) findViewById(R.id.continue_as_guest);
		mContinueAsGuest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guest path turns off auto-login and saves the stored user with the guest
				// flag set; subscribe() only starts the save and ignores its result. It then lets
				// the navigation controller pick the next screen for request ID 774 with no
				// params.
				getServices().getAppPreferencesManager().setAutoLogin(false);
				User user = getServices().getUserService().get();
				getServices().getUserService().save(user.setGuest(true)).subscribe();
				getServices().getNavigationController().getNextFlow(WelcomeActivity.this,
						774, null);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		});

	}

	/**
	 * finish() takes the welcome screen off the back stack, so Back from the auth screen does not
	 * return here.
	 */
	private void startAuthActivity(boolean isSignIn) {
		Intent intent = null;
		if (isSignIn) {

			intent = new Intent(getBaseContext(), HPSignInActivity.class);
		}
		else {
			intent = new Intent(getBaseContext(), HPCreateAccountActivity.class);
		}
		startActivity(intent);
		finish();
	}

	private void setupInAnimation() {
		mAnimatedContent = findViewById(R.id.animated_content);
		mAnimatedContentBottom = findViewById(R.id.animated_content_bottom);
		// Repositioning and animation happen only when a positive top spacing was passed;
		// otherwise the content stays in its layout position.
		if (mTopSpacing > 0) {
			// OK so here is the plan..
			// *) Make the content "out of the way"
			// *) Do a pre draw and make sure all measures are OK
			// *) Start animating them
			mAnimatedContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// Screen positions are reliable only once layout is done, so they are read at
					// pre-draw. For example, with mTopSpacing 300, logo screen y 500 and visible
					// frame top 50, the translation is 300-500+50 = -150, which puts the logo 300
					// px below the frame top.
					Rect r = new Rect();
					Window window = getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(r);
					int[] xy = new int[2];
					findViewById(R.id.hp_logo).getLocationOnScreen(xy);
					// The listener removes itself so it runs once; left in place, every frame
					// would reset the translations and restart the animations.
					mAnimatedContent.getViewTreeObserver().removeOnPreDrawListener(this);
					mAnimatedContent.setTranslationY(mTopSpacing - xy[1] + r.top);
					mAnimatedContentBottom.getLocationOnScreen(xy);
					// Moves the bottom block so its top sits at the bottom of the visible frame.
					// For example, with r.bottom 1800 and block y 1500, it is shifted 300 px down,
					// out of view.
					mAnimatedContentBottom.setTranslationY((r.bottom) - xy[1]);

					if (mAnimatedContentBottom != null) {
						// Both blocks ease back to their layout positions, starting after 500 ms
						// and taking 500 ms.
						mAnimatedContentBottom
								.animate()
								.translationY(0)
								.setStartDelay(500L)
								.setDuration(500L)
								.setInterpolator(new DecelerateInterpolator()).start();
					}

					if (mAnimatedContent != null) {
						mAnimatedContent
								.animate()
								.translationY(0)
								.setStartDelay(500L)
								.setDuration(500L)
								.setInterpolator(new DecelerateInterpolator()).start();
					}

					if (mAnimatedGradient != null) {
						mAnimatedGradient.animate().alpha(1)
								.setStartDelay(500L)
								.setDuration(200L)
								.start();
					}

					// Returning true lets this frame draw with the new offsets, so the content
					// appears already in its starting position.
					return true;
				}
			});

		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards every result with the fixed source ID 773, so the navigation controller can
		// continue the flow it started from this screen.
		getServices().getNavigationController().onActivityResult(
				WelcomeActivity.this,
				773, requestCode, resultCode);
	}

	@Override
	public void finish() {
		super.finish();
		ExpressEnrollmentState state = ExpressEnrollmentState.i();
		if (state.resellerData() != null) {
			// Applied after super.finish so it affects the closing transition; without reseller
			// data the default transition stays.
			overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
		}
	}
}
