/*
 * Builds a list of scan input sources, each with its size limits, optical resolutions and feeder
 * capacity, from either of two XML capability formats. refresh fetches a document over HTTP
 * through the base class and walks it with a pull parser in parseResponse, which hands each
 * non-blank text node to fetchTagInfo. soapRefresh parses an already-fetched SOAP
 * ScannerConfiguration string, tracking element nesting with boolean flags. Both paths clear and
 * then fill the public mInputSources vector, so callers read results from it after a refresh, and
 * each refresh replaces the previous results.
 */
package com.hp.sdd.nerdcomm.devcom;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScanCaps extends LEDMBase {

    /**
     * Element names read by parseSoapScanCaps; Height and Width are shared by the minimum size,
     * maximum size and optical resolution blocks, so which field they fill depends on the
     * enclosing block.
     */
    private static final String     SOAP_XML_TAG_PLATEN                      = "Platen";
    private static final String     SOAP_XML_TAG_PLATEN_HEIGHT               = "Height";
    private static final String     SOAP_XML_TAG_PLATEN_WIDTH                = "Width";
    private static final String     SOAP_XML_TAG_DEVICE_SETTINGS             = "DeviceSettings";
    private static final String     SOAP_XML_TAG_ADF                         = "ADF";
    private static final String     SOAP_XML_TAG_FEEDER_CAPACITY             = "FeederCapacity";
    private static final String     SOAP_XML_TAG_ADF_SUPPORT                 = "ADFSupported";

    private static final String     SOAP_XML_TAG_PLATEN_MAX_SIZE             = "PlatenMaximumSize";
    private static final String     SOAP_XML_TAG_ADF_MAX_SIZE                = "ADFMaximumSize";
    private static final String     SOAP_XML_TAG_ADF_MIN_SIZE                = "ADFMinimumSize";
    private static final String     SOAP_XML_TAG_PLATEN_MIN_SIZE             = "PlatenMinimumSize";
    private static final String     SOAP_XML_TAG_PLATEN_OPTICAL_RESOLUTION   = "PlatenOpticalResolution";
    private static final String     SOAP_XML_TAG_ADF_OPTICAL_RESOLUTION      = "ADFOpticalResolution";
    private static final String     SOAP_XML_TAG_SCANNERCONFIG               = "ScannerConfiguration";

    // Boolean Values seen in the SOAP Data
    private static final String     SOAP_XML_CONTENT_TRUE                    = "true";

    /**
     * Element local names read by parseResponse and fetchTagInfo; matching is exact and
     * case-sensitive, so the feeder source here is named Adf while the SOAP path names it ADF.
     */
    private static final String     XML_TAG_MAX_OPTICAL_X_RESOLUTION         = "MaxOpticalXResolution";
    private static final String     XML_TAG_MAX_OPTICAL_Y_RESOLUTION         = "MaxOpticalYResolution";
    private static final String     XML_TAG_MAX_WIDTH                        = "MaxWidth";
    private static final String     XML_TAG_MIN_HEIGHT                       = "MinHeight";
    private static final String     XML_TAG_MIN_WIDTH                        = "MinWidth";
    private static final String     XML_TAG_RISKY_BOTTOM_MARGIN              = "RiskyBottomMargin";
    private static final String     XML_TAG_RISKY_LEFT_MARGIN                = "RiskyLeftMargin";
    private static final String     XML_TAG_RISKY_RIGHT_MARGIN               = "RiskyRightMargin";
    private static final String     XML_TAG_RISKY_TOP_MARGIN                 = "RiskyTopMargin";
    private static final String     XML_TAG_NUM_CCD                          = "NumCcd";
    private static final String     XML_TAG_X_RESOLUTION                     = "XResolution";
    private static final String     XML_TAG_Y_RESOLUTION                     = "YResolution";
    private static final String     XML_TAG_RESOLUTION                       = "Resolution";
    private static final String     XML_TAG_COLOR_TYPE                       = "ColorType";
    private static final String     XML_TAG_PLATEN                           = "Platen";
    private static final String     XML_TAG_ADF                              = "Adf";
    private static final String     XML_TAG_FEEDER_CAPACITY                  = "FeederCapacity";
    private static final String     XML_TAG_MAX_HEIGHT                       = "MaxHeight";
    private static final String     XML_TAG_MIN_RESOLUTION                   = "MinResolution";
    private static final String     TAG                                      = "ScanCaps";
    /**
     * Only gates a debug log line written when a Platen or Adf element ends.
     */
    private boolean                 mIsDebuggable                            = false;
    /**
     * Results of the last refresh or soapRefresh, in document order; each call clears it first, so
     * after a failed or non-200 fetch it is empty or holds only the sources completed before the
     * failure.
     */
    public Vector<InputSource>      mInputSources                            = new Vector<ScanCaps.InputSource>();

    /**
     * Clears earlier results, fetches the document from ipAddress and iPath, and parses it into
     * mInputSources. It returns false on every path that completes, so success has to be judged
     * from mInputSources. Checked parsing errors are caught in parseScanCaps, so the declared
     * exceptions can only come from getUriResponse.
     */
    @Override
    public boolean refresh(String ipAddress, String iPath) throws ClientProtocolException, IOException {

        mInputSources.clear();

        HttpResponse httpResponse = getUriResponse(ipAddress, iPath);
        parseScanCaps(httpResponse);
        return false;
    }

    /**
     * Parses a SOAP ScannerConfiguration string fetched elsewhere; returns false for null input or
     * malformed XML and true otherwise, even when no source was found.
     */
    public boolean soapRefresh(String configuration) throws IOException {

        mInputSources.clear();
        return parseSoapScanCaps(configuration);
    }

    /**
     * One Resolution element of the HTTP document; its numeric fields stay null if their elements
     * are absent, and each ColorType element adds one entry to mColorTypes.
     */
    public class Resolution {
        public Integer         mXResolution = null;
        public Integer         mYResolution = null;
        public Integer         mNoCcd       = null;

        public Vector<String>  mColorTypes  = new Vector<String>();

    }

    /**
     * One scan source and its limits. Numeric fields start at 0, so 0 means the value was not
     * reported. mName is the element name that created the source: Platen or Adf from HTTP, Platen
     * or ADF from SOAP. mSupportedResolutions is filled only by the HTTP path.
     */
    public class InputSource {
        public String mName                   = null;

        public Integer mMaxHeight              = 0;

        public Integer mMaxOpticalXResolution  = 0;

        public Integer mMaxOpticalYResolution  = 0;

        public Integer mMaxWidth              = 0;
        public Integer mMinHeight             = 0;

        public Integer mMinResolution         = 0;
        public Integer mMinWidth              = 0;
        public Integer mRiskyBottomMargin     = 0;
        public Integer mRiskyLeftMargin       = 0;
        public Integer mRiskyRightMargin      = 0;
        public Integer mRiskyTopMargin        = 0;
        public Integer mFeederCapacity        = 0;

        public Vector<Resolution> mSupportedResolutions;

        public InputSource() {
            mSupportedResolutions = new Vector<ScanCaps.Resolution>();
        }
    }

    /**
     * Parses the body only for a 200 status with an entity; any other status or a null response
     * leaves mInputSources as refresh cleared it. IOException and XmlPullParserException are
     * printed and swallowed, so sources closed before the error stay in the list.
     */
    private void parseScanCaps(HttpResponse httpResponse) {
        if (null == httpResponse) {
            return;
        }
        try {
            int httpResult = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            switch (httpResult) {
                case HttpStatus.SC_OK:
                    if (entity == null) {
                        return;
                    }
                    parseResponse(entity);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including non-200 replies, so the response entity is consumed
            // and its stream released even when nothing was parsed.
            if (null != httpResponse) {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Walks the document with a namespace-aware pull parser, so getName returns local names
     * without prefixes. curTag holds the name of the last start or end tag and selects the field
     * in fetchTagInfo. mainTag records the enclosing Platen or Adf element and is emptied at its
     * end, so text outside those elements is ignored. An InputSource is created at its start tag
     * and added to mInputSources at its end tag. A Resolution is likewise created at its start tag
     * and attached to the current source at its end tag.
     */
    private void parseResponse(HttpEntity entity) throws XmlPullParserException, IllegalStateException, IOException {

        XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
        xppf.setNamespaceAware(true);
        XmlPullParser xpp = xppf.newPullParser();
        // The stream is decoded as UTF-8 regardless of any charset in the response headers.
        xpp.setInput(new BufferedInputStream(entity.getContent(), 1024), "UTF-8");
        boolean done = false;
        Resolution resolution = null;
        String curTag = "";
        String mainTag = null;
        InputSource is = null;
        int eventType = xpp.getEventType();
        while (!done) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:

                    break;
                case XmlPullParser.START_TAG:
                    curTag = xpp.getName();
                    if (curTag.equals(XML_TAG_PLATEN) || curTag.equals(XML_TAG_ADF)) {
                        mainTag = curTag;
                        is = new InputSource();
                        is.mName = mainTag;
                    }

                    if (curTag.equals(XML_TAG_RESOLUTION)) {
                        resolution = new Resolution();
                    }

                    break;
                case XmlPullParser.END_TAG:
                    curTag = xpp.getName();
                    if (curTag.equals(XML_TAG_PLATEN) || curTag.equals(XML_TAG_ADF)) {
                        curTag = "";
                        mainTag = "";
                        mInputSources.add(is);
                        if (mIsDebuggable) {
                            Log.d(TAG, "End tag " + xpp.getName());
                        }
                    }
                    else if (XML_TAG_RESOLUTION.equals(curTag)) {
                        // Example:
                        // <Resolution><XResolution>300</XResolution><ColorType>Gray</ColorType></Resolution>
                        // inside <Platen> attaches one Resolution to the Platen source, with
                        // mXResolution 300 and one color type.
                        is.mSupportedResolutions.add(resolution);
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:

                    done = true;
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace between elements also arrives as TEXT; the blank check drops it,
                    // so the newline after </MaxWidth>, where curTag is still MaxWidth, is not
                    // parsed as a number.
                    if (XML_TAG_PLATEN.equals(mainTag) || XML_TAG_ADF.equals(mainTag)) {
                        String text = xpp.getText().trim();
                        if (!text.equals("")) {
                            fetchTagInfo(is, xpp, curTag, resolution);
                        }
                    }
                    break;
            }
            eventType = xpp.next();
        }
    }

    /**
     * Stores the trimmed text of the current node in the field chosen by tag, and ignores any tag
     * not listed. Source-level tags write to is; per-resolution tags write to resolution, the last
     * Resolution started. Text that is not a decimal integer makes Integer.parseInt throw
     * NumberFormatException, which neither parseResponse nor parseScanCaps catches. Example: tag
     * MaxHeight with text " 3507 " sets is.mMaxHeight to 3507.
     */
    private void fetchTagInfo(InputSource is, XmlPullParser xpp, String tag, Resolution resolution) {

        if (tag.equals(XML_TAG_MAX_HEIGHT)) {
            is.mMaxHeight = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_MAX_OPTICAL_X_RESOLUTION)) {
            is.mMaxOpticalXResolution = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_MAX_OPTICAL_Y_RESOLUTION)) {
            is.mMaxOpticalYResolution = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_MAX_WIDTH)) {
            is.mMaxWidth = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_MIN_HEIGHT)) {
            is.mMinHeight = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_MIN_RESOLUTION)) {
            is.mMinResolution = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_MIN_WIDTH)) {
            is.mMinWidth = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_RISKY_BOTTOM_MARGIN)) {
            is.mRiskyBottomMargin = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_RISKY_LEFT_MARGIN)) {
            is.mRiskyLeftMargin = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_RISKY_RIGHT_MARGIN)) {
            is.mRiskyRightMargin = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_RISKY_TOP_MARGIN)) {
            is.mRiskyTopMargin = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_FEEDER_CAPACITY)) {
            is.mFeederCapacity = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_X_RESOLUTION)) {
            resolution.mXResolution = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_Y_RESOLUTION)) {
            resolution.mYResolution = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_NUM_CCD)) {
            resolution.mNoCcd = Integer.parseInt(xpp.getText().trim());
        }
        else if (tag.equals(XML_TAG_COLOR_TYPE)) {
            resolution.mColorTypes.add(xpp.getText().trim());
        }
    }

    /**
     * Tracks nesting with one boolean per element name, set at its start tag and cleared at its
     * end tag, and acts on TEXT events only while the right flags are set. FeederCapacity text
     * inside ScannerConfiguration and DeviceSettings is kept in feederCap and copied to the
     * current source when a Platen or ADF element ends. valid marks that the current source may
     * receive values and be added to the list; it is reset at each Platen or ADF end.
     */
    private boolean parseSoapScanCaps(String content) throws IOException {
        if (null == content) {
            return false;
        }

        try {
            XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
            xppf.setNamespaceAware(true);
            XmlPullParser xpp = xppf.newPullParser();
            xpp.setInput(new StringReader(content));
            boolean done = false;

            boolean startScannerConfig = false;
            boolean startDeviceSettings = false;
            boolean startFeederCap = false;
            boolean startPlaten = false;
            boolean startAdf = false;
            boolean startHeight = false;
            boolean startWidth = false;
            boolean startMaxSize = false;
            boolean startMinSize = false;
            boolean startOpticalResolution = false;
            boolean startAdfSupport = false;
            // valid gates every size and resolution write below, so values are recorded only after
            // a source has been created.
            boolean valid = false;

            int eventType = xpp.getEventType();
            int feederCap = 0;
            InputSource is = null;
            while (!done) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        String tag = xpp.getName();
                        if (tag.equals(SOAP_XML_TAG_SCANNERCONFIG)) {
                            startScannerConfig = true;
                        }

                        if (tag.equals(SOAP_XML_TAG_DEVICE_SETTINGS)) {
                            startDeviceSettings = true;
                        }

                        if (tag.equals(SOAP_XML_TAG_FEEDER_CAPACITY)) {
                            startFeederCap = true;
                        }

                        if (tag.equals(SOAP_XML_TAG_PLATEN)) {
                            startPlaten = true;
                        }

                        if (tag.equals(SOAP_XML_TAG_ADF)) {
                            startAdf = true;
                        }

                        if (tag.equals(SOAP_XML_TAG_PLATEN_HEIGHT)) {
                            startHeight = true;
                        }

                        if (tag.equals(SOAP_XML_TAG_PLATEN_WIDTH)) {
                            startWidth = true;
                        }

                        if (tag.equals(SOAP_XML_TAG_PLATEN_MAX_SIZE) || tag.equals(SOAP_XML_TAG_ADF_MAX_SIZE)) {
                            startMaxSize = true;
                        }
                        if (tag.equals(SOAP_XML_TAG_PLATEN_MIN_SIZE) || tag.equals(SOAP_XML_TAG_ADF_MIN_SIZE)) {
                            startMinSize = true;
                        }

                        if (tag.equals(SOAP_XML_TAG_PLATEN_OPTICAL_RESOLUTION)
                                || tag.equals(SOAP_XML_TAG_ADF_OPTICAL_RESOLUTION)) {
                            startOpticalResolution = true;
                        }

                        if (tag.equals(SOAP_XML_TAG_ADF_SUPPORT)) {
                            startAdfSupport = true;
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        tag = xpp.getName();
                        if (tag.equals(SOAP_XML_TAG_SCANNERCONFIG)) {
                            startScannerConfig = false;
                        }

                        if (tag.equals(SOAP_XML_TAG_DEVICE_SETTINGS)) {
                            startDeviceSettings = false;
                        }

                        if (tag.equals(SOAP_XML_TAG_FEEDER_CAPACITY)) {
                            startFeederCap = false;
                        }

                        // At a Platen or ADF end tag, is still refers to the last source created.
                        // So when an ADF block had no ADFSupported value of true, that earlier
                        // source receives feederCap again and no new source is added.
                        if (tag.equals(SOAP_XML_TAG_PLATEN) || tag.equals(SOAP_XML_TAG_ADF)) {
                            if (is != null) {
                                is.mFeederCapacity = feederCap;
                            }
                            if (valid && is != null) {
                                mInputSources.add(is);
                            }
                            valid = false;
                        }

                        if (tag.equals(SOAP_XML_TAG_PLATEN_HEIGHT)) {
                            startHeight = false;
                        }
                        if (tag.equals(SOAP_XML_TAG_PLATEN_WIDTH)) {
                            startWidth = false;
                        }

                        if (tag.equals(SOAP_XML_TAG_PLATEN_MAX_SIZE) || tag.equals(SOAP_XML_TAG_ADF_MAX_SIZE)) {
                            startMaxSize = false;
                        }

                        if (tag.equals(SOAP_XML_TAG_PLATEN_MIN_SIZE) || tag.equals(SOAP_XML_TAG_ADF_MIN_SIZE)) {
                            startMinSize = false;
                        }

                        if (tag.equals(SOAP_XML_TAG_PLATEN_OPTICAL_RESOLUTION)
                                || tag.equals(SOAP_XML_TAG_ADF_OPTICAL_RESOLUTION)) {
                            startOpticalResolution = false;
                        }

                        if (tag.equals(SOAP_XML_TAG_ADF_SUPPORT)) {
                            startAdfSupport = false;
                        }

                        break;
                    case XmlPullParser.TEXT:

                        String text = xpp.getText();

                        // The text is parsed without trimming here, so whitespace around the
                        // FeederCapacity number makes parseInt throw NumberFormatException, which
                        // is not caught.
                        if (startScannerConfig && startDeviceSettings && startFeederCap) {
                            feederCap = Integer.parseInt(text);
                        }

                        // The Platen source is created on the first TEXT event after <Platen>
                        // starts, which can be the whitespace before its first child. The ADF
                        // source is created only when the text of an ADFSupported element inside
                        // ADF is exactly true.
                        if (startScannerConfig) {
                            if (startPlaten) {
                                is = new InputSource();
                                is.mName = SOAP_XML_TAG_PLATEN;
                                startPlaten = false;
                                valid = true;
                            }
                            else if (startAdf && startAdfSupport && SOAP_XML_CONTENT_TRUE.equals(text)) {
                                is = new InputSource();
                                is.mName = SOAP_XML_TAG_ADF;
                                startAdf = false;
                                valid = true;
                            }
                        }

                        // Width and Height pick the field. Inside PlatenMinimumSize or
                        // ADFMinimumSize, <Width>850</Width> sets mMinWidth to 850. The same
                        // element inside a MaximumSize block sets mMaxWidth, and inside an
                        // OpticalResolution block it sets mMaxOpticalXResolution. Height maps to
                        // the matching height or Y field in the same way.
                        if (valid && startScannerConfig && startMinSize) {
                            if (startWidth) {
                                is.mMinWidth = Integer.parseInt(text.trim());
                            }
                            if (startHeight) {
                                is.mMinHeight = Integer.parseInt(text.trim());
                            }
                        }

                        if (valid && startScannerConfig && startMaxSize) {
                            if (startWidth) {
                                is.mMaxWidth = Integer.parseInt(text.trim());
                            }
                            if (startHeight) {
                                is.mMaxHeight = Integer.parseInt(text.trim());
                            }
                        }

                        if (valid && startScannerConfig && startOpticalResolution) {
                            if (startWidth) {
                                is.mMaxOpticalXResolution = Integer.parseInt(text);
                            }

                            if (startHeight) {
                                is.mMaxOpticalYResolution = Integer.parseInt(text);
                            }
                        }

                        break;

                    case XmlPullParser.END_DOCUMENT:
                        done = true;

                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // A malformed document returns false, but sources added before the error stay in
            // mInputSources.
            e.printStackTrace();
            return false;
        }

        return true;

    }
}
