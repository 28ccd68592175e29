/*
 * Runs scan jobs against a scanner that speaks a SOAP scan service, building each XML request with
 * XMLElement and sending it through callSOAPServer from SoapBase. refresh passes the scanner's
 * element description to mScanCaps.soapRefresh. startScan caps the requested size with
 * setWidthHeight, sends a CreateScanJobRequest and pulls the JobId out of the reply. getImages
 * then polls with RetrieveImageRequest, splitting each binary DIME reply into JPEG files until the
 * job ends. startScan and cancelScan lock on mSoapScanJob, getImages reads the mJobSettings that
 * startScan stored, and setCancel stops the getImages loop.
 */
package com.hp.sdd.nerdcomm.devcom;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.hp.sdd.nerdcomm.devcom2.ScanConstants;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Scanner implementation for the SOAP protocol; getType reports "SOAP" to callers that pick a
 * scanner type.
 */
public class SoapScanner extends SoapBase implements Scanner {

    private static final String TAG = "SoapScanner";

    /**
     * Fault names searched for as plain substrings in the raw response text to choose error codes.
     */
    private static final String ERROR_NO_IMAGES_AT_CLIENT = "wscn:ClientErrorNoImagesAvailable";
    private static final String ERROR_CLIENT_BUSY = "wscn:ServerErrorNotAcceptingJobs";

    /**
     * Holds the input sources whose names and maximum width and height size every job request.
     */
    ScanCaps mScanCaps;
    /**
     * Helper bound to the same host for status, scanner state and cancel calls; it is also the
     * lock object for startScan and cancelScan.
     */
    SoapScanJob mSoapScanJob;
    /**
     * Settings of the last started job whose reply had a JobId; getImages reads its input source,
     * so a job must be started before images are fetched.
     */
    Bundle mJobSettings = null;
    /**
     * Checked only at the end of each getImages pass and never reset here, so after
     * setCancel(true) every getImages call makes one pass until setCancel(false).
     */
    private boolean mDoCancel = false;
    private boolean mIsDebuggable = false;
    
    public SoapScanner(String host) throws ClientProtocolException, IOException {
        this.mHost = host;
        mScanCaps = new ScanCaps();
        mSoapScanJob = new SoapScanJob(mHost);
        if (mIsDebuggable)
            if (mIsDebuggable)
                Log.d(TAG, "SoapScanner: mHost: " + host);
    }
    
    @Override
    public Vector<ScanCaps.InputSource> getScannerCapabilities() {
        // Returns the field's own Vector, so both size methods see whatever soapRefresh put into
        // mScanCaps.
        return mScanCaps.mInputSources;
    }

    public void setCancel(boolean doCancel) {
        if (mIsDebuggable)
            if (mIsDebuggable)
                Log.d(TAG, " setCancel to " + doCancel);
        this.mDoCancel = doCancel;
    }

    @Override
    public Bundle startScan(Bundle jobSettings) throws ClientProtocolException, IOException {

        // Locking on mSoapScanJob keeps a job start from overlapping a cancel; getImages takes no
        // lock.
        synchronized (mSoapScanJob) {

            Bundle jobInfo = new Bundle();

            // The request is built from a copy whose Width, Height, XStart and YStart are already
            // truncated and capped, so the caller's Bundle keeps its original values.
            String screq = createScanSoapRequest(setWidthHeight(jobSettings));
            Bundle bundleResponse = callSOAPServer(screq, null);
            String response = bundleResponse.getString("response");
            // A null response yields a null job id without parsing.
            String jobId = retrevieJobId(response);
            boolean preview = jobSettings.getBoolean("Preview", false);
            jobInfo.putString("jobid", jobId);
            jobInfo.putBoolean("Preview", preview);
            // JobResult stays 1 only when a JobId was found.
            int error = 1;
            if (jobId == null) {
                // Without a JobId the code comes from the SOAP result's ErrorCode, defaulting to
                // 3, and becomes 2 when the reply names the not-accepting-jobs fault.
                error = bundleResponse.getInt("ErrorCode", 3);
                if (mIsDebuggable)
                    if (mIsDebuggable)
                        Log.w(TAG, "startScan: jobId is null, response : "  + response + " error: " + error);
                if (response != null && response.contains(ERROR_CLIENT_BUSY)) {
                    error = 2;
                }
                jobInfo.putInt("JobResult", error);
            } else {
                // A failed start leaves the previous job's settings in place.
                mJobSettings = jobSettings;
            }

            jobInfo.putInt("JobResult", error);

            return jobInfo;
        }
    }

