package com.hp.sdd.nerdcomm.devcom2;

import android.os.Message;
import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Retrieves the eSCL scanner capabilities of a device and keeps them once they have been obtained.
 */
public class ScanESclCap extends LEDMBase {

    private static final String TAG = "ScanCaps";

    private static final int SCAN_COMMAND_GET_SCAN_CAPS = 1;
    /**
     * This is a key for the handler's tag data, not an XML tag name. It holds the input source
     * currently being parsed.
     */
    private static final String STORAGE_TAG___INPUT_SOURCES = "Store_InputSources"; //$NON-NLS-1$
    /**
     * Names of the input sources a scanner can offer.
     */
    public static final String INPUTSOURCE_PLATEN_CAPS = "PlatenInputCaps"; //$NON-NLS-1$
    /**
     * These values match the XML tag names used as InputSource.mName, so they can identify a
     * parsed input source.
     */
    public static final String INPUTSOURCE_ADF_DUPLEX_CAPS = "AdfDuplexInputCaps"; //$NON-NLS-1$
    public static final String INPUTSOURCE_ADF_SIMPLEX_CAPS = "AdfSimplexInputCaps"; //$NON-NLS-1$

    /**
     * relative to the ScannerCapabilities tag
     */
    private static final String XML_TAG__PWG__VERSION = "Version"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__SCANNERCAPABILITIES = "ScannerCapabilities"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__SETTING_PROFILE = "SettingProfile"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__COLOR_MODE = "ColorMode"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__CONTENT_TYPE = "ContentType"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__DOCUMENT_FORMAT = "DocumentFormat"; //$NON-NLS-1$
    private static final String XML_TAG_COLOR_SPACE = "ColorSpace"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__DISCRETE_RESOLUTION = "DiscreteResolution"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__X_RESOLUTION = "XResolution"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__Y_RESOLUTION = "YResolution"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__MAX_OPTICAL_X_RESOLUTION = "MaxOpticalXResolution"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__MAX_OPTICAL_Y_RESOLUTION = "MaxOpticalYResolution"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__MIN_WIDTH = "MinWidth"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__MAX_WIDTH = "MaxWidth"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__MIN_HEIGHT = "MinHeight"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__MAX_HEIGHT = "MaxHeight"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__PLATEN_INPUT_CAPS = "PlatenInputCaps"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__ADF_SIMPLEX_INPUT_CAPS = "AdfSimplexInputCaps"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__ADF_DUPLEX_INPUT_CAPS = "AdfDuplexInputCaps"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__INTENT = "Intent"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__RISKY_LEFT_MARGIN = "RiskyLeftMargin"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__RISKY_RIGHT_MARGIN = "RiskyRightMargin"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__RISKY_TOP_MARGIN = "RiskyTopMargin"; //$NON-NLS-1$
    private static final String XML_TAG__ESCL__RISKY_BOTTOM_MARGIN = "RiskyBottomMargin"; //$NON-NLS-1$
    private static final String XML_TAG_ATTRIBUTE__SETTING_PROFILE__NAME = "name"; //$NON-NLS-1$

    /**
     * Scanner Capabilities
     * <p>
     * Top level holding "Version" and the supported input sources with their capabilities.
     */
    public final static class ScannerCaps {

        /**
         * Content of the Version tag
         */
        public String version = null;

