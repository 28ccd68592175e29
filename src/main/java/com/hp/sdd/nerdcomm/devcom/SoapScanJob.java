package com.hp.sdd.nerdcomm.devcom;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/********************************************************************************
 * SoapScanJob - SOAP requests for scan job state, cancelling a scan job and
 * scanner status.
 * 
 * Error code 5 in the returned bundles means the request or its parsing failed.
 ********************************************************************************/
public class SoapScanJob extends SoapBase {

	private static final String TAG = "SoapScanJob";
	// unique tags for extracting elements from soap scanner status response
	private static final String XML_TAG_SCANNER_STATE = "ScannerState";
	private static final String XML_TAG_PAPER_IN_ADF = "PaperInAdf";
	private static final String XML_TAG_JOB_STATE ="JobState";
	
	private boolean mIsDebuggable = false; //set to true to enable debugging log calls to logcat 
	
	public SoapScanJob(String host) {
		mHost = host;
		if(mIsDebuggable) Log.d(TAG, "SoapScanJob: constructor: host: " + mHost);
	}

	// query the state of a scan job
	public Bundle getScanJobSatus(Context context, String jobId)
			throws ClientProtocolException, IOException {
		return parseScanJobStatus(context, (callSOAPServer(createScanjobRequest(jobId), null)
				.getString("response")));
	}

	private String createCancelJobRequest(String jobId) {
		// create the soap request for canceling the job
		String nameSpace = "http://tempuri.org/wscn.xsd";
		XMLElement so = new XMLElement("m:CancelJobRequest");
		so.addAttribute("xmlns:m", nameSpace);
		// The cancel request uses JobId typed xsd:int, while GetJobInfo uses jobId typed
		// xsd:String.
		so.addChild(new XMLElement("JobId", "", jobId).addAttribute(
				"xsi:type", "xsd:int"));

		String soapRequest = so.getSoapRequest();

		if(mIsDebuggable) Log.d(TAG, "createCancelJobRequest: " + soapRequest);

		return soapRequest;
	}

	public Bundle cancelScan(Bundle scanJobBundle) throws ClientProtocolException,
			IOException {

		// The cancel request is sent only when the bundle carries a jobid, and nothing is sent
		// otherwise.
		if (scanJobBundle.getString("jobid") != null) {
			// Send the command to cancel the scan job
			if (mIsDebuggable)
				Log.d(TAG, scanJobBundle.getString("jobid"));
			callSOAPServer(createCancelJobRequest(scanJobBundle
					.getString("jobid")), null);
		} else {
			if (mIsDebuggable)
				Log.d(TAG, "No job id in cancel request...");
		}
		// Both branches return null, so callers get nothing back from the cancel response.
		return null;
	}

