/*
 * Decides which screen follows the splash, welcome, account, tutorial and express-confirmation
 * screens. An activity reports an integer event through getNextFlow, which picks a handler by the
 * activity's runtime type. Each handler reads login state and tutorial, privacy and invitation
 * preferences from AppServices.i(), then starts the next activity and often finishes the current
 * one. Screens started for a result come back through onActivityResult, which feeds the same
 * helpers. The mUri field keeps a uri taken from the splash bundle until startMainActivity hands
 * it to MainActivity, so the splash flow has to run before that call for the uri to be passed on.
 */
package com.hp.esupplies.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.HPPrivacySettings;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.ManageAccountActivity;
import com.hp.esupplies.R;
import com.hp.esupplies.SplashScreenActivity;
import com.hp.esupplies.TutorialActivity;
import com.hp.esupplies.WelcomeActivity;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.ExpressEnrollmentConfirmationActivity;
import com.hp.esupplies.express.ExpressEnrollmentConfirmationActivity2;
import com.hp.esupplies.express.ExpressEnrollmentState;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.express.InvitationCodeActivity2;

public class NavigationController implements INavigationController
{

    private static final L sLog = new L(NavigationController.class, 3);
    /**
     * Request codes that onActivityResult branches on; startTour passes 100 and the welcome flow's
     * privacy launch passes 101.
     */
    private static final int REQUEST_CODE_TUTORIAL = 100;
    private static final int RESULT_PRIVATE_CODE = 101;
    private static final int REQUEST_CODE_EXPRESS_ENROLLMENT = 102;
    /**
     * Uri read from the splash bundle; it stays on this instance, and each later startMainActivity
     * that reaches MainActivity forwards it while it is non-null and non-empty.
     */
    private String mUri = null;


    /**
     * Dispatches on the activity's type; TutorialActivity and
     * ExpressEnrollmentConfirmationActivity share the account handler. Any other activity type, or
     * an event a handler has no case for, starts nothing.
     */
    @Override
    public void getNextFlow( Activity act, int event, Bundle bundle )
    {
        if ( act instanceof SplashScreenActivity )
        {
            handleSplashScreenFlow( act, event, bundle );
        }
        else
            if ( act instanceof WelcomeActivity )
            {
                handleWelcomeActivityFlow( act, event, bundle );
            }
            else
                if ( act instanceof ManageAccountActivity || act instanceof TutorialActivity
                    || act instanceof ExpressEnrollmentConfirmationActivity )
                {
                    handleManageAccountActivityFlow( act, event, bundle );
                }
    }


    /**
     * Event 769 starts the tour only when the tutorial should show. 770 opens privacy settings
     * only for a guest without auto-login whose usage tracking is off. 774 calls getNextFlow again
     * with 769, which lands back in this handler and starts the tour, or else goes to the main
     * screen.
     */
    private void handleWelcomeActivityFlow( Activity currentActivity, int event, Bundle bundle )
    {
        switch ( event )
        {
            case 769:
                if ( AppServices.i().getLocalPreferenceManager().shouldShowTutorial() )
                    startTour( currentActivity );
                break;
            case 770:
                if ( !AppServices.i().getAppPreferencesManager().isAutoLogin()
                    && AppServices.i().getUserService().get().isGuest()
                    && !AppServices.i().getLocalPreferenceManager().getAppUsageDataTracking() )
                {
                    Intent intent = new Intent( currentActivity, HPPrivacySettings.class );
                    // Started for a result, so a RESULT_OK return is handled in onActivityResult
                    // under RESULT_PRIVATE_CODE.
                    currentActivity.startActivityForResult( intent, RESULT_PRIVATE_CODE );
                }
                break;
            case 774:
                if ( AppServices.i().getLocalPreferenceManager().shouldShowTutorial() )
                    getNextFlow( currentActivity, 769, null );
                else
                    startMainActivity( currentActivity );
                break;
        }
    }


    /**
     * True only for a non-null user with a non-empty username while ExpressEnrollmentState holds
     * reseller data.
     */
    private boolean shouldGoToConfirmation( Context ctx )
    {
        User user = AppServices.i().getUserService().get();
        if ( user != null )
        {
            boolean loggedIn = userLoggedIn();
            boolean isEnrolledInInAppExp = ExpressEnrollmentState.i().resellerData() != null;

            L.I( this, "logged: " + loggedIn + ", isEnrolled: " + isEnrolledInInAppExp );
            return loggedIn && isEnrolledInInAppExp;
        }
        return false;
    }


