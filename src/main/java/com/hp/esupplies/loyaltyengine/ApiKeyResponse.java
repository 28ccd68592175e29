/*
 * Holds the result of an API key request, which is either the access key or a list of errors. Each
 * error carries a code, a redirect URL and a reason. ApiKeyResponseParser fills it through the
 * setters.
 */
package com.hp.esupplies.loyaltyengine;

import java.util.ArrayList;
import java.util.List;

public class ApiKeyResponse {

    /**
     * Stays null until setError or addError runs, so callers of getError must handle null as well
     * as an empty list.
     */
    private List<ErrorResponse> mError;
    private String mApiKey;

    public void setApiKey(final String mApiKey) {
        this.mApiKey = mApiKey;
    }

    public void setError(final List<ErrorResponse> error) {
        this.mError = error;
    }

    /**
     * Creates the list on first use. A list passed earlier to setError is appended to directly.
     */
    public void addError(ErrorResponse error) {
        if (mError == null) {
            mError = new ArrayList<ErrorResponse>();
        }
        mError.add(error);
    }

    public List<ErrorResponse> getError() {
        return mError;
    }

    public String getAPIKey() {
        return mApiKey;
    }

    @Override
    public String toString() {
        return "ApiKeyResponse{" +
                "mApiKey='" + mApiKey + '\'' +
                ", mError=" + mError +
                '}';
    }

    /**
     * One error entry. Every field is null until its setter runs.
     */
    public static class ErrorResponse {
        private String mErrorCode;
        private String mErrorRedirectURL;
        private String mErrorReason;

        public String getErrorCode() {
            return mErrorCode;
        }

        public void setErrorCode(final String errorCode) {
            this.mErrorCode = errorCode;
        }

        public String getErrorRedirectURL() {
            return mErrorRedirectURL;
        }

        public void setErrorRedirectURL(final String errorRedirectURL) {
            this.mErrorRedirectURL = errorRedirectURL;
        }

        public String getErrorReason() {
            return mErrorReason;
        }

        public void setErrorReason(final String errorReason) {
            this.mErrorReason = errorReason;
        }

        @Override
        public String toString() {
            return "ErrorResponse{" +
                    "mErrorCode='" + mErrorCode + '\'' +
                    ", mErrorRedirectURL='" + mErrorRedirectURL + '\'' +
                    ", mErrorReason='" + mErrorReason + '\'' +
                    '}';
        }
    }
}
