package com.hp.esupplies.copyprotection.validation.request;

/**
 * Told of the progress of the data sent to the verification servers.
 */
public interface RequestSendingProgressListener {

	/**
	 * Called each time data of the request is read to be sent.
	 * 
	 * @param aBytesCount
	 *            The number of bytes read; -1 when the end of the data is
	 *            reached.
	 */
	void onDataRequested(int aBytesCount);

	/**
	 * Sets the total number of bytes of the request, before any is sent.
	 * 
	 * @param aBytesCount
	 *            The content length of the request.
	 */
	void setContentLength(int aBytesCount);
}
