/*
 * Tests the loyalty engine client against the local services. getApiKey yields a key only for a
 * user with a session token. The rules engine's route for a message-poll event names the target
 * the message is fetched from, and getDynamicMessage turns the answer into a Message. It also
 * checks that the JSON key-response parser exposes a listed error's code and reason.
 */
package com.hp.esupplies.loyaltyengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hp.esupplies.TestSupport;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.config.MarcomService;
import com.hp.esupplies.loyaltyengine.parser.ApiKeyResponseParserJson;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.rulesengine.service.RulesEngineHttpClient;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The loyalty engine client: API key for the signed-in user, then the reward the rules engine named. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyEngineHttpClientTest {
    @Rule
    public final TestSupport.Web web = new TestSupport.Web();

    @Test
    public void rewardNamedByTheRulesEngineComesBackAsAMessage() throws Exception {
        User user = new User();
        user.setSessionToken("session-1");
        LoyaltyEngineHttpClient client = new LoyaltyEngineHttpClient();
        // The key is obtained with the session token set above and reused for the message request
        // below.
        String key = client.getApiKey(new MarcomService().getLoyaltyEngineApiKeyUrl(), user);
        assertNotNull(key);

        HashMap<String, String> event = new HashMap<String, String>();
        event.put("event_type", "MessagePoll");
        event.put("country", "US");
        event.put("user_id", "ann");
        event.put("user_type", "HP Passport");
        RouteResponse route = new RulesEngineHttpClient().processRulesEngineEvent(event);
        // The first value of the route action's first parameter is the target. The route itself is
        // also passed to getDynamicMessage.
        String target = route.getAction().getParam().get(0).getParameterValues().get(0);

        Message m = client.getDynamicMessage(target, event, key, route);
        assertEquals("WelcomeOffer", m.getRewardName());
        assertEquals("Welcome to Printer Supplies", m.title());
        assertEquals("Get the offer", m.button().getText());
        assertEquals("1001", m.rawId());

        // a key the engine never issued gets nothing
        assertNull(client.getDynamicMessage(target, event, "forged", route));
    }

    @Test
    public void noSessionTokenNoKey() throws Exception {
        // A new User carries no session token, and the client returns null instead of a key.
        assertNull(new LoyaltyEngineHttpClient().getApiKey(new MarcomService().getLoyaltyEngineApiKeyUrl(), new User()));
    }

    @Test
    public void keyRefusedInJsonCarriesTheServersErrors() {
        // The parser gets the error body directly, with no web call. An entry's ERROR_CODE and
        // REASON_PHRASE come back as error code and reason.
        ApiKeyResponse refused = new ApiKeyResponseParserJson().processData(
                "{\"ERRORS\":[{\"ERROR_CODE\":\"E42\",\"REASON_PHRASE\":\"Unknown client\"}]}");
        assertEquals("E42", refused.getError().get(0).getErrorCode());
        assertEquals("Unknown client", refused.getError().get(0).getErrorReason());
    }
}
