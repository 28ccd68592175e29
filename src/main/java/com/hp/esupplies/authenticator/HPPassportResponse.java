/*
 * Reads passport JSON responses into Java values: the profile id, a User built from coreProfile,
 * and the first fault message. It also classifies an HTTP response as an error unless its status
 * is 200 or 201. When the input or the expected block is missing, parseProfileId and parseError
 * return null and parseUser returns a User with no fields set.
 */
package com.hp.esupplies.authenticator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

class HPPassportResponse {

	public HPPassportResponse() {
	}

	/**
	 * getString throws when profileIdentity has no profileId. That and any other parse failure is
	 * rethrown as a plain Exception carrying the original message.
	 */
	public String parseProfileId(JSONObject json) throws Exception {
		String value = null;
		if (json != null) {
			try {
				if (json.has("profileIdentity")) {
					value = json.getJSONObject("profileIdentity")
							.getString("profileId");
				}
			} catch (Exception e) {
				throw new Exception("Error: parse Profile ID - " + e.getLocalizedMessage());
			}
		}

		return value;
	}

	/**
	 * optString makes a missing name or identity field come back as an empty string instead of an
	 * error. Without a coreProfile block the returned User stays as constructed.
	 */
	public User parseUser(JSONObject json) throws Exception {

		User userCore = new User();
		JSONObject corePJsonObject;
		JSONObject identityJsonObject;

		if (json != null) {
			try {
				if (json.has("coreProfile")) {
					corePJsonObject = json.getJSONObject("coreProfile");
					userCore.setFirstName(corePJsonObject.optString("firstName"));
					userCore.setLastName(corePJsonObject.optString("lastName"));
					identityJsonObject = corePJsonObject.optJSONObject("identity");
                    if (identityJsonObject != null) {
                        userCore.setProfileId(identityJsonObject.optString("profileId"));
                        userCore.setUsername(identityJsonObject.optString("userId"));
                        userCore.setEmailAddress(identityJsonObject.optString("emailAddress"));
                    }
                }

			} catch (Exception e) {
				throw new Exception("Error: parse User Core - "
						+ e.getLocalizedMessage());
			}
		}

		return userCore;
	}

	/**
	 * Reads only the first entry of the faults array. This method does not wrap errors, so a
	 * missing faults array throws JSONException straight to the caller.
	 */
	public static String parseError(JSONObject json) throws JSONException {

		String value = null;
		if (json != null) {
			JSONObject faultObject = json.getJSONArray("faults").optJSONObject(
					0);
			value = faultObject.getString("faultMessage");
		}

		return value;
	}

	/**
	 * Only 200 and 201 count as success, so every other status, including other 2xx codes, is
	 * reported as an error.
	 */
	public boolean isErrorResponse(HttpResponse response) {

		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK: // 200
		case HttpStatus.SC_CREATED: // success 201
			return false;
		}
		return true;
	}
}
