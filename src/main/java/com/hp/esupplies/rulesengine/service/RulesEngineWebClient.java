/*
 * Contract for sending one event map to the rules engine and getting back its parsed route
 * response.
 */
package com.hp.esupplies.rulesengine.service;

import com.hp.esupplies.rulesengine.service.parser.RouteResponse;

import java.util.HashMap;

public interface RulesEngineWebClient {
	public RouteResponse processRulesEngineEvent(HashMap<String, String> aRulesEngineEvent) throws Exception;
}
