/*
 * Shows the confirmation screen after Express enrollment. It takes the reseller chosen earlier
 * from ExpressEnrollmentState and records it on the user, the profile service and the usage
 * tracker, then clears that shared state. The paired logo is hidden at first; after one animation
 * period the single logo is removed, and one period later the paired logo is shown. Both changes
 * are animated by a layout transition, with window redraws forced during frames. The continue
 * button either moves on to the next startup flow or just closes the screen, each with its own
 * exit animation.
 */
package com.hp.esupplies.express;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.util.L;
import com.dalmelia.util.SimpleObserver;
import com.dalmelia.util.TypeFaceProvider;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.proto.ResellerModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ExpressEnrollmentConfirmationActivity extends SureActivity {
	
	private static final int LOGO_ANIM_DURATION = 500;

	/**
	 * Message code that makes the View carried in obj visible; it is sent with a delay so the
	 * appearing animation follows the disappearing one.
	 */
	private static final int MSG_SHOW_SINGLE = 292;
	private View mLogoPaired;
	private View mLogoSingle;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHOW_SINGLE:
					if (msg.obj != null && msg.obj instanceof View) {
						((View) msg.obj).setVisibility(View.VISIBLE);
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.express_frag_enrollment_confirmation2);
		
		// The paired logo starts hidden so that animateHeader sees it as not visible and runs the
		// swap.
		findViewById(R.id.logo_paired).setVisibility(View.GONE);
		
		ResellerModel data = ExpressEnrollmentState.i().resellerData();
		// Without a reseller the screen stops here: the layout is shown, but no enrollment is
		// recorded, the button is not wired and the header does not animate.
		if (data == null) {
			L.E(this, "ResellerModel is empty, something wrong!");
			L.TOAST(this, "ResellerModel is empty, something wrong!");
			return;
		}

		SpannableString hpsure = TypeFaceProvider.getStringSpannedWithFont(this, getString(R.string.hp_sure_supply),
				"HPSimplified_Rg");
		SpannableString ss = TypeFaceProvider.getStringSpannedWithFont(this, getString(R.string.express),
				"HPSimplified_Lt");
		((TextView) findViewById(R.id.hp_logo_name)).setText(TextUtils.concat(hpsure, " ", ss));

		User user = getServices().getUserService().get();
		user.setExpressLiteEnrollment(data);
		getServices().getUserProfileService().expressEnrollment(true, data.getResellerId());
		getServices().getUsageTracker().logExpressEnrollmentComplete();
		// Finished the enrollment process...
		ExpressEnrollmentState.i().setResellerModel(null, null);

		findViewById(R.id.express_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// During startup the navigation controller is asked for the next flow before this
				// screen finishes; otherwise the screen simply closes.
				if (ExpressEnrollmentState.i().isDuringStartup()) {
					getServices().getNavigationController().getNextFlow(ExpressEnrollmentConfirmationActivity.this,
							178, null);
				}
				finish();
				if (ExpressEnrollmentState.i().isDuringStartup()) {
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				else {
					overridePendingTransition(0, R.anim.fade_and_scale_out);
				}
			}
		});

		ImageView expressLogo = (ImageView) findViewById(R.id.express_reseller_logo);
		Picasso.with(this).load(data.getLogoUrlLarge()).into(expressLogo);
		
		//initialize the header
		ViewGroup header = (ViewGroup) findViewById(R.id.express_header);
		mLogoSingle = header.findViewById(R.id.logo_single);
		mLogoPaired = header.findViewById(R.id.logo_paired);
		
		//initialize a layout transition
		LayoutTransition lt = new LayoutTransition();
		lt.setDuration(LOGO_ANIM_DURATION);
		
		Animator animatorOut = AnimatorInflater.loadAnimator(this,R.animator.express_logo_out);	
		fixRenderingIssue(animatorOut);
		lt.setAnimator(LayoutTransition.DISAPPEARING, animatorOut);
		lt.setStartDelay(LayoutTransition.DISAPPEARING, 0);
		
		Animator animatorIn = AnimatorInflater.loadAnimator(this,R.animator.express_logo_in);
		fixRenderingIssue(animatorIn);
		lt.setAnimator(LayoutTransition.APPEARING, animatorIn);
		lt.setStartDelay(LayoutTransition.APPEARING, 0);
		
		lt.addTransitionListener(new LayoutTransition.TransitionListener() {
			@Override
			public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {}
			
			@Override	
			public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
				// Redraws the whole window once each change ends.
				getWindow().getDecorView().invalidate();
			}
		});
		
		header.setLayoutTransition(lt);
		// Saving runs asynchronously; the screen does not wait for it and only reports failures in
		// a toast.
		getServices().getUserService().save(user).subscribe(new SimpleObserver<User>() {
			@Override
			public void onCompleted(User user) {
				L.D("user update info complete" + ExpressEnrollmentConfirmationActivity.this);
			}
			@Override
			public void onError(Throwable e) {
				L.TOAST(ExpressEnrollmentConfirmationActivity.this, "Error! " + e.getMessage());
			}
		});
		
		// Timeline: at 500 ms the single logo is hidden, and at 1000 ms the paired logo is shown.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animateHeader(mLogoPaired, mLogoSingle);
			}
		}, LOGO_ANIM_DURATION);
	}
	
	/**
	 * Invalidates the decor view on every frame of the second child animation of the set,
	 * so the logo animation is redrawn correctly.
	 */
	private void fixRenderingIssue(Animator anim) {
		// Animators that are not sets, sets with fewer than two children, and sets whose second
		// child is not an ObjectAnimator are left unchanged.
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
	
	private void animateHeader(View to_show, View to_disappear) {
		// Runs only while to_show is hidden, so a repeat call after the swap does nothing;
		// removing pending messages keeps just one delayed show queued.
		if (to_show.getVisibility() != View.VISIBLE) {
			mHandler.removeMessages(MSG_SHOW_SINGLE);
			to_disappear.setVisibility(View.GONE);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_SINGLE, to_show), LOGO_ANIM_DURATION);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back uses the same fade-and-scale exit as the non-startup button path.
		overridePendingTransition(0, R.anim.fade_and_scale_out);
	}
}
