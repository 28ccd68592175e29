/*
 * Fetches a scan job's status document from the device by HTTP GET, parses it into one
 * ScanJobStatus, and returns that object inside an Android Message. init builds
 * restJobStatusHandler, and it must succeed before processRestJobStatus is called, because that
 * method relies on the handler. During parsing, the start handlers create a PreScanPage or
 * PostScanPage holder. pageEndHandler fills whichever holder is open as its child elements close,
 * then copies it into the shared ScanJobStatus when the page element itself closes. jobEndHandler
 * writes JobUrl and JobState into the same object, and each call leaves its result in
 * mScanJobStatus.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Message;
import android.util.Log;

import org.xml.sax.Attributes;

public class ScanRestJobStatus extends LEDMBase {
    private static final String TAG = "ScanJobStatus";

    // Job Status XML Declarations
    private static final String XML_TAG__JOB__JOB = "Job";
    private static final String XML_TAG__JOB__JOB_URL = "JobUrl";
    private static final String XML_TAG__JOB__JOB_STATE = "JobState";

    private static final String XML_TAG__SCAN__SCANJOB = "ScanJob";
    private static final String XML_TAG__SCAN__SCANJOB_PRESCANPAGE = "PreScanPage";
    /**
     * These names are the same strings as the PostScanPage constants below, so the element name
     * cannot tell pre from post; pageEndHandler routes the text by which page holder is currently
     * open.
     */
    private static final String XML_TAG__SCAN__SCANJOB_PREPAGENO = "PageNumber";
    private static final String XML_TAG__SCAN__SCANJOB_PREPAGESTATE = "PageState";
    private static final String XML_TAG__SCAN__SCANJOB_BINARY_URL = "BinaryURL";
    private static final String XML_TAG__SCAN__SCANJOB_ORIENTATION = "ImageOrientation";

    private static final String XML_TAG__SCAN__SCANJOB_POSTSCANPAGE = "PostScanPage";
    private static final String XML_TAG__SCAN__SCANJOB_POSTPAGENO = "PageNumber";
    private static final String XML_TAG__SCAN__SCANJOB_POSTPAGESTATE = "PageState";
    private static final String XML_TAG__SCAN__SCANJOB_TOTAL_LINES = "TotalLines";

    //  Canonical values for JobState, PageState that may be returned by scanner.
    public static final String JOB_STATE_CANCELED = "Canceled";
    public static final String JOB_STATE_COMPLETED = "Completed";
    public static final String JOB_STATE_FAILED = "Failed";
    public static final String JOB_STATE_PENDING = "Pending";
    public static final String JOB_STATE_PROCESSING = "Processing";
    public static final String PAGE_STATE_CANCELED_BY_CLIENT = "CanceledByClient";
    public static final String PAGE_STATE_CANCELED_BY_DEVICE = "CanceledByDevice";
    public static final String PAGE_STATE_NONE = "PageStateNone";
    public static final String PAGE_STATE_PREPARING_SCAN = "PreparingScan";
    public static final String PAGE_STATE_PROCESSING = "Processing";
    public static final String PAGE_STATE_READY_TO_UPLOAD = "ReadyToUpload";
    public static final String PAGE_STATE_UPLOAD_COMPLETED = "UploadCompleted";

    /**
     * A new object is assigned here on every processRestJobStatus call, whether it succeeds or
     * fails, so an object already handed out in a Message is not refilled by a later call.
     */
    ScanJobStatus mScanJobStatus = null;

    private RestXMLTagHandler restJobStatusHandler;

    // A ScanRest job relates to one or more pages. For each page, there is a preScanPage status
    // update followed by one or more postScanPage status updates. Each cycle represents a ScanPage.
    public class JobStatus {
        String mJobUri;
        String mJobState;
    }

    /**
     * Holds one PostScanPage element while its children are parsed; its values reach ScanJobStatus
     * only when the PostScanPage end tag is handled, so a child the device omits is copied over as
     * null.
     */
    public class PostScanPage {
        Integer mScanJobPostPageNo;
        String mScanJobPostPageState;
        Integer mScanJobPostTotalLines;
    }

    /**
     * Holds one PreScanPage element in the same way; the PreScanPage end tag copies all four
     * fields, including nulls for missing children.
     */
    public class PreScanPage {
        Integer mScanJobPrePageNo;
        String mScanJobPrePageState;
        String mScanJobBinaryUri;
        String mScanJobPageOrientation;

        @Override
        public String toString() {
            String prePage = "\n  PreScanPage: "
                    + " PageNumber: " + mScanJobPrePageNo
                    + " PageState: " + mScanJobPrePageState
                    + " BinaryURL: " + mScanJobBinaryUri
                    + " orientation: " + mScanJobPageOrientation;
            return prePage;
        }
    }

    // Consolidate all information about a Job Status.
    public static class ScanJobStatus {
        /**
         * processRestJobStatus stores this same instance under both the Job and the ScanJob keys,
         * so jobEndHandler and pageEndHandler write into one record.
         */
        String mJobUri;
        String mJobState;
        Integer mScanJobPrePageNo;
        String mScanJobPrePageState;
        String mScanJobBinaryUri;
        Integer mScanJobPostPageNo;
        String mScanJobPostPageState;
        Integer mScanJobPostTotalLines;
        String mScanJobPageOrientation;

        public ScanJobStatus() {
            setStatusToDefault();
        }

        /**
         * Fields stay at these values for any job or page element the response omits; a page
         * element that is present but lacks a child instead overwrites the default with the
         * holder's null.
         */
        public void setStatusToDefault() {
            mJobUri = null;
            mJobState = null;
            mScanJobPrePageNo = 0;
            mScanJobPrePageState = PAGE_STATE_NONE;
            mScanJobBinaryUri = null;
            mScanJobPostPageNo = 0;
            mScanJobPostPageState = PAGE_STATE_NONE;
            mScanJobPostTotalLines = 0;
            mScanJobPageOrientation = null;
        }

        @Override
        public String toString() {
            String prePage = "\n  PreScanPage: "
                    + " PageNumber: " + mScanJobPrePageNo
                    + " PageState: " + mScanJobPrePageState
                    + " BinaryURL: " + mScanJobBinaryUri
                    + " orientation: " + mScanJobPageOrientation;

            String postPage = " \n PostScanPage: "
                    + " PageNumber: " + mScanJobPostPageNo
                    + " PageState: " + mScanJobPostPageState
                    + " TotalLines: " + mScanJobPostTotalLines;

            return "jobUri: " + mJobUri
                    + " jobState: " + mJobState
                    + " " + prePage
                    + " " + postPage;
        }
    }

    ScanRestJobStatus() {
    }

    /**
     * Sets up the XML handlers for the REST Scan Job Status response.
     */
    @Override
    int init(Device context) {
        // A nonzero code from LEDMBase.init is returned unchanged, and in that case
        // restJobStatusHandler is not created.
        int retValue = super.init(context);

        if (retValue == 0) {
            // Status Xml handler
            restJobStatusHandler = new RestXMLTagHandler();
            // Job and ScanJob are registered with null handlers; their names serve as the keys
            // under which processRestJobStatus stores the ScanJobStatus for the end handlers.
            restJobStatusHandler.setXMLHandler(XML_TAG__JOB__JOB, null, null);
            restJobStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANJOB, null, null);

            // JobState
            restJobStatusHandler.setXMLHandler(XML_TAG__JOB__JOB_URL, null, jobEndHandler);
            restJobStatusHandler.setXMLHandler(XML_TAG__JOB__JOB_STATE, null, jobEndHandler);

            // Pre Scan Page
            restJobStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANJOB_PRESCANPAGE, preScanPageStartHandler, pageEndHandler);
            // PageNumber and PageState are registered again under the post-page constants with the
            // same null start handler and pageEndHandler, so the result is the same whichever
            // registration is kept.
            restJobStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANJOB_PREPAGENO, null, pageEndHandler);
            restJobStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANJOB_PREPAGESTATE, null, pageEndHandler);
            restJobStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANJOB_BINARY_URL, null, pageEndHandler);
            restJobStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANJOB_ORIENTATION, null, pageEndHandler);

            // Post Scan Page
            restJobStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANJOB_POSTSCANPAGE, postScanPageStartHandler, pageEndHandler);
            restJobStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANJOB_POSTPAGENO, null, pageEndHandler);
            restJobStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANJOB_POSTPAGESTATE, null, pageEndHandler);
            restJobStatusHandler.setXMLHandler(XML_TAG__SCAN__SCANJOB_TOTAL_LINES, null, pageEndHandler);
        }
        return retValue;
    }

    // Create a PostScanPage object when the relevant XML tag is encountered.
    private RestXMLTagHandler.XMLStartTagHandler postScanPageStartHandler = new RestXMLTagHandler.XMLStartTagHandler() {
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri,
                            String localName, Attributes attrs) {
            // A new holder replaces any earlier one under the PostScanPage key, so each
            // PostScanPage element starts with all fields null.
            if (XML_TAG__SCAN__SCANJOB_POSTSCANPAGE.equals(localName)) {
                PostScanPage postScanPage = new PostScanPage();
                handler.setTagData(XML_TAG__SCAN__SCANJOB_POSTSCANPAGE, postScanPage);
            }
        }
    };
    // Create a PreScanPage object when the relevant XML tag is encountered.
    private RestXMLTagHandler.XMLStartTagHandler preScanPageStartHandler = new RestXMLTagHandler.XMLStartTagHandler() {
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri,
                            String localName, Attributes attrs) {
            if (XML_TAG__SCAN__SCANJOB_PRESCANPAGE.equals(localName)) {
                PreScanPage preScanPage = new PreScanPage();
                handler.setTagData(XML_TAG__SCAN__SCANJOB_PRESCANPAGE, preScanPage);
            }
        }
    };

    // When ending any of the pre or postScanPage tags, store the data in the objects.
    private RestXMLTagHandler.XMLEndTagHandler pageEndHandler = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri,
                            String localName, String chars) {
            // Each holder is reset to null when its page's end tag is processed, which keeps later
            // PageNumber and PageState text from going into a page that has already closed.
            PreScanPage preScanPage = (PreScanPage) handler.getTagData(XML_TAG__SCAN__SCANJOB_PRESCANPAGE);
            PostScanPage postScanPage = (PostScanPage) handler.getTagData(XML_TAG__SCAN__SCANJOB_POSTSCANPAGE);

            // "PageNumber" and "PageState" appear in both PreScanPage and PostScanPage elements, so the data
            // goes to whichever page object is currently open.
            if (preScanPage != null) {
                // Example: for PreScanPage containing PageNumber 2 and PageState ReadyToUpload,
                // the two child end tags set 2 and ReadyToUpload on the holder, and this branch
                // copies both into the status, with BinaryURL and orientation left null.
                if (XML_TAG__SCAN__SCANJOB_PRESCANPAGE.equals(localName)) {
                    ScanJobStatus status = (ScanJobStatus) handler.getTagData(XML_TAG__SCAN__SCANJOB);
                    status.mScanJobPrePageNo = preScanPage.mScanJobPrePageNo;
                    status.mScanJobPrePageState = preScanPage.mScanJobPrePageState;
                    status.mScanJobBinaryUri = preScanPage.mScanJobBinaryUri;
                    status.mScanJobPageOrientation = preScanPage.mScanJobPageOrientation;
                    handler.setTagData(XML_TAG__SCAN__SCANJOB_PRESCANPAGE, null);
                } else if (XML_TAG__SCAN__SCANJOB_PREPAGENO.equals(localName)) {
                    // Integer.valueOf throws NumberFormatException for empty or non-numeric text.
                    preScanPage.mScanJobPrePageNo = Integer.valueOf(chars);
                } else if (XML_TAG__SCAN__SCANJOB_PREPAGESTATE.equals(localName)) {
                    preScanPage.mScanJobPrePageState = chars;
                } else if (XML_TAG__SCAN__SCANJOB_BINARY_URL.equals(localName)) {
                    preScanPage.mScanJobBinaryUri = chars;
                } else if (XML_TAG__SCAN__SCANJOB_ORIENTATION.equals(localName)) {
                    preScanPage.mScanJobPageOrientation = chars;
                }
            }

            if (postScanPage != null) {
                // Each closing PostScanPage overwrites all three post fields, so when several
                // PostScanPage elements arrive, only the last one's values remain.
                if (XML_TAG__SCAN__SCANJOB_POSTSCANPAGE.equals(localName)) {
                    ScanJobStatus status = (ScanJobStatus) handler.getTagData(XML_TAG__SCAN__SCANJOB);
                    status.mScanJobPostPageNo = postScanPage.mScanJobPostPageNo;
                    status.mScanJobPostPageState = postScanPage.mScanJobPostPageState;
                    status.mScanJobPostTotalLines = postScanPage.mScanJobPostTotalLines;
                    handler.setTagData(XML_TAG__SCAN__SCANJOB_POSTSCANPAGE, null);
                } else if (XML_TAG__SCAN__SCANJOB_POSTPAGENO.equals(localName)) {
                    postScanPage.mScanJobPostPageNo = Integer.valueOf(chars);
                } else if (XML_TAG__SCAN__SCANJOB_POSTPAGESTATE.equals(localName)) {
                    postScanPage.mScanJobPostPageState = chars;
                } else if (XML_TAG__SCAN__SCANJOB_TOTAL_LINES.equals(localName)) {
                    postScanPage.mScanJobPostTotalLines = Integer.valueOf(chars);
                }
            }
        }
    };

    // When ending any of the "Job" tags populate the mScanJobStatus struct with the data.
    private RestXMLTagHandler.XMLEndTagHandler jobEndHandler = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri,
                            String localName, String chars) {
            // If nothing was stored under the Job key, JobUrl and JobState are ignored.
            ScanJobStatus status = (ScanJobStatus) handler.getTagData(XML_TAG__JOB__JOB);

            if (status != null) {
                if (XML_TAG__JOB__JOB_URL.equals(localName)) {
                    status.mJobUri = chars;
                } else if (XML_TAG__JOB__JOB_STATE.equals(localName)) {
                    status.mJobState = chars;
                }
            }
        }
    };

    /**
     * Process Scan Job Status REST request
     */
    Message processRestJobStatus(int command, Object objectData, int returnMessageId, String RestScanJobStatusURI) {

        if (mIsDebuggable) {
            deviceContext.log(Log.VERBOSE, TAG, "processRestJobStatus RestScanJobStatusURI: " + RestScanJobStatusURI);
        }

        // Stays 9 unless a 200 response is parsed without an exception; any nonzero value selects
        // the fallback status below and is sent as the Message's arg1.
        int retValue = 9;
        try {
            Device.HttpRequestResponsePair requestResponsePair = deviceContext.doHttpGet(RestScanJobStatusURI, null, 0);

            if (requestResponsePair.response != null) {
                // Only status 200 is parsed. Other codes leave retValue at 9, but the content is
                // still consumed, as it is for any non-null response.
                switch (requestResponsePair.response.getStatusLine().getStatusCode()) {
                    case 200:
                        // Initialize an empty job status object to be filled by the response XML handlers.
                        mScanJobStatus = new ScanJobStatus();
                        mScanJobStatus.setStatusToDefault();
                        restJobStatusHandler.setTagData(XML_TAG__JOB__JOB,mScanJobStatus );
                        restJobStatusHandler.setTagData(XML_TAG__SCAN__SCANJOB, mScanJobStatus);
                        deviceContext.parseXMLResponse(requestResponsePair, restJobStatusHandler, 0);
                        retValue = 0;
                        break;
                }
                deviceContext.httpConsumeContent();
            }

            if (mIsDebuggable) {
                deviceContext.log(Log.DEBUG, TAG, "processRestJobStatus : " + mScanJobStatus.toString());
            }

        } catch (Exception ex) {
            if (mIsDebuggable) {
                deviceContext.log(Log.DEBUG, TAG, "failure: " + ex);
            }
        }

        // The fallback replaces any partly parsed object. Its job state becomes the
        // JOB_STATE_CANCELED text when there is no Wi-Fi or Ethernet connection, and otherwise the
        // JOB_STATE_FAILED text. Example: a 404 response while on Wi-Fi returns arg1 9 and
        // jobState Failed.
        if (retValue != 0) {
            mScanJobStatus = new ScanJobStatus();

            if (!NetworkUtilities.isConnectedToWifiOrEthernet(deviceContext.applicationContext)) {
                mScanJobStatus.mJobState = "Canceled";
            } else {
                mScanJobStatus.mJobState = "Failed";
            }
        }

        // The Message has what = returnMessageId, arg1 = retValue, arg2 = 0 and obj =
        // mScanJobStatus, and it has no target handler. obj is non-null on both the success and
        // the fallback paths.
        Message returnMessage = Message.obtain(null,
                returnMessageId, // Message ID,
                retValue, // Status
                0, // Reserved
                mScanJobStatus);

        if (mIsDebuggable) {
            deviceContext.log(Log.VERBOSE, TAG, "XMLEndTagHandler processRestJobStatus END RestScanJobStatusURI " + RestScanJobStatusURI);
        }

        return returnMessage;
    }
}
