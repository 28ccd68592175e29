/*
 * Calls NavigationController.getNextFlow, onActivityResult and startMainActivity directly on
 * activities that are built but never created. The activity each call started, if any, is read
 * through Robolectric's shadow. Before each call the test sets the user and preferences through
 * the services container, which changes where the splash, welcome and tour screens lead. The
 * request codes passed (772, 774, 773, 178, 100) are used as given.
 */
package com.hp.esupplies.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.esupplies.HPPrivacySettings;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.SplashScreenActivity;
import com.hp.esupplies.TutorialActivity;
import com.hp.esupplies.WelcomeActivity;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.express.InvitationCodeActivity2;

import com.hp.esupplies.start.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Where NavigationController leads from each screen, for each state of the user and preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class NavigationControllerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own controller.
     */
    private final NavigationController nav = new NavigationController();
    private final Services services = AppServices.i();

    @After
    public void newProcess() {
        AppDriver.newProcess();
    }

    /**
     * The activity is not taken through create, so it only serves as a starting point and as
     * something whose isFinishing can be checked.
     */
    private static <T extends Activity> T screen(Class<T> type) {
        return Robolectric.buildActivity(type).get();
    }

    /**
     * Each call takes one started activity off the shadow's queue and returns null when nothing
     * was started.
     */
    private static IntentForResult started(Activity from) {
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /**
     * Stores a username on the user returned by the user service; the tests take that as signed
     * in.
     */
    private void signIn() {
        User user = services.getUserService().get();
        user.setUsername("ann@example.com");
        services.getUserService().save(user);
    }

    /**
     * The splash passes TOP_SPACING 120 on to the welcome screen as its topspacing extra, which a
     * later check confirms.
     */
    private static Bundle splashBundle(String uri) {
        Bundle b = new Bundle();
        b.putInt(SplashScreenActivity.TOP_SPACING, 120);
        b.putString(SplashScreenActivity.URI_STRING, uri);
        return b;
    }

    @Test
    public void splashSendsSignedInUserToTourOnceThenStraightToMainWithDeepLink() {
        signIn();
        SplashScreenActivity splash = screen(SplashScreenActivity.class);
        // With the tutorial flag untouched, a signed-in user gets the tour, started for a result
        // with a non-negative request code, and the splash finishes.
        nav.getNextFlow(splash, 772, splashBundle(null));
        IntentForResult tour = started(splash);
        assertEquals(TutorialActivity.class.getName(), tour.intent.getComponent().getClassName());
        assertTrue(tour.requestCode >= 0);
        assertTrue(splash.isFinishing());

        // With the tutorial flag off, the next splash goes to MainActivity and passes the deep
        // link through unchanged, still in lower case.
        services.getLocalPreferenceManager().setShowTutorial(false);
        SplashScreenActivity next = screen(SplashScreenActivity.class);
        nav.getNextFlow(next, 772, splashBundle("suresupply://open?PrinterSKU=a7f64a"));
        Intent main = started(next).intent;
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("suresupply://open?PrinterSKU=a7f64a", main.getStringExtra("uri"));
    }

    @Test
    public void splashSendsOthersToInvitationUnderExpressElseToWelcome() {
        // A user who is not signed in, under EXPRESS, is sent to the invitation screen, which is
        // marked as reached during start-up.
        services.getLocalPreferenceManager().saveInAppExp(InAppExp.EXPRESS);
        SplashScreenActivity splash = screen(SplashScreenActivity.class);
        nav.getNextFlow(splash, 772, splashBundle(null));
        Intent invitation = started(splash).intent;
        assertEquals(InvitationCodeActivity2.class.getName(), invitation.getComponent().getClassName());
        assertTrue(invitation.getBooleanExtra("extra_during_startup", false));

        // Turning off the invitation question sends the same user to the welcome screen instead.
        services.getAppPreferencesManager().setShouldBeAskedForInvitationCode(false);
        SplashScreenActivity next = screen(SplashScreenActivity.class);
        nav.getNextFlow(next, 772, splashBundle(null));
        Intent welcome = started(next).intent;
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(120, welcome.getIntExtra("topspacing", 0));
    }

    @Test
    public void guestFromWelcomeGetsTourThenPrivacyThenMainOnceTrackingIsAccepted() {
        WelcomeActivity welcome = screen(WelcomeActivity.class);
        // A guest with auto-login off is the case that goes from welcome to the tour.
        services.getUserService().get().setGuest(true);
        services.getAppPreferencesManager().setAutoLogin(false);
        nav.getNextFlow(welcome, 774, null);
        assertEquals(TutorialActivity.class.getName(), started(welcome).intent.getComponent().getClassName());

        // Back from the tour: tracking not accepted yet, so the privacy screen, for a result.
        services.getLocalPreferenceManager().setShowTutorial(false);
        nav.onActivityResult(welcome, 773, 100, Activity.RESULT_OK);
        IntentForResult privacy = started(welcome);
        assertEquals(HPPrivacySettings.class.getName(), privacy.intent.getComponent().getClassName());

        // Cancelling the privacy screen starts nothing and leaves welcome open; accepting it
        // starts MainActivity and finishes welcome.
        nav.onActivityResult(welcome, 773, privacy.requestCode, Activity.RESULT_CANCELED);
        assertNull(started(welcome));
        assertFalse(welcome.isFinishing());
        nav.onActivityResult(welcome, 773, privacy.requestCode, Activity.RESULT_OK);
        assertEquals(MainActivity.class.getName(), started(welcome).intent.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // Once tracking is accepted, welcome skips the tour and privacy and goes straight to
        // MainActivity.
        services.getLocalPreferenceManager().setAppUsageDataTrackingPreference(true);
        WelcomeActivity again = screen(WelcomeActivity.class);
        nav.getNextFlow(again, 774, null);
        assertEquals(MainActivity.class.getName(), started(again).intent.getComponent().getClassName());
    }

    @Test
    public void tourEndAsksPrivacyOnlyUntilTrackingChoiceIsMadeAndSplashStartsNothingWithoutIt() {
        TutorialActivity tour = screen(TutorialActivity.class);
        services.getLocalPreferenceManager().setShowTutorial(false);
        nav.getNextFlow(tour, 178, null);
        assertEquals(HPPrivacySettings.class.getName(), started(tour).intent.getComponent().getClassName());

        // Declining tracking also counts as a choice: the tour's end then starts nothing.
        services.getLocalPreferenceManager().setAppUsageDataTrackingPreference(false);
        nav.getNextFlow(tour, 178, null);
        assertNull(started(tour));

        // From the splash, a logged-out user without tracking is sent to event 770, which the
        // splash has no case for.
        SplashScreenActivity splash = screen(SplashScreenActivity.class);
        // This test never signs in, so the splash call goes through startMainActivity with a
        // logged-out user.
        nav.startMainActivity(splash);
        assertNull(started(splash));
    }
}
