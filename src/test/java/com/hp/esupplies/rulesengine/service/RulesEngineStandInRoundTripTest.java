/*
 * Sends events through RulesEngineHttpClient to the host served by RulesEngineStandIn and checks
 * what the host recorded and what comes back parsed as a RouteResponse. A first-download event
 * gets a "Show" action, message polls by a signed-in user get one reward per call until they run
 * out, and a guest gets none. When the rule rebinds the host to a 503, the client returns null
 * instead of throwing.
 */
package com.hp.esupplies.rulesengine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.esupplies.TestSupport;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import stubs.RulesEngineStandIn;
import stubs.WebServices;

/** Events sent by the app's rules engine client reach the event manager stand-in and its answer comes back parsed. */
@RunWith(RobolectricTestRunner.class)
public class RulesEngineStandInRoundTripTest {
    /**
     * Keeps the events it receives in order, with their type and country.
     */
    private final RulesEngineStandIn rules = new RulesEngineStandIn();
    @Rule
    public final TestSupport.Web web = new TestSupport.Web().host("rules.example", rules);

    /**
     * The map uses the keys the request builder reads; with a null user neither user_id nor
     * user_type is set, which makes the event a guest's.
     */
    private static HashMap<String, String> event(String type, String country, String user) {
        HashMap<String, String> e = new HashMap<String, String>();
        e.put("event_type", type);
        e.put("version", "1.0");
        e.put("device_type", "Phone");
        e.put("device_os", "android");
        e.put("country", country);
        e.put("language", "EN");
        if (user != null) {
            e.put("user_id", user);
            e.put("user_type", "HP Passport");
        }
        return e;
    }

    @Test
    public void firstDownloadReachesTheEventManagerAndItsAnswerComesBack() throws Exception {
        RouteResponse r = new RulesEngineHttpClient().processRulesEngineEvent(event("FirstDownload", "US", null));
        assertEquals("FirstDownload", rules.events.get(0).type);
        assertEquals("US", rules.events.get(0).country);
        assertEquals("Show", r.getAction().getActionType());
        // The first value of the action's first parameter is "CI".
        assertEquals("CI", r.getAction().getParam().get(0).getParameterValues().get(0));
    }

    @Test
    public void messagePollOffersEachRewardOnceThenNothing() throws Exception {
        RulesEngineHttpClient client = new RulesEngineHttpClient();
        // The same client and user poll four times; each poll advances through the rewards held
        // for that user.
        RouteResponse first = client.processRulesEngineEvent(event("MessagePoll", "US", "ann"));
        assertEquals("GetDynamicMessage", first.getAction().getActionType());
        assertEquals("TargetURL", first.getAction().getParam().get(0).getName());
        // The reward name is the first value of the second parameter; the first parameter is
        // TargetURL.
        assertEquals("WelcomeOffer", first.getAction().getParam().get(1).getParameterValues().get(0));
        assertEquals("CouponABC", client.processRulesEngineEvent(event("MessagePoll", "US", "ann")).getAction().getParam().get(1).getParameterValues().get(0));
        // The third poll's answer is not checked; by the fourth, nothing is left.
        client.processRulesEngineEvent(event("MessagePoll", "US", "ann"));
        assertEquals("NoAction", client.processRulesEngineEvent(event("MessagePoll", "US", "ann")).getAction().getActionType());
        // a guest gets no message
        assertEquals("NoAction", client.processRulesEngineEvent(event("MessagePoll", "US", null)).getAction().getActionType());
    }

    @Test
    public void aFailedCallGivesNullSoTheServiceKeepsTheEvent() throws Exception {
        web.host("rules.example", exchange -> WebServices.send(exchange, 503, "text/plain", "down"));
        // A failed call returns null instead of throwing, which the service takes as a reason to
        // keep the event queued.
        assertNull(new RulesEngineHttpClient().processRulesEngineEvent(event("FirstDownload", "US", null)));
    }
}
