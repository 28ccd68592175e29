package com.hp.printersupplies;

/**
 * This class represents a HTTP response.
 */
public class SimpleHttpResponse
{
	// Status code of the HTTP response
	private final int fStatusCode;

	// HTTP response message.
	private final String fResponseMessage;

	// HTTP response content
	private final String fContent;

	// Error
	private final String fError;

	/**
	 * All instances must be constructed using the SimpleHttpResponse.Builder 
	 */
	private SimpleHttpResponse(int aStatusCode, String aResponseMessage, String aContent, String aError)
	{
		// No field is validated. Every string may be null, and toString then prints "null" for it.
		fStatusCode = aStatusCode;
		fResponseMessage = aResponseMessage;
		fContent = aContent;
		fError = aError;
	}

	/**
	 * Gets the HTTP status code returned by the HTTP response.
	 */
	public int getStatusCode()
	{
		return fStatusCode;
	}

	/**
	 * Gets the HTTP response content.
	 */
	public String getContent()
	{
		return fContent;
	}

	/**
	 * Gets the HTTP response message.
	 */
	public String getResponseMessage()
	{
		return fResponseMessage;
	}

	/**
	 * Gets the error.
	 */
	public String getError()
	{
		return fError;
	}

	/**
	 * For debugging purposes. Returns a string representation of this object.
	 */
	@Override
	public String toString()
	{
		final StringBuilder lBuilder = new StringBuilder();
		lBuilder.append("SimpleHttpResponse{");
		lBuilder.append("fStatusCode=").append(fStatusCode).append(", ");
		lBuilder.append("fResponseMessage='").append(fResponseMessage).append("', ");
		lBuilder.append("fContent='").append(fContent).append("', ");
		lBuilder.append("fError='").append(fError).append("'}");

		return lBuilder.toString();
	}

	/**
	 * @see SimpleHttpRequest.Builder
	 */
	public static class Builder
	{
		/**
		 * A response built without setStatusCode reports 0 as its status code.
		 */
		private int fStatusCode;
		private String fResponseMessage;
		private String fContent;
		private String fError;

		/**
		 * Constructs a SimpleHttpResponse object using the parameters set for this builder.
		 * @return A new, non-NULL SimpleHttpResponse object.
		 */
		public SimpleHttpResponse build()
		{
			// Never throws. The values stay in the builder, so repeated calls produce separate
			// responses with the same fields.
			return new SimpleHttpResponse(fStatusCode, fResponseMessage, fContent, fError);
		}

		/**
		 * @see SimpleHttpResponse#SimpleHttpResponse(int, String, String, String)
		 */
		public Builder setStatusCode(int aStatusCode)
		{
			fStatusCode = aStatusCode;
			return this;
		}

		/**
		 * @see SimpleHttpResponse#SimpleHttpResponse(int, String, String, String)
		 */
		public Builder setResponseMessage(String aResponseMessage)
		{
			fResponseMessage = aResponseMessage;
			return this;
		}

		/**
		 * @see SimpleHttpResponse#SimpleHttpResponse(int, String, String, String)
		 */
		public Builder setContent(String aContent)
		{
			fContent = aContent;
			return this;
		}

		/**
		 * @see SimpleHttpResponse#SimpleHttpResponse(int, String, String, String)
		 */
		public Builder setError(String aError)
		{
			fError = aError;
			return this;
		}
	}
}
