/*
 * Converts scanner capability descriptions from three device protocols (eSCL, REST and SOAP) into
 * one generic form, a list of input sources with size, margin, colour-mode and resolution flags.
 * Each static converter calls the private constructor, which replaces the static mInputSources
 * vector with a new empty one. The converter then fills that vector with one InputSource per
 * device source and returns the new object. The list is static, so every instance and
 * getInputSource see whichever list was built by the most recent conversion. InputSource can be
 * sent through an Android Parcel, writing and reading its name and ten integer fields in a fixed
 * order.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.sdd.nerdcomm.devcom.ScanCaps;

import java.util.Locale;
import java.util.Vector;

/**
 * Instances exist only through the three convert methods, because the constructor is private.
 */
public class ScanGenericCaps {
    public String mVersion;
    /**
     * Static and shared by all instances; each constructor call swaps in a fresh Vector, so
     * earlier results stop being reachable through this field.
     */
    public static Vector<InputSource> mInputSources;
    Device mCurrentDevice;

    /**
     * Prints the shared static list, which belongs to the latest conversion and not necessarily to
     * this instance.
     */
    @Override
    public String toString() {
        return " version: " + mVersion + " inputSources: " + mInputSources.toString();
    }

    /**
     * Resetting the static list here is what gives each conversion an empty list to append to, so
     * the converters must build their object before adding sources.
     */
    private ScanGenericCaps(String version) {
        mVersion     = version;
        mInputSources = new Vector<InputSource>();
    }

    /**
     * Returns the list filled by the last converter call, or null if no conversion has run yet in
     * this process.
     */
    public static Vector<InputSource> getInputSource () {
        return mInputSources;
    }

    /**
     * The version label is "escl" joined to the device's version, so version "2.5" gives
     * "escl2.5". A null or empty source list yields an object with an empty list.
     */
    public static ScanGenericCaps convertEsclToGeneric (ScanESclCap.ScannerCaps mCaps) {
        ScanGenericCaps genericCap = new ScanGenericCaps ("escl" + mCaps.version);
        Vector<com.hp.sdd.nerdcomm.devcom2.ScanESclCap.InputSource> eSclSources = mCaps.mInputSources;

        if (eSclSources != null && eSclSources.size() >0) {
            for (int x = 0; x < eSclSources.size(); x++) {
                com.hp.sdd.nerdcomm.devcom2.ScanESclCap.InputSource source = eSclSources.get(x);
                String name;
                // Names are compared case-insensitively, so "platenInputCaps" and
                // "PLATENINPUTCAPS" both map to Platen. Any name not matched by the three checks
                // becomes Other.
                if (source.mName.toLowerCase(Locale.US).equals("PlatenInputCaps".toLowerCase(Locale.US))) {
                    name = INPUTSOURCE_PLATEN;
                } else if (source.mName.toLowerCase(Locale.US).equals("AdfSimplexInputCaps".toLowerCase(Locale.US))) {
                    name = INPUTSOURCE_FEEDER_SIMPLEX;
                } else if (source.mName.toLowerCase(Locale.US).equals("AdfDuplexInputCaps".toLowerCase(Locale.US))) {
                    name = INPUTSOURCE_FEEDER_DUPLEX;
                } else {
                    name = INPUTSOURCE_OTHER;
                }
                // Size, optical resolution and margin values are passed through unchanged; the
                // support flags start false and are set below.
                InputSource genericSource = new InputSource(
                        name,
                        source.mMinWidth,
                        source.mMaxWidth,
                        source.mMinHeight,
                        source.mMaxHeight,
                        source.mMaxOpticalXResolution,
                        source.mMaxOpticalYResolution,
                        source.mRiskyLeftMargin,
                        source.mRiskyRightMargin,
                        source.mRiskyTopMargin,
                        source.mRiskyBottomMargin);

                // fill in the color and dpi support options from the first SettingsProfile only
                // mark each as supported if any item says it's supported
                Vector<String> mColorModes       = source.mSettingProfiles.get(0).mColorModes;
                // Each flag is set to true at most once and never cleared, so duplicate mode
                // strings have no extra effect and unknown modes are ignored. This needs at least
                // one settings profile, otherwise get(0) throws.
                for (int c=0; c<mColorModes.size(); c++) {
                    if (mColorModes.get(c).equals("RGB24")) {
                        genericSource.mColorSupported = true;
                    }
                    if (mColorModes.get(c).equals("Grayscale8")) {
                        genericSource.mGraySupported = true;
                    }
                    if (mColorModes.get(c).equals("BlackAndWhite1")) {
                        genericSource.mBWSupported = true;
                    }
                }
                Vector<ScanESclCap.DiscreteResolution> mDiscreteResolutions  = source.mSettingProfiles.get(0).mDiscreteResolutions;
                for (int r=0; r< mDiscreteResolutions.size();r++) {
                    // Only the X resolution decides the flag, so an entry of 300x600 sets m300Res.
                    // Values outside the five listed ones, such as 150 or 1200, set nothing.
                    switch (mDiscreteResolutions.get(r).mXResolution) {
                        case 75:
                            genericSource.m75Res = true;
                            break;
                        case 100:
                            genericSource.m100Res = true;
                            break;
                        case 200:
                            genericSource.m200Res = true;
                            break;
                        case 300:
                            genericSource.m300Res = true;
                            break;
                        case 600:
                            genericSource.m600Res = true;
                            break;
                        default:
                            break;
                    }
                }

                mInputSources.add(genericSource);
            }
        }
        return genericCap;
    }

