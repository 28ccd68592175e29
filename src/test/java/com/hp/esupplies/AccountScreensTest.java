/*
 * Drives the account screens of the app under Robolectric against the account and profile services
 * that sWeb hosts. It covers creating an account, signing in, bad input, password reset, updating
 * info, changing the password, the preferred reseller, the cartridge choice and signing out. Each
 * test gets new PassportService and UserProfileStandInService objects, acts on views as a user
 * would, then waits through waitFor or await for background work to reach those services or the
 * screen. signedUp makes a user without any screen, signIn goes through the sign-in screen, popup
 * finds a dialog by its title, and myAccount opens the account page from the drawer.
 */
package com.hp.esupplies;

import static com.hp.esupplies.TestSupport.await;
import static com.hp.esupplies.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.application.busevents.UserChangedEvent;
import com.hp.esupplies.authenticator.ServerAuthenticate;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.authenticator.UserService;
import com.hp.esupplies.express.EnrollmentLiteService;
import com.hp.esupplies.settings.SettingHolderActivity;
import com.hp.esupplies.settings.fragments.UpdatePersonalInfoFragment;
import com.hp.esupplies.start.AppDriver;
import com.hp.esupplies.start.RealTabHost;
import com.hp.esupplies.util.bus.BusListener;
import com.hp.esupplies.wifidiscover.NetworkPrintersDiscoveryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.LoyaltyEngineStandIn;
import stubs.PassportService;
import stubs.UserProfileStandInService;

