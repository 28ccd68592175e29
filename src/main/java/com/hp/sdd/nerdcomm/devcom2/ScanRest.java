/*
 * Runs network scans through the device's LEDM REST resources. processResource takes four scanner
 * URIs from the device manifest, or from a saved Bundle, and registers this handler under a
 * synthetic resource type only when all four are present. The static entry points queue numbered
 * commands under that type. processRequest sends them to the capabilities and status helpers, to a
 * cancel path, or to a long-running task. That task checks the feeder, posts an XML job, polls the
 * job, saves each page as a JPEG file and reports progress through a ScanDoneCallback. The running
 * task and the cancel command share the static cancel flag, mJobUri and scannedImages, so the
 * cancel PUT can only be sent once a job poll has stored mJobUri.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Lifecycle as driven by Device: init builds the helper objects, processResource fills the four
 * URIs, and processRequest then uses both; the helpers stay null unless init returns 0, so every
 * command except SCAN_SUPPORTED and unknown ones relies on a successful init.
 */
public class ScanRest extends LEDMBase {

    private static final String TAG = "Scan";

    protected static final String HTTP = "http://";

    // Manifest resource types of the scanner services
    private static final String REST_SCAN_BUFFERINFO_TYPE = "BufferInfo";
    private static final String REST_SCAN_JOBS_RESOURCE_TYPE = "ScanJob";
    private static final String REST_SCANNER_STATUS_RESOURCE_TYPE = "Status";
    private static final String REST_SCANNER_CAPABILITIES_RESOURCE_TYPE = "ScanCaps";
    /**
     * Outcome and progress codes passed as the first argument of scanStatus and scanDone; they are
     * negative, from -100 to -106, and SCANNER_BUSY is also matched in its string form against the
     * value postTheJob returns.
     */
    public static final int SCANNER_BUSY = -105;
    public static final int SCANNER_ADF_EMPTY = -106;
    public static final int SCAN_STATUS_CANCELED = -103;
    public static final int SCAN_STATUS_COMPLETED = -102;
    public static final int SCAN_STATUS_FAILED = -104;
    public static String TEMP_SCAN_DIRECTORY = ScanConstants.TEMP_SCAN_DIRECTORY;
    public static String TEMP_PREVIEW_FILES_DIRECTORY = ScanConstants.TEMP_PREVIEW_FILES_DIRECTORY;
    public static final int SCAN_STATUS_FETCHING = -101;
    public static final int SCAN_STATUS_INITIATING = -100;

    /**
     * Bundle keys written by saveInstanceState and read back by processResource; a key renamed in
     * one place but not the other makes the restored URI come back null, which leaves scan
     * unsupported.
     */
    private static final String BUNDLE_KEY_restScannerCapsURI = "restScannerCapsURI";
    private static final String BUNDLE_KEY_restScannerStatusURI = "restScannerStatusURI";
    private static final String BUNDLE_KEY_restScanJobURI = "restScanJobURI";
    private static final String BUNDLE_KEY_restScanBufferInfoURI = "restScanBufferInfoURI";

    /**
     * Key that ties the static entry points to this handler: processResource registers under it,
     * every queueRequest call names it, and it also names the long-running scan task.
     */
    private static final String SCAN_RESOURCE_TYPE_FAKE = "devcom:ScanResourceRest";
    private static final String REST_RESOURCE_TYPE_MANIFEST = "ledm:hpLedmScanJobManifest";

    /**
     * Command numbers switched on in processRequest and queued by the static methods at the end of
     * the class; any other number gets an empty reply with arg1 0.
     */
    private static final int SCAN_COMMAND_SCAN_SUPPORTED = 0;
    private static final int SCAN_COMMAND_GET_SCAN_CAPS = 1;
    private static final int SCAN_COMMAND_RUN_SCAN_JOB = 2;
    private static final int SCAN_COMMAND_GET_SCAN_STATUS = 3;
    private static final int SCAN_COMMAND_CANCEL_THE_JOB = 4;

    // XML Schemas used by a scan job
    private static final String XML_DEFAULT_FORMAT = "Jpeg";
    /**
     * Fixed values that makePayload writes into every scan payload; nothing in ScanSettings
     * overrides them.
     */
    private static final String XML_DEFAULT_QFACTOR = "15";
    private static final String XML_DEFAULT_GRAYRENDERING = "NTSC";
    private static final String XML_DEFAULT_BRIGHTNESS = "1000";
    private static final String XML_DEFAULT_CONTRAST = "1000";
    /**
     * Namespace prefix and URI pairs handed to RestXMLWriter; the first serves the ScanSettings
     * payload and the second the Job payload sent by cancelTheJob.
     */
    private static final String XML_SCHEMA_REST_SCAN = "scan,http://www.hp.com/schemas/imaging/con/cnx/scan/*,";
    private static final String XML_JOB_SCHEMA = "job,http://www.hp.com/schemas/imaging/con/ledm/jobs/*";

