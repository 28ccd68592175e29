/*
 * Runs one scan job against a device over HTTP and stores its results on local storage, building
 * on LEDMBase, which supplies deviceContext and mIsDebuggable. postTheJob POSTs the XML job and
 * returns the job URI from the Location header. saveFile streams a page image into a file;
 * makeFile prepares the directory it goes in, and feeder pages then have their JPEG height
 * repaired by patchImageHeight. The shared mCancelTheJob flag, set through setCancelFlag, is
 * checked before posting and before and during each transfer. saveFileList keeps the resulting
 * file paths in SharedPreferences.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

public class ScanUtilities extends LEDMBase {


    private static String TAG = "ScanUtilities";

    /**
     * Shared cancel flag. Setting it before postTheJob stops the POST, and setting it during
     * saveFile ends the copy loop at the next chunk.
     */
    Boolean mCancelTheJob = false;
    /**
     * JPEG marker bytes compared against file contents in patchImageHeight: FF starts every
     * marker, D8 is SOI, DC is DNL, C0 is the baseline SOF, and 04/00 are the DNL length bytes.
     */
    private static final byte HEX_FF = (byte) 0xff;
    private static final byte HEX_04 = (byte) 0x04;
    private static final byte HEX_00 = (byte) 0x00;
    private static final byte HEX_DC = (byte) 0xdc;
    private static final byte HEX_D8 = (byte) 0xd8;
    private static final byte HEX_C0 = (byte) 0xc0;

    ScanUtilities() {
    }

    @Override
    int init(Device deviceContext) {
        return super.init(deviceContext);
    }


    /**
     * Returns the Location header value on 200 or 201 and the string "-105" on 503, so callers can
     * tell busy apart from success. It returns null for other statuses, exceptions, a null
     * response or a cancelled job. Each failure path except a null response also reports a status
     * code through the callback.
     */
    String postTheJob(String xmlRequestPayload, ScanSettings.ScanDoneCallback scanInfoCallback, String restScanJobURI) {
        String theScanJobURI = null;
        if (!mCancelTheJob) {
            try {
                // POST the job to the device to start it scanning

                Device.HttpRequestResponsePair scanPostRP = deviceContext.doHttpPost(restScanJobURI, null, "text/xml", xmlRequestPayload, 0);
                // The last argument is passed straight to deviceContext.doHttpPost, and the XML
                // payload goes as the text/xml body.
                HttpResponse response = scanPostRP.response;
                int scanPostStatusCode;
                if (response != null) {
                    scanPostStatusCode = response.getStatusLine().getStatusCode();
                    switch (scanPostStatusCode) {
                        case HttpStatus.SC_CREATED:
                        case HttpStatus.SC_OK:
                            if (mIsDebuggable)
                                deviceContext.log(Log.DEBUG, TAG, "ScanUtilities:postTheJob : PostedScan SC_CREATED: " + scanPostStatusCode);
                            // A success status without a Location header still leaves
                            // theScanJobURI null, so callers see it the same as a failed post.
                            Header locationHeader = response.getFirstHeader("Location");

                            if (locationHeader == null) {
                                if (mIsDebuggable)
                                    deviceContext.log(Log.ERROR, TAG, "ScanUtilities:postTheJob : PostedScan HttpStatus.SC_CREATED: but locationHeader is null ");
                            } else {
                                theScanJobURI = locationHeader.getValue();
                                if (mIsDebuggable)
                                    deviceContext.log(Log.DEBUG, TAG, "ScanUtilities:postTheJob : PostedScan HttpStatus.SC_CREATED: (rest) locationHeader: " + locationHeader + " location: " + theScanJobURI);
                            }
                            break;
                        case HttpStatus.SC_SERVICE_UNAVAILABLE: // Busy????
                            scanInfoCallback.scanStatus(-105, 0);
                            // The busy code is returned as text in place of a URI, while -105 is
                            // also sent to the callback.
                            Integer busy = -105;
                            theScanJobURI = busy.toString();
                            if (mIsDebuggable)
                                deviceContext.log(Log.WARN, TAG, "ScanUtilities:postTheJob : PostedScan SC_SERVICE_UNAVAILABLE: (Busy??) " + scanPostStatusCode + " " + theScanJobURI);
                            break;
                        default: // failed to post job
                            if (mIsDebuggable)
                                deviceContext.log(Log.ERROR, TAG, "ScanUtilities:postTheJob : PostedScan not OK: response: " + scanPostStatusCode + " restScanJobURI: " + restScanJobURI);
                            // Any status other than 200, 201 or 503 reports -104 and returns null.
                            scanInfoCallback.scanStatus(-104, 0);
                            break;
                    }
                }
            } catch (Exception e) {
                if (mIsDebuggable)
                    deviceContext.log(Log.ERROR, TAG, "ScanUtilities:postTheJob Exception" + e);
                // Exceptions go through the null-safe wrapper, so a missing callback does not
                // throw again here.
                doScanInfoCallback(scanInfoCallback, -104, 0);
            }
            if (mIsDebuggable)
                deviceContext.log(Log.DEBUG, TAG, "ScanUtilities:postTheJobt long task done");
        } else { // job was cancelled
            if (mIsDebuggable)
                deviceContext.log(Log.WARN, TAG, "ScanUtilities:postTheJob : job already cancelled");

            // No request is sent once the job is cancelled. The callback gets -103 and the method
            // returns null.
            doScanInfoCallback(scanInfoCallback, -103, 0);
        }
        return theScanJobURI;
    }

    /**
     * Null-safe wrapper so status reporting is skipped when no callback was supplied.
     */
    public void doScanInfoCallback(ScanSettings.ScanDoneCallback scanInfoCallback, int animationCode, int itemToModify) {
        if (scanInfoCallback != null)
            scanInfoCallback.scanStatus(animationCode, itemToModify); // callback to UI thread to update status
    }


    /**
     * Creates the temp scan directory if needed and puts an empty .nomedia file in it, which tells
     * Android's media scanner to ignore the directory. The directory is returned even if mkdirs or
     * createNewFile failed.
     */
    protected File makeFile() {
        File tempDir = new File(ScanConstants.TEMP_SCAN_DIRECTORY);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        File noMediaFile = new File(tempDir.getAbsolutePath() + "/.nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempDir;
    }

    /**
     * Downloads one page image with a chunked GET and writes it to absoluteFilePath. It returns
     * the byte count for 200, 0 for 404 (page not ready) and -1 for other statuses. An exception
     * returns whatever count had built up, which may be 0 or partial.
     */
    protected int saveFile(String getImageUri, String absoluteFilePath, String pageSource, int pageNumberToDisplay, ScanSettings.ScanDoneCallback scanInfoCallback) throws IOException {
        int bytesTransfered = 0;
        int scanBufferSize = 3200;
        if (mIsDebuggable) {
            Log.d(TAG, "saveFile:  mScanBufferSize: " + scanBufferSize);
        }
        long before;
        before = System.currentTimeMillis();
        int band = 0; // total bands transferred
        try {
            // The TE: chunked header asks the device to stream the image instead of sending a
            // fixed-length body.
            Device.HttpRequestResponsePair getImageRP = deviceContext.doHttpGet(getImageUri, null, 0, new BasicHeader("TE", "chunked"));
            // The timer restarts after the GET returns, so the logged time covers only the
            // response handling and body transfer.
            before = System.currentTimeMillis();
            HttpResponse response = getImageRP.response;
            if (response != null) {
                int responseCode = response.getStatusLine().getStatusCode();
                switch (responseCode) {
                    case 200://success - file there
                        HttpEntity strResEntity = response.getEntity();
                        BufferedInputStream bis = new BufferedInputStream(strResEntity.getContent());
                        File scannedDocFile = new File(absoluteFilePath);
                        if (!scannedDocFile.exists())
                            scannedDocFile.createNewFile();
                        int bytesReadThisRead;
                        int bufSize = scanBufferSize;    // larger improves target/source speed
                        // Cancellation is checked once here, before the output file is opened, and
                        // again before each write. A mid-transfer cancel leaves a partial file,
                        // though both streams are still closed.
                        final boolean continueScanning = !mCancelTheJob;
                        if (continueScanning) {
                            FileOutputStream fos = new FileOutputStream(scannedDocFile);
                            byte[] uploadBuffer = new byte[bufSize];
                            //first read
                            bytesReadThisRead = bis.read(uploadBuffer, 0, bufSize);
                            bytesTransfered = bytesReadThisRead;
                            band = 1;
                            // Progress code -108 is sent once per page, after the first chunk
                            // arrives, carrying the display page number.
                            scanInfoCallback.scanStatus(-108, pageNumberToDisplay); // callback to UI thread to update status
                            // The loop stops when read returns 0 or -1 at end of stream; band
                            // counts the reads made.
                            while (bytesReadThisRead > 0) {   // loop through clearing total buffer
                                if (mCancelTheJob) {
                                    break;
                                }
                                fos.write(uploadBuffer, 0, bytesReadThisRead);
                                // re-do loop
                                bytesReadThisRead = bis.read(uploadBuffer, 0, bufSize);
                                bytesTransfered += bytesReadThisRead;
                                band++;
                            }
                            fos.close();
                            bis.close();
                            // Only feeder pages are patched, and only if the transfer was not
                            // cancelled, because their JPEG may carry the real height in a
                            // trailing DNL marker.
                            if (pageSource.equals("Feeder") && !mCancelTheJob)
                                patchImageHeight(absoluteFilePath);
                        } else { // don't continue scanning - we were cancelled
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "saveFile: user cancelled the scan job so no point in transfering anything :");
                            }
                        }
                        break;
                    case 404: // page not ready yet
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "saveFile 404 !!! - page not ready: binaryImageUri :" + getImageUri + " responseCode: " + responseCode);
                        }
                        break;
                    default:
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "saveFile error: binaryImageUri :" + getImageUri + " responseCode: " + responseCode);
                        }
                        bytesTransfered = -1;
                        break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            if (mIsDebuggable) {
                deviceContext.log(Log.ERROR, TAG, "getImages: UnsupportedEncodingException:" + e);
            }
        } catch (IllegalArgumentException e) {
            if (mIsDebuggable) {
                deviceContext.log(Log.ERROR, TAG, "getImages: IllegalArgumentException:" + e);
            }
        } catch (Exception e) {
            if (mIsDebuggable) {
                deviceContext.log(Log.ERROR, TAG, "getImages:  Exception:" + e);
            }
        }
        if (mIsDebuggable) {
            // Dividing milliseconds by 100 gives tenths of a second, e.g. 2500 ms logs as 25.
            deviceContext.log(Log.DEBUG, TAG, "getImages: binaryImageUri: " + getImageUri + " absolutePath " + absoluteFilePath + " bytes transfered:" + bytesTransfered + " bands: " + band + " time: " + (System.currentTimeMillis() - before) / 100L);// report in 10th of sec
        }
        return bytesTransfered;
    }

    /**
     * Takes the image height from a DNL segment near the end of the file and writes it into the
     * baseline SOF header. It walks the JPEG segments from SOI to find that header. Files shorter
     * than 20 bytes, without SOI, or without SOF0 are left unchanged.
     */
    protected void patchImageHeight(String absoluteFileName) throws FileNotFoundException {
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, "patchImageHeight absolutePath: " + absoluteFileName);
        }
        byte height1 = HEX_00;
        byte height2 = HEX_00;
        int height = 0;
        byte[] data;


        // The file is opened read-write so the same handle can seek, read and overwrite the height
        // in place.
        RandomAccessFile theScannedImageFile = new RandomAccessFile(absoluteFileName, "rw");
        try {

            final long fileSize = theScannedImageFile.length();
            if (fileSize >= 20) {
                theScannedImageFile.seek(fileSize - 20);
                data = new byte[20];
                theScannedImageFile.read(data, 0, 20);

                // look for the DNL marker (FF DC 00 04) near the end of the file
                for (int i = 0; i < data.length - 6; i++) {
                    if (data[i + 0] == HEX_FF && data[i + 1] == HEX_DC && data[i + 2] == HEX_00 && data[i + 3] == HEX_04) {
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "found DNL marker");
                        }
                        height1 = data[i + 4];
                        height2 = data[i + 5];
                        // Converts the signed bytes to 0..255 before combining them big-endian,
                        // e.g. 0x0C,0x80 gives 12<<8|128 = 3200. This value is only logged; the
                        // raw bytes are what get written.
                        height = (height1 < 0 ? height1 + 256 : height1) << 8
                                | (height2 < 0 ? height2 + 256 : height2) << 0;
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "height : " + height);
                        }
                        break;
                    }
                }

                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "patchImageHeight buffer end first pass: imageSize " + fileSize);
                }


                //read the immediate marker
                byte[] pos = new byte[2];
                theScannedImageFile.seek(0L);
                theScannedImageFile.read(pos, 0, pos.length);

                // Starting at 0 makes the first iteration read the marker right after SOI.
                int skipSize = 0;
                //first two bytes should be the SOI marker
                if (pos[0] != HEX_FF || pos[1] != HEX_D8) {
                    return;
                }

                // Each pass skips the rest of the previous segment, then reads a two-byte marker
                // and its two-byte length. For example, an APP0 segment with length 16 sets
                // skipSize to 14. The walk ends at SOF0, on a short read, or when the byte read is
                // not FF. An EOF inside readUnsignedByte lands in the IOException catch.
                do {
                    //wind the file position to the next marker
                    theScannedImageFile.skipBytes(skipSize);

                    //read marker
                    if (theScannedImageFile.read(pos, 0, pos.length) != pos.length) {
                        break;
                    }

                    //segment length, high byte first
                    skipSize = theScannedImageFile.readUnsignedByte() << 8;
                    skipSize += theScannedImageFile.readUnsignedByte();

                    //the length includes its own two bytes, which were already read
                    skipSize -= 2;

                    //found SOF.
                    if (pos[0] == HEX_FF && pos[1] == HEX_C0) {
                        // Breaking before the skip leaves the file position just after the SOF0
                        // length field, which is where the precision byte and height start.
                        break;
                    }
                } while (pos[0] == HEX_FF);


                if (pos[0] == HEX_FF && pos[1] == HEX_C0) {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "found the baseline DCT");
                    }
                    // Both height bytes start as 00, so a file with no DNL marker is left alone
                    // here. So is any height whose high or low byte is zero, e.g. 256.
                    if (height1 == HEX_00 || height2 == HEX_00) {
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "skipped setting image height, bad values");
                        }
                        return;
                    }
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "resetting image height");
                    }
                    // skip the sample precision byte, then overwrite the image height
                    theScannedImageFile.skipBytes(1);
                    theScannedImageFile.write(height1);
                    theScannedImageFile.write(height2);
                } else // couldn't find "baseline DCT"
                {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "didn't find the baseline DCT");
                    }
                }

            } else {
                if (mIsDebuggable) {
                    deviceContext.log(Log.ERROR, TAG, "patchImageHeight buffer problem: imageSize " + fileSize);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                theScannedImageFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only stores the flag. postTheJob and saveFile act on it the next time they check it.
     */
    protected void setCancelFlag(boolean cancelTheJob) {
        mCancelTheJob = cancelTheJob;
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, "setCancelFlag: cancelTheJob: " + cancelTheJob);
        }
    }

    /**
     * Replaces the whole private preferences file named prefKey with a count under Image_Size and
     * each path under Image_0, Image_1 and so on. For example, two paths give Image_Size=2,
     * Image_0 and Image_1. Clearing first drops entries from a longer earlier list.
     */
    protected void saveFileList(Context savingContext, ArrayList<String> scannedImages, String prefKey) {
        SharedPreferences pref1 = savingContext.getSharedPreferences(prefKey, 0);

        SharedPreferences.Editor editor = pref1.edit();
        editor.clear();
        editor.putInt("Image_Size", scannedImages.size());


        for (int i = 0; i < scannedImages.size(); i++) {
            editor.remove("Image_" + i);
            editor.putString("Image_" + i, scannedImages.get(i));
        }

        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

}
