package com.hp.esupplies.copyprotection.validation.request;

import com.hp.esupplies.debugSupport.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;

/**
 * Class to implement a multipart request formatter. The content of each part
 * is read from a file.
 */
public class MultipartRequestFormatter implements IVerificationRequestFormatter {

	/**
	 * Class to store relevant information about of the parts to be sent to the
	 * web server.
	 * 
	 */
	private static class RequestPart {

		/**
		 * Name of the part.
		 */
		final String partName;

		/**
		 * Path where the data for the part is to be found.
		 */
		final String path;

		/**
		 * Name of the file containing the data for the part.
		 */
		final String fileName;

		/**
		 * Extension of the data of the part.
		 */
		final String extension;

		/**
		 * Constructor for the class.
		 * 
		 * @param aPartName
		 *            The name of the part.
		 * @param aFilePath
		 *            The path of the file containing the data to be sent in the
		 *            created part.
		 * @param anExtension
		 *            The MIME type of the data that will fill the part.
		 */
		RequestPart(String aPartName, String aFilePath, String anExtension) {
			String theNewName = aPartName;
			partName = theNewName;
			path = aFilePath;
			File theFile = new File(aFilePath);
			// Only the last path component is sent as the part's filename.
			fileName = theFile.getName();
			extension = anExtension;
		}
	}

	/**
	 * Format for the parts body.
	 * <ol>
	 * <li><code>%1$s</code>: Boundary between the parts of the multipart
	 * request</li>
	 * <li><code>%2$s</code>: Name of the form element that the part represents</li>
	 * <li><code>%3$s</code>: Name of the file that contains the information to
	 * be stored in the part</li>
	 * <li><code>%4$s</code>: MIME type of the file related to the part</li>
	 * </ol>
	 */
	private static final String kPART_HEADER_FORMAT = "\r\n--%s\r\n" + "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n" + "Content-Type: %s\r\n\r\n";

	/**
	 * Chars to be used at the generation of the boundary.
	 */
	private static final char[] kBOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	/**
	 * Character set to be used.
	 */
	private static final String kCHARSET = "UTF-8";

	/**
	 * List of the parts to be formatted in the generated request.
	 */
	private final Collection<RequestPart> fParts;

	/**
	 * Creates the instance of the formatter.
	 */
	public MultipartRequestFormatter() {
		fParts = new LinkedList<RequestPart>();
	}

	/**
	 * Adds a new part to the request. The part is identified by the given name,
	 * the content of the part is in a given file ant to be identified with the
	 * given MIME type
	 * 
	 * @param aPartName
	 *            The name to be given to the part
	 * @param aFilePath
	 *            The path to the file storing the data to be associated to the
	 *            part
	 * @param aMimeType
	 *            The MIME type to add as the type of the part
	 */
	public void appendPart(String aPartName, String aFilePath, String aMimeType) {
		// Parts are written in the order they are appended.
		fParts.add(new RequestPart(aPartName, aFilePath, aMimeType));
	}

	@Override
	public HttpUriRequest generateRequest(String anUri, RequestSendingProgressListener aProgressListener) throws IOException {
		HttpPost theRequest = new HttpPost(anUri);
		String theBoundary = generateBoundary();
		Collection<InputStream> theStreams = new LinkedList<InputStream>();
		// The first part drops the leading CRLF. Each later header starts with a CRLF, which also
		// ends the previous part's body.
		boolean theLeadingReturn = false;
		try {
			for (RequestPart thePart : fParts) {
				// A missing file makes FileInputStream throw here, and the exception leaves this
				// method after the streams already opened are closed.
				InputStream theStream = makeInputStream(thePart, theBoundary, theLeadingReturn);
				theStreams.add(theStream);
				theLeadingReturn = true;
			}
		} catch (IOException e) {
			for (InputStream theOpened : theStreams) {
				try {
					theOpened.close();
				} catch (IOException ignored) {
				}
			}
			throw e;
		}
		// The closing delimiter ends with "--". Its leading CRLF ends the last part's body.
		String theEndMarker = String.format("\r\n--%s--\r\n", theBoundary);
		// Uses the same charset as the part headers so that byte counts match what is sent.
		InputStream theEndMarkerStream = new ByteArrayInputStream(theEndMarker.getBytes(kCHARSET));
		theStreams.add(theEndMarkerStream);
		// A null dump path makes the composite stream skip dumping.
		CompositeInputStream theEntityStream = new CompositeInputStream(theStreams, aProgressListener, null);
		// Must be read before any data is consumed. The headers and end marker are byte arrays, so
		// their counts are exact. Each file counts what its stream reports as available.
		int theContentLength = theEntityStream.available();
		if (aProgressListener != null) {
			aProgressListener.setContentLength(theContentLength);
		}
		// This boundary must be the same one used inside the body.
		theRequest.setHeader("Content-Type", String.format("multipart/form-data; boundary=%s", theBoundary));
		Logger.traceFormat("Content length: %d", theContentLength);
		theRequest.setEntity(new InputStreamEntity(theEntityStream, theContentLength));
		return theRequest;
	}

	/**
	 * Generates an input stream including the header elements that relates to
	 * the given part to be used in a multipart request.
	 * 
	 * @param aPart
	 *            The part to make the input stream
	 * @param aBoundary
	 *            The boundary to be used to separate parts in a multipart
	 *            request
	 * 
	 * @return The input stream generated with the part information.
	 */
	private static InputStream makeInputStream(RequestPart aPart, String aBoundary, boolean aLeadingReturnFlag) throws IOException {
		// substring(2) removes the two characters of the leading "\r\n".
		String thePartHeader = String.format((aLeadingReturnFlag ? kPART_HEADER_FORMAT : kPART_HEADER_FORMAT.substring(2)), aBoundary,
				aPart.partName, aPart.fileName, aPart.extension);
		InputStream theHeaderStream = new ByteArrayInputStream(thePartHeader.getBytes(kCHARSET));
		FileInputStream theFileStream = new FileInputStream(aPart.path);
		CompositeInputStream theResult = new CompositeInputStream(theHeaderStream, theFileStream);
		return theResult;
	}

	/**
	 * Generates a random boundary to be used to separate the part of the
	 * request.
	 * 
	 * @return The new boundary.
	 */
	private String generateBoundary() {
		StringBuilder theBuilder = new StringBuilder();
		SecureRandom theSecureRandom = new SecureRandom();
		// nextInt(11) returns 0 to 10, so the boundary is 30 to 40 characters long, within the 70
		// allowed for a multipart boundary.
		int theCount = 30 + theSecureRandom.nextInt(11);
		int theCharsLength = kBOUNDARY_CHARS.length;
		for (int i = 0; i < theCount; i++) {
			theBuilder.append(kBOUNDARY_CHARS[theSecureRandom.nextInt(theCharsLength)]);
		}
		return theBuilder.toString();
	}
}
