/*
 * Fetches a scanner's eSCL status document over HTTP, parses it into an ESclStatus with a list of
 * JobInfo entries, and returns the result inside an Android Message. init must succeed first,
 * because it builds the RestXMLTagHandler that maps each element name to the start and end
 * callbacks defined here. processESclStatus puts a fresh ESclStatus in the handler's ScannerStatus
 * data slot and hands the handler to deviceContext.parseXMLResponse. The callbacks then fill the
 * scanner fields, and they create, fill and append one JobInfo per JobInfo element through a
 * second data slot. After the request, the result is rewritten to an idle scanner with a Canceled
 * job when there is no Wi-Fi or Ethernet link, or with an Aborted job when the request failed.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;

public class ScanESclStatus extends LEDMBase {
    private static final String TAG = "ScanStatus";
    /**
     * Values of the scanner State element; processESclStatus also writes SCAN_STATE_IDLE itself
     * when it replaces the scanner status.
     */
    public static final String SCAN_STATE_IDLE = "Idle";
    public static final String SCAN_STATE_PROCESSING = "Processing";
    public static final String SCAN_JOB_INFO_STATE_PROCESSING = "Processing";
    public static final String SCAN_JOB_INFO_STATE_CANCELED = "Canceled";
    public static final String SCAN_JOB_INFO_STATE_PENDING = "Pending";
    public static final String SCAN_JOB_INFO_STATE_PREPARING = "PreparingScan";
    public static final String SCAN_JOB_INFO_STATE_ABORTED = "Aborted";
    public static final String SCAN_JOB_INFO_STATE_COMPLETED = "Completed";

    public static final String SCAN_JOB_INFO_STATE_READY = "ReadyToUpload";

    public static final String SCAN_ADF_STATE_EMPTY = "ScannerAdfEmpty";
    public static final String SCAN_ADF_STATE_HATCH_OPEN = "ScannerAdfHatchOpen";
    public static final String SCAN_ADF_STATE_INPUT_TRAY_FAIL = "ScannerAdfInputTrayFailed";
    public static final String SCAN_ADF_STATE_INPUT_TRAY_OVERLOAD = "ScannerAdfInputTrayOverloaded";
    public static final String SCAN_ADF_STATE_JAM = "ScannerAdfJam";
    public static final String SCAN_ADF_STATE_LOADED = "ScannerAdfLoaded";
    public static final String SCAN_ADF_STATE_MISPICK = "ScannerAdfMispick";
    public static final String SCAN_ADF_STATE_MULTIPICKDETECTED = "ScannerAdfMultipickDetected";
    public static final String SCAN_ADF_STATE_PROCESSING = "ScannerAdfProcessing";

    /**
     * The only command processESclStatus handles; any other value makes it return null.
     */
    private static final int SCAN_COMMAND_GET_SCAN_STATUS = 3;

    /**
     * One entry per JobInfo element; a child element that is absent leaves its default of "" or 0.
     * mJobStateReasons is never filled by the callbacks in this class.
     */
    public class JobInfo {
        public String mJobUri = "";
        public int mImagesCompleted;
        public int mImagesToTransfer;
        public String mJobState = "";
        public ArrayList<String> mJobStateReasons = new ArrayList<>();

        @Override
        public String toString() {
            return "\n" + "    " + mJobUri + "\n" + "    " + mImagesCompleted + "\n" + "    " + mImagesToTransfer + "\n" + "    " + mJobState + "\n" + "    " +
                    mJobStateReasons.toString();
        }
    }

    /**
     * The parsed ScannerStatus document; mAdfState stays "" when no AdfState element appears, and
     * toString then leaves it out, as it also leaves out an empty job list.
     */
    public class ESclStatus {
        public String mVersion = "";
        public String mState = "";
        public String mAdfState = "";

        public ArrayList<JobInfo> mJobs = new ArrayList<>();

        @Override
        public String toString() {
            String adfStatus = "";
            if (!TextUtils.isEmpty(mAdfState)) {
                adfStatus = " AdfState: " + mAdfState;
            }
            return ((mJobs.size() > 0) ? "\n" + " version: " + mVersion + "\n" + "  ScannerState: " + mState + adfStatus + "\n" + "  " + mJobs.toString() : "\n" +
                    " version: " + mVersion + "\n" + "  ScannerState: " + mState + adfStatus);
        }
    }

    /**
     * Element names are compared against localName only, so the namespace prefix of an element
     * plays no part in matching.
     */
    private static final String XML_TAG__ESCL__SCANNERSTATUS = "ScannerStatus";
    private static final String XML_TAG__ESCL__JOBINFO = "JobInfo";

    private static final String XML_TAG__PWG__JOBURI = "JobUri";
    private static final String XML_TAG__PWG__JOBSTATE = "JobState";
    private static final String XML_TAG__PWG__ADFSTATE = "AdfState";

    private static final String XML_TAG__PWG__IMAGES_COMPLETED = "ImagesCompleted";
    private static final String XML_TAG__PWG__IMAGES_TO_TRANSFER = "ImagesToTransfer";

    private static final String XML_TAG__PWG__VERSION = "Version";
    private static final String XML_TAG__PWG__STATE = "State";


