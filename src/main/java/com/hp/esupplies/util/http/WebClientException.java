package com.hp.esupplies.util.http;

/**
 * A web client could not build a request from its input or read the service's reply
 * ("Bad input data", "Bad output data"); the cause holds the underlying parse failure.
 * Network failures stay IOExceptions.
 */
public class WebClientException extends Exception {

    public WebClientException(final String aMessage, final Throwable aCause) {
        super(aMessage, aCause);
    }
}