    /**
     * The version label is just "rest". Duplex is not matched for this protocol, so only Platen,
     * Feeder or Other result.
     */
    public static ScanGenericCaps convertRestToGeneric (ScanRestCap.ScannerCaps mCaps) {
        ScanGenericCaps genericCap = new ScanGenericCaps ("rest");
        Vector<com.hp.sdd.nerdcomm.devcom2.ScanRestCap.InputSource> restSources = mCaps.mInputSources;

        if (restSources != null && restSources.size() >0) {
            for (int x = 0; x < restSources.size(); x++) {
                com.hp.sdd.nerdcomm.devcom2.ScanRestCap.InputSource source = restSources.get(x);
                String name;
                // This uses the same case-insensitive matching as the eSCL path, but with the REST
                // names "Platen" and "Adf"; "ADF" therefore maps to Feeder.
                if (source.mName.toLowerCase(Locale.US).equals("Platen".toLowerCase(Locale.US))) {
                    name = INPUTSOURCE_PLATEN;
                } else if (source.mName.toLowerCase(Locale.US).equals("Adf".toLowerCase(Locale.US))) {
                    name = INPUTSOURCE_FEEDER_SIMPLEX;
                } else {
                    name = INPUTSOURCE_OTHER;
                }
                InputSource genericSource = new InputSource(
                        name,
                        source.mMinWidth,
                        source.mMaxWidth,
                        source.mMinHeight,
                        source.mMaxHeight,
                        source.mMaxOpticalXResolution,
                        source.mMaxOpticalYResolution,
                        source.mRiskyLeftMargin,
                        source.mRiskyRightMargin,
                        source.mRiskyTopMargin,
                        source.mRiskyBottomMargin);

                // fill in the color and dpi support options from the supported resolutions
                // mark each as supported if any item says it's supported
                Vector<ScanRestCap.DiscreteResolution> mDiscreteResolutions  = source.mSupportedResolutions;
                // Unlike eSCL, every resolution entry is scanned, and colour modes are gathered
                // from each entry. A mode that any resolution offers marks the whole source as
                // supporting it.
                for (int r=0; r< mDiscreteResolutions.size();r++) {
                    ScanRestCap.DiscreteResolution dRes = mDiscreteResolutions.get(r);
                    // As in the eSCL path, the X resolution alone picks the flag and unlisted
                    // values are skipped.
                    switch (dRes.mXResolution) {
                        case 75:
                            genericSource.m75Res = true;
                            break;
                        case 100:
                            genericSource.m100Res = true;
                            break;
                        case 200:
                            genericSource.m200Res = true;
                            break;
                        case 300:
                            genericSource.m300Res = true;
                            break;
                        case 600:
                            genericSource.m600Res = true;
                            break;
                        default:
                            break;
                    }
                    Vector<String> mColorModes       = dRes.mColorTypes;
                    // The REST mode names Color8, Gray8 and K1 map to the colour, gray and
                    // black-and-white flags.
                    for (int c=0; c<mColorModes.size(); c++) {
                        if (mColorModes.get(c).equals("Color8")) {
                            genericSource.mColorSupported = true;
                        }
                        if (mColorModes.get(c).equals("Gray8")) {
                            genericSource.mGraySupported = true;
                        }
                        if (mColorModes.get(c).equals("K1")) {
                            genericSource.mBWSupported = true;
                        }
                    }

                }

                mInputSources.add(genericSource);
            }
        }
        return genericCap;
    }

