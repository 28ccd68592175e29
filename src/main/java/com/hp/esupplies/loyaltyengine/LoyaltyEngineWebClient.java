package com.hp.esupplies.loyaltyengine;

import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;

import java.util.Map;

/**
 * The contract that clients which want to communicate with the Loyalty Engine service will implement.
 */
interface LoyaltyEngineWebClient {

	/**
	 * Send a request for data to the service and parse the response.
	 * @param aTargetURI The URI of the service
	 * @return Message parsed from XML response
	 */
	Message getDynamicMessage(String aTargetURI,
			Map<String, String> aEventData, String aApiKey,
			RouteResponse aRouteResponse);

	/**
	 * Get the API key for the given user from the given URL.
	 */
	String getApiKey(String apiKeyURL, User aUser) throws Exception;

}