    @Override
    public Bundle cancelScan(Bundle bundle) throws ClientProtocolException,  IOException {
        synchronized (mSoapScanJob) {
            return mSoapScanJob.cancelScan(bundle);
        }
    }

    @Override
    public String getType() {
        return "SOAP";
    }

    @Override
    public Bundle getImages(Context context, Bundle jobInfo, ScannerCallback callback) throws ClientProtocolException,  IOException {

        // Uses the "jobid" that startScan put in its result Bundle.
        String jobId = jobInfo.getString("jobid");

        String jobStatus =   null;
        String tempPath = null ;

        ArrayList<String> scannedImages = new ArrayList<String>();

        int nthJob = 0;

        boolean isJobCompleted = false;
        int error = 0;

        // A null or empty job id skips polling; the result then has an empty image list and no
        // ErrorCode, because isJobCompleted stays false.
        if (jobId != null && !jobId.equals("")) {

            // The first status read happens before any retrieval; later ones come at the end of
            // each pass.
            jobStatus = mSoapScanJob.getScanJobSatus(context, jobId).getString("JobState");

            do {

                boolean isPreview = jobInfo.getBoolean("Preview", false);
                // Preview output goes to the preview directory; full scans go to a scan directory
                // that is created if needed and given a .nomedia file so Android's media scanner
                // skips it.
                if (isPreview) {
                    tempPath = ScanConstants.TEMP_PREVIEW_FILES_DIRECTORY;
                }
                else {
                    File f = new File(ScanConstants.TEMP_SCAN_DIRECTORY);
                    f.mkdirs();
                    File nomedia = new File(f.getAbsolutePath()+"/.nomedia");

                    if(!nomedia.exists()) {
                        try {
                            // A failure to create the marker is only printed; the scan continues.
                            nomedia.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    tempPath = f.getAbsolutePath();
                }

                String rireq = createRetrieveImage(jobId);
                // The raw reply is written to dime_response in the temp directory, and "binary"
                // tells whether it held image data or a SOAP result.
                Bundle soapResult = callSOAPServer(rireq, tempPath + "/dime_response");
                boolean binary = soapResult.getBoolean("binary");

                if (binary) {
                    String response;
                    String outputFilePath = null;
                    // Each binary reply counts as one page, and the running count goes to the
                    // callback with status -101.
                    nthJob++;
                    callback.statusUpdate(-101, nthJob);
                    response = soapResult.getString("file");
                    outputFilePath = response;

                    DIMEParser dp = new DIMEParser();

                    if (null != outputFilePath) {
                        // The DIME file is split into messages whose data are saved under the same
                        // temp directory.
                        ArrayList<DIMEParser.DIMEmessage> msgs = dp.parseResponse(outputFilePath, null, tempPath);
                        for (int i = 0; i < msgs.size(); i++) {

                            // JPEG parts are renamed to their data path plus the millisecond clock
                            // plus ".jpeg", so parts from different passes get different names;
                            // parts of any other type are deleted.
                            if ("image/jpeg".equals(msgs.get(i).TYPE)) {
                                File f = new File(msgs.get(i).DATA_PATH);
                                File f2 = new File(msgs.get(i).DATA_PATH + System.currentTimeMillis() + ".jpeg");
                                f.renameTo(f2);
                                scannedImages.add(f2.getAbsolutePath());
                            } else {
                                File f = new File(msgs.get(i).DATA_PATH);
                                f.delete();
                            }
                        }
                    }
                } else {
                    // binary == false condition
                    isJobCompleted = true;
                    // A non-binary reply ends the job. The default code 3 is refined from the
                    // reply text: the no-images fault gives 134 and the not-accepting-jobs fault
                    // gives 2.
                    error = soapResult.getInt("ErrorCode", 3);
                    if ( error == 3) {
                        String response = soapResult.getString("response");
                        if (response != null && response.contains(ERROR_NO_IMAGES_AT_CLIENT)) {
                            error = 134;
                        } else if (response != null && response.contains(ERROR_CLIENT_BUSY)) {
                            error = 2;
                        }
                    }
                }

                // The raw reply file is removed after every pass, whether or not it was parsed.
                File f = new File(tempPath + "/dime_response");
                f.delete();

                // Only the ADF can deliver more than one page per job
                String is = getInputSource(mJobSettings).toLowerCase(Locale.US);
                if (!is.equals("adf")) {
                    isJobCompleted = true;
                }
                // Status is re-read only when the loop may go on; the loop repeats while the state
                // is Processing or Pending, the job is not completed and no cancel was set.
                if (!isJobCompleted)
                    jobStatus = mSoapScanJob.getScanJobSatus(context, jobId).getString("JobState");

                if (mIsDebuggable)
                    Log.d(TAG, " getImages: while condition: mDoCancel: " + mDoCancel);

            } while (("Processing".equals(jobStatus)
                    || "Pending".equals(jobStatus))
                    && !isJobCompleted && !mDoCancel);
        }

        // Paths of all saved JPEGs are returned in order of retrieval.
        Bundle jobResult = new Bundle();
        jobResult.putStringArrayList("scannedImages", scannedImages);

        // Pass the error code, only when scanned Image is empty.
        if (scannedImages.size() == 0 && isJobCompleted) {
            jobResult.putInt("ErrorCode", error);
        }
        return jobResult;
    }

    /**
     * Builds the RetrieveImageRequest for one job, typed as int, with the same fixed JobToken text
     * that createScanSoapRequest sends as ScanIdentifier.
     */
    private String createRetrieveImage(String jobid) {

        String nameSpace = "http://tempuri.org/wscn.xsd";
        XMLElement so = new XMLElement("m:RetrieveImageRequest");

        so.addAttribute("xmlns:m", nameSpace);

        so.addChild(new XMLElement("JobId", "", jobid).addAttribute("xsi:type", "xsd:int"));
        so.addChild(new XMLElement("JobToken", "", "86E2BD1D-0269-4C39-87E1-91B6F27DFAC5").addAttribute("xsi:type", "xsd:string"));

        String soapRequest = so.getSoapRequest();

        if (mIsDebuggable)
            Log.d(TAG, "createRetrieveImage: " + soapRequest);
        return soapRequest;
    }

    @Override
    public Bundle getScanJobSatus(Bundle jobParams) {
        // Always returns null; job state is read through mSoapScanJob.getScanJobSatus in
        // getImages.
        return null;
    }

    @Override
    public boolean refresh() throws ClientProtocolException, IOException {

        final String nameSpace = "http://tempuri.org/wscn.xsd";
        final XMLElement so = new XMLElement("GetScannerElements", nameSpace);
        // Sends GetScannerElements and returns whatever soapRefresh makes of the response text.
        final String scannerElements = callSOAPServer(so.getSoapRequest(), null).getString("response");
        return mScanCaps.soapRefresh(scannerElements);
    }

    /**
     * Expects the Bundle from setWidthHeight, where Width and Height are floats and XStart and
     * YStart are ints.
     */
    private String createScanSoapRequest(Bundle jobSettings) {

        XMLElement mediaSides;

        String sco;

        final String nameSpace = "http://tempuri.org/wscn.xsd";
        XMLElement so = new XMLElement("m:CreateScanJobRequest");

        so.addAttribute("xmlns:m", nameSpace);

        so.addChild(new XMLElement("ScanIdentifier")).addAttribute("xsi:type", "xsd:string")
        .setValue("86E2BD1D-0269-4C39-87E1-91B6F27DFAC5");
        XMLElement scanTicket = so.addChild(new XMLElement("ScanTicket", nameSpace)).addAttribute("xsi:type",
        "ScanTicketType");

        XMLElement jobDesc = scanTicket.addChild(new XMLElement("JobDescription", nameSpace)).addAttribute(
                "xsi:type", "JobDescriptionType");
        jobDesc.addChild(new XMLElement("JobOriginatingUserName")).addAttribute("xsi:type", "xsd:string");
        jobDesc.addChild(new XMLElement("JobOriginatingUserName")).addAttribute("xsi:type", "xsd:string");
        jobDesc.addChild(new XMLElement("JobName")).addAttribute("xsi:type", "xsd:string");

        XMLElement docParams = scanTicket.addChild(
        new XMLElement("DocumentParameters", nameSpace)).addAttribute("xsi:type",
        "DocumentParametersType");

        docParams.addChild(new XMLElement("Format", nameSpace)).addAttribute("xsi:type",
        "ScanDocumentFormat").
        setValue("jfif");

        docParams.addChild(new XMLElement("ImagesToTransfer")).addAttribute("xsi:type", "xsd:int")
                .setValue("0");

        XMLElement exposure = docParams.addChild(new XMLElement("Exposure", nameSpace))
                .addAttribute("xsi:type", "ScanExposureType");
        exposure.addChild(new XMLElement("AutoExposure")).addAttribute("xsi:type", "xsd:boolean").
        setValue("false");
        exposure.addChild(new XMLElement("ExposureSettings", nameSpace)).addAttribute("xsi:type",
        "ExposureSettingsOverrideType").addChild(new XMLElement("Contrast"))
        .addAttribute("xsi:type", "xsd:int").
        setValue("0");

        docParams
        .addChild(new XMLElement("ContentType")).addAttribute("xsi:type", "ContentType")
        .setValue("Auto");

        docParams.addChild(new XMLElement("CompressionQualityFactor")).addAttribute("xsi:type", "xsd:int")
        .setValue("0");

        // Input source is "Platen" when unset and "ADF" for any casing of adf; any other value is
        // sent unchanged.
        String is = getInputSource(jobSettings);
        docParams.addChild(new XMLElement("InputSource")).addAttribute("xsi:type", "ScanInputSource").
        setValue(is);

        XMLElement inputSize = docParams.addChild(new XMLElement("InputSize", nameSpace)).addAttribute(
                "xsi:type", "DocumentInputSizeType");

        XMLElement inputMediaSize = inputSize.addChild(new XMLElement("InputMediaSize", nameSpace))
        .addAttribute("xsi:type", "DimensionsType");

        is = is.toLowerCase(Locale.US);
        // Picks the capability entry whose name matches without regard to case. When several
        // match, the last one wins, and when none match, the first is used, so the list must not
        // be empty.
        Vector<ScanCaps.InputSource> iss = getScannerCapabilities();
        ScanCaps.InputSource selectedIs = iss.get(0);
        int i = 0;
        for (i = 0; i < iss.size(); i++) {
            if (is.equals(iss.get(i).mName.toLowerCase(Locale.US))) {
                selectedIs = iss.get(i);
            }
        }

        // The chosen source's maximum size is sent as InputMediaSize and is also the fallback for
        // the scan region size.
        int width = selectedIs.mMaxWidth;
        int height = selectedIs.mMaxHeight;

        inputMediaSize.addChild(new XMLElement("Width")).addAttribute("xsi:type", "xsd:int")
        .setValue(Integer.toString(width));
        inputMediaSize.addChild(new XMLElement("Height")).addAttribute("xsi:type", "xsd:int")
        .setValue(Integer.toString(height));

        mediaSides = docParams.addChild(new XMLElement("MediaSides", nameSpace)).addAttribute("xsi:type",
        "MediaSideOverrideType");
        XMLElement mediaFront = mediaSides.addChild(new XMLElement("MediaFront", nameSpace))
        .addAttribute("xsi:type", "MediaSideOverrideType");

        XMLElement resolution = mediaFront.addChild(new XMLElement("Resolution", nameSpace)).addAttribute(
                "xsi:type", "MediaSideOverrideType");

        Integer xRes = jobSettings.getInt("XResolution", 300);
        Integer yRes = jobSettings.getInt("YResolution", 300);
        boolean preview = jobSettings.getBoolean("Preview", false);
        if (mIsDebuggable)
            Log.d(TAG,  " xRes: " + xRes + " yRes: " + yRes + " preview: " + preview );
        // Preview requests 75 for both resolutions; otherwise XResolution and YResolution default
        // to 300 each.
        if (preview) {
            Integer previewRes = 75;
            resolution.addChild(new XMLElement("Width", "", Integer.toString(previewRes))).
            addAttribute("xsi:type", "xsd:int");
            resolution.addChild(new XMLElement("Height", "", Integer.toString(previewRes))).
            addAttribute("xsi:type", "xsd:int");
        } else {
            resolution.addChild(new XMLElement("Width", "",
                    Integer.toString(jobSettings.getInt("XResolution", 300)))).addAttribute("xsi:type",
            "xsd:int");
            resolution.addChild(new XMLElement("Height", "",
                    Integer.toString(jobSettings.getInt("YResolution", 300)))).addAttribute("xsi:type",
            "xsd:int");
        }

        XMLElement scanRegion = mediaFront.addChild(new XMLElement("ScanRegion", nameSpace))
        .addAttribute("xsi:type", "ScanRegionType");

        // The offsets are read with getInt, which works because setWidthHeight stored them as
        // ints.
        scanRegion.addChild(new XMLElement("ScanRegionXOffset", "", jobSettings.getInt("XStart", 0) + ""))
        .addAttribute("xsi:type", "xsd:int");
        scanRegion.addChild(new XMLElement("ScanRegionYOffset", "", jobSettings.getInt("YStart", 0) + ""))
        .addAttribute("xsi:type", "xsd:int");
        // Height and Width are truncated to ints; for example, 11.0 becomes "11".
        sco = "" + (int) jobSettings.getFloat("Height", height);
        scanRegion.addChild(new XMLElement("ScanRegionHeight", "", sco)).addAttribute("xsi:type",
        "xsd:int");
        sco = "" + (int) jobSettings.getFloat("Width", width);
        scanRegion.addChild(new XMLElement("ScanRegionWidth", "", sco)).addAttribute("xsi:type", "xsd:int");

        mediaFront.addChild(new XMLElement("ColorProcessing", "", getColorCode(jobSettings))).
        addAttribute("xsi:type", "ColorEntryType");

        scanTicket.addChild(new XMLElement("RetrieveImageTimeout", "", "1800"))
        .addAttribute("xsi:type", "xsd:int");

        String soapRequest = so.getSoapRequest();
        if (mIsDebuggable)
            Log.d(TAG, "createScanSoapRequest: " + soapRequest);
        return soapRequest;
    }

    /**
     * Maps ColorSpace to the SOAP name: RGB24 or Color give RGB24, Grayscale8 or Gray give
     * GrayScale8, and any other or missing value gives RGB24.
     */
    private String getColorCode(Bundle jobSettings) {
        String colorCode = jobSettings.getString("ColorSpace");
        String soapColorCode = "RGB24";
        if (mIsDebuggable)
            Log.d(TAG, "getColorCode: colorCode: " + colorCode);
        if ("RGB24".equals(colorCode))
            soapColorCode = "RGB24";
        else if ("Grayscale8".equals(colorCode))
            soapColorCode = "GrayScale8";
        else if ("Color".equals(colorCode))
            soapColorCode = "RGB24";
        else if ("Gray".equals(colorCode))
            soapColorCode = "GrayScale8";

        if (mIsDebuggable)
            Log.d(TAG, "getColorCode: colorCode: " +  colorCode + " soapColorCode: " + soapColorCode);

        return soapColorCode;
    }

    /**
     * Returns "Platen" when InputSource is missing, "ADF" for any casing of adf, and the value as
     * given otherwise, so "platen" stays lowercase.
     */
    private String getInputSource(Bundle jobSettings) {
        String is = jobSettings.getString("InputSource");
        if (is == null) {
            is = "Platen";
        } else {
            if (is.toLowerCase(Locale.US).equals("adf")) {
                is = "ADF";
            }
        }
        return is;
    }

    /**
     * Walks the reply with a namespace-aware pull parser, so a JobId tag with any prefix matches
     * by local name. Text is captured only between a JobId start tag and its end tag, and the last
     * such text wins.
     */
    private String retrevieJobId(String response) {

        //JobId
        if (response == null)
            return null;

        XmlPullParserFactory xppf = null;
        XmlPullParser xpp = null;
        boolean done = false;
        String jobId = null;
        boolean jobIdPresent = false;
        int eventType;
        // On a parse or read error the loop stops, and whatever JobId was captured so far is
        // returned, possibly null.
        try {

            xppf = XmlPullParserFactory.newInstance();
            xppf.setNamespaceAware(true);
            xpp = xppf.newPullParser();
            xpp.setInput(new StringReader(response));

            if (mIsDebuggable)
                Log.d(TAG, "In Pareser Try block");

            done = false;
            eventType = xpp.getEventType();

            if (mIsDebuggable)
                Log.d(TAG, "In Pareser Try block event " + eventType);

            while (!done) {

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                    case XmlPullParser.END_TAG:
                        if (xpp.getName().equals("JobId")) {
                            jobIdPresent = false;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (jobIdPresent) {
                            // Whitespace between the JobId tags also counts as TEXT, so it would
                            // be returned as the id.
                            jobId = xpp.getText();
                        }
                        break;
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("JobId")) {
                            if (mIsDebuggable)
                                Log.d(TAG, "JobId present");
                            jobIdPresent = true;
                        }
                        break;
                    default:
                        if (mIsDebuggable)
                            Log.d(TAG, "Unknown EventType: " + eventType);
                        break;
                }
                eventType = xpp.next();
            }
        } catch (final XmlPullParserException xppe) {
            if (mIsDebuggable)
                Log.d(TAG, "parseDiscoveryTree() " + xppe);
        } catch (final IOException ioe) {
            if (mIsDebuggable)
                Log.d(TAG, "parseDiscoveryTree() " + ioe);
        }
        if (mIsDebuggable)
            Log.d(TAG, "JOB ID = " + jobId);
        return jobId;
    }

    @Override
    public int convertInchToUnits(float value) {
        // Units here are the float value truncated; for example, 8.25 becomes 8 and 11.69 becomes
        // 11.
        return (int) value;
    }

    /**
     * Works on a copy of the job settings and returns it with sizes capped to the matched input
     * source and offsets as ints.
     */
    private Bundle setWidthHeight(Bundle jobSettings) {
        Bundle settings = new Bundle(jobSettings);

        String is = getInputSource(settings);
        is = is.toLowerCase(Locale.US);
        Vector<ScanCaps.InputSource> iss = getScannerCapabilities();
        ScanCaps.InputSource selectedIs = iss.get(0);
        int i = 0;
        for (i = 0; i < iss.size(); i++) {
            if (is.equals(iss.get(i).mName.toLowerCase(Locale.US))) {
                selectedIs = iss.get(i);
            }
        }

        int width, height;
        // ADF jobs and non-preview jobs use the requested size, defaulting to 8.25 by 11.69 and so
        // 8 by 11, each capped at the source maximum. Previews from other sources take the full
        // maximum size.
        if ("Adf".equalsIgnoreCase(is) || jobSettings.getBoolean("Preview", false) == false) {
            int width1 = (int) settings.getFloat("Width", 8.25f);
            int height1 = (int) settings.getFloat("Height", 11.69f);
            width = convertInchToUnits(settings.getFloat("Width", 8.25f));
            if (width > selectedIs.mMaxWidth)
                width = selectedIs.mMaxWidth;
            height = convertInchToUnits(settings.getFloat("Height", 11.69f));
            if (height > selectedIs.mMaxHeight)
                height = selectedIs.mMaxHeight;
            if (mIsDebuggable)
                Log.d(TAG, "SOAP: setWidthHeight width: " + width +
                        " width1: " + width1 + " height: " +  height + " height1: " +  height1);
        } else {
            width = selectedIs.mMaxWidth;
            height = selectedIs.mMaxHeight;
        }

        // Width and Height are stored as floats because createScanSoapRequest reads them with
        // getFloat.
        settings.remove("Width");
        settings.putFloat("Width", width);

        settings.remove("Height");
        settings.putFloat("Height", height);

        // XStart and YStart change from float to int here. createScanSoapRequest reads them with
        // getInt, which would give its default for a float entry.
        int xstart = convertInchToUnits(settings.getFloat("XStart", 0));
        settings.remove("XStart");
        settings.putInt("XStart", xstart);
        int ystart = convertInchToUnits(settings.getFloat("YStart", 0));
        settings.remove("YStart");
        settings.putInt("YStart", ystart);
        return settings;
    }
    
    /**
     * host is only logged. The result holds ErrorCode -105 when the status has its own ErrorCode
     * or a State other than "Idle"; an empty Bundle means ready.
     */
    public Bundle isScannerReady(String host) throws ClientProtocolException,
            IOException {

        Bundle scannerReady = new Bundle();
        int readyState;

        if (mIsDebuggable)
            Log.d(TAG, "isScannerReady: host: " + host + " mHost: " +  mHost);
        Bundle scannerStatus = mSoapScanJob.getScannerStatus();
        int otherIssue = scannerStatus.getInt("ErrorCode", -1);
        if (otherIssue != -1) {
            readyState = -105;
            scannerReady.putInt("ErrorCode",
                    readyState);
        } else {
            String status = scannerStatus.getString("State");
            if (!"Idle".equals(status))
            {
                readyState = -105;
                scannerReady.putInt("ErrorCode",
                        readyState);
            }
        }

        return scannerReady;
    }

    /**
     * Same idle check as the host overload. In addition, an ADF job (any casing) gets ErrorCode
     * -106 when the scanner reports AdfState "false".
     */
    @Override
    public Bundle isScannerReady(Bundle jobSettings) throws ClientProtocolException,
            IOException {

        Bundle scannerReady = new Bundle();
        int readyState;
        Bundle scannerStatus = mSoapScanJob.getScannerStatus();
        int otherIssue = scannerStatus.getInt("ErrorCode",
                -1);
        if (otherIssue != -1) {
            readyState = -105;
            scannerReady.putInt("ErrorCode", readyState);
        } else {
            String status = scannerStatus.getString("State");
            if (!"Idle".equals(status)) {
                readyState = -105;
                scannerReady.putInt("ErrorCode", readyState);
            } else {
                // A missing InputSource skips the ADF check and counts as ready.
                String source = jobSettings.getString("InputSource");
                if ("Adf".equalsIgnoreCase(source)) {
                    String adfStatus = scannerStatus.getString("AdfState");
                    if ("false".equals(adfStatus)) {
                        readyState = -106;
                        scannerReady.putInt("ErrorCode",
                                readyState);
                    }
                }
            }
        }

        return scannerReady;
    }
}