    /**
     * SOAP input arrives as a plain vector of sources rather than a capabilities object, and the
     * version label is "soap".
     */
    public static ScanGenericCaps convertSoapToGeneric (Vector<ScanCaps.InputSource> mCaps) {
        ScanGenericCaps genericCap = new ScanGenericCaps ("soap");

        if (mCaps != null && mCaps.size() >0) {
            for (int x = 0; x < mCaps.size(); x++) {
                ScanCaps.InputSource source = mCaps.get(x);
                String name;
                if (source.mName.toLowerCase(Locale.US).equals("Platen".toLowerCase(Locale.US))) {
                    name = INPUTSOURCE_PLATEN;
                } else if (source.mName.toLowerCase(Locale.US).equals("Adf".toLowerCase(Locale.US))) {
                    name = INPUTSOURCE_FEEDER_SIMPLEX;
                } else {
                    name = INPUTSOURCE_OTHER;
                }
                InputSource genericSource = new InputSource(
                        name,
                        source.mMinWidth,
                        source.mMaxWidth,
                        source.mMinHeight,
                        source.mMaxHeight,
                        source.mMaxOpticalXResolution,
                        source.mMaxOpticalYResolution,
                        source.mRiskyLeftMargin,
                        source.mRiskyRightMargin,
                        source.mRiskyTopMargin,
                        source.mRiskyBottomMargin);

                // every resolution up to the smaller optical maximum is supported
                int minRes = Math.min(source.mMaxOpticalXResolution.intValue(),source.mMaxOpticalYResolution.intValue() );
                // Each threshold is checked on its own. For example, X 600 and Y 300 give minRes
                // 300, which sets 75, 100, 200 and 300 but not 600. A minimum below 75 sets no
                // resolution flag. A null resolution value would throw during unboxing in the
                // Math.min call.
                if (minRes >= 75) { genericSource.m75Res = true; }
                if (minRes >= 100) { genericSource.m100Res = true; }
                if (minRes >= 200) { genericSource.m200Res = true; }
                if (minRes >= 300) { genericSource.m300Res = true; }
                if (minRes >= 600) { genericSource.m600Res = true; }

                // all color modes are assumed to be supported
                genericSource.mColorSupported = true;
                // SOAP supplies no colour-mode list, so all three modes are set true for every
                // source.
                genericSource.mGraySupported  = true;
                genericSource.mBWSupported    = true;

                mInputSources.add(genericSource);

            }
        }
        return genericCap;
    }

    /**
     * These four strings are the only values the converters store in InputSource.mName.
     */
    public static final String INPUTSOURCE_PLATEN = "Platen";
    public static final String INPUTSOURCE_FEEDER_SIMPLEX = "Feeder";
    public static final String INPUTSOURCE_FEEDER_DUPLEX = "Feeder_Duplex";
    public static final String INPUTSOURCE_OTHER = "Other";

    /**
     * One scan input, such as the flatbed or a feeder, in protocol-neutral form. Its public fields
     * are filled by the converters and read directly by callers.
     */
    public static class InputSource implements Parcelable {
        public String mName;
        /**
         * Boxed Integers hold whatever the converters pass, including null. writeToParcel unboxes
         * them, so a null value there throws NullPointerException.
         */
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
        /**
         * These capability flags start false and only the converters set them true.
         */
        public boolean mColorSupported=false;
        public boolean mGraySupported=false;
        public boolean mBWSupported=false;
        public boolean m75Res=false;
        public boolean m100Res=false;
        public boolean m200Res=false;
        public boolean m300Res=false;
        public boolean m600Res=false;

