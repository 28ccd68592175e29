package com.hp.esupplies.copyprotection.validation.request;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Formats the request ({@link HttpUriRequest}) sent to the verification
 * servers: a label code or the parts of a label picture.
 */
public interface IVerificationRequestFormatter {

	/**
	 * Generates the request to send to the given URI.
	 * 
	 * @param anUri
	 *            The verification URI the request is sent to.
	 * @param aProgressListener
	 *            The listener told of the data read while sending; may be
	 *            <code>null</code>.
	 * @return The request, ready to execute.
	 * @throws IOException
	 *             When the data of the request cannot be read.
	 */
	HttpUriRequest generateRequest(String anUri, RequestSendingProgressListener aProgressListener) throws IOException;
}
