/*
 * Shared constants for scanning: temporary storage paths, protocol and command codes, preference
 * keys, status codes, input source and page size names, and an HTTP header name. Everything is
 * static and final, so there is no state to share and no call order to follow.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Environment;

@SuppressWarnings("WeakerAccess")
public class ScanConstants {

    @SuppressWarnings("unused")
    public static final String TAG = "ScanConstants";

    /**
     * Read once, when the class is initialized, from the device's external storage directory.
     * Every path below is built from this value.
     */
    public static final String sdcard = Environment.getExternalStorageDirectory().getPath();

    /**
     * The leading "/" is added before a path that already begins with "/". For example,
     * "/storage/emulated/0" becomes "//storage/emulated/0/.temp_scan".
     */
    public static final String TEMP_PREVIEW_FILES_DIRECTORY = "/" + sdcard + "/" + ".temp_scan";

    /**
     * This builds the same string as TEMP_PREVIEW_FILES_DIRECTORY, so previews and scan output
     * share one directory.
     */
    public static final String TEMP_SCAN_DIRECTORY = "/" + sdcard + "/" + ".temp_scan";

    public static final String SCAN_CONTENT_TYPE = "text/xml";

    // used to track the scan protocol we are trying to use
    public static final int SCAN_PROTOCOL_NONE = 0;
    /**
     * Each protocol has a distinct small integer, and 0 means none has been chosen.
     */
    public static final int SCAN_PROTOCOL_ESCL = 1;
    public static final int SCAN_PROTOCOL_REST = 2;
    public static final int SCAN_PROTOCOL_SOAP = 3;
    // scan commands
    public static final int SCAN_COMMAND_SCAN_SUPPORTED = 0;
    public static final int SCAN_COMMAND_GET_SCAN_CAPS = 1;
    public static final int SCAN_COMMAND_RUN_SCAN_JOB = 2;
    public static final int SCAN_COMMAND_GET_SCAN_STATUS = 3;
    public static final int SCAN_COMMAND_CANCEL_THE_JOB = 4;
    /**
     * Uses 99 rather than continuing the 0 to 4 sequence of the other commands.
     */
    public static final int SCAN_COMMAND_SET_ESCL_ROOT = 99;

    // preference keys
    public static final String SELECTED_SCAN_PROTOCOL_KEY = "scanProtocol";
    public static final String PREF_PRINTER_NAME = "PrinterName";
    public static final String PREF_INPUT_SOURCE = "InputSource";
    public static final String PREF_COLOR = "ColorMode";
    public static final String PREF_RESOLUTION = "Resolution";
    public static final String PREF_PAGE_SIZE = "PageSize";
    public static final String PREF_X_START = "XStart";
    public static final String PREF_X_EXTENT = "XExtent";
    public static final String PREF_Y_START = "YStart";
    public static final String PREF_Y_EXTENT = "YExtent";

    // Status codes for the scan process.
    public static final int SCAN_STATUS_INITIATING = -100;
    public static final int SCAN_STATUS_FETCHING = -101;
    public static final int SCAN_STATUS_COMPLETED = -102;
    public static final int SCAN_STATUS_CANCELED = -103;
    public static final int SCAN_STATUS_FAILED = -104;
    public static final int SCAN_STATUS_SCANNER_BUSY = -105;
    public static final int SCAN_STATUS_SCANNER_ADF_EMPTY = -106;
    public static final int SCAN_STATUS_REQUESTING_SCAN = -107;
    public static final int SCAN_STATUS_TRANSFER_SCAN = -108;
    public static final int SCAN_STATUS_PROCESS_SCAN = -109;

    // Input source types
    public static final String INPUTSOURCE_FEEDER = "Feeder";
    public static final String INPUTSOURCE_PLATEN = "Platen";
    public static final String INPUTSOURCE_FEEDER_DUPLEX = "Feeder_Duplex";

    // Page size types
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static class PAGE_SIZE {
        public static final String PAGE_SIZE_CUSTOM = "Custom";
        public static final String PAGE_SIZE_LETTER = "Letter";
        public static final String PAGE_SIZE_LEGAL = "Legal";
        public static final String PAGE_SIZE_PHOTO_3x5 = "Photo_3x5";
        public static final String PAGE_SIZE_PHOTO_4x6 = "Photo_4x6";
        public static final String PAGE_SIZE_PHOTO_5x7 = "Photo_5x7";
        public static final String PAGE_SIZE_A4 = "A4";
    }

    /**
     * The name of the HTTP Location response header.
     */
    public static final String LOCATION_HEADER = "Location";

}
