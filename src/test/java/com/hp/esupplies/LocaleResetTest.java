/*
 * Runs LocaleResetterService after a user, a preferred reseller, the map setting and a loyalty key
 * have been stored, then checks that all four are cleared. It also checks that the rules engine
 * received FirstLaunch and SuSuUserExperienceQuery, that their answers were stored, and that a
 * SuSuShowMap event was handed to a started service. The rules engine host is answered by a
 * handler registered on the class-wide web services, which WebBeforeApp starts before the app. The
 * queries complete asynchronously, so the test keeps idling the main looper and sleeping until
 * both have been received.
 */
package com.hp.esupplies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.shopping.PrefShopService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.RulesEngineStandIn;

/** A locale change resets the app the way Application.resetForLocale says, then asks the rules engine again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class LocaleResetTest extends TestSupport.WebBeforeApp {
    private static final RulesEngineStandIn rules = new RulesEngineStandIn();

    @BeforeClass
    public static void rulesEngine() {
        sWeb.host("rules.example", rules);
    }

    @Test
    public void resetDropsTheUserAndTheSettingsAndAsksTheRulesEngineAgain() throws Exception {
        User ann = new User();
        ann.setUsername("ann");
        ann.setProfileId("p-1");
        AppServices.i().getUserService().saveSync(ann);
        AppServices.i().getLocalPreferenceManager().setPreferredReseller("r1", "Shop One");
        AppServices.i().getAppPreferencesManager().setShowMap(true);
        // Empties the queue of services started by the saves above, so the getNextStartedService
        // call after the reset returns a service that the reset started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The key is the last value stored before the reset, which must clear it along with the
        // user.
        AppServices.i().getLocalPreferenceManager().setLoyaltyApiAccessKey("LE-ann");

        LocaleResetterService service = Robolectric.buildService(LocaleResetterService.class).create().get();
        // onHandleIntent is called directly, so the reset runs on the test thread rather than
        // through a service start.
        service.onHandleIntent(new Intent(RuntimeEnvironment.getApplication(), LocaleResetterService.class));
        // Polls at most 300 times with 10 ms sleeps, about 3 s, until two requests have arrived;
        // it ends without failing, and the assertions below report a shortfall.
        for (int i = 0; i < 300 && rules.events.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A request is recorded when it arrives, so this extra wait and idle let the second answer
        // be handled and stored before the checks.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        // After the reset the user service still returns a user, with an empty profile id.
        assertEquals("", AppServices.i().getUserService().get().getProfileId());
        assertTrue(android.text.TextUtils.isEmpty(AppServices.i().getLocalPreferenceManager().getPreferredResellerId()));
        assertEquals(false, AppServices.i().getAppPreferencesManager().showMap());
        assertEquals("", AppServices.i().getLocalPreferenceManager().getLoyaltyApiAccessKey()); // the user's key went with them
        // the two queries went to the rules engine and their answers (a US user) are kept
        List<String> asked = new ArrayList<String>();
        for (RulesEngineStandIn.Event e : rules.events) asked.add(e.type);
        // The list of event types is the failure message, so a failure shows what was actually
        // asked.
        assertTrue(asked.toString(), asked.contains("FirstLaunch") && asked.contains("SuSuUserExperienceQuery"));
        assertEquals(InAppExp.EXPRESS, AppServices.i().getLocalPreferenceManager().getInAppExp());
        assertEquals(PrefShopService.CI, AppServices.i().getLocalPreferenceManager().getPrefShopService());
        // and the map question waits in the rules engine service
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // event_data is a serializable Map, and its event_type entry names the queued query.
        assertEquals("SuSuShowMap", ((Map) started.getSerializableExtra("event_data")).get("event_type"));
        // nor does the next start find the user: the splash leads to welcome
        FreshStartApplication.dropServices();
        // Rebuilding the container reads the user back from storage, so an empty username shows
        // the reset removed the stored user too.
        AppServices.init(RuntimeEnvironment.getApplication());
        assertEquals("", AppServices.i().getUserService().get().getUsername());
    }
}
