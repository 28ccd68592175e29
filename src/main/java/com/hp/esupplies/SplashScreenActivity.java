/*
 * Runs the launch sequence behind the splash animation, then hands off to the next screen.
 * onCreate resets stored preferences when no last version is recorded and starts the sure service.
 * On success, loadRules fetches two rules together; then loadUserProfile merges the server profile
 * with locally changed settings, and loadResellers checks the dealer list. Three conditions gate
 * the exit: the activity is in the foreground, the animated view reported completion, and either
 * the profile step finished or the service failed. Every event that can satisfy one of them calls
 * tryFinishSplash, which acts only once all hold, either navigating with the logo's top spacing
 * and launch URI or showing NetworkErrorDialog.
 */
package com.hp.esupplies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dalmelia.util.L;
import com.dalmelia.util.SimpleObserver;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.authenticator.UserService;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.printers.ISureService;
import com.hp.esupplies.shopping.PrefShopService;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.userprofile.ExtendedUserProfileInfo;
import com.hp.esupplies.wifidiscover.IAppPreferenceManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.util.functions.FuncN;

/**
 * A splash screen activity.
 */
public class SplashScreenActivity extends SureActivity {
    /**
     * Bundle key carrying the logo's top spacing in pixels to the next screen.
     */
    public static final String TOP_SPACING = "topspacing";
    /**
     * Bundle key carrying the launching intent's data URI as a string; it is added only when a URI
     * was present.
     */
    public static final String URI_STRING = "uri";

    private SplashScreenAnimatedView mAnimatedView;


    /**
     * Becomes true once the user profile step has finished, successfully or not; navigation
     * requires it.
     */
    private boolean mFirstLaunchInitiated = false;
    private Uri mUri;

    private final Subscription mSub = null;
    private final List<Subscription> mSubs = new ArrayList<Subscription>();

    /**
     * Set when the animated view reports completion; tryFinishSplash waits for it.
     */
    private boolean mAnimDone = false;
    /**
     * Top spacing reported with animation completion; -1 until then.
     */
    private int mLastTopSpacing = -1;
    /**
     * Follows onResume and onPause, so the dialog and navigation only happen while the activity is
     * visible.
     */
    private boolean mForeground;

    /**
     * Set when the sure service fails to load; tryFinishSplash then shows the error dialog instead
     * of navigating.
     */
    private boolean mNetError;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final IAppPreferenceManager prefManager = getServices().getAppPreferencesManager();
        String version = prefManager.getLastVersion();
        // With no stored last version, all preferences are wiped and the stored user is reset
        // before anything reads them.
        if (version == null || version.isEmpty()) {
            prefManager.clear();
            UserService.resetUserFile(getApplicationContext());
        }

