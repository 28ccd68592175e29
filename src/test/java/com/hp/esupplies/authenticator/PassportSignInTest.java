/*
 * Checks the exceptions ServerAuthenticate raises when signing in and signing up against
 * PassportService, which the TestSupport.Web rule serves under a host name. A wrong password and a
 * repeated sign-up must come back as the server's own messages. A 503 reply must come back with
 * type SERVER. The ServerAuthenticate comes from the process-wide AppServices container, which
 * each test tries to initialize and then reuses.
 */
package com.hp.esupplies.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hp.esupplies.TestSupport;
import com.hp.esupplies.application.AppServices;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PassportService;
import stubs.WebServices;

/** How the sign-in client reports failures, which the screens read (the screens' own paths: AccountScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class PassportSignInTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The rule sends requests for this host to PassportService; a test can swap the handler for
     * the same host, as serverFailureIsReportedAsAServerError does.
     */
    @Rule
    public final TestSupport.Web mServices = new TestSupport.Web().host("services.vendor.example", new PassportService());
    private ServerAuthenticate mAuth;

    @Before
    public void start() throws Exception {
        // A RuntimeException here is taken to mean an earlier test in the same process already
        // built the container, and the existing one is used.
        try {
            AppServices.init(mContext);
        } catch (RuntimeException alreadyInitialized) {
            // one container per process
        }
        mAuth = AppServices.i().getServerAuthenticate();
    }

    @Test
    public void wrongPasswordAndTakenEmailAreTheServersMessages() throws Exception {
        // The account is created first, so the following sign-in fails on the password rather than
        // on an unknown user.
        mAuth.userSignUp("Bo", "Ma", "bo@example.com", "abc123", "Full access");
        try {
            mAuth.userSignIn("bo@example.com", "wrong9", "Full access");
            // AssertionError is not an HPPassportException, so it passes through the catch and
            // fails the test if sign-in succeeds.
            throw new AssertionError("signed in");
        } catch (HPPassportException e) {
            // The failure type USER marks a problem with what the user entered, as opposed to
            // SERVER in the next test.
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
    public void serverFailureIsReportedAsAServerError() throws Exception {
        // Re-registering the same host replaces PassportService, so every request gets a 503 with
        // a plain-text body.
        mServices.host("services.vendor.example", exchange -> WebServices.send(exchange, 503, "text/plain", "down"));
        try {
            mAuth.userSignIn("dee@example.com", "abc123", "Full access");
            throw new AssertionError("signed in");
        } catch (HPPassportException e) {
            assertEquals(HPPassportException.Type.SERVER, e.getType());
        }
    }
}
