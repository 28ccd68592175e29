/*
 * Runs the app's rules engine events end to end: FreshStartApplication starts RulesEngineService
 * on launch, the service sends queued events to the host served by RulesEngineStandIn, and the
 * answers are stored in the app preferences. runRulesEngineService() starts the service as the
 * system would and waits until the on-disk "rules_engine" queue directory is empty. The second
 * test makes the host fail, checks that the event stays on disk, then restores the host and checks
 * that a later start sends it.
 */
package com.hp.esupplies.rulesengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.hp.esupplies.TestSupport;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.rulesengine.service.RulesEngineService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import stubs.RulesEngineStandIn;
import stubs.WebServices;

/** The app's rules engine events go through its service to the event manager stand-in, and the answers are kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class RulesEngineEventsTest {
    /**
     * Records every event the host receives, so tests can check type and order.
     */
    private final RulesEngineStandIn rules = new RulesEngineStandIn();
    @Rule
    public final TestSupport.Web web = new TestSupport.Web().host("rules.example", rules);

    /** Runs the started service the way the system would and waits for its worker to drain the queue. */
    static void runRulesEngineService(Intent started) throws InterruptedException {
        // Flags 0 and start id 1 are passed to onStartCommand the way the system would.
        Robolectric.buildService(RulesEngineService.class, started).create().startCommand(0, 1);
        // The same "rules_engine" name the service's queue uses in the app's files directory; each
        // queued event is one entry there.
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rules_engine");
        // Up to 500 rounds of 10 ms; a null listing means the directory does not exist yet, so
        // waiting goes on until it exists and is empty.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String[] left = queue.list();
            if (left != null && left.length == 0) break;
            Thread.sleep(10);
        }
        // After the queue empties, answers can still be posted to the main thread, so the looper
        // runs once more after a short wait.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchSendsFirstDownloadAndKeepsTheAnswer() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // the app's start asked for the first-download event once
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RulesEngineService.class.getName(), started.getComponent().getClassName());
        // The app's start has already cleared the first-launch flag.
        assertFalse(AppServices.i().getAppPreferencesManager().isFirstLaunch());
        // Set to false first, so a true value afterwards can only come from the server's answer.
        AppServices.i().getAppPreferencesManager().setShowMap(false);

        runRulesEngineService(started);

        assertEquals("FirstDownload", rules.events.get(0).type);
        // the answer (show the map, for a US user) is kept
        assertTrue(AppServices.i().getAppPreferencesManager().showMap());
    }

    @Test
    public void anEventTheServerDidNotTakeStaysQueuedForTheNextStart() throws Exception {
        // Every request to the rules host now fails with a 503.
        web.host("rules.example", exchange -> WebServices.send(exchange, 503, "text/plain", "down"));
        AppServices.i().getRulesEngine().showMap();
        Intent started;
        // Skips started services carrying other events until one's event_data has event_type
        // SuSuShowMap; the loop also stops at null or at an intent with no event_data.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && started.getSerializableExtra("event_data") != null
                && !"SuSuShowMap".equals(((java.util.Map) started.getSerializableExtra("event_data")).get("event_type"))) {
        }
        Robolectric.buildService(RulesEngineService.class, started).create().startCommand(0, 1);
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rules_engine");
        Thread.sleep(2500); // 11 tries, 100 ms apart
        // After the failed attempts the event is still on disk.
        assertTrue(queue.list().length >= 1);

        web.host("rules.example", rules);
        // A plain start with no event data makes the service send what is queued, here the kept
        // SuSuShowMap event.
        runRulesEngineService(new Intent(RuntimeEnvironment.getApplication(), RulesEngineService.class));
        assertEquals(0, queue.list().length);
        assertTrue(rules.events.stream().anyMatch(e -> e.type.equals("SuSuShowMap")));
    }
}
