/*
 * Posts XML to a loyalty service over HTTP and turns the reply into either a Message or an API key
 * string. Both methods build the request body with LoyaltyEngineRequestHelper and open a
 * connection to the target with that body through the inherited openConnectionTo. Only on HTTP 200
 * do they hand the connection and a parser to parseResponse and then read the result from the
 * parser. getDynamicMessage catches every exception and returns null on any failure. getApiKey
 * returns null on an empty token, a non-200 status or an error list, and lets exceptions reach its
 * caller.
 */
package com.hp.esupplies.loyaltyengine;

import android.text.TextUtils;

import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.loyaltyengine.parser.MessageParser;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;
import com.hp.esupplies.util.ServiceEndpoint;
import com.hp.esupplies.util.XMLEngineWebClient;

import java.net.HttpURLConnection;
import java.util.Map;

class LoyaltyEngineHttpClient extends XMLEngineWebClient implements LoyaltyEngineWebClient {

	/*
	 * Send a request for data to the service and parse the response.
	 * 
	 * @return Message parsed from XML response
	 */
	@Override
	public Message getDynamicMessage(String aTargetURI, Map<String, String> aEventData, String aApiKey,
			RouteResponse aRouteResponse) {
		L lLog = new L(getClass().getSimpleName() + " - getDynamicMessage()", 3);

		try {
			// The body combines the API key, the event data and the rewardname value from the
			// route response. Because it is built inside the try, a failure here also ends in
			// null.
			String lXMLToPost = LoyaltyEngineRequestHelper.preparePostDataForGetReward(aApiKey, aEventData,
					aRouteResponse);

			// Make the connection and send the data
			HttpURLConnection lConnection = openConnectionTo(ServiceEndpoint.of(aTargetURI), lXMLToPost, lLog);
			// Any status other than 200 only reads the error stream and then falls through to the
			// final null.
			if (lConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				MessageParser parser = new MessageParser();
				parseResponse(lConnection, parser, lLog);
				// This is null when the reply held no MESSAGE element, so a 200 status can still
				// return null.
				Message msg = parser.getMessage();
				lLog.d("got the parse message " + msg);
				return msg;
			} else {

				lLog.e("error http response from server. code: " + lConnection.getResponseCode() + "   message: "
						+ lConnection.getResponseMessage());
				lLog.e("Location: <" + lConnection.getHeaderField("Location") + ">");
				String temp = null;
				temp = IOUtils.readAll(lConnection.getErrorStream());

				lLog.e("content: " + temp);
			}
		} catch (Exception e) {
			lLog.e("Err!", e);
		}

		return null;
	}

	@Override
	public String getApiKey(String apiKeyURL, User aUser) throws Exception {

		String apiKey = null;

		L lLog = new L(getClass().getSimpleName() + " - " + "refreshAPIKey()", 3);
		String aSessionToken = aUser.getSessionToken();
		// With an empty or null session token, no request is sent and null is returned.
		if (!TextUtils.isEmpty(aSessionToken)) {

			String dataToSend = LoyaltyEngineRequestHelper.preparePostDataForAPIKeyRequest(aSessionToken);

			// Make the connection and send the data
			HttpURLConnection lConnection = openConnectionTo(ServiceEndpoint.of(apiKeyURL), dataToSend, lLog);

			if (lConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				ApiKeyResponseParser parser = new ApiKeyResponseParser();
				parseResponse(lConnection, parser, lLog);
				ApiKeyResponse lResponse = parser.getResponse();
				lLog.d("got the parse ApiKeyResponse " + lResponse);
				// The key is kept only when the error list is null or empty. A reply that carries
				// errors leaves apiKey null.
				if ((lResponse.getError() == null || lResponse.getError().size() <= 0)) {
					apiKey = lResponse.getAPIKey();				
				}
			} else {
				lLog.e("error response from api key " + lConnection.getResponseCode());
				lConnection.disconnect();
			}
		}
		
		return apiKey;
	}
}
