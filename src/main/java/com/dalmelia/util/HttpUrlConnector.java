/*
 * Supplies HttpURLConnection objects through a swappable process-wide connector: getDefault
 * returns the override when one is set, and the built-in connector otherwise. The nested classes
 * allow substituting a fixed response. One connection returns a preset body and status, and one
 * connector hands back a single preset connection for any URL.
 */
package com.dalmelia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public abstract class HttpUrlConnector {

	private static HttpUrlConnector sOverrideDefault= null;
	private static HttpUrlConnector sDefault= new HttpUrlConnector() {

		@Override
		public HttpURLConnection openConnection(URL to_url) throws IOException {
			HttpURLConnection conn;

			// Only https connections get 30-second connect and read timeouts; other protocols keep
			// the platform defaults.
			if("https".equalsIgnoreCase(to_url.getProtocol())){
				HttpsURLConnection https_conn= (HttpsURLConnection) to_url.openConnection();
				https_conn.setConnectTimeout(30000);
				https_conn.setReadTimeout(30000);
				conn= https_conn;
			}
			else{
				conn= (HttpURLConnection) to_url.openConnection();
			}

			return conn;
		}
	};

	/**
	 * Passing null restores the built-in connector.
	 */
	public static void setOverrideDefault(HttpUrlConnector over) {
		sOverrideDefault= over;
	}

	public static HttpUrlConnector getDefault() {
		return sOverrideDefault!=null?sOverrideDefault:sDefault;
	}

	public abstract HttpURLConnection openConnection(URL to_url) throws IOException;

	public static class HttpUrlConnectionProvidingContentAndStatusCode extends HttpURLConnection {

		private String s;
		private int status;

		public HttpUrlConnectionProvidingContentAndStatusCode(String s,int status) {
			// No URL is given, so getURL returns null.
			super(null);
			this.s= s;
			this.status= status;
		}

		@Override
		public void disconnect() {
			return;
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public void connect() throws IOException {
			return;
		}

		@Override
		public InputStream getErrorStream() {
			// Serves the same body as the error stream, so callers that read errors on failing
			// status codes still get it.
			try{
				return this.getInputStream();
			}
			catch(Exception ex){
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int getContentLength() {
			// Counts UTF-8 bytes, not characters; for example, the one-character string é gives 2.
			return s.getBytes(java.nio.charset.Charset.forName("UTF-8")).length;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return new ByteArrayOutputStream();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// A fresh stream per call lets the body be read more than once.
			return new ByteArrayInputStream(s.getBytes("UTF-8"));
		}

		@Override
		public int getResponseCode() throws IOException {
			return status;
		}

	}

	public static class HttpUrlConnectorProviding extends HttpUrlConnector {

		private HttpURLConnection target;

		public HttpUrlConnectorProviding(HttpURLConnection conn) {
			this.target= conn;
		}

		@Override
		public HttpURLConnection openConnection(URL to_url) throws IOException {
			return target;
		}

	}

}
