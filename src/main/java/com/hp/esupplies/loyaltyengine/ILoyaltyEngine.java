/*
 * Loyalty engine contract: handle a dynamic message for an event and supply the API key.
 */
package com.hp.esupplies.loyaltyengine;

import com.hp.esupplies.rulesengine.service.parser.RouteResponse;

import java.util.HashMap;

public interface ILoyaltyEngine {

	void processDynamicMessage( String targetURI, HashMap<String, String> aEventData, RouteResponse routeResponse );
	
    String refreshAPIKey();
}
