package com.hp.esupplies.util;

import com.dalmelia.util.HttpUrlConnector;
import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sends an XML payload by POST and parses the XML reply with SAX. Callers call openConnectionTo
 * first and then parseResponse on the same connection.
 */
public class XMLEngineWebClient {
  /** Network content type */
  private static final String CTYPE = "application/xml";

  /** Character Encoding */
  private static final String ENCODING = "UTF-8";

  /** Option to trace */
  protected boolean trace = true;

  /** Flag for tracing loyalty */
  private boolean isTraceLoyalty() {
    // Returns false, so the request and response bodies are never logged. The trace field plays no
    // part in this.
    return false;
  }

  /**
   * Open a connection and start the request. This just puts together the connection, sends common
   * settings as well as the content request. As far as you are concerned, once this returns the
   * request is made and the response should come back.
   * 
   * @param aURL endpoint
   * @param aRequest full XML request payload
   * @param aLog for letting us know what we've done
   */
  protected HttpURLConnection openConnectionTo(String aURL,
      String aRequest, L aLog) throws IOException {
    final HttpURLConnection theConnection = HttpUrlConnector.getDefault().openConnection(new URL(aURL));

    // Headers and method must be set before getOutputStream, because getting the stream connects.
    // After that, setRequestProperty throws IllegalStateException.
    theConnection.setRequestProperty("Content-Type", CTYPE);
    theConnection.setRequestProperty("Accept", CTYPE);

    theConnection.setRequestMethod("POST");
    // Without setDoOutput(true), getOutputStream throws and no body can be sent.
    theConnection.setDoOutput(true);
    theConnection.setDoInput(true);

    // Grab the request stream, it had better be open
    final OutputStream theOutputStream = theConnection.getOutputStream();

    // Trace
    if (isTraceLoyalty()) {
      aLog.d("openConnectionTo() " + aURL);
      aLog.d("---->");
      aLog.d(aRequest);
      aLog.d("--->");
    }

    // Output the request
    try {
      theOutputStream.write(aRequest.getBytes(ENCODING));
    } finally {
      // Done
      IOUtils.closeQuietly(theOutputStream);
    }

    // Done
    return theConnection;
  }

  /**
   * Parse the response from a connection.
   * 
   * @param aConnection Open connection
   * @param aHandler Will handle the XMLEngine payload
   * @param aLog Log to signal
   */
  protected void parseResponse( HttpURLConnection aConnection,
      DefaultHandler aHandler, L aLog) throws ParserConfigurationException,
      SAXException, IOException {
    // Get a parser
    final SAXParserFactory theFactory = IOUtils.getParserFactory();
    final SAXParser theParser = theFactory.newSAXParser();

    // Get the response
    final InputStream theResponseData = aConnection.getInputStream();
    try {
      // getInputStream throws IOException on an HTTP error status, so only successful bodies get
      // here. Trimming removes whitespace before the XML declaration, which a SAX parser rejects as
      // a fatal error.
      final String theData = IOUtils.readAllDefensive(theResponseData, ENCODING)
          .trim();

      // Trace results
      if (isTraceLoyalty()) {
        aLog.d("parseResponse()");
        aLog.d("<-----");
        aLog.d(theData);
        aLog.d("<----");
      }

      // Parse it
      theParser.parse(new ByteArrayInputStream(theData.getBytes(ENCODING)),
          aHandler);
    } finally {
      // Close
      IOUtils.closeQuietly(theResponseData);
    }
  }

}