        /**
         * Package-private, so sources are built by the converters or by the parcel creator, not by
         * outside callers.
         */
        InputSource(String name,
                           Integer minWidth,
                           Integer maxWidth,
                           Integer minHeight,
                           Integer maxHeight,
                           Integer maxOpticalXResolution,
                           Integer maxOpticalYResolution,
                           Integer riskyLeftMargin,
                           Integer riskyRightMargin,
                           Integer riskyTopMargin,
                           Integer riskyBottomMargin) {
            mName = name;
            mMinWidth = minWidth;
            mMaxWidth = maxWidth;
            mMinHeight = minHeight;
            mMaxHeight = maxHeight;
            mMaxOpticalXResolution = maxOpticalXResolution;
            mMaxOpticalYResolution = maxOpticalYResolution;
            mRiskyLeftMargin = riskyLeftMargin;
            mRiskyRightMargin = riskyRightMargin;
            mRiskyTopMargin = riskyTopMargin;
            mRiskyBottomMargin = riskyBottomMargin;
        }

        /**
         * Gives the parcel creator an object to overwrite; the "Platen" name and zero values are
         * replaced by whatever is read.
         */
        InputSource() {
            this("Platen", 0, 0, 0, 0,
                    0, 0,
                    0, 0,
                    0, 0);
        }

        /**
         * Returns 0 because no file descriptors are written into the parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mName);
            out.writeInt(mMinWidth);
            out.writeInt(mMaxWidth);
            out.writeInt(mMinHeight);
            out.writeInt(mMaxHeight);
            out.writeInt(mMaxOpticalXResolution);
            out.writeInt(mMaxOpticalYResolution);
            out.writeInt(mRiskyLeftMargin);
            out.writeInt(mRiskyRightMargin);
            out.writeInt(mRiskyTopMargin);
            out.writeInt(mRiskyBottomMargin);
        }

        public static final Parcelable.Creator<InputSource> CREATOR
                = new Parcelable.Creator<InputSource>() {
            // Reads the string first and then the ten ints in the order writeToParcel wrote them.
            public InputSource createFromParcel(Parcel in) {
                InputSource s = new InputSource();
                s.mName = in.readString();
                s.mMinWidth = in.readInt();
                s.mMaxWidth = in.readInt();
                s.mMinHeight = in.readInt();
                s.mMaxHeight = in.readInt();
                s.mMaxOpticalXResolution = in.readInt();
                s.mMaxOpticalYResolution = in.readInt();
                s.mRiskyLeftMargin = in.readInt();
                s.mRiskyRightMargin = in.readInt();
                s.mRiskyTopMargin = in.readInt();
                s.mRiskyBottomMargin = in.readInt();
                return s;
            }

            // Returns an array of nulls of the requested length, as the Parcelable contract
            // requires.
            public InputSource[] newArray(int size) {
                return new InputSource[size];
            }
        };

        @Override
        public String toString() {
            // Minimum width and height are not printed. Each enabled resolution is followed by a
            // comma except 600, so 75 and 600 print as " 75, 600".
            String sourceString =
                    "\n" + mName + "\n  " +
                            "MaxWidth: " + mMaxWidth + " MaxHeight: " + mMaxHeight +
                            " OpticalXRes: " + mMaxOpticalXResolution + " OpticalYRes: " + mMaxOpticalYResolution + "\n  " +
                            "RiskyLeftMargin: " + mRiskyLeftMargin + " RiskyRightMargin: " + mRiskyRightMargin +
                            " RiskyTopMargin: " + mRiskyTopMargin + " RiskyBottomMargin: " + mRiskyBottomMargin +
                            " \n Color: " + mColorSupported + " Gray: " + mGraySupported + " BW: " + mBWSupported +
                            "\n  " +
                            "Resolutions dpi: " +
                            (m75Res ? " 75," : "") +
                            (m100Res ? " 100," : "") +
                            (m200Res ? " 200," : "") +
                            (m300Res ? " 300," : "") +
                            (m600Res ? " 600" : "");

            return sourceString;
        }

    }
}