// END XML tags.

    private RestXMLTagHandler.XMLStartTagHandler _esclstatus_jobinfo_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {

        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack XMLTagStack, String uri, String localName,
                            Attributes attributes) {
            // Opening a JobInfo element stores an empty JobInfo in the handler's JobInfo slot, so
            // the end callbacks of its children have an object to fill.
            if (XML_TAG__ESCL__JOBINFO.equals(localName)) {
                JobInfo info = new JobInfo();
                handler.setTagData(XML_TAG__ESCL__JOBINFO, info);
            }
        }
    };

    private RestXMLTagHandler.XMLEndTagHandler _esclstatus_jobinfo_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack XMLTagStack, String uri, String localName, String tagString) {
            // The slot is null outside a JobInfo element, either before the first one or after an
            // end tag cleared it, so child tags found there are ignored.
            JobInfo jobinfo = (JobInfo) handler.getTagData(XML_TAG__ESCL__JOBINFO);
            if (jobinfo != null) {
                // On the JobInfo end tag the finished job is appended, which keeps jobs in
                // document order, and the slot is cleared so the next JobInfo gets a new object.
                // The cast expects the ScannerStatus slot to hold an ESclStatus, which
                // processESclStatus sets before parsing.
                if (XML_TAG__ESCL__JOBINFO.equals(localName)) {
                    ESclStatus eSclStatusFields = (ESclStatus) handler.getTagData(XML_TAG__ESCL__SCANNERSTATUS);
                    eSclStatusFields.mJobs.add(jobinfo);
                    handler.setTagData(XML_TAG__ESCL__JOBINFO, null);
                } else if (XML_TAG__PWG__JOBURI.equals(localName)) {
                    jobinfo.mJobUri = tagString;
                } else if (XML_TAG__PWG__IMAGES_COMPLETED.equals(localName)) {
                    // Integer.valueOf throws NumberFormatException for any text that is not a
                    // plain decimal integer, such as "" or "3.0".
                    jobinfo.mImagesCompleted = Integer.valueOf(tagString);
                } else if (XML_TAG__PWG__IMAGES_TO_TRANSFER.equals(localName)) {
                    jobinfo.mImagesToTransfer = Integer.valueOf(tagString);
                } else if (XML_TAG__PWG__JOBSTATE.equals(localName)) {
                    jobinfo.mJobState = tagString;
                }
            }
        }
    };

    private RestXMLTagHandler.XMLEndTagHandler _esclstatus_scanstatusfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack XMLTagStack, String uri, String localName, String tagString) {
            // Scanner-level fields go into the ESclStatus seeded by processESclStatus; if the slot
            // is null, the values are dropped.
            ESclStatus fields = (ESclStatus) handler.getTagData(XML_TAG__ESCL__SCANNERSTATUS);
            if (fields != null) {
                if (XML_TAG__PWG__VERSION.equals(localName)) {
                    fields.mVersion = tagString;
                } else if (XML_TAG__PWG__STATE.equals(localName)) {
                    fields.mState = tagString;

                } else if (XML_TAG__PWG__ADFSTATE.equals(localName)) {
                    fields.mAdfState = tagString;
                }
            }
        }
    };


    /**
     * Created by init only when the base init returns 0; processESclStatus relies on it, so init
     * must have succeeded first.
     */
    private RestXMLTagHandler eSclStatusHandler;

    /**
     * Instantiates a new ScanESclStatus object.
     */
    ScanESclStatus() {

    }

    @Override
    int init(Device deviceContext) {

        // A non-zero base result is returned unchanged, and then no handler is built.
        int retstatus = super.init(deviceContext);

        if (retstatus == 0) {
            //setup RestXMLTagHandler
            eSclStatusHandler = new RestXMLTagHandler();
            // ScannerStatus has no callbacks; its data slot is filled directly by
            // processESclStatus before each parse.
            eSclStatusHandler.setXMLHandler(XML_TAG__ESCL__SCANNERSTATUS, null, null);

            eSclStatusHandler.setXMLHandler(XML_TAG__PWG__VERSION, null, _esclstatus_scanstatusfield__end);
            eSclStatusHandler.setXMLHandler(XML_TAG__PWG__STATE, null, _esclstatus_scanstatusfield__end);

            eSclStatusHandler.setXMLHandler(XML_TAG__PWG__ADFSTATE, null, _esclstatus_scanstatusfield__end);

            // job sections
            eSclStatusHandler.setXMLHandler(XML_TAG__ESCL__JOBINFO, _esclstatus_jobinfo_subfield__start, _esclstatus_jobinfo_subfield__end);
            // All JobInfo child elements share one end callback, which picks the field to set by
            // localName.
            eSclStatusHandler.setXMLHandler(XML_TAG__PWG__JOBURI, null, _esclstatus_jobinfo_subfield__end);
            eSclStatusHandler.setXMLHandler(XML_TAG__PWG__IMAGES_COMPLETED, null, _esclstatus_jobinfo_subfield__end);
            eSclStatusHandler.setXMLHandler(XML_TAG__PWG__IMAGES_TO_TRANSFER, null, _esclstatus_jobinfo_subfield__end);
            eSclStatusHandler.setXMLHandler(XML_TAG__PWG__JOBSTATE, null, _esclstatus_jobinfo_subfield__end);

        }

        return retstatus;
    }

    /**
     * Handles commands for the eSCL scanner status.
     *
     * @param command          the command: SCAN_COMMAND_GET_SCAN_STATUS.
     * @param requestParams    additional parameters as needed for the command.
     * @param requestID        the request id, returned as "what" of the Message.
     * @param eSCLScannerStatusURI , the ScannerStatus resource defined by the EWS
     * @return Message the result of the request wrapped in a Message; obj is the ESclStatus, or null for an unknown command.
     */
    Message processESclStatus(int command, Object requestParams, int requestID, String eSCLScannerStatusURI) {
        // Holds the parsed status; it stays null unless a 200 response arrives or the connectivity
        // handling below creates one.
        ESclStatus obtained_ScannerCaps = null;
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, "processESclStatus eSCLScannerStatusURI: " + eSCLScannerStatusURI + " command: " + command);
        }
        int resultCode = 0;
        Message m = null;

        switch (command) {
            case SCAN_COMMAND_GET_SCAN_STATUS:

                // 9 stays in place for a null response, for a non-200 status, and for any
                // exception thrown before the parse completes; the caller gets it as arg1.
                resultCode = 9;    //set to  failure  initially.  cleared on SC_OK.
                try {
                    // it is synchronous
                    Device.HttpRequestResponsePair pair = deviceContext.doHttpGet(eSCLScannerStatusURI, null, 0);
                    // parse
                    if (pair.response != null) {
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "processESclStatus requestResponsePair not null: ");
                        }
                        // Only HTTP 200 is parsed; every other status code just logs and leaves
                        // the failure code.
                        int responseCode = pair.response.getStatusLine().getStatusCode();
                        switch (responseCode) {
                            case HttpStatus.SC_OK: {
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.DEBUG, TAG, "processESclStatus SC_OK responseCode: " + responseCode);
                                }
                                obtained_ScannerCaps = new ESclStatus();
                                // The ESclStatus must be in the handler before parsing, because
                                // the end callbacks read it from the ScannerStatus slot.
                                eSclStatusHandler.setTagData(XML_TAG__ESCL__SCANNERSTATUS, obtained_ScannerCaps);
                                deviceContext.parseXMLResponse(pair, eSclStatusHandler, 0);
                                // Reached only when parseXMLResponse returns normally; if the
                                // parse throws, resultCode stays 9 although obtained_ScannerCaps
                                // may already hold some parsed fields.
                                resultCode = 0;   //success!!  clear this
                            }
                            break;

                            default: {
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.DEBUG, TAG, "processESclStatus responseCode: " + responseCode);
                                }
                            }
                            break;
                        }
                        //consume unread portion, if any.
                        deviceContext.httpConsumeContent();
                    } else {
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "processESclStatus requestResponsePair is null: ");
                        }

                    }
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "Obtained_ScannerCaps : " + obtained_ScannerCaps.toString());
                    }
                } catch (Exception e) {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "getScanStatus failure: " + e);
                    }
                }
                // without Wi-Fi or Ethernet, report the scanner idle and the job canceled.
                if (!NetworkUtilities.isConnectedToWifiOrEthernet(deviceContext.applicationContext)) {
                    if (null == obtained_ScannerCaps) {
                        obtained_ScannerCaps = new ESclStatus();
                    }

                    obtained_ScannerCaps.mState = SCAN_STATE_IDLE;
                    // we lie about job status
                    if (obtained_ScannerCaps.mJobs.isEmpty()) {
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "getScanStatus isConnectedToNetwork no wi-fi; mJobs empty");
                        }
                        JobInfo jobInfo = new JobInfo();
                        jobInfo.mJobState = SCAN_JOB_INFO_STATE_CANCELED;
                        obtained_ScannerCaps.mJobs.add(jobInfo);
                    } else {
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "getScanStatus isConnectedToNetwork no wi-fi; mJobs is not empty");
                        }
                        // Only the first job is changed; any later jobs keep their parsed states.
                        obtained_ScannerCaps.mJobs.get(0).mJobState = SCAN_JOB_INFO_STATE_CANCELED;
                    }

                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "getScanStatus isConnectedToNetwork no wi-fi; set status to cancelled if it wasn't completed: " + obtained_ScannerCaps.mState +
                                " jobStatus: " + obtained_ScannerCaps.mJobs.get(0)
                                .mJobState);
                    }
                } else {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "getScanStatus: isConnectedToNetwork we think we have wifi ");
                    }
                    // With a link present, only a failed request is rewritten: the result is Idle
                    // with the first or a new job set to Aborted, and arg1 stays 9.
                    if (9 == resultCode) {
                        // the request failed: report the scanner idle and the job aborted.
                        if (null == obtained_ScannerCaps) {
                            obtained_ScannerCaps = new ESclStatus();
                        }

                        obtained_ScannerCaps.mState = SCAN_STATE_IDLE;
                        // we lie about job status
                        if (obtained_ScannerCaps.mJobs.isEmpty()) {
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "getScanStatus isConnectedToNetwork have wi-fi; mJobs empty");
                            }
                            JobInfo jobInfo = new JobInfo();
                            jobInfo.mJobState = SCAN_JOB_INFO_STATE_ABORTED;
                            obtained_ScannerCaps.mJobs.add(jobInfo);
                        } else {
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "getScanStatus isConnectedToNetwork have wi-fi; mJobs is not empty");
                            }
                            obtained_ScannerCaps.mJobs.get(0).mJobState = SCAN_JOB_INFO_STATE_ABORTED;
                        }
                    }
                }

                // For this command obj is never null. When the parse succeeded it was created
                // before parsing, and in both rewrite paths it is created if it was missing. arg1
                // is 0 or 9.
                m = Message.obtain(null /*replyTo*/, requestID /*what*/, resultCode /*arg1*/, 0 /*arg2*/, obtained_ScannerCaps /*obj*/);
                break;
            // For an unknown command, m stays null, and the method returns null.
            default:
                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "processESclStatus command: " + command);
                }
                break;
        }
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, "XMLEndTagHandler processESclStatus END eSCLScannerStatusURI " + eSCLScannerStatusURI);
        }
        return m;

    }
}