    /**
     * Event 178 goes to the tour or the main screen without finishing the current activity. 770
     * shows privacy settings only while no usage-tracking choice is stored. 177 picks
     * confirmation, tour or main screen.
     */
    private void handleManageAccountActivityFlow( Activity currentActivity, int event, Bundle bundle )
    {
        switch ( event )
        {
            case 178:
                if ( AppServices.i().getLocalPreferenceManager().shouldShowTutorial() )
                    startTour( currentActivity );
                else
                    startMainActivity( currentActivity );
                break;
            case 770:
                if ( !AppServices.i().getLocalPreferenceManager().isAppUsageDataTrackingPreferenceSet() )
                {
                    L.I( this, "Starting Privacy from " + currentActivity );
                    final Intent intent = new Intent( currentActivity, HPPrivacySettings.class );
                    currentActivity.startActivity( intent );
                    currentActivity
                            .overridePendingTransition( R.anim.slide_in_and_fade, R.anim.slide_out_and_fade );
                }
                break;
            case 177:
                L.D( this, "Auth Done" );
                boolean shouldShowconfirmation = shouldGoToConfirmation( currentActivity );
                L.D( this, "Should it showConfirmation? " + shouldShowconfirmation );
                if ( shouldShowconfirmation )
                {
                    // This branch does not finish the current activity; instead the confirmation
                    // intent carries NEW_TASK and CLEAR_TASK.
                    startExpressEnrollmentConfirmation( currentActivity );
                }
                else
                    if ( AppServices.i().getLocalPreferenceManager().shouldShowTutorial() )
                    {
                        startTour( currentActivity );
                        currentActivity.finish();
                    }
                    else
                    {
                        startMainActivity( currentActivity );
                        currentActivity.finish();
                    }
                break;
        }
    }


    /**
     * The invitation code is asked for only if the app preferences request it and the local in-app
     * experience is InAppExp.EXPRESS.
     */
    public static boolean shouldGoToInvitation()
    {
        return AppServices.i().getAppPreferencesManager().shouldBeAskedForInvitationCode()
                && AppServices.i().getLocalPreferenceManager().getInAppExp() == InAppExp.EXPRESS;
    }


    private void handleSplashScreenFlow( Activity act, int event, Bundle bundle )
    {
        // A null bundle leaves topSpacing at 0; the value is passed on to the invitation or
        // welcome screen.
        int topSpacing = 0;
        if ( bundle != null )
        {
            topSpacing = bundle.getInt( "topspacing", 0 );
        }
        switch ( event )
        {
            // Both events take the same path: reuse a MainActivity already on top, or else route
            // by login state.
            case 196:
            case 772:
                boolean isRunning = false;
                mUri = bundle.getString( "uri" );
                // The check for MainActivity on top runs only when a uri came in; without one
                // isRunning stays false. Example: a uri is present and MainActivity is on top, so
                // startMainActivity forwards the uri and the splash finishes.
                if ( mUri != null )
                {
                    isRunning = ViewUtils.isActivityOnTop( act, MainActivity.class );
                }
                L.I( this, "isRunning: " + isRunning + ", mUri: " + mUri );
                if ( isRunning )
                {
                    startMainActivity( act );
                    act.finish();
                    return;
                }
                // Logged in means a user with a non-empty username; such users skip the invitation
                // and welcome screens.
                if ( userLoggedIn() )
                {
                    if ( AppServices.i().getLocalPreferenceManager().shouldShowTutorial() )
                    {
                        startTour( act );
                        act.finish();
                    }
                    else
                    {
                        startMainActivity( act );
                        act.finish();
                    }
                }
                else
                {
                    if ( shouldGoToInvitation() )
                    {
                        startInvitationCodeActivityDuringStartup( act, topSpacing );
                        act.finish();
                        act.overridePendingTransition( 0, 0 ); // no animation
                    }
                    else
                    {
                        startWelcomeActivity( act, topSpacing );
                        act.overridePendingTransition( 0, 0 ); // no animation
                        act.finish();
                    }
                }
                break;
        }
    }


    /**
     * The startup launch passes the splash's topSpacing and extra_during_startup true; the menu
     * variant passes -1 and false.
     */
    private static void startInvitationCodeActivityDuringStartup( Activity context, int topSpacing )
    {
        final Intent intent = new Intent( context, InvitationCodeActivity2.class );
        intent.putExtra( "topspacing", topSpacing );
        intent.putExtra( "extra_during_startup", true );
        context.startActivity( intent );
    }