	private Bundle parseScanJobStatus(Context context, String response) {

		if (response == null) {
			Bundle err = new Bundle();
			err.putInt("ErrorCode", 5);
			return err;
		}
		// The response is written to a file in the app's private temp dir so the DOM parser can
		// read it from there.
		File f = new File(context.getDir("temp", Context.MODE_PRIVATE),
				"jobState.xml");
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(response.getBytes());
			fos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		Bundle b = new Bundle();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// refuse DTDs so the device response cannot pull in external entities
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder db;
		Document doc;
		try {
			db = dbf.newDocumentBuilder();
			doc = db.parse(f);
			doc.getDocumentElement().normalize();
			// If JobState is missing or has no child, the exception is caught below and the bundle
			// comes back without a JobState key.
			String jobstate = doc.getElementsByTagName(XML_TAG_JOB_STATE).item(0)
					.getFirstChild().getNodeValue();
			b.putString("JobState", jobstate);

			if (mIsDebuggable)
				Log.d(TAG, "state: " + jobstate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The file is deleted after both a successful parse and a caught failure.
		f.delete();

		return b;
	}

	private String createScanjobRequest(String jobId) {

		// This is what the soap request body looks like:
		// <m:GetJobInfo
		// xmlns:m="http://tempuri.org/wscn.xsd"><jobId
		// xsi:type="xsd:String">42</jobId></m:GetJobInfo>
		String nameSpace = "http://tempuri.org/wscn.xsd";
		XMLElement so = new XMLElement("m:GetJobInfo");
		so.addAttribute("xmlns:m", nameSpace);
		so.addChild(new XMLElement("jobId", "", jobId).addAttribute(
				"xsi:type", "xsd:String"));

		String soapRequest = so.getSoapRequest();

		if(mIsDebuggable) Log.d(TAG, "createScanjobRequest for JobId: " + soapRequest);

		return soapRequest;
	}

	// get a bunch of data elements relating to scanner status
	public Bundle getScannerStatus() throws ClientProtocolException,
			IOException {

		if(mIsDebuggable) Log.d(TAG, "getScannerStatus: mHost: " + mHost);
		// create the soap request for scanner elements
		String nameSpace = "http://tempuri.org/wscn.xsd";
		// This request has no child elements, and the namespace is passed to the element itself.
		XMLElement so = new XMLElement("GetScannerElements", nameSpace);

		String soapRequest = so.getSoapRequest();

		if(mIsDebuggable) Log.d(TAG, "getScannerStatus: " + soapRequest);

		String scannerElements = callSOAPServer(soapRequest, null).getString(
				"response");

		return parseScannerStatus(scannerElements);
	}

	/***********
	 * parseScannerStatus uses the Pull Parser model to parse the SOAP
	 * response and picks out the ScannerState and PaperInAdf elements.
	 * A missing response or a parse error sets ErrorCode 5.
	 */
	private Bundle parseScannerStatus(String soapResponse) throws IOException {
		if(mIsDebuggable) Log.d(TAG, "parseScannerStatus : " + soapResponse);

		Bundle b = new Bundle();
		// A null response is not parsed, and the bundle holds only ErrorCode 5.
		if (soapResponse == null) {
			b.putInt("ErrorCode", 5);
		} else {

			try {
				XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
				// Namespace awareness makes getName return the local name without its prefix, so a
				// prefixed ScannerState or PaperInAdf element still matches.
				xppf.setNamespaceAware(true);
				XmlPullParser xpp = xppf.newPullParser();

				xpp.setInput(new StringReader(soapResponse));
				boolean done = false;
				String tagName = null;
				int eventType = xpp.getEventType();
				while (!done) {
					switch (eventType) {
					case (XmlPullParser.START_TAG):
						// The last start tag seen stays in tagName, and every later TEXT event is
						// attributed to it until an end tag or another start tag arrives.
						tagName = xpp.getName();
						break;

					case (XmlPullParser.END_DOCUMENT):
						done = true;
						break;
					case (XmlPullParser.TEXT):
						
						// Tag names are compared ignoring case.
						if (XML_TAG_SCANNER_STATE.equalsIgnoreCase(tagName)) {
							String text = xpp.getText();
							b.putString("State", text);
							if(mIsDebuggable) Log.d(TAG, "parseScannerStatus: BUNDLE_SCANJOB_STATE " + text);
						}

						if (XML_TAG_PAPER_IN_ADF.equalsIgnoreCase(tagName)) {
							String text = xpp.getText();
							b.putString("AdfState", text);
							if(mIsDebuggable) Log.d(TAG, "parseScannerStatus: XML_TAG_PAPER_IN_ADF BUNDLE_ADF_STATE " + text);
						}
						
						break;
					case (XmlPullParser.END_TAG):
						tagName = null;
						break;
					}

					eventType = xpp.next();
				}

			} catch (XmlPullParserException e) {
				// Values already put before the parse error stay in the bundle alongside ErrorCode
				// 5.
				b.putInt("ErrorCode", 5);
				e.printStackTrace();

			}
		}
		return b;
	}

}
