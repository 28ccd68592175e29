/*
 * Feeds the SAX handlers for the rules engine's route answer, the loyalty engine's API key answer
 * and its message answer with inline XML, then reads the filled result objects. Each case shows
 * what a success fills and what an error answer leaves null. The last test builds the XML request
 * body from an event map and checks that the user and printer sections appear only when their keys
 * are present.
 */
package com.hp.esupplies.rulesengine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalmelia.util.IOUtils;
import com.hp.esupplies.loyaltyengine.ApiKeyResponse;
import com.hp.esupplies.loyaltyengine.ApiKeyResponseParser;
import com.hp.esupplies.loyaltyengine.parser.MessageParser;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;
import com.hp.esupplies.rulesengine.service.parser.RulesEngineParser;

import org.junit.Test;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The three XML answers of the rules and loyalty engines, and the request the rules engine gets. */
public class RulesEngineParsersTest {

    /**
     * Parses the XML with the app's own parser factory and returns the handler, so the caller
     * reads the result it built.
     */
    private static <H extends DefaultHandler> H parse(String xml, H handler) throws Exception {
        IOUtils.getParserFactory().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        return handler;
    }

    @Test
    public void routeResponseKeepsEveryParameterValueAndTheError() throws Exception {
        // One action with a single parameter, "Service", holding two values.
        RouteResponse r = parse("<ROUTE_RESPONSE><ACTION><ACTION_TYPE>Show</ACTION_TYPE><ACTION_PARAMETERS>"
                + "<ACTION_PARAMETER name=\"Service\"><ACTION_PARAMETER_VALUES><ACTION_PARAMETER_VALUE>EzBuy</ACTION_PARAMETER_VALUE>"
                + "<ACTION_PARAMETER_VALUE>CI</ACTION_PARAMETER_VALUE></ACTION_PARAMETER_VALUES></ACTION_PARAMETER>"
                + "</ACTION_PARAMETERS></ACTION></ROUTE_RESPONSE>", new RulesEngineParser()).getResponse();
        assertEquals("Show", r.getAction().getActionType());
        assertEquals("Service", r.getAction().getParam().get(0).getName());
        // Both values are kept, in document order.
        assertEquals(Arrays.asList("EzBuy", "CI"), r.getAction().getParam().get(0).getParameterValues());
        assertNull(r.getErrorResponse());

        // An error answer with no action element.
        RouteResponse e = parse("<ROUTE_RESPONSE><ERROR_RESPONSE><ERROR_CODE>404</ERROR_CODE>"
                + "<ERROR_DESCRIPTION>no rule</ERROR_DESCRIPTION></ERROR_RESPONSE></ROUTE_RESPONSE>", new RulesEngineParser()).getResponse();
        // The route answer's error code is read as an int, so "404" becomes 404.
        assertEquals(404, e.getErrorResponse().getErrorCode());
        assertEquals("no rule", e.getErrorResponse().getDescription());
        assertNull(e.getAction());
    }

    @Test
    public void apiKeyAnswerGivesTheKeyOrTheErrors() throws Exception {
        // A success holds just the access key and leaves the error list null.
        ApiKeyResponse ok = parse("<API_KEY_RESPONSE><ACCESS_KEY>K-1</ACCESS_KEY></API_KEY_RESPONSE>", new ApiKeyResponseParser()).getResponse();
        assertEquals("K-1", ok.getAPIKey());
        assertNull(ok.getError());

        ApiKeyResponse bad = parse("<API_KEY_RESPONSE><ERRORS><ERROR><ERROR_CODE>401</ERROR_CODE><ERROR_REDIRECTION_URL>u</ERROR_REDIRECTION_URL>"
                + "<REASON_PHRASE>expired</REASON_PHRASE></ERROR></ERRORS></API_KEY_RESPONSE>", new ApiKeyResponseParser()).getResponse();
        assertNull(bad.getAPIKey());
        assertEquals("401", bad.getError().get(0).getErrorCode());
        assertEquals("expired", bad.getError().get(0).getErrorReason());
    }

    @Test
    public void messageAnswerFillsTheRewardItsButtonAndImages() throws Exception {
        // A coupon message with one reward that has three named image URLs and one link.
        Message m = parse("<MESSAGE_RESPONSE><MESSAGE><MESSAGE_TYPE>coupon</MESSAGE_TYPE></MESSAGE><REWARDS><REWARD>"
                + "<REWARD_ID>7</REWARD_ID><REWARD_NAME>CouponABC</REWARD_NAME><TITLE>T</TITLE><DESCRIPTION>D</DESCRIPTION>"
                + "<IMAGE_URLS><IMAGE name=\"small\">s.png</IMAGE><IMAGE name=\"medium\">m.png</IMAGE><IMAGE name=\"large\">l.png</IMAGE></IMAGE_URLS>"
                + "<LINK><URL>https://x.example/o</URL><TEXT>Go</TEXT><METHOD>GET</METHOD><PAYLOAD> ABC </PAYLOAD><HEADERS></HEADERS></LINK>"
                + "</REWARD></REWARDS></MESSAGE_RESPONSE>", new MessageParser()).getMessage();
        assertEquals("coupon", m.getMessageType());
        // The reward id stays the raw string "7".
        assertEquals("7", m.rawId());
        assertEquals("CouponABC", m.getRewardName());
        assertEquals("T", m.title());
        assertEquals("D", m.description());
        assertEquals("s.png", m.getGraphicSmall());
        // The "small" and "large" images map to the small and large graphics.
        assertEquals("l.png", m.getGraphicLarge());
        assertEquals("https://x.example/o", m.button().getUrl());
        assertEquals("Go", m.button().getText());
        // Payload text keeps its surrounding spaces, so the parser does not trim values.
        assertEquals(" ABC ", m.button().getPayload());
    }

    @Test
    public void requestCarriesUserPrinterAndPropertiesOnlyWhenGiven() {
        Map<String, String> e = new HashMap<String, String>();
        e.put("event_type", "FirstLaunch");
        // A property map is flattened into a single string and stored under event_properties,
        // beside the plain keys.
        e.put("event_properties", RulesEngineRequestHelper.flattenProperties(java.util.Collections.singletonMap("SuSuShowExpress", "Query")));
        e.put("country", "US");
        String xml = RulesEngineRequestHelper.preparePostData(e);
        // With no user_id or printer_sku keys, neither identification section is written at all.
        assertEquals(-1, xml.indexOf("<USER_IDENTIFICATION>"));
        assertEquals(-1, xml.indexOf("<PRINTER_IDENTIFICATION>"));
        // Each property becomes an EVENT_PROPERTY named by its key, with a newline before its
        // value element.
        assertEquals(true, xml.contains("<EVENT_PROPERTY name=\"SuSuShowExpress\">\n<EVENT_PROPERTY_VALUE>Query</EVENT_PROPERTY_VALUE>"));
        // Adding user_id, user_type and printer_sku to the same map brings in both sections.
        e.put("user_id", "ann");
        e.put("user_type", "HP Passport");
        e.put("printer_sku", "SKU1");
        xml = RulesEngineRequestHelper.preparePostData(e);
        assertEquals(true, xml.contains("<USER_ID>ann</USER_ID>"));
        assertEquals(true, xml.contains("<PRINTER_SKU>SKU1</PRINTER_SKU>"));
    }
}