    // XML Tag Names used by a scan job
    private static final String XML_TAG__SCAN__SCAN_SETTINGS = "ScanSettings";
    private static final String XML_TAG__SCAN__XRESOLUTION = "XResolution";
    private static final String XML_TAG__SCAN__YRESOLUTION = "YResolution";
    private static final String XML_TAG__SCAN__XSTART = "XStart";
    private static final String XML_TAG__SCAN__YSTART = "YStart";
    private static final String XML_TAG__SCAN__WIDTH = "Width";
    private static final String XML_TAG__SCAN__HEIGHT = "Height";
    private static final String XML_TAG__SCAN__FORMAT = "Format";
    private static final String XML_TAG__SCAN__COMPRESSIONQFACTOR = "CompressionQFactor";
    private static final String XML_TAG__SCAN__COLORSPACE = "ColorSpace";
    private static final String XML_TAG__SCAN__BITDEPTH = "BitDepth";
    private static final String XML_TAG__SCAN__CONTENTTYPE = "ContentType";
    private static final String XML_TAG__SCAN__INPUTSOURCE = "InputSource";
    private static final String XML_TAG__SCAN__SCANSETTINGSOPTIONS = "ScanSettingsOptions";
    private static final String XML_TAG__SCAN__SCANSETTINGSOPTION = "ScanSettingsOption";
    private static final String XML_TAG__SCAN__GRAYRENDERING = "GrayRendering";
    private static final String XML_TAG__SCAN__BRIGHTNESS = "Brightness";
    private static final String XML_TAG__SCAN__CONTRAST = "Contrast";

    private static final String XML_TAG__SCAN__JOB_STATE = "JobState";
    private static final String XML_TAG__SCAN__JOB = "Job";

    private String restScannerCapsURI = "";       // URI associated with scanner device's capabilities resource
    private String restScannerStatusURI = "";      // URI associated with scanner device's status resource

    private String restScanJobURI = "";           // URI associated with creating scan job
    private String restScanBufferInfoURI = "";    // buffer info URI used when we create a job

    /**
     * Helpers created in init, each bound to the same Device; they stay null until init succeeds.
     */
    public ScanRestCap scanRestCap = null;

    public ScanRestStatus scanRestStatus = null;
    public ScanRestJobStatus scanRestJobStatus = null;
    public ScanUtilities mScanUtils = null;
    /**
     * Last scanner status read; runTask overwrites it with the result of its feeder check.
     */
    ScanRestStatus.RestStatus restStatus = null;

    /**
     * Long-running task of the current scan; it is set when RUN_SCAN_JOB starts and cleared by
     * that task's cleanup, so the cancel command interrupts a task only while this field holds
     * one.
     */
    private Device.LongRunningTask mScanJob = null;
    /**
     * Paths of the JPEG files saved by getPages for the current job; cleared when each job starts
     * and on cancel or failure, and the same list object goes to the caller in the RUN_SCAN_JOB
     * reply and to scanDone.
     */
    ArrayList<String> scannedImages = new ArrayList<String>();

    String mBinaryImageUri = null;
    /**
     * Job URI taken from the latest job-status poll; cancelTheJob PUTs to it, and it is reset to
     * null when each job starts and in cleanup.
     */
    String mJobUri;

    boolean mIsScanSupported = false;

    /**
     * Static so that the static doCancel can raise it; getPages checks it on each poll and
     * RUN_SCAN_JOB lowers it when a new job starts. Being static, it is shared by all ScanRest
     * instances.
     */
    static Boolean cancelTheJobRequested = false;

    /**
     * Callback of the job in progress, taken from the queued Pair inside runTask; the cancel
     * command uses it to report cancellation when there is no network.
     */
    ScanSettings.ScanDoneCallback mScanInfoCallback;

    ScanRest() {
    }

    @Override
    String[] getSupportedResources() {
        return new String[]{REST_RESOURCE_TYPE_MANIFEST};
    }

    @Override
    int init(Device context) {
        // The helpers are built only when the base init returns 0; on any other value they stay
        // null and that value is returned unchanged.
        int result = super.init(context);
        if (result == 0) {
            scanRestCap = new ScanRestCap();
            scanRestCap.init(context);

            scanRestStatus = new ScanRestStatus();
            scanRestStatus.init(context);
            // RestStatus is an inner class of ScanRestStatus, so it needs that instance as its
            // enclosing object.
            restStatus = scanRestStatus.new RestStatus();

            scanRestJobStatus = new ScanRestJobStatus();
            scanRestJobStatus.init(context);
            mScanUtils = new ScanUtilities();
            mScanUtils.init(context);
        }

        return result;
    }

