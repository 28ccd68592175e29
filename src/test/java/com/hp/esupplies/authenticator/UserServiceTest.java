/*
 * Checks that UserService holds the current user, writes it to files/USERS/CURRENT_USER, and
 * announces changes as UserChangedEvent on an EventBus. A listener records each event's new user
 * in mEvents. To stand in for a restart, a second UserService on the same context reads what was
 * stored. Saves, removal, an Express Lite enrollment taken from a verified reseller code, and a
 * save file cut in half are each read back this way. The bus posts through a main-looper Handler,
 * so events reach mEvents only after the test idles the main looper.
 */
package com.hp.esupplies.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hp.esupplies.TestSupport;
import com.hp.esupplies.application.busevents.UserChangedEvent;
import com.hp.esupplies.express.EnrollmentLiteService;
import com.hp.esupplies.express.proto.ResellerModel;
import com.hp.esupplies.util.bus.BusListener;
import com.hp.esupplies.util.bus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.WebServices;

/** The signed-in state: UserService holds, stores and announces the user, and sign-out clears it. */
@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Listeners run on the main looper, so each test idles it before reading mEvents.
     */
    private final EventBus mBus = new EventBus(new Handler(Looper.getMainLooper()));
    private final List<User> mEvents = new ArrayList<User>();

    /**
     * Adds a new listener on every call, so calling it twice in one test would record each event
     * twice; each test calls it at most once.
     */
    private UserService newService() {
        mBus.addListener(new BusListener<UserChangedEvent>(UserChangedEvent.class) {
            @Override
            public void eventHappened(UserChangedEvent aEvent) {
                mEvents.add(aEvent.getNewUser());
            }
        });
        return new UserService(mContext, mBus);
    }

    /**
     * A fixed profile id and session token let the tests compare exactly what a fresh UserService
     * reads back from disk.
     */
    private static User signedIn(String email) {
        User user = new User();
        user.setUsername(email);
        user.setEmailAddress(email);
        user.setProfileId("profile-1");
        user.setSessionToken("token-1");
        return user;
    }

    @Test
    public void signedInUserIsHeldAnnouncedAndReadBackAfterARestart() throws Exception {
        UserService service = newService();
        // Before any save, get returns a default user whose user name is empty rather than null.
        assertEquals("", service.get().getUsername());

        User user = signedIn("ann@example.com");
        // save works asynchronously: await waits for the write, and idling the main looper then
        // delivers the UserChangedEvent to the listener.
        TestSupport.await(service.save(user));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ann@example.com", service.get().getUsername());
        assertEquals(1, mEvents.size());
        assertEquals("ann@example.com", mEvents.get(0).getUsername());
        // A new process reads the stored user back.
        User restored = new UserService(mContext, mBus).get();
        assertEquals("token-1", restored.getSessionToken());
        assertEquals("profile-1", restored.getProfileId());
    }

    @Test
    public void expressEnrollmentSurvivesARestart() throws Exception {
        WebServices services = new WebServices();
        services.start();
        try {
            // The reseller code is verified against the running WebServices, and the server is
            // stopped only after saveSync, so the restored enrollment below comes from disk alone.
            ResellerModel reseller = TestSupport.await(EnrollmentLiteService.i().verifyResellerCode("PAPERPAL7"));
            User user = signedIn("bob@example.com");
            // What the confirmation screen records for an accepted code.
            user.setExpressLiteEnrollment(reseller);
            // saveSync writes before it returns, so no await or looper idling is needed before
            // reading back.
            newService().saveSync(user);
        } finally {
            services.stop();
        }
        User restored = new UserService(mContext, mBus).get();
        assertTrue(restored.isEnrolledWithExpressLite());
        assertEquals("R200", restored.getExpressLiteEnrollment().getResellerId());
        assertEquals("Paper Planet", restored.getExpressLiteEnrollment().getResellerName());
    }

    @Test
    public void aTruncatedSavedUserLeavesTheDefaultUserAtTheNextStart() throws Exception {
        newService().saveSync(signedIn("di@example.com"));
        // The file location the service uses, under the app's files directory.
        File saved = new File(new File(mContext.getFilesDir(), "USERS"), "CURRENT_USER");
        byte[] json = Files.readAllBytes(saved.toPath());
        // a write cut short
        Files.write(saved.toPath(), Arrays.copyOf(json, json.length / 2));

        // Keeping half the bytes, for example 200 of a 400-byte file, leaves JSON that cannot be
        // parsed, and the new service falls back to the default user with an empty user name.
        assertEquals("", new UserService(mContext, mBus).get().getUsername());
    }

    @Test
    public void signingOutClearsTheUserInMemoryOnDiskAndOnTheBus() throws Exception {
        UserService service = newService();
        service.saveSync(signedIn("cy@example.com"));
        // remove is asynchronous like save; after the looper runs, the last recorded event carries
        // the cleared user.
        TestSupport.await(service.remove());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", service.get().getUsername());
        assertEquals("", mEvents.get(mEvents.size() - 1).getUsername());
        // Fresh instances read only from disk, so these checks show the enrollment and the session
        // token were removed from the stored user, not just from memory.
        assertFalse(new UserService(mContext, mBus).get().isEnrolledWithExpressLite());
        assertEquals("", new UserService(mContext, mBus).get().getSessionToken());
    }
}
