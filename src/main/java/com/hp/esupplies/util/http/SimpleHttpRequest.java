package com.hp.esupplies.util.http;

import java.net.URL;

/**
 * Description object for any HTTP request. Instances of this class are meant to be executed with {@link SimpleHttpClient} implementations.
 * It is immutable and all its instances are be built with instances of the {@link Builder} nested class.
 */
public class SimpleHttpRequest {

    /**
     * Represent the supported content type for this instance of http request.
     */
    public static enum ContentType {
        JSON,
        XML
    }

    /**
     * The http methods supported by this implementation.
     */
    public static enum Method {
        GET,
        POST,
        PUT
    }

    /**
     * Use this constant to define the default value used for socket's establish connection timeout or socket timeout when reading response.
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
     * @param aURL           URL of the request.
     * @param aMethod        Method being used
     * @param aContentType   Content type being used for this request.
     * @param aContent       Data being sent.
     * @param aDoInput       Whether the response input stream is read.
     * @param aSocketTimeout The time (in milliseconds) which is allocated for the underlying
     *                       network connection to be established.
     * @param aReadTimeout   The time (in milliseconds) which is allocated for the underlying
     *                       input stream data to arrive.
     * @throws IllegalArgumentException If either aURL or aMethod is null
     */
    private SimpleHttpRequest(URL aURL, Method aMethod, ContentType aContentType, String aContent, boolean aDoInput, int aSocketTimeout, int aReadTimeout) {
        // URL and method are the only required fields. The checks run when build() is called, not
        // in the builder's setters.
        if (aURL == null) {
            throw new IllegalArgumentException("URL cannot be NULL");
        }

        fURL = aURL;

        if (aMethod == null) {
            throw new IllegalArgumentException("HTTP request method cannot be NULL");
        }

        fMethod = aMethod;

        // Content type may be null; then no Content-Type header is sent.
        fContentType = aContentType;

        // Content may be null for GET. For POST and PUT, DefaultSimpleHttpClient needs it
        // non-null.
        fContent = aContent;

        fDoInput = aDoInput;

        // Timeouts are in milliseconds and passed to the connection unchecked. HttpURLConnection
        // treats 0 as no timeout and rejects negative values.
        fSocketTimeout = aSocketTimeout;

        fReadTimeout = aReadTimeout;
    }

    /**
     * @return The {@link URL} of this request. Not null
     */
    public URL getURL() {
        return fURL;
    }

    /**
     * @return The {@link Method} of this request. Not null.
     */
    public Method getMethod() {
        return fMethod;
    }

    /**
     * @return The {@link ContentType} of this request.
     */
    public ContentType getContentType() {
        return fContentType;
    }

    /**
     * @return The data being sent in this request. Can be null.
     */
    public String getContent() {
        return fContent;
    }

    /**
     * @return True if the user wants to read from @{@link java.net.URLConnection} input stream or false otherwise.
     */
    public boolean getDoInput() {
        return fDoInput;
    }

    /**
     * Return the time (in milliseconds)  to be allocate the underlying network connection.
     */
    public int getSocketTimeout() {
        return fSocketTimeout;
    }

    /**
     * @return The time (in milliseconds) which is allocated for the underlying
     * input stream data to arrive.
     */
    public int getReadTimeout() {
        return fReadTimeout;
    }

    @Override
    public String toString() {
        // Timeouts are not included.
        return "SimpleHttpRequest{" +
                "fURL=" + fURL +
                ", fMethod=" + fMethod +
                ", fContentType=" + fContentType +
                ", fContent='" + fContent +
                ", fDoInput='" + fDoInput +
                "'}";
    }

