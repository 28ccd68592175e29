/*
 * Answers "MessagePoll" events with a canned GetDynamicMessage route response, parsed from
 * embedded XML by the same RulesEngineParser a live reply would use. Events of any other type are
 * handed unchanged to the wrapped client in fWebClient.
 */
package com.hp.esupplies.rulesengine.service;

import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;
import com.hp.esupplies.rulesengine.service.parser.RulesEngineParser;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class RulesEngineHttpClientFakeProxy implements RulesEngineWebClient
{
	/**
	 * Canned reply with one GetDynamicMessage action carrying TargetURL and rewardname parameters,
	 * the two names RulesEngineProcessor.processGetDynamicMessage looks for.
	 */
	private static final String sfResponseTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROUTE_RESPONSE>\n  <ACTION>\n    <ACTION_TYPE>GetDynamicMessage</ACTION_TYPE>\n    <ACTION_PARAMETERS>\n      <ACTION_PARAMETER name=\"TargetURL\">\n        <ACTION_PARAMETER_VALUES>\n          <ACTION_PARAMETER_VALUE>http://LoyaltyService.com</ACTION_PARAMETER_VALUE>\n        </ACTION_PARAMETER_VALUES>\n      </ACTION_PARAMETER>\n      <ACTION_PARAMETER name=\"rewardname\">\n        <ACTION_PARAMETER_VALUES>\n          <ACTION_PARAMETER_VALUE>SwitcherOfferX</ACTION_PARAMETER_VALUE>\n        </ACTION_PARAMETER_VALUES>\n      </ACTION_PARAMETER>\n    </ACTION_PARAMETERS>\n  </ACTION>\n</ROUTE_RESPONSE>\n";

	private RulesEngineWebClient fWebClient;

	public RulesEngineHttpClientFakeProxy(RulesEngineWebClient aWebClient)
	{
		throw new RuntimeException("Fake is not setup!");
	}

	@Override
	public RouteResponse processRulesEngineEvent(HashMap<String, String> aRulesEngineEvent)
			throws Exception {
		// The event type is compared case-sensitively. A map with no event_type key gets null from
		// get, so the event is forwarded rather than faked.
		if (!"MessagePoll".equals(aRulesEngineEvent.get("event_type")))
			return fWebClient.processRulesEngineEvent(aRulesEngineEvent);

		return generateFakeResponse();
	}

	private RouteResponse generateFakeResponse() throws Exception {
		SAXParserFactory theFactory = IOUtils.getParserFactory();
		SAXParser theParser = theFactory.newSAXParser();

		L.D(this, "Got the response back lets parse");
		RulesEngineParser parser = new RulesEngineParser();
		// The template is encoded as UTF-8 bytes to match the encoding named in its own XML
		// declaration.
		theParser.parse(new ByteArrayInputStream(sfResponseTemplate.getBytes("UTF-8")), parser);
		return parser.getResponse();
	}
}