    @Override
    Bundle saveInstanceState() {
        // Saves only the four URIs, under the keys processResource reads back, and returns null
        // when scan was not found supported.
        Bundle saveState = null;

        if (mIsScanSupported) {
            if (mIsDebuggable)
                Log.d(TAG, "saveInstanceState: restScan saveInstanceState");

            saveState = new Bundle();
            saveState.putString(BUNDLE_KEY_restScannerCapsURI, restScannerCapsURI);
            saveState.putString(BUNDLE_KEY_restScannerStatusURI, restScannerStatusURI);
            saveState.putString(BUNDLE_KEY_restScanJobURI, restScanJobURI);
            saveState.putString(BUNDLE_KEY_restScanBufferInfoURI, restScanBufferInfoURI);
        } else {
            if (mIsDebuggable)
                Log.d(TAG, "saveInstanceState: restScan is not supported");
        }
        return saveState;
    }

    @Override
    int processResource(String resourceType, final String resourceURI, ManifestParser manifestParser,
            Bundle savedInstanceState) {
        // Both start out as failure, so any other resource type, or a manifest that lacks one of
        // the URIs, leaves the handler unregistered and returns the failure code.
        int returnCode = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        this.mIsScanSupported = false;

        if (REST_RESOURCE_TYPE_MANIFEST.equals(resourceType)) {
            if (mIsDebuggable)
                Log.v(TAG, "******  processResource: rest (REST_RESOURCE_TYPE_MANIFEST.equals(resourceType) *****  ");

            // A saved Bundle takes precedence over parsing the manifest; a key missing from the
            // Bundle yields null, and the emptiness check below treats that as unsupported.
            if (savedInstanceState != null) {
                restScannerCapsURI = savedInstanceState.getString(BUNDLE_KEY_restScannerCapsURI);
                restScannerStatusURI = savedInstanceState.getString(BUNDLE_KEY_restScannerStatusURI);
                restScanJobURI = savedInstanceState.getString(BUNDLE_KEY_restScanJobURI);
                restScanBufferInfoURI = savedInstanceState.getString(BUNDLE_KEY_restScanBufferInfoURI);
                if (mIsDebuggable)
                    Log.e(TAG, "processResource: rest URI restored from savedInstanceState: " + restScannerCapsURI);
            } else if (manifestParser != null) {
                if (mIsDebuggable)
                    Log.e(TAG, "processResource: rest URI manifest parser is ! null: " + restScannerCapsURI);

                // Each manifest node's type is compared case-insensitively with the four resource
                // types; null and unknown types are ignored, and a later node of the same type
                // overwrites the earlier URI.
                manifestParser.parseManifest(resourceURI, new ManifestParser.ManifestResourceCallback() {
                    @Override
                    public void resourceNode(boolean isChildNode, String resourceType, String relativeURI,
                            String fullURI) {
                        if (resourceType != null) {
                            if (REST_SCANNER_CAPABILITIES_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                restScannerCapsURI = fullURI;
                            } else if (REST_SCANNER_STATUS_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                restScannerStatusURI = fullURI;
                            } else if (REST_SCAN_JOBS_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                restScanJobURI = fullURI;
                            } else if (REST_SCAN_BUFFERINFO_TYPE.equalsIgnoreCase(resourceType)) {
                                restScanBufferInfoURI = fullURI;
                            }
                        }
                    }
                });
            } else {
                if (mIsDebuggable)
                    Log.v(TAG, "processResource: rest URI manifest parser is null ");
            }

            // All four URIs are required. For example, a manifest that lists ScanCaps, Status and
            // ScanJob but no BufferInfo leaves scan unsupported and returns
            // LEDM_HANDLER_PROCESS_RESULT__FAILED.
            this.mIsScanSupported = !TextUtils.isEmpty(restScannerCapsURI)
                    && !TextUtils.isEmpty(restScannerStatusURI) && !TextUtils.isEmpty(restScanJobURI)
                    && !TextUtils.isEmpty(restScanBufferInfoURI);
        }

        if (this.mIsScanSupported) {
            if (mIsDebuggable)
                deviceContext.log(Log.ERROR, TAG, "rest URI's:: restScannerCapsUri: " + restScannerCapsURI
                        + " restScannerStatusURI: " + restScannerStatusURI
                        + " restScanJobURI: " + restScanJobURI
                        + " restBufferInfoURI: " + restScanBufferInfoURI);

            // Registers under the same synthetic type that the static methods pass to
            // queueRequest, then reports success with 0.
            deviceContext.addSupportedResource(SCAN_RESOURCE_TYPE_FAKE, this);
            returnCode = 0;

        } else {
            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "rest URI's::  not all supported");
        }