        PackageInfo pi = null;
        try {
            // Records the running versionName, which the check above reads on later launches; a
            // failed lookup is only printed and leaves the stored value as it was.
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            prefManager.setLastVersion(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        mFirstLaunchInitiated = false;
        mAnimDone = false;

        getServices().getRulesEngine().showMap();

        getServices().getRulesEngine().appOpenTNC();


        // The startup chain begins here: a loaded service leads to loadRules, and a failure marks
        // the network error. Subscriptions are kept in mSubs so onDestroy can unsubscribe them.
        mSubs.add(getServices().getSureService().initAsync().ensureLoaded().subscribe(new SimpleObserver<ISureService>() {

            @Override
            public void onCompleted(ISureService iSureService) {
                loadRules();
            }

            @Override
            public void onError(Throwable e) {
                mNetError = true;
                // The error path never reaches the profile step, so mFirstLaunchInitiated stays
                // false and only the error dialog can end the splash.
                tryFinishSplash();
            }
        }));


        getServices().getUsageTracker().logSplashScreenStart();

        //Set-up the animated view with the listener.
        mAnimatedView = new SplashScreenAnimatedView(this);
        setContentView(mAnimatedView);
        mAnimatedView.setListener(new SplashScreenAnimatedView.SplashCompletedListener() {
            @Override
            public void onSplashAnimationCompleted(int topSpacing) {
                // The spacing is stored before retrying, because tryFinishSplash forwards it.
                mAnimDone = true;
                mLastTopSpacing = topSpacing;
                tryFinishSplash();
            }
        });

        final Intent intentForURI = getIntent();
        // Kept for forwarding to the next flow; null when the activity was started without data.
        mUri = intentForURI.getData();


    }

    /**
     * Shows the dialog only while visible; if paused, the next onResume reaches here again through
     * tryFinishSplash.
     */
    private void showNetError() {
        if (mForeground && mNetError) {
            DialogFragment newFragment = new NetworkErrorDialog();
            showDialogFragment(newFragment);
        }
    }

    @Override
    protected void onDestroy() {
        if (mSub != null)
            mSub.unsubscribe();
        for (Subscription s : mSubs)
            s.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mForeground = true;
        // Retries the exit, because the startup work or the animation may have finished while the
        // activity was paused.
        tryFinishSplash();
    }

    @Override
    public void onPause() {
        mForeground = false;
        super.onPause();

    }

    private void loadRules() {

        List<Observable<?>> startup_tasks = new ArrayList<Observable<?>>();
        startup_tasks.add(getServices().getRulesEngine().isExpressEnabled());
        startup_tasks.add(getServices().getRulesEngine().checkPreferredShoppingService());
        // zip pairs the first item of each rule observable and emits one Object[] in the order
        // they were added above: index 0 is the express rule, index 1 the preferred shopping
        // service. The casts in onNext depend on that order.
        mSubs.add(Observable.zip(startup_tasks, new FuncN<Object[]>() {
            @Override
            public Object[] call(Object... objects) {
                return new Object[]{objects[0], objects[1]};
            }
        }).subscribe(new Observer<Object[]>() {
            @Override
            public void onCompleted() {
                // Completion and error take the same path, so a failing rule never blocks the
                // splash; values are saved only if onNext ran.
                loadUserProfile();
                loadResellers();
            }

            @Override
            public void onError(Throwable throwable) {
                loadUserProfile();
                loadResellers();
            }

            @Override
            public void onNext(Object[] rules) {
                L.E("inAppExp, prefShopService onNext() " + rules[0] + ", " + rules[1]);
                getServices().getLocalPreferenceManager().saveInAppExp((InAppExp) rules[0]);
                getServices().getLocalPreferenceManager().savePrefShopService((PrefShopService) rules[1]);
            }
        }));
    }


    private void loadUserProfile() {
        final User user = getServices().getUserService().get();
        // The server profile is requested for the stored user's profile id; a null observable
        // skips the request and finishes with the local user.
        Observable<ExtendedUserProfileInfo> observable = getServices().getUserProfileService().getExtendedUserProfileInfo(user.getProfileId());
        if (observable != null) {
            mSubs.add(observable.subscribe(new SimpleObserver<ExtendedUserProfileInfo>() {
                @Override
                public void onCompleted(ExtendedUserProfileInfo eup) {
                    // For each setting, a set dirty flag keeps the local value, and otherwise the
                    // server value overwrites it. Example: if only the email flag is dirty, the
                    // local consent stays, reseller and enrollment are copied from the server, and
                    // shouldUpdateServer becomes true.
                    boolean shouldUpdateServer = false;
                    if (!getServices().getUserProfileService().getPrefEmailConsentDirtyFlag())
                        user.setEmailConsent(eup.userProfileInfo.emailNotifications);
                    else
                        shouldUpdateServer = true;
                    if (!getServices().getUserProfileService().getPrefPreferredResellerDirtyFlag())
                        getServices().getLocalPreferenceManager().setPreferredReseller(eup.userProfileInfo.preferredResellerId, eup.preferredResellerName);
                    else
                        shouldUpdateServer = true;
                    if (!getServices().getUserProfileService().getPrefExpressEnrollmentDirtyFlag())
                        user.setExpressLiteEnrollment(eup.expressReseller);
                    else
                        shouldUpdateServer = true;


                    updateUserAndFinishSplashWithoutError(user, shouldUpdateServer);
                }

                @Override
                public void onError(Throwable e) {
                    L.D("loading of the EUP failed!");
                    // A failed profile load still completes the step, with the unchanged user and
                    // no server push.
                    updateUserAndFinishSplashWithoutError(user, false);
                }
            }));
        } else {
            updateUserAndFinishSplashWithoutError(user, false);
        }
    }

    /**
     * Saves the user, optionally pushes email consent afterwards, and marks the profile step done
     * so the splash can exit.
     */
    private void updateUserAndFinishSplashWithoutError(final User user, final boolean shouldUpdateServerAfterSaving) {
        getServices().getUserService().save(user).subscribe(new SimpleObserver<User>() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCompleted(User user) {
                L.I(SplashScreenActivity.this, "user saved");

                // The push after saving sends only the saved user's email consent.
                if (shouldUpdateServerAfterSaving)
                    getServices().getUserProfileService().emailConsent(user.getEmailConsent());

            }
        });
        // Set after subscribing to the save rather than from its callbacks, so the save's outcome
        // does not gate navigation.
        mFirstLaunchInitiated = true;
        tryFinishSplash();
    }

    /**
     * Called after every relevant state change; it does nothing until the activity is visible and
     * the animation is done, and then a network error takes priority over navigation.
     */
    private void tryFinishSplash() {
        if (mForeground && mAnimDone) {
            if (mNetError) {
                showNetError();
            } else {
                if (mFirstLaunchInitiated) {
                    // Detaches the completion listener so a later animation end, such as the one
                    // fired when the view is detached, cannot re-enter this method.
                    mAnimatedView.setListener(null);

                    Bundle b = new Bundle();
                    b.putInt(TOP_SPACING, mLastTopSpacing);
                    if (mUri != null) {
                        b.putString(URI_STRING, mUri.toString());
                    }

                    // Hands this activity and the bundle to the navigation controller to open the
                    // next flow.
                    getServices().getNavigationController().getNextFlow(this, 772, b);

                    getServices().getUsageTracker().logSplashScreenEnd();
                }
            }
        }
    }

    private void loadResellers() {
        final User user = getServices().getUserService().get();
        // The reseller lookup runs alongside the profile step and does not gate the exit.
        Observable<List<CIDealer>> observable = getServices().getUserProfileService().getResellers();
        if (observable != null) {
            observable.subscribe(new SimpleObserver<List<CIDealer>>() {
                @Override
                public void onCompleted(List<CIDealer> dealers) {
                    // Exactly one dealer marks the user as having a single reseller; a null list,
                    // an empty list or several dealers leave the user untouched.
                    if (dealers != null && dealers.size() == 1)
                        user.setSingleReseller(true);
                }

                @Override
                public void onError(Throwable e) {
                    L.D("loading the resellers list failed");
                }
            });
        }
    }

    /**
     * Error dialog shown when the sure service fails; its only button closes the splash activity.
     */
    public static class NetworkErrorDialog extends DialogFragment {

        /**
         * Host activity captured on attach, so the click handler can finish it.
         */
        private Activity mAttach;


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mAttach = activity;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.unable_dowload_catalog)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Finishing the host ends the splash without navigating anywhere.
                            mAttach.finish();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
