/*
 * Builds a new Apache HttpClient on each call with one-minute connect and read timeouts,
 * stale-connection checks off, an 8192-byte socket buffer, no automatic redirects and a fixed user
 * agent.
 */
package com.hp.esupplies.httprequest;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HTTPClient {

	/**
	 * 1 * 60 * 1000 = 60000 ms; the same value is used for both the connection timeout and the
	 * socket read timeout.
	 */
	private static final int SOCKET_OPERATION_TIMEOUT = 1 * 60 * 1000; 
	
	public static HttpClient newInstance() {
		
		final HttpParams theParams  = new BasicHttpParams();		
		HttpConnectionParams.setStaleCheckingEnabled(theParams, false);
		HttpConnectionParams.setConnectionTimeout(theParams, SOCKET_OPERATION_TIMEOUT);		
		HttpConnectionParams.setSoTimeout(theParams, SOCKET_OPERATION_TIMEOUT);		
		HttpConnectionParams.setSocketBufferSize(theParams, 8192);		
		// Redirects are not followed, so callers receive 3xx responses themselves.
		HttpClientParams.setRedirecting(theParams, false);		
		HttpProtocolParams.setUserAgent(theParams, "hp_esupplies");	
		
		return new DefaultHttpClient(theParams);
	}
}
