package com.hp.esupplies.copyprotection.validation.request;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Implements a request ({@link HttpUriRequest}) with only an opaque label
 * code.
 */
public class LabelCodeRequestFormatter implements IVerificationRequestFormatter {

	/**
	 * Label code to be sent to the servers.
	 */
	private final String fLabelCode;

	/**
	 * Creates a formatter that is sending the given label code
	 * 
	 * @param aLabelCode
	 *            The Opaque label code applied onto the packaging
	 */
	public LabelCodeRequestFormatter(String aLabelCode) {
		fLabelCode = aLabelCode;
	}

	@Override
	public HttpUriRequest generateRequest(String anUri, RequestSendingProgressListener aProgressListener) throws IOException {
		// A trailing "/cp" is replaced by the label code, e.g. ".../api/cp" becomes
		// ".../api/<label>". Other URIs just get "/<label>" appended.
		if (anUri.endsWith("/cp")) {
			anUri = anUri.substring(0, anUri.length() - 3);
		}
		anUri = anUri + "/" + fLabelCode;
		HttpGet theResult = new HttpGet(anUri);
		return theResult;
	}
}
