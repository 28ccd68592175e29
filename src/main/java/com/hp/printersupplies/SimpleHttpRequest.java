package com.hp.printersupplies;

import java.net.URL;

/**
 * This class represents a HTTP request.
 */
public class SimpleHttpRequest
{
	/**
	 * HTTP request methods.
	 */
	public enum Method
	{
		GET, POST, PUT
	}

	/**
	 * HTTP content types.
	 */
	public enum ContentType
	{
		JSON, XML
	}

	/**
	 * Default for both timeouts in the builder. No timeout value is ever checked, so zero or
	 * negative values are passed on unchanged.
	 */
	private static final int TIMEOUT = 60000;
	private final URL fURL;
	private final Method fMethod;
	private final ContentType fContentType;
	private final String fContent;
	private final boolean fDoInput;
	private final int fSocketTimeout;
	private final int fReadTimeout;

	/**
	 * All instances must be constructed using the SimpleHttpRequest.Builder.
	 */
	private SimpleHttpRequest(URL aURL, Method aMethod, ContentType aContentType, String aContent, 
			boolean aDoInput, int aSocketTimeout, int aReadTimeout)
	{
		// URL and method are the only required fields; content type and content may stay null, and
		// equals and hashCode allow for that.
		if (aURL == null)
		{
			throw new IllegalArgumentException("URL cannot be NULL");
		}
		fURL = aURL;

		if (aMethod == null)
		{
			throw new IllegalArgumentException("HTTP request method cannot be NULL");
		}
		fMethod = aMethod;

		fContentType = aContentType;
		fContent = aContent;
		fDoInput = aDoInput;
		fSocketTimeout = aSocketTimeout;
		fReadTimeout = aReadTimeout;
	}

	/**
	 * Gets the URL.
	 */
	public URL getURL()
	{
		return fURL;
	}

	/**
	 * Gets the method.
	 */
	public Method getMethod()
	{
		return fMethod;
	}

	/**
	 * Gets the content type.
	 */
	public ContentType getContentType()
	{
		return fContentType;
	}

	/**
	 * Gets the content.
	 */
	public String getContent()
	{
		return fContent;
	}

	/**
	 * Gets the value whether there will be input from the response.
	 */
	public boolean getDoInput()
	{
		return fDoInput;
	}

	public int getSocketTimeout()
	{
		return fSocketTimeout;
	}

	public int getReadTimeout()
	{
		return fReadTimeout;
	}

	/**
	 * For debugging purposes. Returns a string representation of this object.
	 */
	@Override
	public String toString()
	{
		return "SimpleHttpRequest{fURL=" + fURL + ", fMethod=" + fMethod + ", fContentType=" + fContentType
				+ ", fContent='" + fContent + ", fDoInput='" + fDoInput + "'}";
	}

	/**
	 * Compares this object with another object for equality.
	 */
	@Override
	public boolean equals(Object o)
	{
		// Timeouts are left out of the comparison, so two requests differing only in timeouts are
		// equal. hashCode uses the same five fields to stay consistent with this.
		boolean result = true;

		if (this != o)
		{
			if (o == null || this.getClass() != o.getClass())
			{
				result = false;
			}
			else
			{
				SimpleHttpRequest that = (SimpleHttpRequest)o;

				if (fDoInput != that.fDoInput)
				{
					result = false;
				}
				else if (fContent != null ? !fContent.equals(that.fContent) : that.fContent != null)
				{
					result = false;
				}
				else if (fContentType != that.fContentType)
				{
					result = false;
				}
				else if (fMethod != that.fMethod)
				{
					result = false;
				}
				else if (!fURL.equals(that.fURL))
				{
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Creates a hash code for this object.
	 */
	@Override
	public int hashCode()
	{
		// fURL and fMethod need no null checks here because the constructor rejects null for both.
		int result = fURL.hashCode();
		result = 31 * result + fMethod.hashCode();
		result = 31 * result + (fContentType != null ? fContentType.hashCode() : 0);
		result = 31 * result + (fContent != null ? fContent.hashCode() : 0);
		result = 31 * result + (fDoInput ? 1 : 0);
		return result;
	}

	/**
	 * Builds SimpleHttpRequest instances; the target constructor validates the URL and method.
	 */
	public static class Builder
	{
		private URL fURL;
		private Method fMethod;
		private ContentType fContentType;
		private String fContent;
		/**
		 * Unless overridden, the response is read and both timeouts use TIMEOUT.
		 */
		private boolean fDoInput = true;
		private int fSocketTimeout = TIMEOUT;
		private int fReadTimeout = TIMEOUT;

		/**
		 * Throws IllegalArgumentException if no URL or method was set. The builder keeps its
		 * values, so it can be reused to build further requests.
		 */
		public SimpleHttpRequest build()
		{
			return new SimpleHttpRequest(fURL, fMethod, fContentType, fContent, fDoInput, 
					fSocketTimeout, fReadTimeout);
		}

		public Builder setURL(URL aURL)
		{
			fURL = aURL;
			return this;
		}

		public Builder setMethod(Method aMethod)
		{
			fMethod = aMethod;
			return this;
		}

		public Builder setContentType(ContentType aContentType)
		{
			fContentType = aContentType;
			return this;
		}

		public Builder setContent(String aContent)
		{
			fContent = aContent;
			return this;
		}

		public Builder setDoInput(boolean aDoInput)
		{
			fDoInput = aDoInput;
			return this;
		}

		public Builder setSocketTimeout(int aSocketTimeout)
		{
			fSocketTimeout = aSocketTimeout;
			return this;
		}

		public Builder setReadTimeout(int aReadTimeout)
		{
			fReadTimeout = aReadTimeout;
			return this;
		}
	}
}