        return returnCode;
    }

    @Override
    Message processRequest(int command, Object requestParams, int requestID) {

        if (mIsDebuggable)
            deviceContext.log(Log.DEBUG, TAG, "processRequest rests: command " + command);

        Message message;

        switch (command) {

            case SCAN_COMMAND_SCAN_SUPPORTED:
                // The reply's arg1 is 0 when scan is supported and 1 when it is not; no obj is
                // attached.
                if (mIsScanSupported) {
                    message = Message.obtain(null, requestID, 0, 0, null);
                    if (mIsDebuggable)
                        deviceContext.log(Log.DEBUG, TAG, "processRequest ScanRest supported");
                } else {
                    message = Message.obtain(null, requestID, 1, 0, null);
                    if (mIsDebuggable)
                        deviceContext.log(Log.DEBUG, TAG, "processRequest ScanRest Not supported");
                }
                break;
            case SCAN_COMMAND_GET_SCAN_CAPS:
                // Capabilities and status are delegated to their helpers with the URIs found in
                // processResource, and the helper builds the reply Message.
                message = scanRestCap.processScanCaps(command, requestParams, requestID, restScannerCapsURI);
                break;
            case SCAN_COMMAND_GET_SCAN_STATUS:
                //  call the Status here...
                message = scanRestStatus.processRestStatus(command, requestParams, requestID, restScannerStatusURI);
                break;
            case SCAN_COMMAND_CANCEL_THE_JOB: {
                int error = 0;

                if (mIsDebuggable)
                    deviceContext.log(Log.WARN, TAG, "\n\n\n\n!!!!!!!!!!!!!    processRequest SCAN_COMMAND_CANCEL_THE_JOB !!!!!!!!!! jobUri: " + mJobUri);

                // Both cancel flags are raised first, so getPages stops at its next check even
                // when the PUT below is skipped or fails.
                cancelTheJobRequested = true;
                mScanUtils.setCancelFlag(true);

                // invoke cancel of LEDM scan job
                boolean cancelResult = false;
                // With Wi-Fi or Ethernet the device is asked to cancel through cancelTheJob;
                // without it the PUT is skipped and cancellation goes straight to the job's
                // callback with page 0 and the current image list.
                if (NetworkUtilities.isConnectedToWifiOrEthernet(deviceContext.applicationContext)) {
                    cancelResult = cancelTheJob();
                } else {
                    if (mScanInfoCallback != null) {
                        mScanInfoCallback.scanStatus(SCAN_STATUS_CANCELED, 0);
                        mScanInfoCallback.scanDone(scannedImages, SCAN_STATUS_CANCELED);
                    } else {
                        if (mIsDebuggable)
                            deviceContext.log(Log.WARN, TAG, "processRequest SCAN_COMMAND_CANCEL_THE_JOB mScanInfoCallback is null so can't send callback jobUri: " + mJobUri);
                    }
                }

                // invoke cancel of long running scan task
                if (mScanJob != null) {
                    if (mIsDebuggable)
                        deviceContext.log(Log.DEBUG, TAG, "processRequest cancel job; cancel long running scan task: wasCancelled " + cancelResult);
                    // Interrupting the task is a separate step from the device-side cancel; once
                    // cleanup has nulled mScanJob, a cancel only raises the flags.
                    mScanJob.interrupt();

                }
                // The reply always carries error 0, both in arg1 and as a boxed Integer in obj,
                // whatever the cancel outcome.
                message = Message.obtain(null, requestID, error, 0, error);
                break;
            }

            case SCAN_COMMAND_RUN_SCAN_JOB:
                // Per-job state is reset before the task starts: images from the previous job are
                // dropped, mJobUri is cleared so an early cancel cannot target the old job, and
                // both cancel flags are lowered.
                if (scannedImages.size() > 0){
                    scannedImages.clear();
                }

                mJobUri = null;
                cancelTheJobRequested = false;
                mScanUtils.setCancelFlag(false);

                mScanJob = deviceContext.createLongRunningTask(SCAN_RESOURCE_TYPE_FAKE);

                // runTask receives requestParams, the Pair built by runScanJob; cleanupTask resets
                // the per-job fields that cancel relies on.
                mScanJob.run(new Device.LongRunningTaskHandler() {
                    @Override
                    public void runTask(Object taskParams) {
                        int iScanOutcome;
                        String xmlPayload;
                        Message msg;
                        ScanSettings spruceSettings = null;
                        ScanSettings scansettings = null;

                        // Unchecked cast: the params must be the settings-and-callback Pair that
                        // runScanJob queues; the callback is kept in a field so the cancel command
                        // can reach it.
                        Pair<ScanSettings, ScanSettings.ScanDoneCallback> myPair = ((Pair<ScanSettings, ScanSettings.ScanDoneCallback>) taskParams);

                        scansettings = myPair.first;
                        mScanInfoCallback = myPair.second;

                        iScanOutcome = SCAN_STATUS_INITIATING;
                        // INITIATING is reported before any network call, with 0 as the page
                        // argument.
                        mScanInfoCallback.scanStatus(iScanOutcome, 0);

                        // use default settings when none were passed in
                        if (myPair.first == null) {
                            if (mIsDebuggable)
                                deviceContext.log(Log.DEBUG, TAG, "processRequest: requestParams are null");
                            // A null ScanSettings falls back to a default-constructed one, and
                            // that object is also used for the final saveFileList call.
                            spruceSettings = new ScanSettings();
                            scansettings = spruceSettings;

                        } else {
                            scansettings = myPair.first;
                        }

                        boolean ok2scan = true;

                        if (mIsDebuggable)
                            deviceContext.log(Log.DEBUG, TAG, "processRequest: Settings: " + scansettings.toString());

                        if (scansettings != null) {

                            // check and adjust for ADF settings
                            if (!scansettings.inputSource.equals("Platen")) {

                                // check to insure that the ADF is loaded with paper
                                if (mIsDebuggable)
                                    deviceContext.log(Log.DEBUG, TAG, "processRequest (rest) SCAN_COMMAND_RUN_SCAN_JOB getScanStatus");

                                // Any input source other than "Platen" is treated as the feeder.
                                // The scanner status is read first; an "Empty" ADF state sets
                                // SCANNER_ADF_EMPTY and skips posting the job, while a null status
                                // lets the scan go ahead.
                                msg = getScanStatus(0, null);

                                // process results.
                                restStatus = (ScanRestStatus.RestStatus) msg.obj;
                                if (restStatus != null) {
                                    if (mIsDebuggable)
                                        deviceContext.log(Log.DEBUG, TAG, "processRequest (rest) SCAN_COMMAND_RUN_SCAN_JOB scannerState: " + restStatus.mScannerState + " adfState: " + restStatus.mAdfState);

                                    // Check that the ADF has pages loaded
                                    if (restStatus.mAdfState.equals("Empty")) {
                                        iScanOutcome = SCANNER_ADF_EMPTY;
                                        ok2scan = false;
                                    }
                                }

                                // Feeder scans drop any crop: the origin moves to 0,0 and the size
                                // to the full input-source extents, whatever region the caller
                                // set.
                                scansettings.setOffsets(0, 0);
                                // set width and height to the input source extents
                                scansettings.setExtents(scansettings.inputSourceWidth, scansettings.inputSourceHeight);

                                if (mIsDebuggable)
                                    deviceContext.log(Log.ERROR, TAG, "Restscan: Adf scan:  (adjust to max extents)" + scansettings.toString());
                            } else {
                                if (mIsDebuggable)
                                    deviceContext.log(Log.DEBUG, TAG, "processRequest (rest) Platen Scan.");

                            }
                        }

                        if (ok2scan) {

                            // The payload is built from the adjusted settings, so for feeder scans
                            // the device receives the full extents set above.
                            xmlPayload = makePayload(scansettings);

                            if (mIsDebuggable)
                                deviceContext.log(Log.DEBUG, TAG, "xmlPayload (rest) created: " + xmlPayload + "\n");

                            // postTheJob's result decides the path: a non-empty job URI leads to
                            // getPages, the string "-105" (SCANNER_BUSY) is reported as busy, and
                            // a null or empty value maps to SCAN_STATUS_FAILED.
                            String jobUri = mScanUtils.postTheJob(xmlPayload, mScanInfoCallback, restScanJobURI);

                            if (!TextUtils.isEmpty(jobUri)) {
                                if (jobUri.equals(Integer.toString(SCANNER_BUSY))) {   // SCANNER_BUSY
                                    iScanOutcome = SCANNER_BUSY;
                                } else {

                                    // The return value of getPages becomes the final outcome
                                    // reported below.
                                    iScanOutcome = getPages(jobUri, scansettings, mScanInfoCallback);
                                }
                            } else {
                                iScanOutcome = SCAN_STATUS_FAILED;  // Scan failed
                            }
                        }

                        if (mIsDebuggable)
                            deviceContext.log(Log.DEBUG, TAG, "ScanRest:processRequest: Ready to send scan outcome to calling app: iScanOutcome: " + iScanOutcome);

                        // The final outcome is sent twice, as a status with page 0 and through
                        // scanDone with the saved paths; after SCANNER_ADF_EMPTY, SCANNER_BUSY or
                        // a failed post the list is empty, because it was cleared when the job
                        // began.
                        if (mScanInfoCallback != null) {
                            mScanInfoCallback.scanStatus(iScanOutcome, 0);
                            mScanInfoCallback.scanDone(scannedImages, iScanOutcome);
                        }

                        // The path list is then stored under the preference key named by the
                        // settings.
                        mScanUtils.saveFileList(deviceContext.applicationContext, scannedImages, scansettings.sharedPrefImages);
                    }   // end runTask()
                }, requestParams, new Device.LongRunningTaskCleanup() {
                    @Override
                    public void cleanupTask(Object taskParams) {
                        if (mIsDebuggable)
                            deviceContext.log(Log.DEBUG, TAG, "cleaning up after long task");

                        // Clearing these fields ends the period in which a cancel can PUT to the
                        // job, interrupt the task or call back.
                        mJobUri = null;
                        mScanJob = null;        // delete it because we are done with it.
                        mScanInfoCallback = null;
                    }
                });
                // obj is the scannedImages field itself, so it holds whatever paths the task has
                // added by the time the caller reads it.
                message = Message.obtain(null, requestID, 0, 0, scannedImages);

                break;

            default:
                message = Message.obtain(null, requestID, 0, 0, null);
                break;
        }
        return message;
    }

    /**
     * Serialises settings into the ScanSettings XML posted to the scan-job URI: resolutions,
     * origin and extents come from the settings, and format, quality, rendering, brightness and
     * contrast come from the fixed defaults. Returns null if the writer throws
     * IllegalStateException or IllegalArgumentException.
     */
    public String makePayload(ScanSettings scanSettings) {

        String xmlPayload = null;
        try {
            RestXMLWriter xmlWriter = new RestXMLWriter(deviceContext.deviceXMLNSHandler, XML_SCHEMA_REST_SCAN);
            xmlWriter.writeStartTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__SCAN_SETTINGS, null);

            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__XRESOLUTION, null, "%s", scanSettings.xResolution.toString());
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__YRESOLUTION, null, "%s", scanSettings.yResolution.toString());
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__XSTART, null, "%s", scanSettings.xOffset.toString());
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__YSTART, null, "%s", scanSettings.yOffset.toString());
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__WIDTH, null, "%s", scanSettings.width.toString());
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__HEIGHT, null, "%s", scanSettings.height.toString());
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__FORMAT, null, "%s", XML_DEFAULT_FORMAT);
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__COMPRESSIONQFACTOR, null, "%s", XML_DEFAULT_QFACTOR);

            // Only "RGB24" maps to "Color"; any other colour space, null included, is sent as
            // "Gray", and the bit depth is always 8.
            String colorSpace = "Gray";
            String bitDepth = "8";

            if ("RGB24".equals(scanSettings.colorSpace)) {
                colorSpace = "Color";
            }
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__COLORSPACE, null, "%s", colorSpace);
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__BITDEPTH, null, "%s", bitDepth);

            String inputSource = scanSettings.inputSource;
            // The settings call the feeder "Feeder" while the payload uses "Adf"; "Platen" and any
            // other value pass through unchanged.
            if (inputSource.equals("Feeder")) {
                inputSource = "Adf";
            }

            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__INPUTSOURCE, null, "%s", inputSource);
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__CONTENTTYPE, null, "%s", "Document");
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__GRAYRENDERING, null, "%s", XML_DEFAULT_GRAYRENDERING);
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__BRIGHTNESS, null, "%s", XML_DEFAULT_BRIGHTNESS);
            xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__CONTRAST, null, "%s", XML_DEFAULT_CONTRAST);

            // Preview jobs add a ScanSettingsOptions element that holds a single "Preview" option.
            if (scanSettings.preview) {

                xmlWriter.writeStartTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__SCANSETTINGSOPTIONS, null);
                xmlWriter.writeTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__SCANSETTINGSOPTION, null, "%s", "Preview");
                xmlWriter.writeEndTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__SCANSETTINGSOPTIONS);
            }
            xmlWriter.writeEndTag(XML_SCHEMA_REST_SCAN, XML_TAG__SCAN__SCAN_SETTINGS);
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
     * Asks the device to cancel by sending a Job document with JobState "Canceled" in an HTTP PUT
     * to mJobUri. Nothing is sent while mJobUri is null or empty, that is, before a job poll has
     * stored it.
     */
    public boolean cancelTheJob() {

        boolean retval = false;

        if (TextUtils.isEmpty(mJobUri)) {
            if (mIsDebuggable)
                deviceContext.log(Log.ERROR, TAG, "\n\n\n\n!!!!!!!!!!!!!  cancelTheJob  jobUri is empty!!  " + mJobUri);
        } else {

            // make payload
            RestXMLWriter xmlWriter = new RestXMLWriter(deviceContext.deviceXMLNSHandler, XML_JOB_SCHEMA);
            xmlWriter.writeStartTag(XML_JOB_SCHEMA, XML_TAG__SCAN__JOB, null);

            xmlWriter.writeTag(XML_JOB_SCHEMA, XML_TAG__SCAN__JOB_STATE, null, "%s", "Canceled");

            xmlWriter.writeEndTag(XML_JOB_SCHEMA, XML_TAG__SCAN__JOB);
            String payload = xmlWriter.getXMLPayload();
            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "cancelTheJob: payload: " + payload);

            Device.HttpRequestResponsePair requestResponsePair = null;
            try {
                requestResponsePair = deviceContext.doHttpPut(mJobUri, null,
                        "text/xml", payload, 0);

                // A null response is skipped, and 200 and every other status code are only logged;
                // any exception from the PUT is caught and logged.
                if (requestResponsePair.response != null) {
                    int scanPostStatusCode = requestResponsePair.response.getStatusLine().getStatusCode();

                    switch (scanPostStatusCode) {

                        case HttpURLConnection.HTTP_OK:
                            if (mIsDebuggable)
                                deviceContext.log(Log.DEBUG, TAG, "cancelTheJob: Cancel response OK: " + scanPostStatusCode);
                            break;

                        default:
                            if (mIsDebuggable)
                                deviceContext.log(Log.DEBUG, TAG, "cancelTheJob: Cancel response not SC_OK: " + scanPostStatusCode);
                            break;
                    }
                }
            } catch (Exception e) {

                if (mIsDebuggable)
                    deviceContext.log(Log.ERROR, TAG, "ScanRest: cancelTheJob Exception" + e);
            }
        }
        return retval;
    }

    /**
     * Polls jobUrl, downloads each page the device marks ReadyToUpload, and turns the last job
     * state into an outcome code. For a two-page job: the page state passes through PreparingScan,
     * page 1 is saved and the second poll says Processing, page 2 is saved, then the second poll
     * reports Completed, and SCAN_STATUS_COMPLETED is returned with two paths in scannedImages.
     */
    public int getPages(String jobUrl, ScanSettings scanSettings, ScanSettings.ScanDoneCallback callback) {

        int pageCount = 0;
        String tempPath = null;
        File tempdir = null;
        int iScanOutcome = SCAN_STATUS_INITIATING;

        // make the folder we will store the scan files in.
        tempdir = mScanUtils.makeFile();

        ScanRestJobStatus.ScanJobStatus scanJobStatus;

        while (true) {
            // poll the job status
            Message msg = scanRestJobStatus.processRestJobStatus(0, null, 0, jobUrl);
            scanJobStatus = (ScanRestJobStatus.ScanJobStatus) msg.obj;

            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "REST SCAN METADATA: " + scanJobStatus.toString());

            // Each poll refreshes mJobUri, so cancelTheJob targets the job URI the device last
            // reported.
            mJobUri = scanJobStatus.mJobUri;

            // While the page is still being prepared the loop polls again straight away; a raised
            // cancel skips that wait, so the flag is acted on further down.
            if (cancelTheJobRequested) {
                if (mIsDebuggable)
                    deviceContext.log(Log.WARN, TAG, "rest scan: getPages - cancelled requested while waiting for page to be ready to upload");
            } else if (scanJobStatus.mScanJobPrePageState.equals("PreparingScan")
                    || scanJobStatus.mScanJobPrePageState.equals("Processing")) {
                // keep polling while the page is still being prepared
                continue;
            }

            // Check that the job is still running and has a page to load
            if (scanJobStatus.mScanJobPrePageState.equals("ReadyToUpload")) {
                if (!cancelTheJobRequested) {
                    if (mIsDebuggable)
                        deviceContext.log(Log.DEBUG, TAG, "REST SCAN METADATA after loop: " + scanJobStatus.toString());

                    // Set status to fetching
                    callback.scanStatus(SCAN_STATUS_FETCHING, pageCount + 1);

                    // Create the file name
                    if (scanSettings.preview) {
                        // Each file is named with the current time in milliseconds plus ".jpg".
                        tempPath = TEMP_PREVIEW_FILES_DIRECTORY + "/" + System.currentTimeMillis() + ".jpg";
                    } else {
                        tempPath = tempdir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                    }

                    // Save the file
                    try {
                        // A page is listed and counted only when more than 0 bytes were received;
                        // an empty download is neither listed nor counted, and the loop moves on
                        // to the next poll.
                        long receivedLength = mScanUtils.saveFile(scanJobStatus.mScanJobBinaryUri, tempPath, scanSettings.inputSource, pageCount + 1, callback);

                        if (receivedLength > 0) {

                            // keep track of each saved image
                            scannedImages.add(tempPath);
                            if (mIsDebuggable)
                                deviceContext.log(Log.DEBUG, TAG, "getPages: transfered page :" + pageCount);
                            pageCount++;
                        }

                    } catch (IOException e) {
                        if (mIsDebuggable)
                            deviceContext.log(Log.ERROR, TAG, "ScanRest:getPages IOException" + e);
                        e.printStackTrace();
                        // An I/O error marks the job failed, asks the device to cancel and leaves
                        // the loop; the outcome then stays failed unless that iteration's first
                        // poll had already reported Completed.
                        iScanOutcome = SCAN_STATUS_FAILED;
                        cancelTheJob();
                        break;
                    }
                }
            }
            // Once the flag is seen, the cancel PUT is sent from inside the loop, after any page
            // transfer that started before the flag was raised.
            if (cancelTheJobRequested) {
                // cancel the job.
                cancelTheJob();
                if (mIsDebuggable)
                    deviceContext.log(Log.WARN, TAG, "rest scan: getPages - cancelled requested during/after page transfer ");
            }

            // Process the next job poll
            Message jobMsg = scanRestJobStatus.processRestJobStatus(0, null, 0, jobUrl);
            scanJobStatus = (ScanRestJobStatus.ScanJobStatus) jobMsg.obj;

            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "REST SCAN METADATA: " + scanJobStatus.toString());

            if (cancelTheJobRequested || !scanJobStatus.mJobState.equals("Processing")) {
                break;
            }
        }

        // Outcome precedence: Completed wins, then an I/O failure, then a "Canceled" state or a
        // raised flag, and any other final state counts as failed. Every outcome except Completed
        // clears scannedImages, so a partly scanned job reports no files.
        if (scanJobStatus.mJobState.equals("Completed")) {
            iScanOutcome = SCAN_STATUS_COMPLETED;
        } else if (SCAN_STATUS_FAILED == iScanOutcome) {
            if (mIsDebuggable)
                deviceContext.log(Log.ERROR, TAG, "ScanRest: Scan Failed. ");
            scannedImages.clear();

        } else {

            if (scanJobStatus.mJobState.equals("Canceled") || cancelTheJobRequested) {
                iScanOutcome = SCAN_STATUS_CANCELED;
                scannedImages.clear();
                if (mIsDebuggable)
                    deviceContext.log(Log.WARN, TAG, "rest scan: Scan cancelled: iScanOutcome " + iScanOutcome);

            } else {
                iScanOutcome = SCAN_STATUS_FAILED;
                scannedImages.clear();
            }
        }

        if (mIsDebuggable)
            deviceContext.log(Log.WARN, TAG, "rest scan: end  iScanOutcome " + iScanOutcome);
        return iScanOutcome;
    }


    /**
     * Calls the status helper directly instead of queueing a command, and returns its reply
     * Message; runTask's feeder check reads msg.obj as a ScanRestStatus.RestStatus.
     */
    public Message getScanStatus(int requestId, Object requestParams) {
        if (mIsDebuggable)
            deviceContext.log(Log.DEBUG, TAG, "--------------------getScanStatus: entry:");

        return scanRestStatus.processRestStatus(SCAN_COMMAND_GET_SCAN_STATUS, requestParams, requestId, restScannerStatusURI);
    }

    /**
     * Static entry points: each one runs initialRequestCheck and, when it passes, queues its
     * command under the synthetic type with the caller's request ID and callback.
     */
    static public void isScanSupported(Device context, int requestID,
            Device.RequestCallback requestCallback) {
        if (initialRequestCheck(context, requestID, requestCallback))
            context.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_SCAN_SUPPORTED, null, requestID, requestCallback);
    }

    static public void getScanCapabilities(Device context, int requestID,
            Device.RequestCallback requestCallback) {
        if (initialRequestCheck(context, requestID, requestCallback))
            context.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_GET_SCAN_CAPS, null, requestID, requestCallback);
    }

    static public void runScanJob(Device context, int requestID,
            ScanSettings scanSettings, Device.RequestCallback requestCallback, ScanSettings.ScanDoneCallback scanInfoCallback) {


        if (initialRequestCheck(context, requestID, requestCallback)) {

            if (mIsDebuggableS) {
                context.log(Log.DEBUG, TAG, "runScanJob: " + scanSettings.toString());
            }
            // Settings and callback travel together as the task parameters, settings first and
            // callback second, the order in which runTask unpacks them.
            Pair<ScanSettings, ScanSettings.ScanDoneCallback> myPair =
                    Pair.<ScanSettings, ScanSettings.ScanDoneCallback>create(scanSettings, scanInfoCallback);
            context.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_RUN_SCAN_JOB, myPair, requestID, requestCallback);
        }
    }

    static public void getScanStatus(Device context, int requestID,
            Device.RequestCallback requestCallback) {

        if (initialRequestCheck(context, requestID, requestCallback)) {
            context.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_GET_SCAN_STATUS, null, requestID, requestCallback);
        }
    }

    static public void doCancel(Device context, int requestID,
            Device.RequestCallback requestCallback) {

        if (mIsDebuggableS)
            context.log(Log.WARN, TAG, " doCancel entered");

        if (initialRequestCheck(context, requestID, requestCallback)) {
            if (mIsDebuggableS)
                context.log(Log.WARN, TAG, " doCancel before queue request");
        }

        // The flag is raised here, before the command is queued, so getPages can act on the cancel
        // at its next check without waiting for processRequest; the command is queued whatever
        // initialRequestCheck returned.
        cancelTheJobRequested = true;

        context.queueRequest(SCAN_RESOURCE_TYPE_FAKE, SCAN_COMMAND_CANCEL_THE_JOB, null, requestID, requestCallback);
    }
}
