/*
 * Fetches a scanner's capabilities over HTTP once, parses the XML reply into a ScannerCaps tree,
 * and caches it for later requests. init registers start and end callbacks per XML tag on one
 * RestXMLTagHandler. processScanCaps seeds the root ScannerCaps in that handler's tag-data store,
 * runs the parse, and wraps the result in an Android Message. During the parse the callbacks share
 * state only through that store: one slot holds the open input source and another the open
 * discrete resolution, and each object is attached to its parent when its own end tag arrives.
 * init must return 0 before processScanCaps is used, because the handler is only built there.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Message;
import android.util.Log;

import java.util.Vector;

import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;

public class ScanRestCap extends LEDMBase {

    private static final String TAG = "ScanCaps";
    /**
     * A storage key, not an XML tag name; it holds the InputSource that is open between a Platen
     * or Adf start tag and its end tag.
     */
    private static final String STORAGE_TAG___INPUT_SOURCES = "Store_InputSources";
    public static final String INPUTSOURCE_ADF_SIMPLEX_CAPS = "Adf";
    public static final String INPUTSOURCE_PLATEN_CAPS = "Platen";
    private static final String XML_TAG__REST__SCANNERCAPABILITIES = "ScannerCapabilities";
    /**
     * The Platen and Adf tag names reuse the input-source constants, so a parsed InputSource.mName
     * is always one of those two values.
     */
    private static final String XML_TAG__SCAN__PLATEN = INPUTSOURCE_PLATEN_CAPS;
    private static final String XML_TAG__SCAN__FEEDER = INPUTSOURCE_ADF_SIMPLEX_CAPS;
    private static final String XML_TAG__SCAN__MAX_WIDTH = "MaxWidth";
    private static final String XML_TAG__SCAN__MAX_HEIGHT = "MaxHeight";
    private static final String XML_TAG__SCAN__MAX_OPTICAL_X_RESOLUTION = "MaxOpticalXResolution";
    private static final String XML_TAG__SCAN__MAX_OPTICAL_Y_RESOLUTION = "MaxOpticalYResolution";
    private static final String XML_TAG__SCAN__RISKY_TOP_MARGIN = "RiskyTopMargin";
    private static final String XML_TAG__SCAN__RISKY_BOTTOM_MARGIN = "RiskyBottomMargin";
    private static final String XML_TAG__SCAN__RISKY_LEFT_MARGIN = "RiskyLeftMargin";
    private static final String XML_TAG__SCAN__RISKY_RIGHT_MARGIN = "RiskyRightMargin";
    private static final String XML_TAG__SCAN__X_RESOLUTION = "XResolution";
    private static final String XML_TAG__SCAN__Y_RESOLUTION = "YResolution";
    private static final String XML_TAG__SCAN__COLOR_TYPE = "ColorType";
    private static final String XML_TAG__SCAN__RESOLUTION = "Resolution";
    private static final String XML_TAG__SCAN__MIN_WIDTH = "MinWidth";
    private static final String XML_TAG__SCAN__MIN_HEIGHT = "MinHeight";
    private static final String XML_TAG__SCAN__MIN_RESOLUTION = "MinResolution";

    public static final String COLOR_TYPE_K1 = "K1";
    public static final String COLOR_TYPE_GRAY8 = "Gray8";
    public static final String COLOR_TYPE_COLOR8 = "Color8";
    private static final String XML_TAG__SCAN__ADF_OPTION = "AdfOption";

    /**
     * Root of the parsed tree; it gets one InputSource per Platen or Adf element, in document
     * order.
     */
    public static final class ScannerCaps {
        public Vector<InputSource> mInputSources = new Vector<InputSource>();

        @Override
        public String toString() {
            String sourceString;
            sourceString = " inputSources: " + mInputSources.toString();
            return sourceString;
        }
    }

    /**
     * The Integer fields start at 0, so a tag absent from the reply reads as 0 rather than null.
     */
    public static class InputSource {
        public String mName;
        public Integer mMinWidth = 0;
        public Integer mMaxWidth = 0;
        public Integer mMinHeight = 0;
        public Integer mMaxHeight = 0;
        public Integer mMaxOpticalXResolution = 0;
        public Integer mMaxOpticalYResolution = 0;
        public Integer mRiskyLeftMargin = 0;
        public Integer mRiskyRightMargin = 0;
        public Integer mRiskyTopMargin = 0;
        public Integer mRiskyBottomMargin = 0;
        public Integer mMinResolution = 0;
        public Integer mAdfFeeder = 0;
        public Vector<String> mAdfOptions = new Vector<String>();
        public Vector<DiscreteResolution> mSupportedResolutions = new Vector<DiscreteResolution>();

        @Override
        public String toString() {
            String sourceString;
            String sourceExtra;
            // Only the platen skips the feeder line; any other name, including "Adf", also prints
            // mAdfFeeder and the AdfOptions list.
            if (mName.equals(INPUTSOURCE_PLATEN_CAPS)) {
                sourceExtra = "";
            }
            else {
                sourceExtra = "\n  FeederCapability: " + mAdfFeeder + " AdfOptions: " +
                        mAdfOptions.toString();
            }
            sourceString = "\n" + mName +
                    "\n  MaxWidth: " + mMaxWidth + " MaxHeight: " + mMaxHeight + " OpticalXRes: " +
                    mMaxOpticalXResolution + " OpticalYRes: " + mMaxOpticalYResolution +
                    " Min resolution: " + mMinResolution +
                    "\n  RiskyLeftMargin: " + mRiskyLeftMargin + " RiskyRightMargin: " +
                    mRiskyRightMargin + " RiskyTopMargin: " + mRiskyTopMargin +
                    " RiskyBottomMargin: " + mRiskyBottomMargin + sourceExtra +
                    "\n  Supported Resolutions " + mSupportedResolutions.toString();
            return sourceString;
        }

    }

    /**
     * Holds one Resolution element. Unlike InputSource, the X and Y fields start as null and stay
     * null if their child tags are missing.
     */
    public static class DiscreteResolution {
        public Integer mXResolution;
        public Integer mYResolution;
        public Vector<String> mColorTypes = new Vector<String>();

        @Override
        public String toString() {
            String sourceString;
            sourceString = "\n      mXResolution: " + mXResolution +
                    " mYResolution: " + mYResolution + "\n      Color Types: " +
                    mColorTypes.toString();
            return sourceString;
        }
    }

    /**
     * Cache shared across calls: null until a fetch and parse succeed, and set back to null when
     * the parse leaves no root data, so the next GET_SCAN_CAPS request retries the HTTP call.
     */
    ScannerCaps scannerCaps = null;

    /**
     * Built in init; it stays null when the base init returns nonzero.
     */
    private RestXMLTagHandler restScanCapsHandler;

    ScanRestCap() {}

    @Override
    int init(Device dc) {
        // The base init runs first, and the tag handler is only built when it returns 0; any
        // nonzero result is passed back unchanged.
        int result = super.init(dc);
        if (result == 0) {
            restScanCapsHandler = new RestXMLTagHandler();
            // The root tag gets no callbacks; its data slot is filled by processScanCaps before
            // each parse and read by the input-source end callback.
            restScanCapsHandler.setXMLHandler(XML_TAG__REST__SCANNERCAPABILITIES,
                    null, null);
            // Platen and Adf share both callbacks, so each source element becomes an InputSource
            // in the same way.
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__PLATEN, _restcaps_subfield__start,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__FEEDER, _restcaps_subfield__start,
                    _restcaps_subfield__end);
            // Leaf tags only need an end callback, because their value arrives as the element's
            // contents when it closes.
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__MAX_WIDTH, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__MAX_HEIGHT, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__MAX_OPTICAL_X_RESOLUTION, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__MAX_OPTICAL_Y_RESOLUTION, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__MIN_RESOLUTION, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__MIN_WIDTH, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__MIN_HEIGHT, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__RISKY_LEFT_MARGIN, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__RISKY_RIGHT_MARGIN, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__RISKY_TOP_MARGIN, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__RISKY_BOTTOM_MARGIN, null,
                    _restcaps_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__ADF_OPTION, null,
                    _restcaps_subfield__end);
            // Resolution children are routed only to the discrete-resolution end callback, so the
            // input-source end callback never sees XResolution, YResolution or ColorType.
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__RESOLUTION,
                    _restcaps_discrete_res_subfield__start, _restcaps_discrete_res_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__X_RESOLUTION, null,
                    _restcaps_discrete_res_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__Y_RESOLUTION, null,
                    _restcaps_discrete_res_subfield__end);
            restScanCapsHandler.setXMLHandler(XML_TAG__SCAN__COLOR_TYPE, null,
                    _restcaps_discrete_res_subfield__end);
        }
        return result;
    }

    /**
     * Returns null for any command other than SCAN_COMMAND_GET_SCAN_CAPS. Otherwise the Message
     * carries the request ID as what, the result code as arg1 (0 means caps are available) and the
     * caps, or null, as obj.
     */
    Message processScanCaps(final int command, final Object requestParams, final int requestID,
                            final String restScannerCapsURI) {
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, "processScanCaps restScannerCapsURI: " +
                    restScannerCapsURI);
        }

        Message message = null;

        switch (command) {

            case SCAN_COMMAND_GET_SCAN_CAPS:
                // Stays 9 unless a success path sets it to 0; a non-200 status, a thrown
                // exception, or a parse that clears the root data all leave it unchanged.
                int returnCode = 9;

                try {
                    // Once caps are cached, later calls skip the network and report success
                    // straight away.
                    if (scannerCaps == null) {
                        Device.HttpRequestResponsePair _hrrp =
                                deviceContext.doHttpGet(restScannerCapsURI, null, 0);
                        if (_hrrp.response != null) {
                            //get response code
                            switch (_hrrp.response.getStatusLine().getStatusCode()) {
                                // Only HTTP 200 is parsed; any other status falls out of the
                                // switch with scannerCaps still null.
                                case HttpStatus.SC_OK:
                                    scannerCaps = new ScannerCaps();
                                    // The root must be seeded before parsing, because no start
                                    // callback creates it and the input-source end callback
                                    // appends into it.
                                    restScanCapsHandler.setTagData(XML_TAG__REST__SCANNERCAPABILITIES,
                                            scannerCaps);
                                    deviceContext.parseXMLResponse(_hrrp, restScanCapsHandler, /*flags*/0);
                                    // A failed parse is caught inside parseXMLResponse, which
                                    // clears the handler's data; the partial caps are dropped.
                                    if (restScanCapsHandler.getTagData(XML_TAG__REST__SCANNERCAPABILITIES) == null) {
                                        scannerCaps = null;
                                    } else {
                                        returnCode = 0;
                                    }
                                    break;
                            }
                            //consume any content
                            deviceContext.httpConsumeContent();
                        }
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "Obtained_ScannerCaps (rest): " +
                                    scannerCaps.mInputSources.toString());
                        }
                    }
                    else {
                        // we have already obtained scannercaps
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG,
                                    "Already have scan caps (rest): " + scannerCaps);
                        }
                        returnCode = 0;
                    }

                }
                catch (Exception failure) {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "failure: (rest scan caps) " + failure);
                    }
                }

                // Built on success and failure alike; on failure obj is null and arg1 is the
                // unchanged failure code.
                message = Message.obtain(null /*handler*/, requestID, returnCode, 0, scannerCaps);

                break;
            default:
                break;
        }

        return message;
    }

    /**
     * The only command processScanCaps handles.
     */
    private final static int SCAN_COMMAND_GET_SCAN_CAPS = 1;    // get Scan Capabilities

    /**
     * Handle a discrete resolution subfield.
     */
    private RestXMLTagHandler.XMLStartTagHandler _restcaps_discrete_res_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack,
                            String namespaceURI, String localName, Attributes atts) {
            // Only a Resolution start creates an object; the callback is registered for that tag
            // alone, so this check only guards against other uses.
            if (ScanRestCap.XML_TAG__SCAN__RESOLUTION.equals(localName)) {
                DiscreteResolution discreteRes = new DiscreteResolution();
                // A fresh object replaces whatever the slot held; the end callback reads it back
                // from this slot by the same key.
                handler.setTagData(ScanRestCap.XML_TAG__SCAN__RESOLUTION, discreteRes);
            }
        }
    };

    private RestXMLTagHandler.XMLEndTagHandler _restcaps_discrete_res_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack,
                            String namespaceURI, String localName, String contents) {
            DiscreteResolution discreteRes = (DiscreteResolution) handler.getTagData(ScanRestCap.XML_TAG__SCAN__RESOLUTION);
            // A null slot means no Resolution is open, so X, Y and ColorType tags that arrive
            // outside one are ignored.
            if (discreteRes != null) {
                // check here if we are in a discreteRes before processing what might be an end tag
                //  so we don't get extraneous end tags (like from the platen, etc...)
                if (ScanRestCap.XML_TAG__SCAN__RESOLUTION.equals(localName)) {
                    // Attaches the resolution to the input source that is open at that moment,
                    // which requires the Resolution element to be nested inside a Platen or Adf
                    // element.
                    InputSource _inputSource = (InputSource) handler.getTagData(STORAGE_TAG___INPUT_SOURCES);
                    _inputSource.mSupportedResolutions.add(discreteRes);
                    // Clearing the slot closes the resolution, so any later stray child tags are
                    // dropped instead of overwriting it.
                    handler.setTagData(ScanRestCap.XML_TAG__SCAN__RESOLUTION, null);
                }
                else if (ScanRestCap.XML_TAG__SCAN__X_RESOLUTION.equals(localName)) {
                    // Integer.valueOf throws NumberFormatException for empty or non-numeric
                    // contents, and that exception leaves this callback.
                    discreteRes.mXResolution = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__Y_RESOLUTION.equals(localName)) {
                    discreteRes.mYResolution = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__COLOR_TYPE.equals(localName)) {
                    // Repeated ColorType elements are appended in order, so a resolution offering
                    // K1, Gray8 and Color8 ends up with three entries.
                    discreteRes.mColorTypes.add(contents);
                }
            }
        }
    };

    private RestXMLTagHandler.XMLStartTagHandler _restcaps_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack,
                            String namespaceURI, String localName, Attributes atts) {
            // For example, with Platen holding MaxWidth 2550 and one Resolution of 300 by 300 with
            // ColorType K1, this start creates an InputSource named "Platen". The MaxWidth end
            // then sets mMaxWidth to 2550, and the Resolution end adds one DiscreteResolution to
            // it. Finally the Platen end appends the source to ScannerCaps.
            if (ScanRestCap.XML_TAG__SCAN__PLATEN.equals(localName) ||
                    ScanRestCap.XML_TAG__SCAN__FEEDER.equals(localName)) {
                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, ScanRestCap.TAG, "XMLStartTagHandler  _restcaps_subfield__end localName " + localName);
                }
                InputSource inputSource = new InputSource();
                inputSource.mName = localName;
                // The new source replaces any value in the slot; every leaf end callback writes
                // into whatever this slot holds.
                handler.setTagData(STORAGE_TAG___INPUT_SOURCES, inputSource);

            }
        }
    };

    private RestXMLTagHandler.XMLEndTagHandler _restcaps_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack,
                            String namespaceURI, String localName, String contents) {
            InputSource _inputSource = (InputSource) handler.getTagData(STORAGE_TAG___INPUT_SOURCES);
            // With no source open, leaf tags such as MaxWidth outside a Platen or Adf element are
            // dropped.
            if (_inputSource != null) {
                // check here if we are in an inputSource before processing what might be an end tag
                //  so we don't get extraneous end tags (like from the scanner sources, etc...)
                if (ScanRestCap.XML_TAG__SCAN__PLATEN.equals(localName) ||
                        ScanRestCap.XML_TAG__SCAN__FEEDER.equals(localName)) {
                    // This reads the root that processScanCaps stored under the
                    // ScannerCapabilities key before the parse started.
                    ScannerCaps _scannerCaps = (ScannerCaps) handler.getTagData(ScanRestCap.XML_TAG__REST__SCANNERCAPABILITIES);
                    _scannerCaps.mInputSources.add(_inputSource);
                    // Clearing the slot lets the next source start fresh, so a reply with Platen
                    // followed by Adf yields two entries in mInputSources.
                    handler.setTagData(STORAGE_TAG___INPUT_SOURCES, null);
                }
                else if (ScanRestCap.XML_TAG__SCAN__MAX_WIDTH.equals(localName)) {
                    _inputSource.mMaxWidth = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__MAX_HEIGHT.equals(localName)) {
                    _inputSource.mMaxHeight = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__MIN_WIDTH.equals(localName)) {
                    _inputSource.mMinWidth = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__MIN_HEIGHT.equals(localName)) {
                    _inputSource.mMinHeight = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__MAX_OPTICAL_X_RESOLUTION.equals(localName)) {
                    _inputSource.mMaxOpticalXResolution = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__MAX_OPTICAL_Y_RESOLUTION.equals(localName)) {
                    _inputSource.mMaxOpticalYResolution = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__RISKY_LEFT_MARGIN.equals(localName)) {
                    _inputSource.mRiskyLeftMargin = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__RISKY_RIGHT_MARGIN.equals(localName)) {
                    _inputSource.mRiskyRightMargin = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__RISKY_TOP_MARGIN.equals(localName)) {
                    _inputSource.mRiskyTopMargin = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__RISKY_BOTTOM_MARGIN.equals(localName)) {
                    _inputSource.mRiskyBottomMargin = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__MIN_RESOLUTION.equals(localName)) {
                    _inputSource.mMinResolution = Integer.valueOf(contents);
                }
                else if (ScanRestCap.XML_TAG__SCAN__ADF_OPTION.equals(localName)) {
                    // Each AdfOption element is appended in order, and repeated values are kept.
                    _inputSource.mAdfOptions.add(contents);
                }
            }

        }
    };

}
