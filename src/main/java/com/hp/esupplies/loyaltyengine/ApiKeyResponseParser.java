/*
 * Builds an ApiKeyResponse from an XML reply through SAX callbacks. startDocument creates the
 * response, start tags open a text buffer or an error holder, characters fills the buffer, and end
 * tags copy the text into the key or the current error. Tags are matched on localName, ignoring
 * case.
 */
package com.hp.esupplies.loyaltyengine;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ApiKeyResponseParser extends DefaultHandler {

    private ApiKeyResponse mApiKeyResponse;
    private ApiKeyResponse.ErrorResponse mErrorResponse;
    private List<ApiKeyResponse.ErrorResponse> mErrorResponseList;
    private StringBuilder mInnerText;

    public ApiKeyResponse getResponse() {
        return mApiKeyResponse;
    }

    /**
     * Text-bearing tags get a fresh buffer. ERROR and ERRORS create the holders that their child
     * and parent end tags fill, so ERROR_CODE and its siblings must sit inside an ERROR, and each
     * ERROR must sit inside ERRORS.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {

        if (localName.equalsIgnoreCase("ACCESS_KEY")) {
            mInnerText = new StringBuilder();
        } else if (localName.equalsIgnoreCase("ERROR_CODE")) {
            mInnerText = new StringBuilder();
        } else if (localName.equalsIgnoreCase("ERROR_REDIRECTION_URL")) {
            mInnerText = new StringBuilder();
        } else if (localName.equalsIgnoreCase("REASON_PHRASE")) {
            mInnerText = new StringBuilder();
        } else if (localName.equalsIgnoreCase("ERROR")) {
            mErrorResponse = new ApiKeyResponse.ErrorResponse();
        } else if (localName.equalsIgnoreCase("ERRORS")) {
            mErrorResponseList = new ArrayList<ApiKeyResponse.ErrorResponse>();
        }
    }

    /**
     * Each end tag consumes the buffer its start tag opened. For example,
     * <ERROR_CODE>42</ERROR_CODE> sets code "42" on the current error, and only </ERRORS> attaches
     * the gathered list to the response.
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        if (localName.equalsIgnoreCase("ACCESS_KEY")) {
            mApiKeyResponse.setApiKey(mInnerText.toString());
        } else if (localName.equalsIgnoreCase("ERROR_CODE")) {
            mErrorResponse.setErrorCode(mInnerText.toString());
        } else if (localName.equalsIgnoreCase("ERROR_REDIRECTION_URL")) {
            mErrorResponse.setErrorRedirectURL(mInnerText.toString());
        } else if (localName.equalsIgnoreCase("REASON_PHRASE")) {
            mErrorResponse.setErrorReason(mInnerText.toString());
        } else if (localName.equalsIgnoreCase("ERROR")) {
            mErrorResponseList.add(mErrorResponse);
        } else if (localName.equalsIgnoreCase("ERRORS")) {
            mApiKeyResponse.setError(mErrorResponseList);
        }
    }

    /**
     * SAX may deliver one element's text in several chunks, so it is appended. Text that arrives
     * before the first buffer is opened is dropped.
     */
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {

        super.characters(ch, start, length);
        if (length > 0 && mInnerText != null) {
            mInnerText.append(ch, start, length);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        // A fresh response per document means getResponse returns only what the last parse found.
        super.startDocument();
        mApiKeyResponse = new ApiKeyResponse();
    }
}
