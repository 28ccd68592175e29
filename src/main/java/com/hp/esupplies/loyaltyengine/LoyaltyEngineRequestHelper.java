package com.hp.esupplies.loyaltyengine;

import android.text.TextUtils;

import com.hp.esupplies.express.ExpressService;
import com.hp.esupplies.rulesengine.service.RulesEngineRequestHelper;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;

import java.util.Iterator;
import java.util.Map;

class LoyaltyEngineRequestHelper extends RulesEngineRequestHelper {

	/**
	 * Placeholder order is referrer, service name, token, token type, version, and must match the
	 * String.format arguments below.
	 */
	private static final String sAPIKeyRequest = "<API_KEY_REQUEST>\n" + "  <REFERRER>%s</REFERRER>\n"
			+ "  <SERVICE_NAME>%s</SERVICE_NAME>\n" + "  <TOKEN>%s</TOKEN>\n" + "  <TOKEN_TYPE>%s</TOKEN_TYPE>\n"
			+ "  <VERSION>%s</VERSION>\n" + "</API_KEY_REQUEST>";

	/**
	 * Placeholder order is HP id, referrer, service name, version. The HP id goes in already
	 * encoded.
	 */
	private static final String sApiKeyExpressRequest = "<API_KEY_REQUEST>\n" + "<HPID>%s</HPID>\n"
			+ "<REFERRER>%s</REFERRER>\n" + "<SERVICE_NAME>%s</SERVICE_NAME>\n" + "<VERSION>%s</VERSION>\n"
			+ "</API_KEY_REQUEST>";

	/**
	 * Everything between prefix and suffix is appended by the add* calls in
	 * preparePostDataForGetReward.
	 */
	private static final String sGetRewardRequestPrefix = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<MESSAGE_REQUEST>";
	private static final String sGetRewardRequestSuffix = "</MESSAGE_REQUEST>";
	private static final String sGetRewardAccessKeyFormatString = "<ACCESS_KEY>%s</ACCESS_KEY>";
	/**
	 * Takes the property name first, then its value.
	 */
	private static final String sGetRewardAccessMessageFormat = "  <MESSAGE>\n"
			+ "    <MESSAGE_TYPE>reward</MESSAGE_TYPE>"
			+ "    <MESSAGE_PROPERTIES>"
			+ "      <MESSAGE_PROPERTY name=\"%s\">        <MESSAGE_PROPERTY_VALUE>%s</MESSAGE_PROPERTY_VALUE>"
			+ "      </MESSAGE_PROPERTY>" + "  </MESSAGE_PROPERTIES>" + "  </MESSAGE>";

	/**
	 * Prepare the String to be POSTed to the services to retrieve the user's
	 * API Key
	 */
	public static String preparePostDataForAPIKeyRequest(String aSessionToken) {

		// put together what the xml will look like
		return String.format(sAPIKeyRequest, "SuSuApp", "SuSuServices", aSessionToken, "HPPassport", "1.0");

	}

	/**
	 * Prepare the String to be POSTed to the services to retrieve the user's
	 * API Key
	 */
	public static String preparePostDataForApiKeyExpressRequest(String aHpId) {

		// Encode the HP Id
		String lEncodedHpId = ExpressService.encodeHpId(aHpId);

		// put together what the xml will look like
		return String.format(sApiKeyExpressRequest, lEncodedHpId, "SuSuApp", "SuSuServices", "2.0");

	}

	/**
	 * @return XML document for a get reward request
	 */
	public static String preparePostDataForGetReward(String aAPIKeyForRequest,
			Map<String, String> aEventSpecificData, RouteResponse aRouteResponse) {

		// put together what the xml will look like
		StringBuilder lBuilder = new StringBuilder();
		lBuilder.append(sGetRewardRequestPrefix);

		// The order of these calls sets the order of elements inside MESSAGE_REQUEST.
		addVersion(lBuilder, aEventSpecificData);
		addAPIkey(lBuilder, aAPIKeyForRequest);
		addUserID(lBuilder, aEventSpecificData);
		addPrinterID(lBuilder, aEventSpecificData);
		addEvent(lBuilder, aEventSpecificData);
		addRequestor(lBuilder, aEventSpecificData);
		addMessage(lBuilder, aRouteResponse);

		lBuilder.append(sGetRewardRequestSuffix);

		return lBuilder.toString();
	}

	protected static void addAPIkey(StringBuilder aBuilder, String aAPIKeyForRequest) {
		// The key is inserted as given. A null key becomes the text "null", as String.format does
		// for null arguments.
		aBuilder.append(String.format(sGetRewardAccessKeyFormatString, aAPIKeyForRequest));
	}

	/**
	 * Appends at most one MESSAGE: the first non-empty value of the first "rewardname" parameter
	 * that has one. A rewardname parameter with only empty values is passed over. If none
	 * qualifies, no MESSAGE element is written.
	 */
	protected static void addMessage(StringBuilder aBuilder, RouteResponse aRouteResponse) {
		Iterator<RouteResponse.RouteAction.ActionParameter> lIterator = aRouteResponse.getAction().getParam().iterator();

		while (lIterator.hasNext()) {
			RouteResponse.RouteAction.ActionParameter lParameter = lIterator.next();

			// Look for the Parameter that has a name of "rewardname"
			if (lParameter.getName().equals("rewardname")) {

				// Loop the values of the parameter...
				Iterator<String> lValueIterator = lParameter.getParameterValues().iterator();

				while (lValueIterator.hasNext()) {
					String lValue = lValueIterator.next();

					// If the parameter has a valid value...
					if (!TextUtils.isEmpty(lValue)) {
						aBuilder.append(String.format(sGetRewardAccessMessageFormat, lParameter.getName(), TextUtils.htmlEncode(lValue)));
						// We found the reward we need... no need to iterate through the params more.
						return;
					}
				}
			}
		}
	}
}
