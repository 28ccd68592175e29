/*
 * Stands in for the loyalty web client. MessagePoll events get a coupon message parsed from a
 * built-in XML template, with a random trailing digit on its reward name. All other events and
 * every API key request go to the wrapped client. The constructor throws a RuntimeException on
 * every call, leaving fWebClient unassigned.
 */
package com.hp.esupplies.loyaltyengine;

import com.dalmelia.util.IOUtils;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.loyaltyengine.parser.MessageParser;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Quick fake web client - used to simulate communication with loyalty engine.
 */
class LoyaltyEngineFakeWebProxy implements LoyaltyEngineWebClient {

	/**
	 * One MESSAGE with a single REWARD whose name, description and link code are filled and most
	 * other fields empty. MessageParser turns it into a Message.
	 */
	private static final String sfTemplateFakeMessage
		= "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
		"<MESSAGE_RESPONSE>\n" +
		"  <MESSAGE>\n" +
		"    <MESSAGE_TYPE>coupon</MESSAGE_TYPE>\n" +
		"    <MESSAGE_PROPERTIES>\n" +
		"      <MESSAGE_PROPERTY name=\"\">\n" +
		"        <MESSAGE_PROPERTY_VALUE></MESSAGE_PROPERTY_VALUE>\n" +
		"      </MESSAGE_PROPERTY>\n" +
		"    </MESSAGE_PROPERTIES>\n" +
		"  </MESSAGE>\n" +
		"  <REWARDS>\n" +
		"    <REWARD>\n" +
		"      <REWARD_ID></REWARD_ID>\n" +
		"      <REWARD_NAME>SwitcherOfferX</REWARD_NAME>\n" +
		"      <TITLE></TITLE>\n" +
		"      <DESCRIPTION>15% off Cartridge X, Reedem with Coupon ABC</DESCRIPTION>\n" +
		"      <IMAGE_URLS>\n" +
		"        <IMAGE name=\"small\"></IMAGE>\n" +
		"        <IMAGE name=\"medium\"></IMAGE>\n" +
		"        <IMAGE name=\"large\"></IMAGE>\n" +
		"      </IMAGE_URLS>\n" +
		"      <LINK>\n" +
		"        <URL></URL>\n" +
		"        <TEXT></TEXT>\n" +
		"        <METHOD></METHOD>\n" +
		"        <PAYLOAD>           <CODE>ABC</CODE>        </PAYLOAD>\n" +
		"        <HEADERS></HEADERS>\n" +
		"      </LINK>\n" +
		"      <TERMS>\n" +
		"        <TERMS_URL_LOCATION></TERMS_URL_LOCATION>\n" +
		"        <TERMS_URL_TEXT></TERMS_URL_TEXT>\n" +
		"      </TERMS>\n" +
		"    </REWARD>\n" +
		"  </REWARDS>\n" +
		"</MESSAGE_RESPONSE>\n";

	/**
	 * Shared by all calls and used only to pick the reward name suffix.
	 */
	private static final Random sfRandom = new Random();
	
	// real web client that non-faked calls are forwarded to.
	private LoyaltyEngineWebClient fWebClient;
	
	public LoyaltyEngineFakeWebProxy(LoyaltyEngineWebClient aWebClient) {
		throw new RuntimeException("Fake is not setup!");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Message getDynamicMessage(String aTargetURI,
			Map<String, String> aEventData, String aApiKey, RouteResponse aRouteResponse) {
		// Stays null when building the fake fails, since that exception is swallowed.
		Message theResponse = null;
		
		// only 'MessagePoll' calls get a fake message; everything else goes
		// to the real web client.
		if (!"MessagePoll".equals(aEventData.get("event_type"))) {
			// The event map must be non-null. An event with no event_type also takes this
			// forwarding path.
			theResponse = fWebClient.getDynamicMessage(aTargetURI, aEventData, aApiKey, aRouteResponse);
		} else {
			try {
				theResponse = createFakeResponse();
			} catch (Exception e) {
				// ignored
			}
		}

		return theResponse;
	}

	/**
	 * Parses the template afresh on each call, so every caller gets its own Message.
	 */
	private Message createFakeResponse() throws Exception {	
		SAXParserFactory theFactory = IOUtils.getParserFactory();
		SAXParser theParser = theFactory.newSAXParser();
		MessageParser theMsgParse = new MessageParser();
		// Encoded as UTF-8 to match the encoding named in the template's declaration.
		theParser.parse(
				new ByteArrayInputStream(sfTemplateFakeMessage.getBytes("UTF-8")), 
				theMsgParse);
		// For example, "SwitcherOfferX" plus nextInt(10) returning 7 gives "SwitcherOfferX7". Only
		// ten names are possible, so a repeat can match a name that LoyaltyEngine's already-read
		// check has recorded.
		Message theResponse = theMsgParse.getMessage();
		
		// append a random digit so the reward name varies.
		theResponse.setRewardName(theResponse.getRewardName() + sfRandom.nextInt(10));
		return theResponse;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getApiKey(String aLoyaltyApiKeyServiceUrl, User aUser) throws Exception {
		// call-forward to the real web client
		return fWebClient.getApiKey(aLoyaltyApiKeyServiceUrl, aUser);
	}
	
}