        /**
         * Input sources offered by the scanner
         */
        public Vector<InputSource> mInputSources = new Vector<>();

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append(" version: ").append(version);
            buf.append(" inputSources: ").append(mInputSources.toString());
            return buf.toString();
        }
    }

    public static class InputSource {

        /**
         * Null until the start handler assigns the tag name.
         */
        public String mName = null;

        /**
         * Min, Max capability to modulate the effective input area.
         */
        public Integer mMinWidth = 0;
        /**
         * 0 is the value kept when the device does not report the field.
         */
        public Integer mMaxWidth = 0;
        public Integer mMinHeight = 0;
        public Integer mMaxHeight = 0;

        /**
         * Optical capability to modulate the final scanned output.
         */
        public Integer mMaxOpticalXResolution = 0;
        public Integer mMaxOpticalYResolution = 0;

        /**
         * Zones at the edges of the input area where scanning is risky.
         */
        public Integer mRiskyLeftMargin = 0;
        public Integer mRiskyRightMargin = 0;
        public Integer mRiskyTopMargin = 0;
        public Integer mRiskyBottomMargin = 0;

        /**
         * list of supported intents: Document, Photo, etc.
         */
        public Vector<String> mSupportedIntents = new Vector<>();

        /**
         * Feeder capacity of an ADF
         */
        public Integer mFeederCapacity = 0;

        /**
         * Minimum resolution of an ADF
         */
        public Integer mMinResolution = 0;

        /**
         * Units of the content region of an ADF
         */
        public String mContentRegionUnits = null;

        /**
         * The setting profiles offered by this input source.
         */
        public Vector<SettingProfile> mSettingProfiles = new Vector<>();

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("\n").append(mName); //$NON-NLS-1$
            buf.append("\n").append("  MaxWidth: ").append(mMaxWidth); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append(" MaxHeight: ").append(mMaxHeight); //$NON-NLS-1$
            buf.append(" OpticalXRes: ").append(mMaxOpticalXResolution); //$NON-NLS-1$
            buf.append(" OpticalYRes: ").append(mMaxOpticalYResolution); //$NON-NLS-1$
            buf.append("\n").append("  RiskyLeftMargin: ").append(mRiskyLeftMargin); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append(" RiskyRightMargin: ").append(mRiskyRightMargin); //$NON-NLS-1$
            buf.append(" RiskyTopMargin: ").append(mRiskyTopMargin); //$NON-NLS-1$
            buf.append(" RiskyBottomMargin: ").append(mRiskyBottomMargin); //$NON-NLS-1$
            buf.append("\n").append("  SettingProfiles: ").append(mSettingProfiles.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append("\n").append("  SupportedIntents: ").append(mSupportedIntents.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            return buf.toString();
        }

    }

    /**
     * A setting profile offered by an input source.
     */
    public static class SettingProfile {
        /**
         * Values such as "Grayscale8", "BlackAndWhite1", and "Color"
         */
        public Vector<String> mColorModes = new Vector<>();
        /**
         * Values such as Photo, Text and Auto
         */
        public Vector<String> mContentType = new Vector<>();
        /**
         * Supported mime types
         */
        public Vector<String> mDocumentFormats = new Vector<>();
        /**
         * Discrete resolutions of this profile
         */
        public Vector<DiscreteResolution> mDiscreteResolutions = new Vector<>();
        /**
         * resolution ranges for this setting profile.
         */
        public ResolutionRange mResolutionRange = new ResolutionRange();
        /**
         * such as "sRGB", "YCC", "sGray" or "RGBW"
         */
        public Vector<String> mColorSpaces = new Vector<>();

        /**
         * Color channels for high channel depth color modes
         */
        public CcdChannels mCcdChannels = new CcdChannels();

        /**
         * Binary renderings for the "BlackAndWhite1" color mode
         */
        public BinaryRenderings mBinaryRenderings = new BinaryRenderings();

        /**
         * Value of the name attribute of the SettingProfile tag
         */
        public String mName;

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("  ").append(mName);
            buf.append("\n    ").append("ColorModes: ").append(mColorModes.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append("\n    ").append("ContentType: ").append(mContentType.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append("\n    ").append("DocumentFormats: ").append(mDocumentFormats.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append("\n    ").append("DiscreteResolutions: ").append(mDiscreteResolutions.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append("\n    ").append("ResolutionRange: ").append(mResolutionRange.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append("\n    ").append("ColorSpaces: ").append(mColorSpaces.toString());//$NON-NLS-1$ //$NON-NLS-2$
            buf.append("\n    ").append("CcdChannels: ").append(mCcdChannels.toString());//$NON-NLS-1$ //$NON-NLS-2$
            buf.append("\n    ").append("BinaryRenderings: ").append(mBinaryRenderings.toString());//$NON-NLS-1$ //$NON-NLS-2$
            return buf.toString();
        }
    }

    /**
     * Color channels of the sensor for high channel depth color modes (i.e. 'Grayscale16' or 'Color48').
     */
    public static class CcdChannels {
        /**
         * Channels such as YCC, Red, Green, Blue, Infrared, Black, White, RGBW and Gamma.
         */
        public Vector<String> mColorSpaces = new Vector<>();
        /**
         * The default color channel.
         */
        String ccdDefault;

        @Override
        public String toString() {
            // With no default set and no channels, this prints "Default: nullCcdChannels: []".
            return "Default: " + ccdDefault + // $NON-NLS1$
                    "CcdChannels: " + mColorSpaces.toString(); // $NON-NLS1$
        }
    }

    /**
     * Binary renderings for scanning at a color mode of 'BlackAndWhite1'.
     */
    public static class BinaryRenderings {
        /**
         * "Halftone" = ordered dither; "Threshold" = thresholding; "ErrorDiffusion" = error diffusion
         */
        public Vector<String> mBinaryRenderings = new Vector<>();
        String brDefault;

        @Override
        public String toString() {
            return "Default: " + brDefault + // $NON-NLS1$
                    "BinaryRenderings: " + mBinaryRenderings.toString(); // $NON-NLS1$
        }
    }

    /**
     * Ranges of supported resolutions.
     */
    public static class ResolutionRange {
        /**
         * Ranges for X resolution, Y resolution or both.
         */
        public Vector<ResolutionRangeInfo> mResolutionRangeInfo = new Vector<>();

        @Override
        public String toString() {
            return "ResolutionRange: " + mResolutionRangeInfo.toString(); // $NON-NLS1$
        }

    }

    /**
     * Pre-defined resolution values.
     */
    public static class DiscreteResolution {
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("\n      mXResolution: ").append(mXResolution).//$NON-NLS-1$
                    append(" mYResolution: ").append(mYResolution);//$NON-NLS-1$
            return buf.toString();
        }

        /**
         * Null until the matching XResolution or YResolution tag is seen.
         */
        public Integer mXResolution;
        public Integer mYResolution;

    }

    /**
     * A range of resolutions.
     */
    public static class ResolutionRangeInfo {
        private ResolutionRangeInfo() {
        }

        /**
         * Which resolution the range applies to.
         */
        public String nName = ""; //$NON-NLS1$
        public Integer Min = 0;
        public Integer Max = 0;
        /**
         * defaults to 300
         */
        public Integer Normal = 300;
        /**
         * Interval between the supported resolutions, 1 if not given.
         */
        public Integer Step = 1;

        @Override
        public String toString() {

            StringBuilder buf = new StringBuilder();
            // Fields are joined without separators, so Min 75, Max 600 and the defaults print as
            // "Min: 75Max: 600Normal: 300Step: 1" after nName.
            buf.append(nName).append("Min: ").append(Min).append(""); //$NON-NLS1$ //$NON-NLS-2$
            buf.append("Max: ").append(Max).append(""); //$NON-NLS1$ //$NON-NLS-2$
            buf.append("Normal: ").append(Normal).append(""); //$NON-NLS1$ //$NON-NLS-2$
            buf.append("Step: ").append(Step).append(""); //$NON-NLS1$ //$NON-NLS-2$

            return buf.toString();
        }

    }

    /**
     * Used internally to hold the capabilities
     */
    ScannerCaps scannerCaps = null;
    private RestXMLTagHandler eSclScanCapsHandler;

    /**
     * Package-private, so instances come from within this package. init must succeed before
     * processScanCaps is used.
     */
    ScanESclCap() {
    }

    @Override
    int init(Device deviceContext) {
        int retval = super.init(deviceContext);
        // Handlers are registered only when the base init succeeds. Otherwise eSclScanCapsHandler
        // stays null, and processScanCaps must not be asked to fetch.
        if (retval == 0) {
            // set up the tag handlers for the eSCL capabilities
            // ScannerCapabilities
            eSclScanCapsHandler = new RestXMLTagHandler();
            // ignore this top level tag
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__SCANNERCAPABILITIES, null, null);
            // Version
            eSclScanCapsHandler.setXMLHandler(XML_TAG__PWG__VERSION, null, _esclcaps_versionfield__end);
            // PlatenInputCaps
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__PLATEN_INPUT_CAPS, _esclcaps_subfield__start,
                    _esclcaps_subfield__end);
            // AdfSimplexInputCaps
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__ADF_SIMPLEX_INPUT_CAPS, _esclcaps_subfield__start,
                    _esclcaps_subfield__end);
            // MaxWidth
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__MAX_WIDTH, null, _esclcaps_subfield__end);
            // MaxHeight
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__MAX_HEIGHT, null, _esclcaps_subfield__end);
            // MaxOpticalXResolution
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__MAX_OPTICAL_X_RESOLUTION, null, _esclcaps_subfield__end);
            // MaxOpticalYResolution
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__MAX_OPTICAL_Y_RESOLUTION, null, _esclcaps_subfield__end);
            // Intent
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__INTENT, null, _esclcaps_subfield__end);
            // min width
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__MIN_WIDTH, null, _esclcaps_subfield__end);
            // min height
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__MIN_HEIGHT, null, _esclcaps_subfield__end);
            // left margin
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__RISKY_LEFT_MARGIN, null, _esclcaps_subfield__end);
            // right margin
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__RISKY_RIGHT_MARGIN, null, _esclcaps_subfield__end);
            // top margin
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__RISKY_TOP_MARGIN, null, _esclcaps_subfield__end);
            // bottom margin
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__RISKY_BOTTOM_MARGIN, null, _esclcaps_subfield__end);

            // SettingProfile
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__SETTING_PROFILE, _esclcaps_profile_subfield__start,
                    _esclcaps_profile_subfield__end);
            // stored relative to profile
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__COLOR_MODE, null, _esclcaps_profile_subfield__end);
            // Like ColorMode, these are stored in whichever SettingProfile is currently open and
            // are dropped when none is open.
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__CONTENT_TYPE, null, _esclcaps_profile_subfield__end);
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__DOCUMENT_FORMAT, null, _esclcaps_profile_subfield__end);
            eSclScanCapsHandler.setXMLHandler(XML_TAG_COLOR_SPACE, null, _esclcaps_profile_subfield__end);
            // DiscreteResolutions
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__DISCRETE_RESOLUTION,
                    _esclcaps_discrete_res_subfield__start, _esclcaps_discrete_res_subfield__end);
            // stored relative to the discrete resolution
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__X_RESOLUTION, null,
                    _esclcaps_discrete_res_subfield__end);
            eSclScanCapsHandler.setXMLHandler(XML_TAG__ESCL__Y_RESOLUTION, null,
                    _esclcaps_discrete_res_subfield__end);

        }
        return retval;
    }

    /**
     * Fetches the scanner capabilities from the given URI unless they have already been obtained.
     * 
     * @param scanCmd
     * @param requestParams
     * @param requestID
     * @param eSCLScannerCapsURI
     * @return a message carrying the result code and the capabilities, or null for an unknown command
     */
    @SuppressWarnings("boxing")
    Message processScanCaps(int scanCmd, Object requestParams, final int requestID, String eSCLScannerCapsURI) {
        // the message is created without a target handler
        Message message = null;
        // Logging here and throughout happens only when mIsDebuggable is set.
        if (mIsDebuggable)
            deviceContext.log(Log.DEBUG, TAG, "XMLEndTagHandler processScanCaps eSCLScannerCapsUR " //$NON-NLS-1$
                    + eSCLScannerCapsURI);

        // Any command other than SCAN_COMMAND_GET_SCAN_CAPS returns a null message.
        switch (scanCmd) {
        case SCAN_COMMAND_GET_SCAN_CAPS:
            // Stays 9 unless a 200 response is parsed or cached capabilities already exist. It
            // travels to the caller as arg1 of the message.
            int value = 9;
            // Capabilities are fetched at most once per instance. After scannerCaps is set, later
            // calls reuse it without network access, while a call that ends with it still null
            // leads the next call to try again.
            if (scannerCaps == null) {
                try {
                    Device.HttpRequestResponsePair httpRequResPair =
                            deviceContext.doHttpGet(eSCLScannerCapsURI, null, 0);

                    // With no response, nothing is parsed or consumed, and value stays 9.
                    if (httpRequResPair.response != null) {
                        switch (httpRequResPair.response.getStatusLine().getStatusCode()) {
                        case 200:
                            // The object must be created and stored under the ScannerCapabilities
                            // key before parsing. The Version and input-source end handlers look
                            // it up under that key, and the input-source handler dereferences it
                            // without a null check.
                            ScannerCaps parsedCaps = new ScannerCaps();
                            eSclScanCapsHandler.setTagData(XML_TAG__ESCL__SCANNERCAPABILITIES, parsedCaps);
                            deviceContext.parseXMLResponse(httpRequResPair, eSclScanCapsHandler, 0);
                            // parseXMLResponse catches a failed parse and clears the handler's
                            // data, so the capabilities count only while still stored there; a
                            // failed parse leaves scannerCaps null and value at 9.
                            if (eSclScanCapsHandler.getTagData(XML_TAG__ESCL__SCANNERCAPABILITIES) != null) {
                                scannerCaps = parsedCaps;
                                value = 0;
                            }
                            break;
                        // $CASES-OMITTED$
                        default:
                            break;
                        }
                        // Runs for every received response, not only 200, so the content is
                        // consumed whatever the status. When there is no response this is skipped.
                        deviceContext.httpConsumeContent();
                    }

                    if (mIsDebuggable)
                        deviceContext.log(Log.DEBUG, TAG, "Obtained_ScannerCaps Version: " + scannerCaps.version); //$NON-NLS-1$
                    if (mIsDebuggable)
                        deviceContext.log(Log.DEBUG, TAG,
                                "Obtained_ScannerCaps : " + scannerCaps.mInputSources.toString()); //$NON-NLS-1$
                } catch (Exception e) {
                    if (mIsDebuggable)
                        deviceContext.log(Log.DEBUG, TAG, "failure: " + e); //$NON-NLS-1$
                }
            } else {
                // A cached result always reports 0, whatever the outcome of the fetch that
                // produced it.
                if (mIsDebuggable)
                    deviceContext.log(Log.DEBUG, TAG, "Already have scan caps: " + scannerCaps); //$NON-NLS-1$
                value = 0;
            }
            // arg1 carries value and obj carries scannerCaps, which is null when no capabilities
            // have been obtained. The message has no target handler, so the caller must route it.
            message = Message.obtain(null, requestID, value, 0, scannerCaps);
            break;
        default:
            // harmless
            break;
        }

        return message;
    }

    /**
     * create a discrete resolution
     */
    private RestXMLTagHandler.XMLStartTagHandler _esclcaps_discrete_res_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler sendingtag, RestXMLParser.XMLTagStack root, String uri, String localName,
                Attributes attributes) {

            if (XML_TAG__ESCL__DISCRETE_RESOLUTION.equals(localName)) {
                DiscreteResolution discreteRes = new DiscreteResolution();
                sendingtag.setTagData(XML_TAG__ESCL__DISCRETE_RESOLUTION, discreteRes);
            }

        }
    };

    /**
     * fill in the discrete resolution and add it to the setting profile
     */
    private RestXMLTagHandler.XMLEndTagHandler _esclcaps_discrete_res_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler sendingtag, RestXMLParser.XMLTagStack root, String uri, String localName,
                String data) {

            DiscreteResolution discreteRes =
                    (DiscreteResolution) sendingtag.getTagData(XML_TAG__ESCL__DISCRETE_RESOLUTION);
            SettingProfile settingProfile;

            if (discreteRes != null) {
                if (XML_TAG__ESCL__DISCRETE_RESOLUTION.equals(localName)) {
                    settingProfile = (SettingProfile) sendingtag.getTagData(XML_TAG__ESCL__SETTING_PROFILE);
                    // A DiscreteResolution is expected inside a SettingProfile whose slot is still
                    // filled. That slot is cleared only when the profile's own closing tag is
                    // handled.
                    settingProfile.mDiscreteResolutions.add(discreteRes);
                    // Clearing the slot makes XResolution or YResolution tags outside a
                    // DiscreteResolution be ignored instead of changing an already added entry.
                    sendingtag.setTagData(XML_TAG__ESCL__DISCRETE_RESOLUTION, null);
                } else if (XML_TAG__ESCL__X_RESOLUTION.equals(localName)) {
                    // X and Y may come in either order. One that never appears stays null in the
                    // stored entry.
                    discreteRes.mXResolution = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__Y_RESOLUTION.equals(localName)) {
                    discreteRes.mYResolution = Integer.valueOf(data);
                }
            }

        }

    };

    /**
     * create a setting profile
     */
    private RestXMLTagHandler.XMLStartTagHandler _esclcaps_profile_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler sendingtag, RestXMLParser.XMLTagStack root, String uri, String localName,
                Attributes attributes) {

            // Only the SettingProfile tag is registered with this handler, but the check keeps
            // other tags from creating a profile.
            if (XML_TAG__ESCL__SETTING_PROFILE.equals(localName)) {
                // look for the attribute with name 'name'
                SettingProfile settingProfile = new SettingProfile();

                String name = null;
                // When no attributes are passed, or there is no "name" attribute, mName stays
                // null.
                if (attributes != null) {
                    name = attributes.getValue(XML_TAG_ATTRIBUTE__SETTING_PROFILE__NAME);
                }

                settingProfile.mName = name;

                sendingtag.setTagData(XML_TAG__ESCL__SETTING_PROFILE, settingProfile);
            }
        }
    };

    /**
     * fill in the setting profile and add it to the input source
     */
    private RestXMLTagHandler.XMLEndTagHandler _esclcaps_profile_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler sendingtag, RestXMLParser.XMLTagStack root, String uri, String localName,
                String data) {

            SettingProfile settingProfile = (SettingProfile) sendingtag.getTagData(XML_TAG__ESCL__SETTING_PROFILE);
            InputSource is;

            if (settingProfile != null) {
                if (XML_TAG__ESCL__SETTING_PROFILE.equals(localName)) {
                    is = (InputSource) sendingtag.getTagData(STORAGE_TAG___INPUT_SOURCES);
                    if (is != null) {
                        is.mSettingProfiles.add(settingProfile);
                    }
                    // Clearing the slot makes ColorMode and similar tags after the profile closes
                    // be ignored instead of added to a finished profile.
                    sendingtag.setTagData(XML_TAG__ESCL__SETTING_PROFILE, null);

                } else if (XML_TAG__ESCL__COLOR_MODE.equals(localName)) {
                    // Each tag appends one entry, so repeated values, including duplicates, are
                    // all kept in order.
                    settingProfile.mColorModes.add(data);
                } else if (XML_TAG__ESCL__CONTENT_TYPE.equals(localName)) {
                    settingProfile.mContentType.add(data);
                } else if (XML_TAG__ESCL__DOCUMENT_FORMAT.equals(localName)) {
                    settingProfile.mDocumentFormats.add(data);
                } else if (XML_TAG_COLOR_SPACE.equals(localName)) {
                    settingProfile.mColorSpaces.add(data);
                }
            }

        }
    };

    /**
     * just create an object
     */
    private RestXMLTagHandler.XMLStartTagHandler _esclcaps_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler sendingtag, RestXMLParser.XMLTagStack root, String uri, String localName,
                Attributes attributes) {
            // Only the platen and ADF simplex tags open an input source. They are the only ones
            // registered with this start handler in init.
            if (XML_TAG__ESCL__PLATEN_INPUT_CAPS.equals(localName)
                    || XML_TAG__ESCL__ADF_SIMPLEX_INPUT_CAPS.equals(localName)) {
                if (mIsDebuggable)
                    deviceContext.log(Log.DEBUG, TAG,
                            "XMLStartTagHandler  _esclcaps_subfield__end localName" //$NON-NLS-1$
                                    + localName);
                InputSource is = new InputSource();
                // The name is the XML tag name itself, so it equals one of the INPUTSOURCE_*
                // constants and can be compared with them.
                is.mName = localName;
                // Replaces any input source still held in the slot, so nested input-source tags
                // would lose the outer one.
                sendingtag.setTagData(STORAGE_TAG___INPUT_SOURCES, is);
            }
        }
    };

    /**
     * fill in the object's fields
     */
    private RestXMLTagHandler.XMLEndTagHandler _esclcaps_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler sendingtag, RestXMLParser.XMLTagStack root, String uri,
                String localName, String data) {

            ScannerCaps ss;
            InputSource is = (InputSource) sendingtag.getTagData(STORAGE_TAG___INPUT_SOURCES);
            // Field tags outside an open PlatenInputCaps or AdfSimplexInputCaps find no input
            // source here and are dropped.
            if (is != null) {
                if (XML_TAG__ESCL__PLATEN_INPUT_CAPS.equals(localName)
                        || XML_TAG__ESCL__ADF_SIMPLEX_INPUT_CAPS.equals(localName)) {
                    if (mIsDebuggable)
                        deviceContext.log(Log.DEBUG, TAG,
                                "XMLEndTagHandler  _esclcaps_subfield__end localName" //$NON-NLS-1$
                                        + localName + " data: " + data); //$NON-NLS-1$
                    // Relies on processScanCaps having stored the ScannerCaps under this key
                    // before parsing began.
                    ss = (ScannerCaps) sendingtag.getTagData(XML_TAG__ESCL__SCANNERCAPABILITIES);
                    ss.mInputSources.add(is);
                    // Clearing the slot makes any field tags that arrive after the closing
                    // input-source tag be ignored. It also ensures the next input source starts
                    // from a new object.
                    sendingtag.setTagData(STORAGE_TAG___INPUT_SOURCES, null);
                } else if (XML_TAG__ESCL__MAX_WIDTH.equals(localName)) {
                    // Integer.valueOf throws NumberFormatException for text such as "", "8.5" or
                    // values beyond the int range. A repeated tag overwrites the earlier value, so
                    // the last one wins.
                    is.mMaxWidth = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__MAX_HEIGHT.equals(localName)) {
                    is.mMaxHeight = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__MIN_WIDTH.equals(localName)) {
                    is.mMinWidth = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__MIN_HEIGHT.equals(localName)) {
                    is.mMinHeight = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__MAX_OPTICAL_X_RESOLUTION.equals(localName)) {
                    is.mMaxOpticalXResolution = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__MAX_OPTICAL_Y_RESOLUTION.equals(localName)) {
                    is.mMaxOpticalYResolution = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__RISKY_LEFT_MARGIN.equals(localName)) {
                    is.mRiskyLeftMargin = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__RISKY_RIGHT_MARGIN.equals(localName)) {
                    is.mRiskyRightMargin = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__RISKY_TOP_MARGIN.equals(localName)) {
                    is.mRiskyTopMargin = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__RISKY_BOTTOM_MARGIN.equals(localName)) {
                    is.mRiskyBottomMargin = Integer.valueOf(data);
                } else if (XML_TAG__ESCL__INTENT.equals(localName)) {
                    // Intents accumulate in document order, and duplicates are kept.
                    is.mSupportedIntents.add(data);
                }
            }
        }
    };

    /**
     * record the pwg version
     */
    private RestXMLTagHandler.XMLEndTagHandler _esclcaps_versionfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler sendingtag, RestXMLParser.XMLTagStack root, String uri, String localName,
                String data) {
            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "XMLEndTagHandler localName" + localName + " data: " + data); //$NON-NLS-1$ //$NON-NLS-2$
            ScannerCaps ss;
            ss = (ScannerCaps) sendingtag.getTagData(XML_TAG__ESCL__SCANNERCAPABILITIES);
            // A Version seen without a ScannerCaps stored in the handler is ignored.
            if (ss != null) {
                ss.version = data;
            }
        }
    };

}