    @Override
    public boolean equals(Object aObject) {
        if (this == aObject) return true;
        if (aObject == null || getClass() != aObject.getClass()) return false;

        SimpleHttpRequest that = (SimpleHttpRequest) aObject;

        if (fDoInput != that.fDoInput) return false;
        if (fContent != null ? !fContent.equals(that.fContent) : that.fContent != null) return false;
        if (fContentType != that.fContentType) return false;
        if (fMethod != that.fMethod) return false;
        if (!fURL.equals(that.fURL)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal requests hash alike. fURL and fMethod are never
        // null after construction, so they need no null check.
        int result = fURL.hashCode();
        result = 31 * result + fMethod.hashCode();
        result = 31 * result + (fContentType != null ? fContentType.hashCode() : 0);
        result = 31 * result + (fContent != null ? fContent.hashCode() : 0);
        result = 31 * result + (fDoInput ? 1 : 0);
        return result;
    }

    /**
     * Class used to build a {@link SimpleHttpRequest} object in a de-coupled manner.
     * Its main characteristics are:
     * <ul>
     * <li>Method and URL are mandatory.</li>
     * <li>Content and ContentType are optional.</li>
     * <li>The time (in milliseconds) which is allocated for the underlying
     * network connection to be established and for the underlying
     * input stream data to arrive are optional parameters.</li>
     * </ul>
     */
    public static class Builder {

        private URL fURL;

        private Method fMethod;

        private ContentType fContentType;

        private String fContent;

        /**
         * Defaults: the response body is read, and both timeouts are TIMEOUT, 60000 ms, i.e. 60
         * seconds.
         */
        private boolean fDoInput = true;

        private int fSocketTimeout = TIMEOUT;

        private int fReadTimeout = TIMEOUT;

        /**
         * Build a {@link SimpleHttpRequest} instance based on the properties set on this object.
         *
         * @return A reference to an immutable instance.
         */
        public SimpleHttpRequest build() {
            // Throws IllegalArgumentException if URL or method was never set. The builder can be
            // reused, and each call yields a new instance.
            return new SimpleHttpRequest(fURL, fMethod, fContentType, fContent, fDoInput, fSocketTimeout, fReadTimeout);
        }

        /**
         * Set the {@link URL} of the resource to access.
         *
         * @param aURL The URL of the request.
         * @return A reference to the current builder.
         */
        public Builder setURL(URL aURL) {
            fURL = aURL;

            return this;
        }

        /**
         * Set the {@link Method} being used to request information.
         *
         * @param aMethod The HTTP method.
         * @return A reference to the current builder.
         */
        public Builder setMethod(Method aMethod) {
            fMethod = aMethod;

            return this;
        }

        /**
         * Set the {@link ContentType} of the content being sent by the request.
         *
         * @param aContentType The content type.
         * @return A reference to the current builder.
         */
        public Builder setContentType(ContentType aContentType) {
            fContentType = aContentType;

            return this;
        }

        /**
         * Set the content of the request.
         *
         * @param aContent The data to send.
         * @return A reference to the current builder.
         */
        public Builder setContent(String aContent) {
            fContent = aContent;

            return this;
        }

        /**
         * Set false if the user DOES NOT want to read from the @{@link java.net.URLConnection} input stream.
         * By default the value is true.
         *
         * @param aDoInput Whether the response input stream is read.
         * @return A reference to the current builder
         */
        public Builder setDoInput(boolean aDoInput) {
            fDoInput = aDoInput;

            return this;
        }

        /**
         * Set the the time (in milliseconds)  to be allocate the underlying network connection.
         *
         * @param aSocketTimeout The connect timeout in milliseconds.
         * @return A reference to the current builder.
         */
        public Builder setSocketTimeout(int aSocketTimeout) {

            fSocketTimeout = aSocketTimeout;

            return this;
        }

        /**
         * Set the the time (in milliseconds)  to be allocate for the underlying
         * input stream data to arrive.
         *
         * @param aReadTimeout The read timeout in milliseconds.
         * @return A reference to the current builder.
         */
        public Builder setReadTimeout(int aReadTimeout) {

            fReadTimeout = aReadTimeout;

            return this;
        }
    }
}
