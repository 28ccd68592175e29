package com.hp.esupplies.copyprotection.validation.request;

import android.content.Context;
import android.content.res.Resources;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Represents the result to get from a verification request.
 */
public class VerificationRequestResult {

	/**
	 * List of possible results for a validation result request.
	 */
	public static enum VerificationResult {
		/**
		 * kHTMLResponse means the server answered with a page to show, not a parsed verdict.
		 */
		kVerificationError, kGenuineLabel, kCounterfeitLabel, kHTMLResponse
	}

	/**
	 * {@link Integer} with the numeric code that when identified provide
	 * information of the origin of the reported validation error. Null if no
	 * error was identified.
	 */
	private Integer fErrorCode;

	/**
	 * {@link String} with the data that contains detailed information of the
	 * origin of the reported validation error. Null if no error was identified.
	 */
	private String fErrorData;

	/**
	 * Alphanumerical string with the HTML code to present when the HTTP servers
	 * provide a direct HTML response.
	 */
	private String fResultsPage;

	/**
	 * Alphanumerical string with the base URL to be used with the fResultsPage
	 * that is provided by the HTTP servers.
	 */
	private String fResultsPageBaseURL;

	/**
	 * {@link VerificationResult} code with the result for the request to apply.
	 */
	private VerificationResult fValidationResult;

	/**
	 * Time taken for the request to be processed in the HP servers.
	 */
	private int nTimeSpent;

	/**
	 * Creates an empty {@link VerificationRequestResult}
	 */
	public VerificationRequestResult() {
		// Stays an error until a response sets a verdict.
		fValidationResult = VerificationResult.kVerificationError;
		fResultsPage = null;
		fResultsPageBaseURL = null;
		fErrorCode = null;
		fErrorData = null;
	}

	/**
	 * Gets the error code returned when the verification process ended in an
	 * error.
	 * 
	 * @return An {@link Integer} with the error code if the verification
	 *         process ended in error state and the error code is set;
	 *         <code>null</code> otherwise.
	 */
	public Integer getErrorCode() {
		return fErrorCode;
	}

	/**
	 * Gets the error message returned when the verification process ended in an
	 * error.
	 * 
	 * @return A {@link String} with the error message if the verification
	 *         process ended in error state and the error message is set;
	 *         <code>null</code> otherwise.
	 */
	public String getErrorData() {
		return fErrorData;
	}

	/**
	 * Gets the string with the HTML page to deploy with the result of the
	 * validation process.
	 * 
	 * @return A {@link String} with that can be deployed to show the result of
	 *         the label validation process.
	 */
	public String getResultPage() {
		return fResultsPage;
	}

	/**
	 * Gets the string with the external source base URL that corresponds to the
	 * document deployed as a result of the validation process for HTML URLs.
	 * 
	 * @return A {@link String} with that can be assigned as base URL for the
	 *         view that deploys the result of an HTML-based validation
	 *         process.
	 */
	public String getResultPageBaseURL() {
		return fResultsPageBaseURL;
	}

	/**
	 * Gets the verification result of the verification.
	 * 
	 * @return A {@link VerificationResult} with the validationResult.
	 */
	public VerificationResult getVerificationResult() {
		return fValidationResult;
	}

	/**
	 * Get the time spent processing the submitted images in the HP servers.
	 * 
	 * @return <code>int</code> with the processing time.
	 */
	public int getnTimeSpent() {
		return nTimeSpent;
	}

	/**
	 * Applies an exception to the error codes and data of this result.
	 * 
	 * @param anException
	 *            The {@link Exception} that must be used to apply errors into
	 *            this validation result.
	 * @param aContext
	 *            The {@link Context} into which the inspection is being
	 *            triggered.
	 */
	void applyRequestError(Exception anException, Context aContext) {
		// The string is looked up by name at run time. An unknown name gives identifier 0, and
		// getString then throws Resources.NotFoundException.
		Resources res = aContext.getResources();
		String pkgNm = aContext.getPackageName();
		// The exception's details are not used; every request failure becomes code -1 with the
		// same message.
		fValidationResult = VerificationResult.kVerificationError;
		fErrorCode = -1;
		fErrorData = aContext.getString(res.getIdentifier("mic_eu_connection_issue", "string", pkgNm));
	}

	/**
	 * Gets the {@link DefaultHandler} required to parse the responses from the
	 * servers.
	 * 
	 * @return The {@link DefaultHandler} created to handle the information
	 *         carried by the responses of the servers (labels and results).
	 */
	DefaultHandler getResponseParsingHandler() {
		return new ResponseParsingHandler();
	}

