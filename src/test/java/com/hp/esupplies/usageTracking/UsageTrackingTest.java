/*
 * Checks that the usage tracker sends no hits to the measurement library's shared instance while
 * the third-party tracking preference is off, and checks what the hits carry once it is on. Each
 * test first counts the hits already recorded, because the shared instance keeps hits from earlier
 * tests. It then reads only the hits after that count, through hitsAfter. Sending may happen off
 * the test thread, so hitsAfter polls rather than reading at once. initializeTracking is called
 * again after each preference change, and isEnabled is checked against the new setting.
 */
package com.hp.esupplies.usageTracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.authenticator.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/** Usage tracking records the app's events through its measurement logger, only when the user allows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class UsageTrackingTest {

    /**
     * Polls every 10 ms for up to 200 rounds, about two seconds, until at least known + expected
     * hits exist. It then returns the hits from index known onward. On timeout it returns whatever
     * arrived, so the caller's index lookups fail instead of hanging. Example: known 3 and
     * expected 2 waits for 5 hits and returns hits 3 and 4.
     */
    private static List<Map<String, String>> hitsAfter(int known, int expected) throws InterruptedException {
        ADMS_Measurement m = ADMS_Measurement.sharedInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 200 && m.sentHits().size() < known + expected; i++) {
            Thread.sleep(10);
        }
        List<Map<String, String>> hits = m.sentHits();
        return hits.subList(known, hits.size());
    }

    @Test
    public void eventsAreRecordedOnlyWhileTheUserAllowsTracking() throws Exception {
        IUsageTracker tracker = AppServices.i().getUsageTracker();
        // Baseline taken before any change, since the shared instance accumulates hits across
        // tests.
        int known = ADMS_Measurement.sharedInstance(RuntimeEnvironment.getApplication()).sentHits().size();

        // The preference is switched off before initializeTracking, so the tracker starts
        // disabled.
        AppServices.i().getLocalPreferenceManager().setThirdPartyUsageDataTrackingPreference(false);
        tracker.initializeTracking(RuntimeEnvironment.getApplication());
        assertFalse(tracker.isEnabled());
        tracker.logMessageCenter();
        // Gives any off-thread send time to appear before checking that the count stayed at known.
        // A fixed sleep is used because with no hit expected there is nothing to poll for.
        Thread.sleep(100);
        assertEquals(known, ADMS_Measurement.sharedInstance(RuntimeEnvironment.getApplication()).sentHits().size());

        // A user is saved before tracking is enabled; the page hit below is expected to carry
        // logged-in values.
        User ann = new User();
        ann.setUsername("ann");
        AppServices.i().getUserService().saveSync(ann);
        AppServices.i().getLocalPreferenceManager().setThirdPartyUsageDataTrackingPreference(true);
        tracker.initializeTracking(RuntimeEnvironment.getApplication());
        assertTrue(tracker.isEnabled());
        tracker.logMessageCenter();
        tracker.logMessageCenterDelivered("1001");

        // Waits for the page view from logMessageCenter and the link from
        // logMessageCenterDelivered, in that order.
        List<Map<String, String>> hits = hitsAfter(known, 2);
        Map<String, String> page = hits.get(0);
        assertEquals("pageView", page.get("hitType"));
        // Only the ending of appState is compared, since its prefix is not fixed here. The value
        // is also passed as the failure message.
        assertTrue(page.get("appState"), page.get("appState").endsWith(": message center : default : received messages"));
        assertEquals("logged in - basic", page.get("prop3"));
        assertEquals("basic", page.get("eVar2"));
        Map<String, String> link = hits.get(1);
        assertEquals("message delivered", link.get("linkName"));
        assertEquals("1001", link.get("eVar14"));
        assertEquals("event33", link.get("events"));
        // the page's variables were cleared before the link
        assertFalse(link.containsKey("appState"));

        // the install referrer's campaign goes with the hits that follow
        android.content.Intent installed = new android.content.Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&bad&utm_campaign=spring");
        // The referrer holds a part without '=' between two key=value pairs; the campaign must
        // still be taken from utm_campaign.
        new UsageTrackerActivationReceiver().onReceive(RuntimeEnvironment.getApplication(), installed);
        tracker.logClickMessageCenterOpened("1001");
        // Counting from known + 2 skips the two hits already checked, and the last hit returned is
        // the one logged after the referrer.
        List<Map<String, String>> later = hitsAfter(known + 2, 1);
        assertEquals("spring", later.get(later.size() - 1).get("campaign"));
        assertEquals("message opened", later.get(later.size() - 1).get("linkName"));
    }

    @Test
    public void aCatalogSearchWithoutResultsIsSentAsAnUnsuccessfulSearch() throws Exception {
        IUsageTracker tracker = AppServices.i().getUsageTracker();
        int known = ADMS_Measurement.sharedInstance(RuntimeEnvironment.getApplication()).sentHits().size();
        AppServices.i().getLocalPreferenceManager().setThirdPartyUsageDataTrackingPreference(true);
        // Tracking is switched on explicitly rather than relying on the preference left by another
        // test.
        tracker.initializeTracking(RuntimeEnvironment.getApplication());

        tracker.logAddPrinterCatalogNoResults("officejet 9999");

        // Exactly one new hit is awaited past the baseline.
        Map<String, String> search = hitsAfter(known, 1).get(0);
        assertTrue(search.get("appState"), search.get("appState").endsWith("add printer : catalog : no results"));
        // internal search (event17), unsuccessful (event19)
        assertEquals("event17,event19", search.get("events"));
    }
}