    /**
     * Adds FLAG_ACTIVITY_NEW_TASK and overrides the transition with no enter animation and
     * express_fade_in as the exit animation.
     */
    public static void startInvitationCodeActivityFromMenu( Activity context )
    {
        final Intent intent = new Intent( context, InvitationCodeActivity2.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.putExtra( "topspacing", -1 );
        intent.putExtra( "extra_during_startup", false );
        context.startActivity( intent );
        context.overridePendingTransition( 0, R.anim.express_fade_in );
    }


    public static void startWelcomeActivity( Context context, int topSpacing )
    {
        Intent intent = new Intent( context, WelcomeActivity.class );
        intent.putExtra( "topspacing", topSpacing );
        context.startActivity( intent );
    }


    /**
     * Picks ExpressEnrollmentConfirmationActivity2 while ExpressEnrollmentState reports startup,
     * otherwise ExpressEnrollmentConfirmationActivity. NEW_TASK with CLEAR_TASK replaces the
     * existing back stack and lets a non-activity Context start it.
     */
    public static void startExpressEnrollmentConfirmation( Context context )
    {
        Intent intent =
                new Intent( context, ExpressEnrollmentState.i().isDuringStartup() ? ExpressEnrollmentConfirmationActivity2.class
                        : ExpressEnrollmentConfirmationActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        context.startActivity( intent );
    }


    /**
     * The tour is started for a result with REQUEST_CODE_TUTORIAL, so when it returns
     * onActivityResult moves on to startMainActivity; there is no transition animation.
     */
    private static void startTour( Activity currentActivity )
    {
        final Intent intent = new Intent( currentActivity, TutorialActivity.class );
        currentActivity.startActivityForResult( intent, REQUEST_CODE_TUTORIAL );
        currentActivity.overridePendingTransition( 0, 0 );
    }


    /**
     * A null user or an empty username counts as logged out.
     */
    private static boolean userLoggedIn()
    {
        final User user = AppServices.i().getUserService().get();
        return null != user && !TextUtils.isEmpty( user.getUsername() );
    }


    /**
     * A logged-out user with usage tracking off is sent through event 770 first, which may open
     * privacy settings depending on act's type. Anyone else gets MainActivity in a cleared new
     * task, with mUri as the uri extra when it is non-empty.
     */
    @Override
    public void startMainActivity( Activity act )
    {
        if ( !userLoggedIn() && !AppServices.i().getLocalPreferenceManager().getAppUsageDataTracking() )
        {
            getNextFlow( act, 770, null );
            act.overridePendingTransition( R.anim.slide_in, R.anim.slide_out );
        }
        else
        {
            Intent intent = new Intent( act, MainActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            if ( mUri != null && !mUri.equals( "" ) )
            {
                intent.putExtra( "uri", mUri );
            }
            act.startActivity( intent );
            act.overridePendingTransition( R.anim.slide_in, R.anim.slide_out );
        }
    }


    /**
     * Returning from the tutorial calls startMainActivity, so its privacy check runs again.
     * RESULT_OK from privacy settings starts MainActivity without flags or uri and finishes act.
     * RESULT_OK under 102 replays event 178 through getNextFlow, and any other result under 102
     * shows a toast.
     */
    @Override
    public void onActivityResult( Activity act, int event, int requestCode, int resultCode )
    {
        L.I( this, "onActivityResult() " + act + ", " + event + ", " + requestCode + ", " + resultCode );
        if ( requestCode == REQUEST_CODE_TUTORIAL )
        {
            // when we come back from tutorial
            startMainActivity( act );
        }
        else
            if ( requestCode == RESULT_PRIVATE_CODE )
            {
                if ( Activity.RESULT_OK == resultCode )
                {
                    Intent intent = new Intent( act, MainActivity.class );
                    act.startActivity( intent );
                    act.finish();
                }
            }
            else
                if ( REQUEST_CODE_EXPRESS_ENROLLMENT == requestCode )
                {
                    if ( Activity.RESULT_OK == resultCode )
                    {
                        getNextFlow( act, 178, null );
                    }
                    else
                    {
                        L.TOAST( act, "Didn't Enroll, go away" );
                    }
                }
    }
}
