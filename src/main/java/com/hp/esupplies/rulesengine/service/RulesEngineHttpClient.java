/*
 * Sends one rules-engine event as an XML POST and turns the reply into a RouteResponse.
 * RulesEngineRequestHelper serializes the event map, and openConnectionTo, inherited from
 * XMLEngineWebClient, posts it. An HTTP 200 body is fed to a RulesEngineParser; any other status,
 * or any exception, yields null.
 */
package com.hp.esupplies.rulesengine.service;

import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;
import com.hp.esupplies.rulesengine.service.parser.RulesEngineParser;
import com.hp.esupplies.util.ServiceEndpoint;
import com.hp.esupplies.util.XMLEngineWebClient;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class RulesEngineHttpClient extends XMLEngineWebClient implements RulesEngineWebClient
{
	@Override
	public RouteResponse processRulesEngineEvent(
			HashMap<String, String> aRulesEngineEvent) throws Exception {
		final L thisLog = new L(getClass().getSimpleName() + " - processRulesEngineEvent()", 3);

		String aPostData = RulesEngineRequestHelper.preparePostData(aRulesEngineEvent);

		String ruleEngineUrl = ServiceEndpoint.of("https://rules.example/SSEventManager/EventManager");

		try
        {
			HttpURLConnection conn = openConnectionTo(ruleEngineUrl, aPostData, thisLog);

			// Only 200 is parsed. Other codes fall through to the logging below and the null
			// return, which RulesEngineProcessor.processEvent reports as unprocessed, so the event
			// stays queued.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				final RulesEngineParser parser = new RulesEngineParser();
				parseResponse(conn, parser, thisLog);
				RouteResponse response = parser.getResponse();
				L.D(this, "Parsed response is " + response);
				return response;
			}

			thisLog.e("error http response from server. code: " + conn.getResponseCode() + "   message: " + conn.getResponseMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			thisLog.e("Location: <" + conn.getHeaderField("Location") + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			thisLog.e("content: " + IOUtils.readAll(conn.getErrorStream())); //$NON-NLS-1$
        }
        catch(Exception e)
        {
            thisLog.e("Err!", e); //$NON-NLS-1$
        }

		return null;
	}
}
