/*
 * Drives InvitationCodeActivity2 inside the full FreshStartApplication, using the inherited sWeb
 * services with the profile service registered before each test. Tests type a code, click verify,
 * then wait for either the next started activity or the error text. Setting up the confirmation
 * activity writes the enrollment to the saved user, and later, in the background, to the profile
 * service. The last test checks how the main menu's final row depends on the in-app program
 * preference and on the user's enrollment.
 */
package com.hp.esupplies.express;

import static com.hp.esupplies.TestSupport.await;
import static com.hp.esupplies.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.esupplies.HPSignInActivity;
import com.hp.esupplies.MainMenuAdapter;
import com.hp.esupplies.R;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.authenticator.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.UserProfileStandInService;

/** The invitation-code screen of the real app against the Express and profile stand-ins, and the menu's Express row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class InvitationCodeScreenTest extends TestSupport.WebBeforeApp {
    /**
     * Keeps what the app writes to profiles, so tests can read back what the confirmation screen
     * sent.
     */
    private final UserProfileStandInService mProfiles = new UserProfileStandInService();

    @Before
    public void freshProfiles() {
        // Registered again before each test because JUnit gives every test a new instance, and
        // with it a new mProfiles.
        sWeb.host("api.example", mProfiles);
    }

    /**
     * Builds and sets up the screen, then only types the code. Submitting it is left to each test.
     */
    private static InvitationCodeActivity2 typeCode(String code) {
        InvitationCodeActivity2 screen = Robolectric.buildActivity(InvitationCodeActivity2.class).setup().get();
        ((EditText) screen.findViewById(R.id.express_validation_code_edit_text)).setText(code);
        return screen;
    }

    @Test
    public void validCodeLeadsToTheConfirmationWhichStoresTheEnrollment() throws Exception {
        User ann = new User();
        ann.setUsername("ann@example.com");
        ann.setProfileId("p-ann");
        ann.setSessionToken("token-ann");
        // Saved synchronously so that the confirmation screen later finds this same user in the
        // user service.
        AppServices.i().getUserService().saveSync(ann);
        // what signing in brings: the loyalty key the profile service asks with, and the profile
        AppServices.i().getLoyaltyEngine().refreshAPIKey();
        await(AppServices.i().getUserProfileService().getExtendedUserProfileInfo("p-ann"));

        InvitationCodeActivity2 screen = typeCode("inkclub42");
        screen.findViewById(R.id.express_validate_button).performClick();
        // Validation is asynchronous, so the started intent is polled for instead of read once.
        Intent next = waitFor(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(ExpressEnrollmentConfirmationActivity.class.getName(), next.getComponent().getClassName());

        // Setting up the confirmation activity with the intent from the invitation screen is the
        // step that stores the enrollment on the user.
        Robolectric.buildActivity(ExpressEnrollmentConfirmationActivity.class, next).setup();
        User user = AppServices.i().getUserService().get();
        assertTrue(user.isEnrolledWithExpressLite());
        assertEquals("R100", user.getExpressLiteEnrollment().getResellerId());
        // The profile update finishes in the background, so the test polls until the flag appears
        // and only then checks the reseller id.
        waitFor(() -> mProfiles.profile("p-ann").optBoolean("expressLiteUser"));
        assertEquals("R100", mProfiles.profile("p-ann").getString("expressLiteResellerId"));
    }

    @Test
    public void emptyOrSpacedCodeIsRefusedAndAWrongCodeShowsTheError() throws Exception {
        // A code of only spaces leaves the button disabled. So does a code with an inner space,
        // while an unspaced code enables it.
        InvitationCodeActivity2 screen = typeCode("   ");
        Button verify = screen.findViewById(R.id.express_validate_button);
        assertFalse(verify.isEnabled());
        ((EditText) screen.findViewById(R.id.express_validation_code_edit_text)).setText("INK CLUB");
        assertFalse(verify.isEnabled());

        ((EditText) screen.findViewById(R.id.express_validation_code_edit_text)).setText("NOSUCHCODE");
        assertTrue(verify.isEnabled());
        verify.performClick();
        TextView error = screen.findViewById(R.id.express_textfield_error);
        // After a refused code, the screen shows the error text, relabels the button for a retry
        // and starts no activity.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.acc_invitation_code_error), error.getText().toString());
        assertEquals(screen.getString(R.string.verify_cartridge_error_try_again), verify.getText().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void alreadyEnrolledOnTheStartupQuestionOpensTheSignIn() {
        // EXTRA_KEY_DURING_STARTUP opens the screen as the startup question, which is where the
        // already-enrolled button is clicked.
        Intent startup = new Intent(RuntimeEnvironment.getApplication(), InvitationCodeActivity2.class)
                .putExtra(InvitationCodeActivity2.EXTRA_KEY_DURING_STARTUP, true);
        InvitationCodeActivity2 screen = Robolectric.buildActivity(InvitationCodeActivity2.class, startup).setup().get();
        screen.findViewById(R.id.button_already_enrolled).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(HPSignInActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void menuOffersExpressOnlyUnderTheExpressProgramToUsersNotEnrolled() throws Exception {
        // Items change only on refreshItems, so each preference or user change is followed by a
        // refresh before the last row is read.
        MainMenuAdapter menu = new MainMenuAdapter(AppServices.i().getUserService());
        AppServices.i().getLocalPreferenceManager().saveInAppExp(InAppExp.NO_PROGRAM);
        menu.refreshItems();
        assertEquals(R.string.mainmenu_settings, menu.getItem(menu.getCount() - 1).labelRes);

        AppServices.i().getLocalPreferenceManager().saveInAppExp(InAppExp.EXPRESS);
        menu.refreshItems();
        assertEquals(R.string.mainmenu_express, menu.getItem(menu.getCount() - 1).labelRes);

        User enrolled = new User();
        enrolled.setUsername("bo@example.com");
        // Once the saved user holds an enrollment from a verified code, the Express row disappears
        // even under the Express program, and settings is last again.
        enrolled.setExpressLiteEnrollment(await(EnrollmentLiteService.i().verifyResellerCode("PAPERPAL7")));
        AppServices.i().getUserService().saveSync(enrolled);
        menu.refreshItems();
        assertEquals(R.string.mainmenu_settings, menu.getItem(menu.getCount() - 1).labelRes);
    }
}
