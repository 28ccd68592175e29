package com.hp.esupplies.loyaltyengine.parser;

import com.hp.esupplies.loyaltyengine.ApiKeyResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiKeyResponseParserJson {

	// JSON Strings...
	private static final String ACCESS_KEY = "ACCESS_KEY";
	private static final String ERRORS_KEY = "ERRORS";
	private static final String ERROR_KEY = "ERROR";
	private static final String ERROR_CODE_KEY = "ERROR_CODE";
	private static final String ERROR_REDIRECT_URL_KEY = "ERROR_REDIRECTION_URL";
	private static final String ERROR_REASON_PHRASE_KEY = "REASON_PHRASE";

	/**
	 * Returns a response with the key when ACCESS_KEY is present and not JSON null, or with the
	 * errors when ERRORS is. Every other path, including invalid JSON, ends in null.
	 */
	public ApiKeyResponse processData(String aJsonData) {
		ApiKeyResponse apiResponse = new ApiKeyResponse();

		try {
			JSONObject jObject = new JSONObject(aJsonData);
			// isNull is true both for a missing key and for an explicit JSON null.
			if (!jObject.isNull(ACCESS_KEY)) {
				apiResponse.setApiKey(jObject.getString(ACCESS_KEY));
				return apiResponse;
			} else {

				// Read the Errors from the string...
				if (!jObject.isNull(ERRORS_KEY)) {
					// getJSONArray throws JSONException when ERRORS is not an array. The
					// catch below handles it.
					JSONArray errors = jObject.getJSONArray(ERRORS_KEY);
					int errorCount = errors.length();
					for (int i = 0; i < errorCount; i++) {
						ApiKeyResponse.ErrorResponse error = new ApiKeyResponse.ErrorResponse();
						JSONObject tempError = errors.getJSONObject(i);
						// optString yields an empty string for missing fields, so error fields are
						// never null.
						error.setErrorCode(tempError.optString(ERROR_CODE_KEY));
						error.setErrorRedirectURL(tempError
								.optString(ERROR_REDIRECT_URL_KEY));
						error.setErrorReason(tempError
								.optString(ERROR_REASON_PHRASE_KEY));
						apiResponse.addError(error);
					}
					return apiResponse;
				}
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return null;
	}

}
