/*
 * Fetches the scanner's status document by HTTP GET, parses its ScannerState and AdfState elements
 * into a RestStatus, and returns it in an Android Message. init creates restStatusHandler with
 * scanStatusEndHandler bound to both elements, and it must return 0 before processRestStatus is
 * used. processRestStatus acts only on SCAN_COMMAND_GET_SCAN_STATUS. For that command, each call
 * builds a new RestStatus, stores it under the ScanStatus key for the end handler to fill, and
 * returns it as the Message object.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

public class ScanRestStatus extends LEDMBase {

    // Start of Class Constants ///////////////////////////////////////////////////////

    private static final String TAG = "ScanStatus";

    /**
     * The only command processRestStatus handles; any other command value makes it return a null
     * Message.
     */
    private static final int SCAN_COMMAND_GET_SCAN_STATUS = 3;

    // Canonical values for Scanner state that may be returned by scanner.
    public static final String SCANNER_STATE_BUSYWITHCOPYJOB = "BusyWithCopyJob";
    public static final String SCANNER_STATE_BUSYWITHFAXJOB = "BusyWithFaxJob";
    public static final String SCANNER_STATE_BUSYWITHNONSCANJOB = "BusyWithNonScanJob";
    public static final String SCANNER_STATE_BUSYWITHPRINTJOB = "BusyWithPrintJob";
    public static final String SCANNER_STATE_BUSYWITHSCANJOB = "BusyWithScanJob";
    public static final String SCANNER_STATE_CALIBRATING = "Calibrating";
    public static final String SCANNER_STATE_CALIBRATIONFAILURE = "CalibrationFailure";
    public static final String SCANNER_STATE_IDLE = "Idle";
    public static final String SCANNER_STATE_MOTORFAILURE = "MotorFailure";

    public static final String SCAN_ADF_STATE_EMPTY = "Empty";
    public static final String SCAN_ADF_STATE_FEEDING_PAPER = "FeedingPaper";
    public static final String SCAN_ADF_STATE_HARDWAREFAILURE = "HardwareFailure";
    public static final String SCAN_ADF_STATE_JAMMED= "Jammed";
    public static final String SCAN_ADF_STATE_LOADED = "Loaded";
    public static final String SCAN_ADF_STATE_SCANNING = "Scanning";


    // Start of Static / Class Data Members ///////////////////////////////////////////////////////

    private static final String XML_TAG__SCAN__SCANSTATUS = "ScanStatus";
    private static final String XML_TAG__SCAN__SCANNER_STATE = "ScannerState";
    private static final String XML_TAG__SCAN__ADFSTATE = "AdfState";

    // Start of Instance Data Members

    private RestXMLTagHandler restStatusHandler;

    // Start of Constructors / Factories

    ScanRestStatus() {
    }

    // Start of Public API Helper Classes

    public class RestStatus {
        public String mScannerState;
        /**
         * Starts empty rather than null, so toString leaves out AdfState when the response has no
         * AdfState element. mScannerState has no default and stays null if ScannerState is absent.
         */
        public String mAdfState = "";

        @Override
        public String toString() {
            String adfStatus = "";
            if (!TextUtils.isEmpty(mAdfState)) {
                adfStatus = " AdfState: " + mAdfState;
            }
            return "\n  ScannerState: " + mScannerState + adfStatus;
        }
    }

    // Start of Super Class Override API


    /**
     * Sets up the XML handlers for the REST Scan Status response.
     *
     */

    @Override
    int init(Device context) {

        // If LEDMBase.init fails, its code is returned and restStatusHandler is not created.
        int retValue = super.init(context);

        // set up parsing helper classes
        if (retValue == 0) {
            // Status Xml handler
            restStatusHandler = new RestXMLTagHandler();
            // ScanStatus is registered with null handlers; its name is only the key under which
            // processRestStatus hands the RestStatus to scanStatusEndHandler.
            restStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANSTATUS, null, null);
            restStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANNER_STATE, null, scanStatusEndHandler);
            restStatusHandler.setXMLHandler(XML_TAG__SCAN__ADFSTATE, null, scanStatusEndHandler);

        }

        return retValue;
    }

    private RestXMLTagHandler.XMLEndTagHandler scanStatusEndHandler = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri, String localName, String chars) {


            // Element text is stored as received, with no check against the SCANNER_STATE_ or
            // SCAN_ADF_STATE_ constants, so states not listed there pass through unchanged. If no
            // RestStatus was stored under the key, the tag is ignored.
            RestStatus status = (RestStatus) handler.getTagData(XML_TAG__SCAN__SCANSTATUS);

            if (status != null) {
                if (XML_TAG__SCAN__SCANNER_STATE.equals(localName)) {
                    status.mScannerState = (chars);
                } else if (XML_TAG__SCAN__ADFSTATE.equals(localName)) {
                    status.mAdfState = (chars);
                }
            }
        }
    };


    Message processRestStatus(int command, Object objectData, int returnMessageId, String RestScannerStatusURI) {

        Message msg = null;

        if (mIsDebuggable) {
            super.deviceContext.log(Log.DEBUG, TAG, "processRestStatus RestScannerStatusURI: " + RestScannerStatusURI + " command: " + command);
        }

        // noinspection SwitchStatement
        switch (command) {

            case SCAN_COMMAND_GET_SCAN_STATUS:
                RestStatus restStatus = null;
                // Stays 9 unless a 200 response is parsed and becomes the Message's arg1, where 0
                // marks a parsed response.
                int retValue = 9;
                try {


                    Device.HttpRequestResponsePair requestResponsePair = super.deviceContext.doHttpGet(RestScannerStatusURI, null, 0);

                    // A null response skips parsing, which leaves restStatus null and retValue at
                    // 9.
                    if (requestResponsePair.response != null) {
                        if (mIsDebuggable) {
                            super.deviceContext.log(Log.DEBUG, TAG, "processRestStatus requestResponsePair not null: ");
                        }

                        int responseCode = requestResponsePair.response.getStatusLine().getStatusCode();

                        // Any code other than 200 is only logged; the content is still consumed
                        // below, and restStatus stays null.
                        switch (responseCode) {
                            case 200:
                                if (mIsDebuggable) {
                                    super.deviceContext.log(Log.DEBUG, TAG, "processRestStatus SC_OK responseCode: " + responseCode);
                                }
                                // A new RestStatus is made for each request, so an object returned
                                // in one Message is not changed by a later call.
                                restStatus = new RestStatus();
                                restStatusHandler.setTagData(XML_TAG__SCAN__SCANSTATUS, restStatus);
                                super.deviceContext.parseXMLResponse(requestResponsePair, restStatusHandler, 0);
                                retValue = 0;
                                break;

                            default:
                                if (mIsDebuggable) {
                                    super.deviceContext.log(Log.DEBUG, TAG, "processRestStatus responseCode: " + responseCode);
                                }
                                break;
                        }
                        super.deviceContext.httpConsumeContent();
                    } else {
                        if (mIsDebuggable) {
                            super.deviceContext.log(Log.DEBUG, TAG, "processRestStatus requestResponsePair is null: ");
                        }
                    }
                    if (mIsDebuggable) {
                        super.deviceContext.log(Log.DEBUG, TAG, "processRestStatus: Obtained_ Rest Status : " + restStatus.toString());
                    }
                } catch (Exception e) {
                    if (mIsDebuggable) {
                        super.deviceContext.log(Log.DEBUG, TAG, "processRestStatus: getScanStatus failure: " + e);
                    }
                }
                // what = returnMessageId, arg1 = retValue, arg2 = 0, and obj = the parsed
                // RestStatus, or null when no 200 response was received.
                msg = Message.obtain(null, returnMessageId, retValue, 0, restStatus);
                break;

            default:
                if (mIsDebuggable) {
                    super.deviceContext.log(Log.DEBUG, TAG, "processRestStatus command: " + command);
                }
        }

        if (mIsDebuggable) {
            super.deviceContext.log(Log.DEBUG, TAG, "XMLEndTagHandler processRestStatus END RestScannerStatusURI " + RestScannerStatusURI);
        }

        return msg;

    }


}
