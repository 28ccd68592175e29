package com.hp.esupplies.util.http;

/**
 * Response object for any HTTP response.
 */
public class SimpleHttpResponse {

    /**
     * HTTP status code.
     */
    private final int fStatusCode;

    /**
     * Human-readable message as sent on the stats line as sent by the server.
     */
    private final String fResponseMessage;

    /**
     * Content sent within the response data.
     */
    private final String fContent;

    /**
     * If an error occurred during the request, this property will have
     * optional content with details about the error as provided by the server.
     */
    private final String fError;

    /**
     * Nothing is validated, and every field except the status code may be null.
     */
    private SimpleHttpResponse(int aStatusCode, String aResponseMessage, String aContent, String aError) {
        fStatusCode = aStatusCode;
        fResponseMessage = aResponseMessage;
        // Content and error are independent, so a response may carry both, either or neither.
        fContent = aContent;
        fError = aError;
    }

    /**
     * @return The status code that the server send within the response stats line.
     */
    public int getStatusCode() {
        return fStatusCode;
    }

    /**
     * @return If the response has be completed with success and has content this method return non-null value as the content in raw format.
     */
    public String getContent() {
        return fContent;
    }

    /**
     * @return If the response the server set a message within the stats line, this response return non-null.
     */
    public String getResponseMessage() {
        return fResponseMessage;
    }

    /**
     * @return If during accessing or processing the request and error appeared, this value is set.
     */
    public String getError() {
        return fError;
    }

    @Override
    public String toString() {
        // Strings are quoted, and null fields print as null.
        return "SimpleHttpResponse{" +
                "fStatusCode=" + fStatusCode +
                ", fResponseMessage='" + fResponseMessage + '\'' +
                ", fContent='" + fContent + '\'' +
                ", fError='" + fError + '\'' +
                '}';
    }

    /**
     * Class used to build a {@link SimpleHttpResponse} object in a de-coupled manner.
     */
    public static class Builder {

        /**
         * Stays 0 if never set. DefaultSimpleHttpClient always sets it before building.
         */
        private int fStatusCode;

        private String fResponseMessage;

        private String fContent;

        private String fError;

        /**
         * Build a {@link SimpleHttpResponse} instance based on the properties set on this object.
         *
         * @return A reference to an immutable instance.
         */
        public SimpleHttpResponse build() {
            // Each call creates a new instance. Setters called later do not affect responses
            // already built.
            return new SimpleHttpResponse(fStatusCode, fResponseMessage, fContent, fError);
        }

        /**
         * Set the code that the server send in response to the HTTP request.
         *
         * @param aStatusCode The HTTP status code.
         * @return A reference to the current instance of the builder.
         */
        public Builder setStatusCode(int aStatusCode) {
            fStatusCode = aStatusCode;

            return this;
        }

        /**
         * Set the human readable message as sent by the server within stats line.
         *
         * @param aResponseMessage The response message.
         * @return A reference to the current instance of the builder.
         */
        public Builder setResponseMessage(String aResponseMessage) {
            fResponseMessage = aResponseMessage;

            return this;
        }

        /**
         * Total content send by the server in the response.
         *
         * @param aContent The response content.
         * @return A reference to the current instance of the builder.
         */
        public Builder setContent(String aContent) {
            fContent = aContent;

            return this;
        }

        /**
         * Error that appeared while trying to complete the request.
         * No parsing involved, this is raw format.
         *
         * @param aError The error content.
         * @return A reference to the current instance of the builder.
         */
        public Builder setError(String aError) {
            fError = aError;

            return this;
        }
    }
}