/** The account screens of the real app against the sign-in and profile stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class AccountScreensTest extends TestSupport.WebBeforeApp {
    /**
     * New per test instance, so reset requests, passwords and stored profiles never carry over
     * from an earlier test.
     */
    private final PassportService mPassport = new PassportService();
    private final UserProfileStandInService mProfiles = new UserProfileStandInService();

    @Before
    public void freshAccounts() {
        // The loyalty engine wraps mPassport, so sign-ins and resets reach the same accounts whose
        // passwords and requests the tests read back.
        sWeb.host("services.vendor.example", new LoyaltyEngineStandIn(mPassport));
        sWeb.host("api.example", mProfiles);
    }

    @After
    public void newProcess() {
        AppDriver.newProcess();
    }

    private static void type(FragmentActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The popup the screen shows with this title. */
    private static PopupFragment popup(FragmentActivity screen, int titleRes) throws Exception {
        // The title is resolved once, outside the polled lambda.
        String title = screen.getString(titleRes);
        // The lambda returns null until the popup exists, and the fragment it finally returns is
        // what popup returns.
        return waitFor(() -> {
            List<Fragment> all = new ArrayList<Fragment>(screen.getSupportFragmentManager().getFragments());
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // Dialogs can sit in a fragment's child manager, so the search also goes one level
                // down from each top-level fragment.
                all.addAll(f.getChildFragmentManager().getFragments());
            }
            for (Fragment f : all) {
                // Skips popups whose view is not created yet, since the title is read from that
                // view.
                if (f instanceof PopupFragment && f.getView() != null
                        && title.contentEquals(((TextView) f.getView().findViewById(R.id.alert_title)).getText())) {
                    return (PopupFragment) f;
                }
            }
            return null;
        });
    }

    /** A signed-in user, as the sign-in leaves it. */
    private static User signedUp(String email) throws Exception {
        ServerAuthenticate auth = AppServices.i().getServerAuthenticate();
        // Creates the account directly on the server. The second element serves as the session
        // token for getUser and for the saved user.
        String[] created = auth.userSignUp("Cy", "Po", email, "abc123", "Full access");
        User user = auth.getUser(created[1]);
        user.setSessionToken(created[1]);
        // Saved synchronously, so the app already has this signed-in user before any screen the
        // test starts next.
        AppServices.i().getUserService().saveSync(user);
        return user;
    }

    /** Signs in on the sign-in screen, until it moves on. */
    private static void signIn(String email) throws Exception {
        HPSignInActivity signIn = Robolectric.buildActivity(HPSignInActivity.class).setup().get();
        type(signIn, R.id.email, email);
        type(signIn, R.id.password, "abc123");
        ((CheckBox) signIn.findViewById(R.id.check_terms_us_emea)).setChecked(true);
        signIn.findViewById(R.id.sign_in).performClick();
        // The sign-in counts as done once the screen starts another activity.
        waitFor(() -> shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void creatingAnAccountAndSigningInShowTheSignedInState() throws Exception {
        List<User> announced = new ArrayList<User>();
        // Records every user the bus announces, so the test can check that both account creation
        // and sign-in announce their user.
        AppServices.i().getBus().addListener(new BusListener<UserChangedEvent>(UserChangedEvent.class) {
            @Override
            public void eventHappened(UserChangedEvent aEvent) {
                announced.add(aEvent.getNewUser());
            }
        });
        HPCreateAccountActivity create = Robolectric.buildActivity(HPCreateAccountActivity.class).setup().get();
        type(create, R.id.firstname, "Ann");
        type(create, R.id.secondname, "Lee");
        type(create, R.id.emailadd, "ann@example.com");
        type(create, R.id.password, "abc123");
        type(create, R.id.confirmpassword, "abc123");
        ((CheckBox) create.findViewById(R.id.check_terms)).setChecked(true);
        ((CheckBox) create.findViewById(R.id.check_consent)).setChecked(true);
        create.findViewById(R.id.but_create_account).performClick();

        // The create screen moves on once the account is made.
        waitFor(() -> shadowOf(create).getNextStartedActivity());
        User created = AppServices.i().getUserService().get();
        // the profile is stored with the consent
        waitFor(() -> mProfiles.profile(created.getProfileId()) != null
                && mProfiles.profile(created.getProfileId()).getBoolean("emailCommunication"));
        assertEquals("ann@example.com", created.getUsername());
        assertEquals("Ann", created.getFirstName());
        // The server accepts the token the new account was given.
        assertTrue(AppServices.i().getServerAuthenticate().isUserTokenValid("ann@example.com", created.getSessionToken()));
        waitFor(() -> !announced.isEmpty() && created.getProfileId().equals(announced.get(announced.size() - 1).getProfileId()));

        signIn("ann@example.com");
        User user = AppServices.i().getUserService().get();
        assertEquals(created.getProfileId(), user.getProfileId());
        // Signing in gave a new token, so the stored user is a replaced object with the same
        // profile.
        assertFalse(created.getSessionToken().equals(user.getSessionToken()));
        // The user announced last is the very object now stored.
        waitFor(() -> user == announced.get(announced.size() - 1));
        // The sign-in screen has no consent box, and after it the profile's emailCommunication is
        // false.
        waitFor(() -> !mProfiles.profile(user.getProfileId()).getBoolean("emailCommunication"));
        // each change of user brought its own loyalty key, which the profile calls carried
        waitFor(() -> new HashSet<String>(mProfiles.apiKeys).size() == 2);
    }

    @Test
    public void wrongPasswordAndEmptyEmailShowTheCodesMessages() throws Exception {
        // The account exists, so only the password is wrong.
        signedUp("bo@example.com");
        HPSignInActivity signIn = Robolectric.buildActivity(HPSignInActivity.class).setup().get();
        type(signIn, R.id.email, "bo@example.com");
        type(signIn, R.id.password, "wrong9");
        ((CheckBox) signIn.findViewById(R.id.check_terms_us_emea)).setChecked(true);
        signIn.findViewById(R.id.sign_in).performClick();
        TextView error = signIn.findViewById(R.id.error_msg);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(signIn.getString(R.string.sign_in_error_msg), error.getText().toString());
        // an empty email field takes the message away and refuses the sign-in
        type(signIn, R.id.email, "");
        // Clearing the email hides the message and disables the button at once, with no wait.
        assertEquals(View.GONE, error.getVisibility());
        assertFalse(signIn.findViewById(R.id.sign_in).isEnabled());

        // creating an account: a blank email fills the field but is no address
        HPCreateAccountActivity create = Robolectric.buildActivity(HPCreateAccountActivity.class).setup().get();
        type(create, R.id.firstname, "Bo");
        type(create, R.id.secondname, "Ma");
        // Two spaces make the field non-empty, but they are not an address.
        type(create, R.id.emailadd, "  ");
        type(create, R.id.password, "abc123");
        type(create, R.id.confirmpassword, "abc123");
        ((CheckBox) create.findViewById(R.id.check_terms)).setChecked(true);
        create.findViewById(R.id.but_create_account).performClick();
        TextView createError = create.findViewById(R.id.error_msg);
        // Checked with no wait, since this rejection shows before anything is sent.
        assertEquals(View.VISIBLE, createError.getVisibility());
        assertEquals(create.getString(R.string.email_error), createError.getText().toString());
    }

    @Test
    public void forgotPasswordSendsTheResetRequest() throws Exception {
        signedUp("dee@example.com");
        HPForgotPasswordActivity forgot = Robolectric.buildActivity(HPForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.email, "dee@example.com");
        forgot.findViewById(R.id.send_request).performClick();
        // Waiting for the confirmation popup also means the request has reached the service.
        popup(forgot, R.string.email_link_mesg);
        // With no user name given, the request carries the email address.
        assertEquals("dee@example.com", mPassport.resetRequests.get(0));
    }

    @Test
    public void forgotPasswordSendsTheUserNameWhenOneIsGiven() throws Exception {
        User user = signedUp("fay@example.com");
        // Gives the account the user name "fay" on the server before the reset.
        AppServices.i().getServerAuthenticate().changeUserID("fay", user.getSessionToken(), "abc123");
        HPForgotPasswordActivity forgot = Robolectric.buildActivity(HPForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.email, "fay@example.com");
        type(forgot, R.id.username, "fay");
        forgot.findViewById(R.id.send_request).performClick();
        popup(forgot, R.string.email_link_mesg);
        // With a user name given, it is sent instead of the email.
        assertEquals("fay", mPassport.resetRequests.get(0));
    }

    @Test
    public void theTermsLinkOfTheCreateAccountScreenOpensTheTerms() throws Exception {
        HPCreateAccountActivity create = Robolectric.buildActivity(HPCreateAccountActivity.class).setup().get();
        TextView terms = create.findViewById(R.id.terms_cond_text);
        // The link span is found at the first character of the terms phrase inside the longer
        // text.
        int at = terms.getText().toString().indexOf(create.getString(R.string.stringterms));
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(terms);
        // Clicking the link starts an activity whose data is the terms address.
        assertEquals("https://www.vendor.example/go/terms", shadowOf(create).getNextStartedActivity().getDataString());
    }

    /** The change-password screen, sent from abc123 to xyz789. */
    private static SettingHolderActivity changePasswordToXyz789() {
        // Fills in and submits the form but does not wait, so each caller decides what to wait
        // for.
        SettingHolderActivity change = Robolectric.buildActivity(SettingHolderActivity.class,
                SettingHolderActivity.getLaunchIntentForChangePassword(RuntimeEnvironment.getApplication())).setup().get();
        type(change, R.id.current_password, "abc123");
        type(change, R.id.new_password, "xyz789");
        type(change, R.id.confirm_password, "xyz789");
        change.findViewById(R.id.but_change_password).performClick();
        return change;
    }

    @Test
    public void updatingInfoAndChangingThePasswordReachTheServiceAndShowSuccess() throws Exception {
        User user = signedUp("eve@example.com");
        SettingHolderActivity update = Robolectric.buildActivity(SettingHolderActivity.class,
                SettingHolderActivity.getLaunchIntentForUpdateInfo(RuntimeEnvironment.getApplication(), "abc123")).setup().get();
        type(update, R.id.update_info_fname, "Evelyn");
        update.findViewById(R.id.update_info_save_changes).performClick();
        popup(update, R.string.user_account_renamed);
        // The new first name is on the server and in the locally stored user.
        assertEquals("Evelyn", AppServices.i().getServerAuthenticate().getUser(user.getSessionToken()).getFirstName());
        assertEquals("Evelyn", AppServices.i().getUserService().get().getFirstName());

        SettingHolderActivity change = changePasswordToXyz789();
        popup(change, R.string.password_changed_msg);
        // The server now holds the new password.
        assertEquals("xyz789", mPassport.passwordOf("eve@example.com"));
    }

    @Test
    public void anEmailChangedWithTheNamesClearedIsKeptOnThisDeviceToo() throws Exception {
        signedUp("hal@example.com");
        SettingHolderActivity update = Robolectric.buildActivity(SettingHolderActivity.class,
                SettingHolderActivity.getLaunchIntentForUpdateInfo(RuntimeEnvironment.getApplication(), "abc123")).setup().get();
        // Both names are cleared, so only the email is changed.
        type(update, R.id.update_info_fname, "");
        type(update, R.id.update_info_lname, "");
        type(update, R.id.update_info_email_address, "hal@example.org");
        update.findViewById(R.id.update_info_save_changes).performClick();
        popup(update, R.string.user_account_renamed);
        // what is stored, not the user in memory
        waitFor(() -> "hal@example.org".equals(new UserService(update, null).get().getEmailAddress()));
    }

    @Test
    public void personalInfoOpenedWithoutThePasswordReportsTheFailure() {
        // Without a launch intent, the holder opens no screen of its own.
        SettingHolderActivity holder = Robolectric.buildActivity(SettingHolderActivity.class).setup().get(); // no screen named
        UpdatePersonalInfoFragment info = new UpdatePersonalInfoFragment();
        // The arguments are empty, so the fragment has no password to work with.
        info.setArguments(new Bundle());
        holder.getSupportFragmentManager().beginTransaction().add(R.id.seting_holder, info).commitNow();
        // The fragment's failure makes the holder finish.
        assertTrue(holder.isFinishing());
    }

    @Test
    public void passwordChangeAnsweredAfterItsScreenWentAwayIsMade() throws Exception {
        signedUp("joy@example.com");
        SettingHolderActivity change = changePasswordToXyz789();
        // as a rotation does, before the answer comes
        FragmentManager screens = change.getSupportFragmentManager();
        // Removed at once with commitNow, before the server has answered.
        screens.beginTransaction().remove(screens.findFragmentById(R.id.seting_holder)).commitNow();
        // The change still reaches the server after its screen is gone.
        waitFor(() -> "xyz789".equals(mPassport.passwordOf("joy@example.com")));
        // Waits until no AsyncTask is running, so no background work from this test runs on into
        // the next.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    /** The main screen with My account open from the drawer. */
    private static MainActivity myAccount() {
        new AppDriver().bindable(NetworkPrintersDiscoveryService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Position 4 of the drawer opens My account. Idling the main looper then runs the pending
        // fragment work, so its views exist.
        drawer.performItemClick(null, 4, drawer.getAdapter().getItemId(4));
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void preferredResellerChosenInMyAccountIsKeptAndShown() throws Exception {
        User gil = signedUp("gil@example.com");
        // The profile is fetched before the screen opens, so the reseller row can be filled from
        // it.
        await(AppServices.i().getUserProfileService().getExtendedUserProfileInfo(gil.getProfileId()));
        MainActivity main = myAccount();
        main.findViewById(R.id.preferred_reseller_layout).performClick();
        TestSupport.pickReseller(main, "Paper Planet");
        assertEquals("Paper Planet", ((TextView) main.findViewById(R.id.preferred_reseller_subtext)).getText().toString());
        // The choice reaches the stored profile as preferredResellerId "R200".
        waitFor(() -> "R200".equals(mProfiles.profile(gil.getProfileId()).optString("preferredResellerId")));

        // signed out and in again, in the same run: the profile read at sign-in brings it back
        ViewGroup corner = main.getActionBar().getCustomView().findViewById(R.id.top_right_container);
        // The first child of the top-right corner is the sign-out control.
        corner.getChildAt(0).performClick();
        popup(main, R.string.logout_message).getView().findViewById(R.id.yes_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        signIn("gil@example.com");
        // A fresh main screen after signing in again still shows the reseller.
        assertEquals("Paper Planet", ((TextView) myAccount().findViewById(R.id.preferred_reseller_subtext)).getText().toString());
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void aHighYieldPreferenceSavedAgainUnchangedStaysHighYield() throws Exception {
        ILocalPreferenceManager prefs = AppServices.i().getLocalPreferenceManager();
        // 1 is shown as the high-yield label, as the last assert checks.
        prefs.setCartridgePreferences(1);
        prefs.setCartRidgeShownPreference(true);
        MainActivity main = myAccount();
        main.findViewById(R.id.cartridge_layout).performClick();
        // Answering no in the cartridge popup keeps the saved value of 1.
        popup(main, R.string.cartridge_pref_popup_title).getView().findViewById(R.id.no_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getCartridgePreferences());
        assertEquals(main.getString(R.string.cartridge_yield_high_yield), ((TextView) main.findViewById(R.id.cartridge_field)).getText().toString());
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void signingOutFromMyAccountClearsTheUserAndEndsTheEnrollment() throws Exception {
        User flo = signedUp("flo@example.com");
        // The user is enrolled through a reseller code and saved with that enrollment.
        flo.setExpressLiteEnrollment(await(EnrollmentLiteService.i().verifyResellerCode("inkclub42")));
        AppServices.i().getUserService().saveSync(flo);
        await(AppServices.i().getUserProfileService().getExtendedUserProfileInfo(flo.getProfileId()));
        // Enrolls with reseller "R100" and waits until the profile marks the user as an express
        // user.
        AppServices.i().getUserProfileService().expressEnrollment(true, "R100");
        waitFor(() -> mProfiles.profile(flo.getProfileId()).getBoolean("expressLiteUser"));
        MainActivity main = myAccount();
        ViewGroup corner = main.getActionBar().getCustomView().findViewById(R.id.top_right_container);
        corner.getChildAt(0).performClick();
        // Because the user is enrolled, sign-out shows the express logout message rather than the
        // plain one.
        popup(main, R.string.express_logout_message).getView().findViewById(R.id.yes_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Signing out clears the express flag on the server profile.
        waitFor(() -> !mProfiles.profile(flo.getProfileId()).getBoolean("expressLiteUser"));

        // The stored user is left with empty strings, auto-login is off, and the next screen
        // started is the splash screen.
        assertEquals("", AppServices.i().getUserService().get().getUsername());
        assertEquals("", AppServices.i().getUserService().get().getSessionToken());
        assertFalse(AppServices.i().getAppPreferencesManager().isAutoLogin());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
