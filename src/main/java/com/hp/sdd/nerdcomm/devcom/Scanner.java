package com.hp.sdd.nerdcomm.devcom;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.client.ClientProtocolException;

/**
 * Scanner component interface. Defines what needs to be implemented for Scan
 * functionalities.
 * 
 */
public interface Scanner {

    /**
     * Implemented by the caller of getImages to follow a scan job's progress through repeated
     * statusUpdate calls.
     */
    public interface ScannerCallback {

        /**
         * Update the status during the scan Job
         * 
         * @param jobStatus
         *            The status of the scan Job
         * @param percentDone
         *            the progress of the scan job
         */
        public void statusUpdate(int jobStatus, int percentDone);
    }

    /**
     * Scan with this {@link Scanner}.
     * 
     * @param context
     *            {@link Context}
     * @param inputData
     *            Bundle
     * @param statusCallback
     *            {@link ScannerCallback} The callback is implemented by the
     *            application user, to monitor the progress of the scan job
     * @return Response Bundle
     * @throws IOException
     * @throws ClientProtocolException
     * 
     */
    public Bundle getImages(Context context, Bundle inputData, ScannerCallback statusCallback)
            throws ClientProtocolException, IOException;

    public String getType();

    public boolean refresh() throws ClientProtocolException, IOException;

    /**
     * To cancel a running scan-job
     * 
     * @param inputData
     * @return Response Bundle
     */
    public Bundle cancelScan(Bundle inputData) throws ClientProtocolException, IOException;

    /**
     * To check whether a given Scan Job is in process
     * 
     * @param inputData
     * @return Response Bundle
     */
    public Bundle getScanJobSatus(Bundle inputData) throws ClientProtocolException, IOException;

    /**
     * To check whether the scanner is available
     * 
     * @param inputData
     * @return Response Bundle
     */
    public Bundle isScannerReady(Bundle inputData) throws ClientProtocolException, IOException;

    /**
     * To start a Scan Job
     * 
     * @param inputData
     * @return Response Bundle
     */
    public Bundle startScan(Bundle inputData) throws ClientProtocolException, IOException;

    /**
     * 
     * @param inches
     *            a float value
     * @return Integer a value corresponding to convert inches to appropriate
     *         resolution Unit as per the protocol specification for the source.
     */
    public int convertInchToUnits(float inches);

    /**
     * 
     * The Vector of supported scanning src.
     */
    public Vector<ScanCaps.InputSource> getScannerCapabilities();

    public static final int SCANNER_BUSY            = -105;       // Scanner
                                                                   // devices is
                                                                   // free, but
                                                                   // some one
                                                                   // else is
                                                                   // consuming
                                                                   // it.
    public static final int SCAN_STATUS_INITIATING  = -100;
    public static final int SCAN_STATUS_FETCHING    = -101;
    public static final int SCAN_STATUS_COMPLETED   = -102;
    public static final int SCAN_STATUS_CANCELED    = -103;
    public static final int SCAN_STATUS_FAILED      = -104;
    /**
     * The status codes take every value from -100 through -106, SCANNER_BUSY and SCANNER_ADF_EMPTY
     * included, so a new status needs a value outside that set.
     */
    public static final int SCANNER_ADF_EMPTY       = -106;

}
