/*
 * Drives eSCL scanning on one device: it finds the scanner's capability, status, job and data
 * resources, decides whether scanning is supported, and then serves scan requests. processResource
 * fills the four resource URIs from a saved bundle or the parsed manifest, then fetches scanner
 * status and accepts only a reported version of at least 2.0. seteSCLRoot and SET_ESCL_ROOT offer
 * another path that builds the URIs from a given root. Static methods queue commands under a fake
 * resource type, and processRequest dispatches them. A scan job runs on a long-running task: it
 * polls status, posts an XML ScanSettings payload through ScanUtilities, then loops in getImages
 * saving pages until the job or feeder state ends it, and reports the result through a
 * ScanDoneCallback. The cancel flag, jobUri, the latest status snapshot and the list of saved
 * images are shared between the request handler and that task.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("FieldCanBeLocal")
public final class ScanEScl extends LEDMBase {

    /**
     * Resource locations used by every command. Capabilities, status and jobs hold the manifest's
     * full URI, while the data URI holds a relative path that getImages appends to each job's
     * location. Scanning counts as supported only when all four are non-empty.
     */
    private String eSCLScannerCapsURI = "";
    private String eSCLScannerStatusURI = "";
    private String eSCLScanJobURI = "";
    private String eSCLScanDataURI = "";
    /**
     * Helpers built in init only when the base init returns 0; until then they stay null.
     */
    public ScanESclCap scanESclCap = null;
    public ScanESclStatus scanESclStatus = null;
    public ScanUtilities mScanUtils = null;

    // B/c we allow for cancel, either from the app or from the hardware side
    // Saving a reference to the running task; mostly to set it interrupted
    private Device.LongRunningTask mScanJob = null;
    /**
     * Preview pages are saved under the preview directory; other pages go into the directory that
     * mScanUtils.makeFile() returns.
     */
    public static String TEMP_SCAN_DIRECTORY = ScanConstants.TEMP_SCAN_DIRECTORY;
    public static String TEMP_PREVIEW_FILES_DIRECTORY = ScanConstants.TEMP_PREVIEW_FILES_DIRECTORY;
    /**
     * Latest status snapshot. processResource, the run-job task and getImages each overwrite it on
     * every status fetch, so it is shared between the request path and the background task.
     */
    ScanESclStatus.ESclStatus eSclStatusJob = null;
    /**
     * Paths of the pages saved by the current job, cleared at the start of each run. The RUN reply
     * and scanDone both receive this same list object, so the reply's list keeps filling after the
     * reply is sent.
     */
    ArrayList<String> scannedImages = new ArrayList<>();
    private static final String TAG = "Scan";

    /**
     * Key this handler is registered under once support is confirmed; every static API queues its
     * request with it.
     */
    private static final String SCAN_RESOURCE_TYPE_FAKE = "devcom:ScanResource";
    /**
     * Request codes for the different commands handled by processRequest
     */
    private static final int
            SCAN_COMMAND_SCAN_SUPPORTED = 0, SCAN_COMMAND_GET_SCAN_CAPS = 1,
            SCAN_COMMAND_RUN_SCAN_JOB = 2, SCAN_COMMAND_GET_SCAN_STATUS = 3,
            SCAN_COMMAND_CANCEL_THE_JOB = 4, SCAN_COMMAND_SET_ESCL_ROOT = 99;

    /**
     * The only type getSupportedResources returns and the only type processResource accepts.
     */
    private static final String ESCL_RESOURCE_TYPE_MANIFEST = "eSCL:eSclManifest";
    /**
     * Manifest resource types, matched without regard to case in processResource.
     */
    private static final String ESCL_SCANNER_CAPABILITIES_RESOURCE_TYPE = "ScannerCapabilities";
    private static final String ESCL_SCANNER_STATUS_RESOURCE_TYPE = "ScannerStatus";
    private static final String ESCL_SCAN_JOBS_RESOURCE_TYPE = "ScanJobs";
    private static final String ESCL_SCAN_DATA_RESOURCE_TYPE = "ScanData";

    protected static final String HTTP = "http://";

    /**
     * Outcome codes, passed as the first argument of scanStatus and the second of scanDone.
     * SCANNER_BUSY also appears in string form as a return value of postTheJob.
     */
    public static final int SCAN_STATUS_INITIATING = -100, SCAN_STATUS_FETCHING = -101,
            SCAN_STATUS_COMPLETED = -102, SCAN_STATUS_CANCELED = -103, SCAN_STATUS_FAILED = -104,
            SCANNER_BUSY = -105, SCANNER_ADF_EMPTY = -106;


    /**
     * Keys for the four URIs in the bundle written by saveInstanceState and read back by
     * processResource.
     */
    private static final String BUNDLE_KEY_eSCLScannerCapsURI = "eSCLScannerCapsURI";
    private static final String BUNDLE_KEY_eSCLScannerStatusURI = "eSCLScannerStatusURI";
    private static final String BUNDLE_KEY_eSCLScanJobURI = "eSCLScanJobURI";
    private static final String BUNDLE_KEY_eSCLScanDataURI = "eSCLScanDataURI";

    /**
     * Namespace specifications that RestXMLWriter receives as the namespace argument of each tag
     * and attribute.
     */
    private static final String XML_SCHEMA_ESCL_PWG =
            "pwg,http://www.pwg.org/schemas/*/sm,";
    private static final String XML_SCHEMA_ESCL_SCAN =
            "scan,http://schemas.hp.com/imaging/escl/*,";
    private static final String XML_SCHEMA_DD =
            "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";

    private static final String XML_TAG__SCAN__SCAN_SETTINGS = "ScanSettings";
    private static final String XML_TAG__PWG__VERSION = "Version";
    private static final String XML_TAG__SCAN__INTENT = "Intent";
    private static final String XML_TAG__PWG__SCANREGIONS = "ScanRegions";
    private static final String XML_TAG_ATTRIBUTE__SCANREGIONS__PWG__MUSTHONOR = "MustHonor";
    private static final String XML_TAG__PWG__SCANREGION = "ScanRegion";
    private static final String XML_TAG__PWG__HEIGHT = "Height";
    private static final String XML_TAG__PWG__WIDTH = "Width";
    private static final String XML_TAG__PWG__XOFFSET = "XOffset";
    private static final String XML_TAG__PWG__YOFFSET = "YOffset";
    private static final String XML_TAG__PWG__CONTENTREGIONUNITS = "ContentRegionUnits";
    /**
     * Units for the Height, Width and offset values that makePayload writes into the scan region.
     */
    private static final String XML_DEFAULT_CONTENTREGIONSUNITS =
            "escl:ThreeHundredthsOfInches";
    private static final String XML_TAG__PWG__INPUTSOURCE = "InputSource";
    private static final String XML_TAG__SCAN__XRESOLUTION = "XResolution";
    private static final String XML_TAG__SCAN__YRESOLUTION = "YResolution";
    private static final String XML_TAG__PWG__DOCUMENTFORMAT = "DocumentFormat";
    private static final String XML_DEFAULT_DOCUMENTFORMAT = "image/jpeg";
    private static final String XML_TAG__SCAN__COLORMODE = "ColorMode";


    /**
     * Static copy of the device debug flag, so the static runScanJob can decide whether to log.
     */
    private static boolean mIsDebuggableS = Device.mIsDebuggableS;
    /**
     * Set by processResource and SET_ESCL_ROOT. Read by saveInstanceState, SCAN_SUPPORTED and
     * SET_ESCL_ROOT.
     */
    boolean mIsScanSupported = false;

    ScanEScl() {    }

    @Override
    String[] getSupportedResources() {
        return new String[] { ESCL_RESOURCE_TYPE_MANIFEST };
    }

    @Override
    int init(Device theDevice) {
        // The scan helpers are created only when the base init succeeds, so a nonzero result
        // leaves every helper null.
        int iResult = super.init(theDevice);

        if (iResult == 0) {

            scanESclCap = new ScanESclCap();
            scanESclCap.init(theDevice);

            scanESclStatus = new ScanESclStatus();
            scanESclStatus.init(theDevice);
            // ESclStatus is an inner class and needs scanESclStatus as its enclosing instance.
            // This gives eSclStatusJob a non-null value before the first status fetch.
            eSclStatusJob = scanESclStatus.new ESclStatus();

            if (mIsDebuggable) {
                deviceContext.log(Log.DEBUG, TAG, " ScanEScl.init:  TEMP_SCAN_DIRECTORY: " + ScanConstants.TEMP_SCAN_DIRECTORY);
            }

            mScanUtils = new ScanUtilities();
            mScanUtils.init(theDevice);
        }

        return iResult;
    }

    @Override
    Bundle saveInstanceState() {
        Bundle resultBundle = null;

        if (mIsScanSupported) {
            if (mIsDebuggable)
                Log.d(TAG, "saveInstanceState: eScl saveInstanceState");
            resultBundle = new Bundle();
            resultBundle.putString(BUNDLE_KEY_eSCLScannerCapsURI, eSCLScannerCapsURI);
            resultBundle.putString(BUNDLE_KEY_eSCLScannerStatusURI, eSCLScannerStatusURI);
            resultBundle.putString(BUNDLE_KEY_eSCLScanJobURI, eSCLScanJobURI);
            resultBundle.putString(BUNDLE_KEY_eSCLScanDataURI, eSCLScanDataURI);
        }
        else {
            if (mIsDebuggable)
                Log.d(TAG, "saveInstanceState: eScl is not supported");
        }

        return resultBundle;
    }

    /**
     * As Scan deals with URIs that are relative to a device rather than absolute URIs, we
     * store those URIs and then use them on demand.
     *
     * @param theResourceType String resource type, expected to be eSCL:eSclManifest
     * @param theDiscoveredResourceUri String reference to the eSCL manifest resource
     * @param mp ManifestParser from resource factory
     * @param bundle  possibly previously save instance bundle
     * @return int 0 if success, otherwise an error code
     */
    @Override
    int processResource(String theResourceType, String theDiscoveredResourceUri, ManifestParser mp, Bundle bundle) {
        // Returns 0 only when all four URIs are known and the status version is at least 2.0. In
        // that case it also registers this handler under the fake scan type.
        int iResult = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;

        // Reset before the check, so a call with any other resource type leaves scanning
        // unsupported and returns the failure code.
        mIsScanSupported = false;
        if (ESCL_RESOURCE_TYPE_MANIFEST.equals(theResourceType)) {
            if (bundle != null) {
                // need to restore
                eSCLScannerCapsURI = bundle.getString(BUNDLE_KEY_eSCLScannerCapsURI);
                eSCLScannerStatusURI = bundle.getString(BUNDLE_KEY_eSCLScannerStatusURI);
                eSCLScanJobURI = bundle.getString(BUNDLE_KEY_eSCLScanJobURI);
                eSCLScanDataURI = bundle.getString(BUNDLE_KEY_eSCLScanDataURI);

                if (mIsDebuggable)
                    Log.v(TAG, "processResource: eScl URIs restored from savedInstanceState: " + eSCLScannerCapsURI);
            }

            else {
                if (mp != null) {
                    if (mIsDebuggable)
                        Log.v(TAG, "processResource: recl URI manifest parser is null: ");

                    // Called once per manifest node. A later node of the same type overwrites an
                    // earlier one, and unrecognised types are ignored.
                    mp.parseManifest(theDiscoveredResourceUri, new ManifestParser.ManifestResourceCallback() {
                        @Override
                        public void resourceNode(boolean isRelativeFull, String resourceType, String relativeURI, String fullURI) {
                            if (resourceType != null) {

                                if (ESCL_SCANNER_CAPABILITIES_RESOURCE_TYPE.equalsIgnoreCase(resourceType))
                                    eSCLScannerCapsURI = fullURI;
                                else if (ESCL_SCANNER_STATUS_RESOURCE_TYPE.equalsIgnoreCase(resourceType))
                                    eSCLScannerStatusURI = fullURI;
                                else if (ESCL_SCAN_JOBS_RESOURCE_TYPE.equalsIgnoreCase(resourceType))
                                    eSCLScanJobURI = fullURI;
                                else if (ESCL_SCAN_DATA_RESOURCE_TYPE.equalsIgnoreCase(resourceType))
                                    eSCLScanDataURI = relativeURI;
                            }
                        }
                    });
                }
            }
            // All four must be present; one empty URI makes scanning unsupported.
            mIsScanSupported = !TextUtils.isEmpty(eSCLScannerCapsURI) &&
                    !TextUtils.isEmpty(eSCLScannerStatusURI) &&
                    !TextUtils.isEmpty(eSCLScanJobURI) &&
                    !TextUtils.isEmpty(eSCLScanDataURI);

            // The status is fetched whether or not the URIs were found. The version it reports
            // decides support.
            Message resMessage = getScanStatus(0, null);
            eSclStatusJob = (ScanESclStatus.ESclStatus) resMessage.obj;

            // When the version cannot be parsed, dVersion stays 0.0 and fails the check below. For
            // example, "2.5" passes and "1.0" is rejected.
            double dVersion = 0.0;
            try {
                dVersion = Double.valueOf(eSclStatusJob.mVersion);
                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "processResource: eSclStatusJob.mVersion parsed: " + eSclStatusJob.mVersion + " dVersion: " + dVersion);
                }


            } catch(NumberFormatException nfe1) {
                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "processResource: eSclStatusJob.mVersion could not be parsed: " + eSclStatusJob.mVersion + "\n");
                }
            } catch (Exception e1) {
                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "processResource: eSclStatusJob.mVersion problem: exception:  " + e1 + "\n");
                }
            }
            if (dVersion < 2.0) {
                if (mIsDebuggable) {
                    deviceContext.log(Log.WARN, TAG, "processResource: eSclStatusJob.mVersion " + eSclStatusJob.mVersion + " < 2.0  ; NOT supported !!!! \n");
                }
                mIsScanSupported = false;
            }
        }

        if (mIsScanSupported) {
            // we can service those remote resources
            if (mIsDebuggable) {
                deviceContext.log(Log.DEBUG, TAG, "eScl URI's:: " + "eSclScannerCapsUri: " + eSCLScannerCapsURI
                        + " eSCLScannerStatusURI: " + eSCLScannerStatusURI + " eSCLScanJobURI: " + eSCLScanJobURI
                        + " eSCLScanDataURI: " + eSCLScanDataURI
                        + " eSCL version: " + eSclStatusJob.mVersion
                );

            }
            // From here on, requests queued under the fake scan type reach this handler.
            deviceContext.addSupportedResource(SCAN_RESOURCE_TYPE_FAKE, this);
            iResult = 0;
        }
        return iResult;
    }

    @Override
    Message processRequest(final int theRequest, final Object theRequestParams, final int theMessageId) {
        Message theReply = null;

        switch (theRequest) {

            case SCAN_COMMAND_SET_ESCL_ROOT: {
                // Builds the URIs from a root path when none are known yet. For example, "eSCL/"
                // becomes "/eSCL", giving "/eSCL/ScannerCapabilities", "/eSCL/ScannerStatus" and
                // "/eSCL/ScanJobs", while the data path is always "/NextDocument". arg1 is 0 on
                // success, 3 for an empty root, and 0 with no change when scanning is already
                // supported.
                String eSCLRoot = (String) theRequestParams;

                if (!mIsScanSupported) {

                    if (!TextUtils.isEmpty(eSCLRoot)) {
                        if (!eSCLRoot.startsWith("/")) {
                            eSCLRoot = "/" + eSCLRoot;
                        }
                        if (eSCLRoot.endsWith("/")) {
                            // Only the last slash is removed, so a root with several trailing
                            // slashes keeps all but one of them.
                            eSCLRoot = eSCLRoot.substring(0,eSCLRoot.lastIndexOf('/'));
                        }
                        eSCLScannerCapsURI = eSCLRoot + "/ScannerCapabilities";
                        eSCLScannerStatusURI = eSCLRoot + "/ScannerStatus";
                        eSCLScanJobURI = eSCLRoot + "/ScanJobs";
                        eSCLScanDataURI = "/NextDocument";
                        theReply = Message.obtain(null, theMessageId, 0, 0, null);
                        mIsScanSupported = true;
                    }
                    else {
                        theReply = Message.obtain(null, theMessageId, 3, 0, null);
                    }
                }
                else {
                    theReply = Message.obtain(null, theMessageId, 0, 0, null);
                }
            } break;

            case SCAN_COMMAND_SCAN_SUPPORTED: {
                // arg1 is 0 when scanning is supported and 1 when it is not.
                if (mIsScanSupported) {
                    theReply = Message.obtain(null, theMessageId, 0, 0, null);
                    if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "Scan Escl supported");
                }
                else {
                    theReply = Message.obtain(null, theMessageId, 1, 0, null);
                    if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "Scan Escl not supported");
                }
            }
            break;

            // -PUBLIC------------------------- SCAN_COMMAND_GET_SCAN_CAPS ----------------

            case SCAN_COMMAND_GET_SCAN_CAPS: {
                // Capability handling lives in ScanESclCap, which reads the stored capabilities
                // URI.
                theReply = scanESclCap.processScanCaps(theRequest, theRequestParams, theMessageId, eSCLScannerCapsURI);
            }
            break;

            // -PUBLIC------------------------- SCAN_COMMAND_CANCEL_THE_JOB ----------------

            case SCAN_COMMAND_CANCEL_THE_JOB: {
                if (mIsDebuggable) {
                    deviceContext.log(Log.ERROR, TAG, "\n\n\n\n!!!!!!!!!!!!!    processRequest SCAN_COMMAND_CANCEL_THE_JOB !!!!!!!!!! jobUri" + jobUri);
                }

                // The flags are raised first, so a running getImages loop or a ScanUtilities
                // transfer can see the cancel before the DELETE goes out.
                cancelJob(true);

                if (NetworkUtilities.isConnectedToWifiOrEthernet(deviceContext.applicationContext)) {
                // jobUri is empty when this instance has not posted a job, or when a new run has
                // just reset it. The first job listed in the device status is then taken instead.
                if (TextUtils.isEmpty(jobUri)) {  // no job URI known yet, so ask the device status for it
                    Message resMessage = getScanStatus(0, null);
                    ScanESclStatus.ESclStatus cancelStatus = (ScanESclStatus.ESclStatus) resMessage.obj;
                    if (cancelStatus != null && !cancelStatus.mJobs.isEmpty()) {
                        jobUri = cancelStatus.mJobs.get(0).mJobUri;
                        if (mIsDebuggable) {
                            deviceContext.log(Log.WARN, TAG, "SCAN_COMMAND_CANCEL_THE_JOB scan state: " + cancelStatus.mState + " " + cancelStatus.mJobs.get(0).mJobState + " jobUri " + jobUri);
                        }
                    } else {
                        if (mIsDebuggable) {
                            deviceContext.log(Log.WARN, TAG, "SCAN_COMMAND_CANCEL_THE_JOB: eSclStatusJob was null, so no status");
                        }
                    }
                }
                    // Issues a DELETE on the job; cancelTheJob does nothing when jobUri is still
                    // empty.
                    cancelTheJob(jobUri);
                } else {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.WARN, TAG, "SCAN_COMMAND_CANCEL_THE_JOB no network connection scan state: " + eSclStatusJob.mState + " " + (eSclStatusJob.mJobs.isEmpty() ? "" : eSclStatusJob.mJobs.get(0).mJobState));
                    }
                }

                if (mScanJob != null) {
                    if (mIsDebuggable)
                        deviceContext.log(Log.DEBUG, TAG, "processRequest cancel job; cancel long running scan task");
                    // Interrupts the long-running task, which also cuts short its status-polling
                    // sleeps.
                    mScanJob.interrupt();
                }

                // Always reports 0, whatever the DELETE returned.
                theReply = Message.obtain(null, theMessageId, 0, 0, Integer.valueOf(0));
            }
            break;

            // -PUBLIC------------------------- SCAN_COMMAND_RUN_SCAN_JOB ----------------

            case SCAN_COMMAND_RUN_SCAN_JOB: {
                // Clearing the list, the job URI and the cancel flag keeps a previous run's pages
                // or cancel from leaking into this job.
                if (this.scannedImages.size() > 0) {    // Clear the last scan image list
                    this.scannedImages.clear();
                }

                jobUri = "";
                cancelJob(false);

                int successfulScan = 0;

                // The job runs on a separate task. The reply below goes out at once with arg1 0
                // and the still-empty image list.
                this.mScanJob = deviceContext.createLongRunningTask(SCAN_RESOURCE_TYPE_FAKE);
                this.mScanJob.run(new Device.LongRunningTaskHandler() {
                    @Override
                    public void runTask(Object taskParams) {
                        // Polls status until the scanner is no longer "Processing", up to 10
                        // fetches, sleeping 500 ms after each fetch but the first: at most 9
                        // sleeps, or 4.5 seconds. After an interrupt the flag is set again, so
                        // later sleeps end at once.
                        int attempts = 0;
                        Message resMessage;
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "SCAN_COMMAND_RUN_SCAN_JOB runTask: Scanning long task starting; eSCLScanJobURI: " + eSCLScanJobURI);
                        }
                        // This is intended to hit the network to refresh the values
                        do {
                            resMessage = getScanStatus(0, null);
                            eSclStatusJob = (ScanESclStatus.ESclStatus) resMessage.obj;

                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "***  SCAN_COMMAND_RUN_SCAN_JOB runTask: deviceHost: " + deviceContext.deviceHost + " ScanStatus: " + eSclStatusJob.mState + " attempts: " + attempts);
                            }
                            if (attempts > 0){
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                    Thread.currentThread().interrupt();
                                }
                            }
                            attempts++;

                        } while (eSclStatusJob.mState.equals("Processing") && attempts < 10); // at most 10 status checks while the scanner is still processing


                        // taskParams is the Pair that a static runScanJob built: the requested
                        // settings, or null, plus the done callback.
                        Pair<ScanSettings, ScanSettings.ScanDoneCallback> myPair = (Pair<ScanSettings, ScanSettings.ScanDoneCallback>) taskParams;

                        ScanSettings userRequestedSettings = myPair.first;
                        ScanSettings.ScanDoneCallback scanInfoCallback = myPair.second;

                        scanInfoCallback.scanStatus(ScanEScl.SCAN_STATUS_INITIATING, 0);

                        ScanSettings settingsToUse;

                        if (myPair.first == null) {
                                /* no settings were presented with the request */
                            if (mIsDebuggable)
                                deviceContext.log(Log.DEBUG, TAG, "processRequest: requestParams are null");
                            // A null settings value means the ScanSettings defaults are used.
                            settingsToUse = new ScanSettings();  // use default
                        } else {
                            settingsToUse = myPair.first;
                        }
                        if (mIsDebuggable)
                            deviceContext.log(Log.DEBUG, TAG, "processRequest: Settings: " + settingsToUse.toString());

                        boolean bOkToScan = true;

                        if (settingsToUse != null) {
                            String binaryImageUri = null;
                            int iScanOutcome = SCAN_STATUS_INITIATING;
                            // For any source other than "Platen", an empty feeder ends the job
                            // before posting and is reported as SCANNER_ADF_EMPTY.
                            if (!settingsToUse.inputSource.equals("Platen")) {
                                // if this is a feeder scan, then we need to
                                // check the status for the ScannerAdfEmpty condition.
                                resMessage = getScanStatus(0, null);
                                eSclStatusJob = (ScanESclStatus.ESclStatus) resMessage.obj;

                                if (eSclStatusJob.mAdfState.equals("ScannerAdfEmpty")) {
                                    iScanOutcome = ScanEScl.SCANNER_ADF_EMPTY;
                                    bOkToScan = false;
                                }
                            }
                            if (bOkToScan) {
                                String xmlPayload = makePayload(settingsToUse);
                                if (mIsDebuggable)
                                    deviceContext.log(Log.DEBUG, TAG, "xmlPayload created: " + xmlPayload + "\n");

                                // This status fetch only refreshes the snapshot and logs it before
                                // the post.
                                resMessage = getScanStatus(0, null);
                                eSclStatusJob = (ScanESclStatus.ESclStatus) resMessage.obj;
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.DEBUG, TAG, " ScanStatus before job post: " + eSclStatusJob.mState);
                                }

                                // The return value is the posted job's location, the string form
                                // of SCANNER_BUSY ("-105"), or empty when the post did not produce
                                // a job, which is reported as failed.
                                binaryImageUri = mScanUtils.postTheJob(xmlPayload, scanInfoCallback, eSCLScanJobURI);
                                Integer busy = Integer.valueOf(SCANNER_BUSY);
                                if (!TextUtils.isEmpty(binaryImageUri)) {

                                    if(binaryImageUri.equals(busy.toString())) {
                                        iScanOutcome = SCANNER_BUSY;
                                    }
                                    else {
                                        // Remembered so a cancel request can send a DELETE to this
                                        // job.
                                        jobUri = binaryImageUri;
                                        try {
                                            // getImages returns a job-state word, which is mapped
                                            // to an outcome code. Any word other than Completed,
                                            // Canceled or ScannerAdfEmpty, and any exception,
                                            // counts as failed.
                                            String scanOutcome = getImages(binaryImageUri, settingsToUse, scanInfoCallback);
                                            if (mIsDebuggable) {
                                                deviceContext.log(Log.WARN, TAG, "ScanEscl: scanner outcome: " + scanOutcome + " Images: " + scannedImages.toString());
                                            }
                                            if (scanOutcome.equals("Completed")) {
                                                iScanOutcome = SCAN_STATUS_COMPLETED;
                                            }
                                            else if (scanOutcome.equals("Canceled")) {
                                                iScanOutcome = SCAN_STATUS_CANCELED;
                                            }
                                            else if (scanOutcome.equals("ScannerAdfEmpty")) {
                                                iScanOutcome = ScanEScl.SCANNER_ADF_EMPTY;
                                            }
                                            else {
                                                iScanOutcome = SCAN_STATUS_FAILED;
                                            }
                                        } catch (Exception e) {
                                            iScanOutcome = SCAN_STATUS_FAILED;
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    iScanOutcome = SCAN_STATUS_FAILED;
                                    if (mIsDebuggable)
                                        deviceContext.log(Log.WARN, TAG, "Scan failed or was cancelled");
                                }
                            }

                            // Both callbacks get the final outcome on every path, including the
                            // ADF-empty path where no job was posted.
                            scanInfoCallback.scanStatus(iScanOutcome, 0);
                            scanInfoCallback.scanDone(scannedImages, iScanOutcome);

                        }
                    }
                }, theRequestParams, new Device.LongRunningTaskCleanup() {

                    @Override
                    public void cleanupTask(Object taskParams) {
                        if (mIsDebuggable)
                            deviceContext.log(Log.DEBUG, TAG, "cleaning up after long task");
                        // Clearing the reference keeps a later cancel from interrupting a task
                        // that has finished.
                        mScanJob = null;
                    }
                });

                // Only the list reference is meaningful here; its pages arrive later and the
                // outcome comes through scanDone.
                theReply = Message.obtain(null, theMessageId, successfulScan, 0, scannedImages);

            }
            break;

            // -PUBLIC------------------------- SCAN_COMMAND_GET_SCAN_STATUS ----------------

            case SCAN_COMMAND_GET_SCAN_STATUS: {
                // Same status path that getScanStatus(int, Object) uses internally.
                theReply = scanESclStatus.processESclStatus(theRequest, theRequestParams, theMessageId, eSCLScannerStatusURI);
            }

            break;

            default:
                break;
        }

        // Unknown requests, and cases that built no reply, get REQUEST_RETURN_CODE__WTF, the value
        // of processResource's failure code.
        if (theReply == null) {
            theReply = Message.obtain(null, theMessageId, Device.REQUEST_RETURN_CODE__WTF, 0, null);
        }

        return theReply;
    }

    private void cancelJob(boolean theCancelValue) {
        // Both flags are needed: getImages and shouldTryToTransferData read mCancelTheJob, while
        // ScanUtilities checks its own flag during the post and transfers.
        mCancelTheJob = theCancelValue;
        mScanUtils.setCancelFlag(theCancelValue);
    }

    /**
     * Set to true by CANCEL and false at the start of each RUN.
     */
    Boolean mCancelTheJob = false;
    /**
     * URI of the job to cancel, set after a successful post or taken from the device status.
     */
    private String jobUri = "";
    @SuppressWarnings("WeakerAccess")
    public String makePayload(ScanSettings settings) {
        RestXMLWriter xmlWriter;
        String xmlPayload = null;

        try {
            RestXMLWriter.XMLAttributes scanRegionAttributes = new RestXMLWriter.XMLAttributes();
            // Marks the region with MustHonor set to true.
            scanRegionAttributes.add(XML_SCHEMA_ESCL_PWG, XML_TAG_ATTRIBUTE__SCANREGIONS__PWG__MUSTHONOR, "true");

            xmlWriter = new RestXMLWriter(deviceContext.deviceXMLNSHandler, XML_SCHEMA_ESCL_SCAN, XML_SCHEMA_ESCL_PWG);

            xmlWriter.writeStartTag(XML_SCHEMA_ESCL_SCAN, XML_TAG__SCAN__SCAN_SETTINGS, null);

            // The fixed version 2.0 matches the lowest status version that processResource
            // accepts.
            xmlWriter.writeTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__VERSION,
                    null, "%s", "2.0");
            xmlWriter.writeTag(XML_SCHEMA_ESCL_SCAN, XML_TAG__SCAN__INTENT,
                    null, "%s", settings.preview ? "Preview" : settings.intentType);
            xmlWriter.writeStartTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__SCANREGIONS, scanRegionAttributes);
            xmlWriter.writeStartTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__SCANREGION, null);

            // The region values are written as given by the settings, in the units named by
            // ContentRegionUnits.
            xmlWriter.writeTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__HEIGHT,
                    null, "%s", "" + settings.height.toString());
            xmlWriter.writeTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__WIDTH,
                    null, "%s", "" + settings.width.toString());
            xmlWriter.writeTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__XOFFSET,
                    null, "%s", "" + settings.xOffset.toString());
            xmlWriter.writeTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__YOFFSET,
                    null, "%s", "" + settings.yOffset.toString());
            xmlWriter.writeTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__CONTENTREGIONUNITS,
                    null, "%s", XML_DEFAULT_CONTENTREGIONSUNITS);
            xmlWriter.writeEndTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__SCANREGION);
            xmlWriter.writeEndTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__SCANREGIONS);
            xmlWriter.writeTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__INPUTSOURCE,
                    null, "%s", settings.inputSource);
            xmlWriter.writeTag(XML_SCHEMA_ESCL_SCAN, XML_TAG__SCAN__XRESOLUTION,
                    null, "%s", settings.xResolution.toString());
            xmlWriter.writeTag(XML_SCHEMA_ESCL_SCAN, XML_TAG__SCAN__YRESOLUTION,
                    null, "%s", settings.yResolution.toString());
            xmlWriter.writeTag(XML_SCHEMA_ESCL_PWG, XML_TAG__PWG__DOCUMENTFORMAT,
                    null, "%s", XML_DEFAULT_DOCUMENTFORMAT);
            xmlWriter.writeTag(XML_SCHEMA_ESCL_SCAN, XML_TAG__SCAN__COLORMODE,
                    null, "%s", settings.colorSpace);
            xmlWriter.writeEndTag(XML_SCHEMA_ESCL_SCAN, XML_TAG__SCAN__SCAN_SETTINGS);

            xmlPayload = xmlWriter.getXMLPayload();

        } catch (IllegalStateException e) {
            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "xmlWriter: IllegalStateException:" + e);
            e.printStackTrace();

        } catch (IllegalArgumentException e) {
            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "xmlWriter: IllegalArgumentException:" + e);
            e.printStackTrace();
        }
        return xmlPayload;
    }

    /**
     * Every internal status read goes through here. Callers cast the reply's obj to ESclStatus and
     * store it as the shared snapshot.
     */
    public Message getScanStatus(int theMessageId, Object theRequestParams) {
        if (mIsDebuggable)
            deviceContext.log(Log.DEBUG, TAG, "--------------------getScanStatus: entry:");

        return scanESclStatus.processESclStatus(SCAN_COMMAND_GET_SCAN_STATUS, theRequestParams, theMessageId, eSCLScannerStatusURI);
    }

    /**
     * Sends an HTTP DELETE to the job URI. It returns true only on a 200 response; an empty URI, a
     * missing response or any other code returns false.
     */
    public boolean cancelTheJob(String jobUri) {
        boolean isCancelled = false;

        if (!TextUtils.isEmpty(jobUri)) {
            Device.HttpRequestResponsePair requestResponsePair = deviceContext.doHttpDelete(jobUri, null, 0);
            if (requestResponsePair.response != null) {
                int statusCode = requestResponsePair.response.getStatusLine().getStatusCode();

                switch (statusCode) {
                    case 200:
                        if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, "cancelTheJob: cancelled:");
                        isCancelled = true;
                        break;
                    default:
                        break;
                }
                if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, "cancelTheJob default :");
            }
        }
        return isCancelled;
    }

    /**
     * Repeats status fetches and page transfers while the scanner reports "Processing". Each saved
     * page is added to scannedImages, and the job's final state is summarised as one word:
     * Completed, Canceled, ScannerAdfEmpty or Aborted.
     */
    public String getImages(String binaryImageUri, ScanSettings settings, ScanSettings.ScanDoneCallback scanInfoCallback) {
        boolean continueLoop = true;
        String scanOutcomeHolder;
        int processNextImage = 0;
        boolean transferFailed = false;
        if (mIsDebuggable)
            deviceContext.log(Log.DEBUG, TAG, "getImages entry: binaryImageUri :" + binaryImageUri);
        // Directory for non-preview pages, fixed once for the whole job.
        File file = mScanUtils.makeFile();

        do {
            Message resMessage = getScanStatus(0,null);
            eSclStatusJob = (ScanESclStatus.ESclStatus) resMessage.obj;
            String scanStatus = eSclStatusJob.mState;

            // With no job listed, or no job state, the loop ends and the outcome below is Aborted
            // or depends on the remaining checks.
            if (eSclStatusJob.mJobs.isEmpty() || TextUtils.isEmpty(eSclStatusJob.mJobs.get(0).mJobState)) {
                if (mIsDebuggable)
                    deviceContext.log(Log.DEBUG, TAG, " eSclStatusJob.mJobs  or eSclStatusJob.mJobs.get(0).mJobState is empty ");
                break;
            }

            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "getImages ScanState :" + scanStatus + " mJobState: " + eSclStatusJob.mJobs.get(0).mJobState +
                        " continueLoop " + continueLoop);

            // Pages are fetched only while no local cancel is set and the first job is neither
            // Aborted nor Canceled; otherwise the loop stops.
            if (!mCancelTheJob
                    && !eSclStatusJob.mJobs.get(0).mJobState.equals("Aborted")
                    && !eSclStatusJob.mJobs.get(0).mJobState.equals("Canceled")
                ) {

                // A platen scan takes one page: once processNextImage reaches 1, the loop ends and
                // the outcome below becomes Completed.
                if ("Platen".equals(settings.inputSource) && processNextImage >= 1) {              // just get one from the platen, and be done
                    break;
                } else if ("Feeder".equals(settings.inputSource)) {                  // process all pages in the feeder (batch mode)
                    // An empty feeder before any page ends the loop at once. After at least one
                    // page this branch only logs, and the isAdfOkay check below then ends the
                    // loop, because "ScannerAdfEmpty" is not an accepted state.
                    if (eSclStatusJob.mAdfState.equals("ScannerAdfEmpty")) {
                        if (processNextImage < 1) {
                            if (mIsDebuggable)
                                deviceContext.log(Log.DEBUG, TAG, "getImages ScanState :" + scanStatus + " Adf State: " + eSclStatusJob.mAdfState);
                            break;      // get out now and don't process this image!
                        } else {
                            // We got at least one, and now we are empty
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "getImages: Adf scan done: pages scanned: " + processNextImage);
                            }
                        }
                    }
                    boolean isAdfOkay = false;

                    // Only Processing and Loaded feeder states allow another transfer. Sources
                    // other than "Platen" and "Feeder" skip these feeder checks entirely.
                    if (eSclStatusJob.mAdfState.equals("ScannerAdfProcessing") ||
                            eSclStatusJob.mAdfState.equals("ScannerAdfLoaded")) {
                        isAdfOkay = true;
                    }
                    if (!isAdfOkay) {
                        if (mIsDebuggable)
                            deviceContext.log(Log.DEBUG, TAG, "getImages Problem: AdfState:" + eSclStatusJob.mAdfState + " Count: " + processNextImage);
                        break;
                    }
                }

                if (shouldTryToTransferData(eSclStatusJob.mJobs.get(0).mJobState)) {
                    // Now that we are scanning, publish how far along
                    scanInfoCallback.scanStatus(SCAN_STATUS_FETCHING, (processNextImage + 1));

                    String saveLocation;
                    if (settings.preview) {
                        // Files are named by the current time in milliseconds.
                        saveLocation = TEMP_PREVIEW_FILES_DIRECTORY + "/" + System.currentTimeMillis() + ".jpg";
                    } else {
                        saveLocation = file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                    }
                    try {
                        // The page is read from the job URI plus the relative data path; for
                        // example, "/eSCL/ScanJobs/7" and "/NextDocument" give
                        // "/eSCL/ScanJobs/7/NextDocument". A positive byte count saves the page,
                        // and a negative count without a cancel ends the loop. Zero without a
                        // cancel lets the loop poll again.
                        int bytesReturned = mScanUtils.saveFile(binaryImageUri + eSCLScanDataURI, saveLocation, settings.inputSource, (processNextImage + 1), scanInfoCallback);
                        if (bytesReturned > 0) {
                            this.scannedImages.add(saveLocation);
                            processNextImage++;
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "getImages: count :" + processNextImage);
                            }
                        } else if (mCancelTheJob) {
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "getImages: cancelled :" + processNextImage);
                            }
                        } else if (bytesReturned < 0) {
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "getImages: failed :" + processNextImage);
                            }
                            break;
                        }

                    } catch (IOException e) {
                        // An IOException on one transfer ends the loop, and the job is reported
                        // as failed.
                        e.printStackTrace();
                        transferFailed = true;
                        break;
                    }
                }
            } else {
                continueLoop = false;               // no more
                if (mIsDebuggable) {
                    deviceContext.log(Log.WARN, TAG, " getImages: CANCEL FROM HOST set; job should already be cancelled !!!!! ");
                }
            }

            // A terminal job state ends the loop even when the scanner still reports Processing.
            if (eSclStatusJob.mJobs.get(0).mJobState.equals("Canceled")
                    || eSclStatusJob.mJobs.get(0).mJobState.equals("Aborted")) {
                continueLoop = false;
            }

        } while (continueLoop && "Processing".equals(eSclStatusJob.mState));

        // Outcome priority: a local cancel wins, then a failed transfer (Aborted), then the job's Completed or Canceled state, then
        // a platen scan that got a page, then an empty feeder on a non-platen scan, and otherwise
        // Aborted. An empty job list is always Aborted.
        if (!eSclStatusJob.mJobs.isEmpty()) {
            if (mCancelTheJob) {
                scanOutcomeHolder = "Canceled";     // cancel gets priority

            } else if (transferFailed) {
                scanOutcomeHolder = "Aborted";
            } else if (eSclStatusJob.mJobs.get(0).mJobState.equals("Completed")) {
                scanOutcomeHolder = "Completed";
            } else if (eSclStatusJob.mJobs.get(0).mJobState.equals("Canceled")) {
                scanOutcomeHolder = "Canceled";
                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "getImages Scan CANCELLED: binaryImageUri :" + binaryImageUri + " Count: " + processNextImage +
                            " jobState: " + eSclStatusJob.mJobs.get(0).mJobState);
                }

            } else if ("Platen".equals(settings.inputSource) && processNextImage >= 1) {    // just get one from the platen, and be done
                scanOutcomeHolder = "Completed";
                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "getImages : platen  1 page & broke  loop pre SCAN_JOB_INFO_STATE_COMPLETED");
                }
            } else if (!"Platen".equals(settings.inputSource) && eSclStatusJob.mAdfState.equals("ScannerAdfEmpty")) {
                // no pages in the feeder
                scanOutcomeHolder = "ScannerAdfEmpty";
            } else {
                scanOutcomeHolder = "Aborted";
                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "getImages PROBLEM: binaryImageUri :" + binaryImageUri + " Count: " + processNextImage +
                            " jobState: " + eSclStatusJob.mJobs.get(0).mJobState);
                }
            }

            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "getImages exit: binaryImageUri :" + binaryImageUri + " Count: " + processNextImage);
        } else {
            scanOutcomeHolder = "Aborted";
            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "getImages exit: no scan job");
        }

        return scanOutcomeHolder;
    }



    /**
     * Transfers are allowed for Processing, Pending or Completed jobs while no local cancel is
     * set. Completed is included so a page finished by the device can still be fetched.
     */
    Boolean shouldTryToTransferData(String theScanJobState) {
        Boolean okToTransfer = false;
        if (mIsDebuggable)
            deviceContext.log(Log.DEBUG, TAG, "shouldTryToTransferData: jobStatus: " + theScanJobState);

        if (
                (   ("Processing".equals(theScanJobState)) ||
                    ("Pending".equals(theScanJobState)) ||
                    ("Completed".equals(theScanJobState))  // when multi-page & it just finished page 1, the job completed
                ) &&
                !mCancelTheJob // user has issued doCancel
            ) {
            okToTransfer = true;
        }

        return okToTransfer;
    }
    /**
     * Only Completed, Canceled and Aborted count as inactive; any other value, null included,
     * counts as active.
     */
    Boolean isScanJobActive(String theScanJobState) {
        boolean isActive = true;
        if ("Completed".equals(theScanJobState) ||
            "Canceled".equals(theScanJobState) ||
            "Aborted".equals(theScanJobState)
                ) {
            isActive = false;
        }

        return isActive;
    }

    // static LEDM API's
    public static void isScanSupported(Device theDevice, int theMessageId, Device.RequestCallback theCallback) {
        if (initialRequestCheck(theDevice, theMessageId, theCallback)) {
            theDevice.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_SCAN_SUPPORTED, null, theMessageId, theCallback);
        }
    }

    public static void getScanCapabilities(Device theDevice, int theMessageId, Device.RequestCallback theCallback) {
        if (initialRequestCheck(theDevice, theMessageId, theCallback)) {
            theDevice.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_GET_SCAN_CAPS, null, theMessageId, theCallback);
        }
    }

    /**
     * Packs the settings and done callback into the Pair that the run-job task unpacks as its
     * parameters.
     */
    public static void runScanJob(Device theDevice, int theMessageId, ScanSettings theScanSettings,
                                  Device.RequestCallback theCallback, ScanSettings.ScanDoneCallback theDoneCallback) {
        if (initialRequestCheck(theDevice, theMessageId, theCallback)) {
            if (mIsDebuggableS) {
                theDevice.log(Log.DEBUG, TAG, "runScanJob: " + theScanSettings.toString());
            }

            Pair<ScanSettings, ScanSettings.ScanDoneCallback> myPair = Pair.create(theScanSettings, theDoneCallback);

            theDevice.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_RUN_SCAN_JOB, myPair, theMessageId, theCallback);
        }
    }

    public static void runScanJob(Device theDevice, int theMessageId, Device.RequestCallback theCallback) {
        if (initialRequestCheck(theDevice, theMessageId, theCallback)) {
            // The scan job reads a settings and done-callback pair: default settings, and a
            // done-callback that takes the progress and outcome without acting on them.
            Pair<ScanSettings, ScanSettings.ScanDoneCallback> myPair = Pair.<ScanSettings, ScanSettings.ScanDoneCallback>create(null,
                    new ScanSettings.ScanDoneCallback() {
                        public void notify(ArrayList<String> scansDownloaded) {
                        }

                        public void scanDone(ArrayList<String> scansDownloaded, int pageCount) {
                        }

                        public void scanStatus(int page, int status) {
                        }
                    });
            theDevice.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_RUN_SCAN_JOB, myPair, theMessageId, theCallback);
        }
    }

    public static void getScanStatus(Device theDevice, int theMessageId, Device.RequestCallback theCallback) {
        if (initialRequestCheck(theDevice, theMessageId, theCallback)) {
            theDevice.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_GET_SCAN_STATUS, null, theMessageId, theCallback);
        }
    }

    public static void doCancel(Device theDevice, int theMessageId, Device.RequestCallback theCallback) {
        if (initialRequestCheck(theDevice, theMessageId, theCallback)) {
            theDevice.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_CANCEL_THE_JOB, null, theMessageId, theCallback);
        }
    }

    public static void seteSCLRoot(Device theDevice, int theMessageId, Device.RequestCallback theCallback, String theESCLRoot) {
        if (initialRequestCheck(theDevice, theMessageId, theCallback)) {
            // Registers the manifest type's default handler under the fake scan type before
            // queueing, so the root request can reach a handler even when processResource never
            // registered one.
            theDevice.addSupportedResource(SCAN_RESOURCE_TYPE_FAKE, theDevice.getDefaultHandler(ESCL_RESOURCE_TYPE_MANIFEST));
            theDevice.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_SET_ESCL_ROOT, theESCLRoot, theMessageId, theCallback);
        }
    }


}