	/**
	 * Assigns the given html to the validation html and resets the other values
	 * dependent on the html.
	 * 
	 * @param anHTML
	 *            The HTML for the result of a validation query.
	 * @param aBaseURL
	 *            The URL of the rendered document to be used to resolve
	 *            relative references.
	 * @param aContext
	 *            The Context where the validation is running.
	 */
	void setHTMLResult(String anHTML, String aBaseURL, String theHTMLStatus, Context aContext) {
		// Generate a generic connection issue message.
		Resources res = aContext.getResources();
		String pkgNm = aContext.getPackageName();
		// Fetched before the branches even when the HTML is accepted, so a missing resource throws
		// on every path.
		String connectIssueMsg = aContext.getString(res.getIdentifier("mic_eu_connection_issue", "string", pkgNm));
		// Null or empty HTML is an error whatever the status.
		if ((anHTML != null) && (anHTML.length() != 0)) {
			// Case-sensitive substring test, e.g. "HTTP/1.1 200 OK" passes. A null status throws
			// here when the HTML is non-empty.
			if (!theHTMLStatus.contains("OK")) {
				fResultsPage = null;
				fResultsPageBaseURL = null;
				fValidationResult = VerificationResult.kVerificationError;
				fErrorCode = -1;
				fErrorData = connectIssueMsg;
			} else {
				fResultsPage = anHTML;
				fResultsPageBaseURL = aBaseURL;
				fValidationResult = VerificationResult.kHTMLResponse;
				fErrorCode = null;
				fErrorData = null;
			}
		} else {
			fResultsPage = null;
			fResultsPageBaseURL = null;
			fValidationResult = VerificationResult.kVerificationError;
			fErrorCode = -1;
			// Construct the result from two resources
			String emptyHtmlStr = aContext.getString(res.getIdentifier("mic_eu_empty_html", "string", pkgNm));
			// The two messages are joined with two spaces.
			fErrorData = emptyHtmlStr + "  " + connectIssueMsg;
		}
	}

	/**
	 * Assign the calculated time spent for the request.
	 * 
	 * @param timeSpent
	 *            The time spend for the request to be processed in the HP
	 *            servers.
	 */
	void setTimeSpent(int timeSpent) {
		nTimeSpent = timeSpent;
	}

	/**
	 * Applies a new validation result to the current instance. The method
	 * parses the string representing the verification result to and uses it to
	 * generate the fValidationResult.
	 * 
	 * @param aResult
	 *            The string with the parsed validation response of a
	 *            verification result
	 */
	private void applyValidationResult(String aResult) {
		// Case-insensitive match. Any other text, including an empty element, becomes an error.
		if (aResult.equalsIgnoreCase("genuine")) {
			fValidationResult = VerificationResult.kGenuineLabel;
		} else if (aResult.equalsIgnoreCase("counterfeit")) {
			fValidationResult = VerificationResult.kCounterfeitLabel;
		} else {
			fValidationResult = VerificationResult.kVerificationError;
		}
	}

	private void applyResultsPage(String aResultsPage) {
		fResultsPage = aResultsPage;
	}

	/**
	 * Applies a new error code to the received verification results.
	 * 
	 * @param anErrorCode
	 *            The {@link Integer} code of the reported error.
	 */
	private void applyErrorCode(String anErrorCode) {
		// A code that is not a number, including an empty one, becomes -1, the same code used for
		// local failures.
		try {
			fErrorCode = Integer.parseInt(anErrorCode);
		} catch (NumberFormatException anException) {
			fErrorCode = -1;
		}
	}

	/**
	 * Applies a new error message to the received verification results.
	 * 
	 * @param anErrorData
	 *            The message of the reported error.
	 */
	private void applyErrorData(String anErrorData) {
		fErrorData = anErrorData;
	}

	/**
	 * Locates the container of the response provided by a the validation servers
	 * to generate the corresponding {@link VerificationResult} instances.
	 */
	private class ResponseParsingHandler extends DefaultHandler {

		/**
		 * The text to parse with the content of the last found node iterating
		 * through the nodes of the response.
		 */
		private final StringBuilder fText;

		/**
		 * Creates the {@link ResponseParsingHandler} that is used to parse the
		 * xml responses provided by the web servers.
		 */
		ResponseParsingHandler() {
			fText = new StringBuilder();
		}

		@Override
		public void endElement(String anURI, String aLocalName, String aQualifiedName) throws SAXException {
			// Matches on the local name, which SAX fills in only when the parser is namespace
			// aware.
			if (aLocalName.equalsIgnoreCase("validation_result")) {
				applyValidationResult(fText.toString().trim());
			} else if (aLocalName.equalsIgnoreCase("results_page")) {
				applyResultsPage(fText.toString().trim());
			} else if (aLocalName.equalsIgnoreCase("error_code")) {
				applyErrorCode(fText.toString().trim());
			} else if (aLocalName.equalsIgnoreCase("error_data")) {
				applyErrorData(fText.toString().trim());
			}
			// Cleared after every end tag. A parent element therefore sees only the text after its
			// last child, so the four fields work only as leaf elements.
			fText.setLength(0);
		}

		@Override
		public void characters(char[] aCharacters, int aStart, int aLength) throws SAXException {
			// SAX can deliver one text node in several chunks, so they are appended until the end
			// tag.
			fText.append(aCharacters, aStart, aLength);
		}
	}
}
