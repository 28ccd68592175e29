/*
 * Builds a RouteResponse from XML through SAX callbacks. startDocument creates the response.
 * startElement creates an action, parameter or error object for a container element, or opens a
 * fresh text buffer in mInnerText for a text element. characters appends text into that buffer,
 * and endElement copies the buffered text into the current object or attaches a finished object to
 * its parent. The objects in progress are kept in fields shared across callbacks, so
 * ACTION_PARAMETER and ACTION_TYPE must sit inside an ACTION, and the parser must be
 * namespace-aware for localName to be filled.
 */
package com.hp.esupplies.rulesengine.service.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RulesEngineParser extends DefaultHandler {

	private RouteResponse									mRouteResponse;
	private RouteResponse.RouteAction						mRouteAction;
	private RouteResponse.RouteAction.ActionParameter		mActionParameter;
	private RouteResponse.ErrorResponse						mErrorResponse;
	private StringBuilder									mInnerText;

	/**
	 * Returns null until startDocument has run; after parsing it holds whatever action and error
	 * elements were closed.
	 */
	public RouteResponse getResponse()
	{
		return mRouteResponse;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (localName.equalsIgnoreCase("ACTION")) {
			// New Route Action
			mRouteAction = new RouteResponse.RouteAction();

		} else if (localName.equalsIgnoreCase("ACTION_TYPE")) {

			mInnerText = new StringBuilder();

		}
		else if ( !localName.equalsIgnoreCase("ACTION_PARAMETERS") ) {
			// ACTION_PARAMETERS itself needs no action
			if (localName.equalsIgnoreCase("ACTION_PARAMETER")) {

				mActionParameter = new RouteResponse.RouteAction.ActionParameter();
				// Grab the name attribute from the action param
				String nValue = attributes.getValue("name");
				mActionParameter.setName(nValue);
			}
			else if (localName.equalsIgnoreCase("ACTION_PARAMETER_VALUE")) {
				// Create a Parameter value buffer
				mInnerText = new StringBuilder();

			}
			else if (localName.equalsIgnoreCase("ERROR_RESPONSE")) {

				mErrorResponse = new RouteResponse.ErrorResponse();
			}
			else if (localName.equalsIgnoreCase("ERROR_CODE")) {
				mInnerText = new StringBuilder();
			}
			else if (localName.equalsIgnoreCase("ERROR_DESCRIPTION")) {
				mInnerText = new StringBuilder();
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (localName.equalsIgnoreCase("ACTION")) {

			mRouteResponse.setAction(mRouteAction);
		}
		else if (localName.equalsIgnoreCase("ACTION_TYPE")) {

			mRouteAction.setActionType(mInnerText.toString());
			mInnerText = null;
		}
		else if (localName.equalsIgnoreCase("ACTION_PARAMETER")) {

			mRouteAction.addActionParameter(mActionParameter);
			mActionParameter = null;

		}
		else if (localName.equalsIgnoreCase("ACTION_PARAMETER_VALUE")) {

			mActionParameter.addParameterValue(mInnerText.toString());
		}
		else if (localName.equalsIgnoreCase("ERROR_RESPONSE")) {

			mRouteResponse.setErrorResponse(mErrorResponse);
		}
		else if (localName.equalsIgnoreCase("ERROR_CODE")) {

			try {
				// Integer.parseInt takes the whole buffered text, so "404" gives 404, while "abc"
				// is caught below and leaves the code at its int default of 0.
				mErrorResponse.setErrorCode(Integer.parseInt(mInnerText.toString()));
			}
			catch (NumberFormatException e) {

				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("ERROR_DESCRIPTION")) {

			mErrorResponse.setDescription(mInnerText.toString());
		}
	}

	@Override
	public void characters(char[] aChars, int aStart, int aLength) throws SAXException {

		super.characters(aChars, aStart, aLength);
		// SAX may deliver one element's text in several chunks, so chunks are appended; text that
		// arrives while mInnerText is null is dropped.
		if (aLength > 0 && mInnerText != null)
			mInnerText.append(aChars, aStart, aLength);
	}

	@Override
	public void startDocument() throws SAXException {

		super.startDocument();
		mRouteResponse = new RouteResponse();

	}
}
