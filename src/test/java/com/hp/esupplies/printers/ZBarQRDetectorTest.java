/*
 * Feeds ZBarQRDetector camera preview frames built from a ZXing-rendered QR code and records every
 * URL its callback reports. openCamera() fixes the preview size to W×H and starts detection before
 * each test, and release() stops detection before freeing the camera. feed() hands a frame over
 * and pumps the main looper until a result arrives or about two seconds pass.
 */
package com.hp.esupplies.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.dalmelia.util.Callback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A camera preview frame holding a printer's QR code gives the code's URL (ZBar stand-in on ZXing). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZBarQRDetectorTest {
    /**
     * The frame is square, 240×240, and the camera's preview size is set to the same values, so
     * the frame matches the camera passed with it.
     */
    private static final int W = 240;
    private static final int H = 240;

    private Camera mCamera;
    private final ZBarQRDetector mDetector = new ZBarQRDetector();
    private final List<String> mFound = new ArrayList<>();

    @Before
    public void openCamera() {
        mCamera = Camera.open();
        Camera.Parameters p = mCamera.getParameters();
        p.setPreviewSize(W, H);
        mCamera.setParameters(p);
        // Every callback adds its result, whatever the error, so a test that expects no report
        // also proves the callback was never called.
        mDetector.startDetection(new Callback<String>() {
            @Override
            public void done(String result, Exception error) {
                mFound.add(result);
            }
        });
    }

    @After
    public void release() {
        // Detection is stopped before the camera it reads from is released.
        mDetector.stopDetection();
        mCamera.release();
    }

    /** An NV21 frame: the luminance plane from the matrix (black 16, white 235), grey chroma. */
    private static byte[] nv21(BitMatrix m) {
        // 240×240 luminance bytes plus half as many chroma bytes: 57,600 + 28,800 = 86,400.
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // A null matrix gives an all-white frame with no code in it.
                frame[y * W + x] = (byte) (m != null && m.get(x, y) ? 16 : 235);
            }
        }
        return frame;
    }

    private void feed(byte[] frame) throws InterruptedException {
        mDetector.onPreviewFrame(frame, mCamera);
        // The scan runs on the detector's own thread and posts the result to the main looper.
        for (int i = 0; i < 100 && mFound.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void findsTheCodeOfAPrinterInAFrame() throws Exception {
        String code = "http://qr.scanlife.example/c/DJ1000";
        feed(nv21(new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, W, H)));
        // Exactly one report, equal to the encoded URL.
        assertEquals(Arrays.asList(code), mFound);
    }

    @Test
    public void aFrameWithoutACodeReportsNothing() throws Exception {
        feed(nv21(null));
        assertTrue(mFound.isEmpty());
    }
}
