/*
 * Checks the app's cold start by driving it with AppDriver from a home-screen launch of
 * SplashScreenActivity, recording every activity passed on the way to MainActivity. A first launch
 * must pass the invitation, welcome, tutorial and privacy screens; a relaunch in the same process
 * must show only welcome and main. A second test points the esupplies.services property at a port
 * nothing listens on, so the splash screen's catalog load fails and its error dialog's OK button
 * leaves no activity. After each test the driver starts a new process and the property is cleared,
 * so no state carries into the next test.
 */
package com.hp.esupplies.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.hp.esupplies.HPPrivacySettings;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.R;
import com.hp.esupplies.SplashScreenActivity;
import com.hp.esupplies.TutorialActivity;
import com.hp.esupplies.WelcomeActivity;
import com.hp.esupplies.express.InvitationCodeActivity2;
import com.hp.esupplies.start.AppDriver;
import com.hp.esupplies.start.RealTabHost;
import com.hp.esupplies.start.StartApp;
import com.hp.esupplies.wifidiscover.NetworkPrintersDiscoveryService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start from its launcher activity, with the stand-in web services up or not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class StartTest {

    @After
    public void newProcess() {
        // Runs after every test, pass or fail, so the next test starts from a fresh process state;
        // the property is cleared too, otherwise later tests would still aim at the dead port set
        // by the failure test.
        AppDriver.newProcess();
        System.clearProperty("esupplies.services");
    }

    // Builds the same intent the home screen sends, MAIN with the LAUNCHER category, aimed
    // explicitly at SplashScreenActivity in the test application.
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
    }

    // Maps the visited activities to their classes in order, keeping repeats, so the sequence can
    // be compared with assertEquals against a plain list of classes.
    private static List<Class<?>> screens(List<Activity> passed) {
        List<Class<?>> types = new ArrayList<>();
        for (Activity a : passed) {
            types.add(a.getClass());
        }
        return types;
    }

    @Test
    public void firstLaunchLeadsThroughFirstScreensToMainAndNextLaunchSkipsTourAndPrivacy() throws Exception {
        // The local WebServices server runs for the whole test and is stopped in finally, so its
        // port is released even when an assertion fails.
        WebServices web = new WebServices();
        web.start();
        try {
            AppDriver app = new AppDriver();
            app.bindable(NetworkPrintersDiscoveryService.class);
            app.launch(launcher());
            // Follows the app screen by screen using StartApp.TAPS until MainActivity appears; the
            // lambda does nothing per screen, and the returned list ends with MainActivity itself.
            List<Activity> first = app.follow(MainActivity.class, (screen, tapped) -> { }, StartApp.TAPS);
            assertEquals(Arrays.asList(InvitationCodeActivity2.class, WelcomeActivity.class, TutorialActivity.class,
                    HPPrivacySettings.class, MainActivity.class), screens(first));

            // Closing every activity and launching again keeps the process, so the choices stored
            // on the first run are still there for the second.
            app.closeAll();
            app.launch(launcher());
            // A guest has no user name, so the welcome screen comes again; the rest is done.
            List<Activity> next = app.follow(MainActivity.class, (screen, tapped) -> { }, StartApp.TAPS);
            assertEquals(Arrays.asList(WelcomeActivity.class, MainActivity.class), screens(next));
        } finally {
            web.stop();
        }
    }

    @Test
    public void failedCatalogLoadAtSplashShowsErrorDialogWhoseOkClosesTheApp() throws Exception {
        // Nothing answers the web services: the catalog can't be loaded.
        try (ServerSocket free = new ServerSocket(0)) {
            // Port 0 picks a free port, and try-with-resources closes the socket before the app
            // starts, so connections to that port are refused and the catalog load fails quickly.
            System.setProperty("esupplies.services", "http://127.0.0.1:" + free.getLocalPort());
        }
        AppDriver app = new AppDriver();
        Activity splash = app.launch(launcher());
        // Waits up to 60,000 ms for the splash screen to show a dialog; if none appears, runUntil
        // yields false and the assertion fails.
        assertTrue(app.runUntil(() -> !AppDriver.dialogs(splash).isEmpty(), 60_000));
        assertEquals(splash, app.top());
        Dialog dialog = AppDriver.dialogs(splash).get(0);
        assertTrue(AppDriver.visibleTexts(splash).contains(splash.getString(R.string.unable_dowload_catalog)));

        // Pressing the positive button must finish the splash screen with nothing behind it, which
        // is why no activity is left on top.
        app.click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(null, app.top());
    }
}
