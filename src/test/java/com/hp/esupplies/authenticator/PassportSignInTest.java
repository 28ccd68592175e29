package com.hp.esupplies.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hp.esupplies.application.AppServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PassportService;
import stubs.WebServices;

/** Account creation, sign-in, reset and changes through the app's sign-in client and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PassportSignInTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private WebServices mServices;
    private PassportService mPassport;
    private ServerAuthenticate mAuth;

    @Before
    public void start() throws Exception {
        mServices = new WebServices();
        mServices.host("services.vendor.example", mPassport = new PassportService());
        mServices.start();
        try {
            AppServices.init(mContext);
        } catch (RuntimeException alreadyInitialized) {
            // one container per process
        }
        mAuth = AppServices.i().getServerAuthenticate();
    }

    @After
    public void stop() {
        mServices.stop();
    }

    @Test
    public void createdAccountSignsInAndItsUserIsHeld() throws Exception {
        String[] created = mAuth.userSignUp("Ann", "Lee", "ann@example.com", "abc123", "Full access");
        assertFalse(created[0].isEmpty());
        User user = mAuth.getUser(created[1]);
        assertEquals("ann@example.com", user.getUsername());
        assertEquals(created[0], user.getProfileId());
        assertTrue(mAuth.isUserTokenValid("ANN@example.com", created[1]));

        String token = mAuth.userSignIn("ann@example.com", "abc123", "Full access");
        AppServices.i().getUserService().saveSync(mAuth.getUser(token));
        assertEquals("Ann", AppServices.i().getUserService().get().getFirstName());
    }

    @Test
    public void wrongPasswordAndTakenEmailAreTheServersMessages() throws Exception {
        mAuth.userSignUp("Bo", "Ma", "bo@example.com", "abc123", "Full access");
        try {
            mAuth.userSignIn("bo@example.com", "wrong9", "Full access");
            throw new AssertionError("signed in");
        } catch (HPPassportException e) {
            assertEquals(HPPassportException.Type.USER, e.getType());
            assertEquals("Invalid user ID or password.", e.getMessage());
        }
        try {
            mAuth.userSignUp("Bo", "Ma", "bo@example.com", "abc123", "Full access");
            throw new AssertionError("created twice");
        } catch (HPPassportException e) {
            assertTrue(e.getMessage().contains("already exists"));
        }
    }

    @Test
    public void resetChangePasswordAndNameReachTheService() throws Exception {
        String[] created = mAuth.userSignUp("Cy", "Po", "cy@example.com", "abc123", "Full access");
        assertEquals(created[0], mAuth.resetPassword("cy@example.com", "cy@example.com"));
        assertEquals("cy@example.com", mPassport.resetRequests.get(0));

        assertNotNull(mAuth.changePassword("cy@example.com", "abc123", "xyz789", "xyz789"));
        assertEquals("xyz789", mPassport.passwordOf("cy@example.com"));
        String token = mAuth.userSignIn("cy@example.com", "xyz789", "Full access");

        mAuth.modifyUser("Cyd", "Poe", token);
        assertEquals("Poe", mAuth.getUser(token).getLastName());
    }

    @Test
    public void serverFailureIsReportedAsAServerError() throws Exception {
        mServices.host("services.vendor.example", exchange -> WebServices.send(exchange, 503, "text/plain", "down"));
        try {
            mAuth.userSignIn("dee@example.com", "abc123", "Full access");
            throw new AssertionError("signed in");
        } catch (HPPassportException e) {
            assertEquals(HPPassportException.Type.SERVER, e.getType());
        }
    }
}
