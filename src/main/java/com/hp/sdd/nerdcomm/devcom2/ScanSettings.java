/*
 * Holds the settings for one scan job (input source, resolution, scan region as offsets and
 * extents, color mode, intent, preview flag, source bed size, page size and an extra string) as
 * public mutable fields, and writes them to and reads them from an Android Parcel. Each public
 * constructor fills in defaults and chains, directly or through the no-argument one, to a single
 * package-private constructor that assigns every field and clears sharedPrefImages. Setters
 * overwrite fields without checks. writeToParcel and CREATOR must handle the same fields in the
 * same order.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/*
* ScanSettings encapsulates preview settings and arguments for a scan job and implements Parcelable to support saving/restoring.
 */

public class ScanSettings
        implements  Parcelable {


    public static final String SCAN_SETTINGS = "ScanSettings";


    public static final String INPUTSOURCE_PLATEN = "Platen";
    public static final String INPUTSOURCE_ADF = "Adf";
    public static final String INPUTSOURCE_FEEDER = "Feeder";

    public static final String COLORMODE_BW = "BlackAndWhite1";
    public static final String COLORMODE_GRAYSCALE8 = "Grayscale8";
    public static final String COLORMODE_RGB24 = "RGB24";

    public static final String INTENT_DOCUMENT = "Document";
    public static final String INTENT_PHOTO = "Photo";
    public static final String INTENT_TEXTANDGRAPHIC = "TextAndGraphics";
    public static final String INTENT_PREVIEW = "Preview";
    public static final String INTENT_OBJECT = "Object";

    public static final String RESOLUTION_DEFAULT = "200";

    /**
     * Callback contract for scan progress and completion; nothing in this class calls it, so
     * implementers depend on the code that runs the scan.
     */
    public interface ScanDoneCallback {
        void notify(ArrayList<String> scansDownloaded);
        void scanDone(ArrayList<String> scansDownloaded, int pageCount);
        void scanStatus(int page, int status);
    }


    public String inputSource;
    /**
     * These Integer fields are unboxed by writeToParcel, so each must be non-null before parceling
     * or writeToParcel throws NullPointerException.
     */
    public Integer xResolution;
    public Integer yResolution;
    public Integer xOffset;
    public Integer yOffset;
    public Integer width;
    public Integer height;
    public String colorSpace;
    public String intentType;
    public boolean  preview;
    public Integer inputSourceWidth;
    public Integer inputSourceHeight;
    public String pageSize;
    /**
     * No public constructor takes this value; it is set only through setSharedPrefImages or when
     * read back from a Parcel.
     */
    public String sharedPrefImages;

    /**
     * Defaults are Platen, 300 by 300 resolution, a 2550 by 3508 region at offset 0,0 on a 2550 by
     * 3508 source, RGB24, Photo, Letter, and preview on, the only public constructor that enables
     * preview.
     */
    public ScanSettings()
    {
        this(   "Platen",
                300, 300,
                0,0,
                2550, 3508,
                ScanSettings.COLORMODE_RGB24,
                ScanSettings.INTENT_PHOTO,
                true,
                2550, 3508,
                "Letter");
    }

    /**
     * Same defaults as the no-argument constructor except that the source and its bed size come
     * from the caller and preview is off.
     */
    public ScanSettings(String inputSource, int inputSourceWidth, int inputSourceHeight)
    {
        this(   inputSource,
                300, 300,
                0,0,
                2550, 3508,
                ScanSettings.COLORMODE_RGB24,
                ScanSettings.INTENT_PHOTO,
                false,
                inputSourceWidth, inputSourceHeight,
                "Letter");
    }

    /**
     * Caller picks color mode and resolution; the region stays at the fixed 2550 by 3508 extent
     * from offset 0,0.
     */
    public ScanSettings(String inputSource, String colorMode, int xRes, int yRes, int inputSourceWidth, int inputSourceHeight)
    {
        this(   inputSource,
                xRes, yRes,
                0,0,
                2550, 3508,
                colorMode,
                ScanSettings.INTENT_PHOTO,
                false,
                inputSourceWidth, inputSourceHeight,
                "Letter");
    }

    /**
     * Caller also sets the region extent and page size; offsets stay at 0,0.
     */
    public ScanSettings(String inputSource, String colorMode, int xRes, int yRes, int width, int height, int inputSourceWidth, int inputSourceHeight, String pageSize)
    {
        this(   inputSource,
                xRes, yRes,
                0,0,
                width, height,
                colorMode,
                ScanSettings.INTENT_PHOTO,
                false,
                inputSourceWidth, inputSourceHeight,
                pageSize);
    }

    /**
     * Only this public constructor passes caller-chosen offsets through.
     */
    public ScanSettings(String inputSource, String colorMode, int xRes, int yRes, int xOffset, int yOffset, int width, int height, int inputSourceWidth, int inputSourceHeight, String pageSize)
    {
        this(   inputSource,
                xRes, yRes,
                xOffset, yOffset,
                width, height,
                colorMode,
                ScanSettings.INTENT_PHOTO,
                false,
                inputSourceWidth, inputSourceHeight,
                "Letter");
    }


    /**
     * Public constructors pass int values that autobox to these Integer parameters; the
     * thirteen-argument signature makes this the target of every this call.
     */
    ScanSettings(String inputSource,
                 Integer xResolution,
                 Integer yResolution,
                 Integer xOffset,
                 Integer yOffset,
                 Integer wid,
                 Integer hgt,
                 String colorSpace,
                 String intentType,
                 boolean preview,
                 Integer inputSourceWidth,
                 Integer inputSourceHeight,
                 String pageSize
    ) {
        this.inputSource = inputSource;
        this.xResolution = xResolution;
        this.yResolution = yResolution;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.width = wid;
        this.height = hgt;
        this.colorSpace = colorSpace;
        this.intentType = intentType;
        this.preview = preview;
        this.inputSourceWidth = inputSourceWidth;
        this.inputSourceHeight = inputSourceHeight;
        this.pageSize = pageSize;
        // Cleared here so a freshly built object always starts with no value for it.
        this.sharedPrefImages = null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here is the wire format; createFromParcel reads in exactly this order, so
        // adding or moving a field means changing both places together.
        out.writeString(inputSource);
        out.writeInt(xResolution);
        out.writeInt(yResolution);
        out.writeInt(xOffset);
        out.writeInt(yOffset);
        out.writeInt(width);
        out.writeInt(height);
        out.writeString(colorSpace);
        out.writeString(intentType);
        out.writeInt(inputSourceWidth);
        out.writeInt(inputSourceHeight);
        out.writeString(pageSize);
        out.writeString(sharedPrefImages);
        // Preview goes last as a single byte, 1 for true and 0 for false, because Parcel is
        // written here without a boolean call.
        out.writeByte( (byte) (preview ? 1 : 0));
    }

    public static final Parcelable.Creator<ScanSettings> CREATOR
            = new Parcelable.Creator<ScanSettings>() {

        public ScanSettings createFromParcel(Parcel in) {

            // Starts from the no-argument defaults, then overwrites every field from the Parcel,
            // so none of those defaults survive a successful read.
            ScanSettings myScanSettings = new ScanSettings();
            myScanSettings.inputSource = in.readString();
            myScanSettings.xResolution = in.readInt();
            myScanSettings.yResolution = in.readInt();
            myScanSettings.xOffset = in.readInt();
            myScanSettings.yOffset = in.readInt();
            myScanSettings.width = in.readInt();
            myScanSettings.height = in.readInt();
            myScanSettings.colorSpace = in.readString();
            myScanSettings.intentType = in.readString();
            myScanSettings.inputSourceWidth = in.readInt();
            myScanSettings.inputSourceHeight = in.readInt();
            myScanSettings.pageSize = in.readString();
            myScanSettings.sharedPrefImages = in.readString();
            // Only a byte equal to 1 restores true; any other value gives false.
            myScanSettings.preview = (in.readByte() == 1);
            return myScanSettings;
        }

        public ScanSettings[] newArray(int size) {
            return new ScanSettings[size];
        }
    };


    @Override
    public String toString() {
        // Builds a multi-line text dump of every field; null fields print as "null".
        return "\n inputSource: "+inputSource
                +"\n x,y resolution: "+xResolution+", "+yResolution
                +"\n xoffset, yoffset, width, height : "+xOffset+", "+yOffset+", "+width+", "+height
                +"\n colorSpace: "+colorSpace
                +"\n Intent: "+intentType
                +"\n  preview: "+preview
                +"\n inputSource Width, Height: "+inputSourceWidth+", "+inputSourceHeight
                +"\n pageSize: "+pageSize
                +"\n SavePref_images: "+sharedPrefImages
                ;

    }  // end toString();

    /**
     * Unlike the other setters this returns nothing and accepts null, which would later break
     * writeToParcel.
     */
    public void setResolutions(Integer xres, Integer yres) {
        xResolution = xres;
        yResolution = yres;
    }

    /**
     * This and the setters below store the value as given with no range or null check and always
     * return true, so the result carries no information.
     */
    public boolean setOffsets(Integer xoffset, Integer yoffset) {
        xOffset = xoffset;
        yOffset = yoffset;
        return true;
    }

    public boolean setExtents(Integer wid, Integer hgt) {
        width = wid;
        height = hgt;
        return true;
    }

    public boolean setInputSourceExtents(Integer wid, Integer hgt) {
        inputSourceWidth = wid;
        inputSourceHeight = hgt;
        return true;
    }

    public boolean setInputSource(String inputSrc) {
        inputSource = inputSrc;
        return true;
    }

    public boolean setColor(String colorSpace) {
        this.colorSpace = colorSpace;
        return true;
    }

    public boolean setIntentType(String intentType) {
        this.intentType = intentType;
        return true;
    }

    public boolean  setPreview(boolean preview) {
        this.preview = preview;
        return true;
    }

    public boolean setPageSize(String pageSize) {
        this.pageSize = pageSize;
        return true;
    }

    public boolean setSharedPrefImages(String save_images) {
        this.sharedPrefImages = save_images;
        return true;
    }

    /**
     * Plain accessors; all other fields are read directly since they are public.
     */
    public String getPageSize() {
        return this.pageSize;
    }

    public String getColorSpace() {
        return this.colorSpace;
    }

    public String getIntentType() {
        return this.intentType;
    }

    public String getSharedPrefImages() {
        return this.sharedPrefImages;
    }
} // end ScanSettings class
