/*
 * Reads camera preview frames and scans them with ZBar for the first symbol with non-empty data,
 * passing that text to a callback on the main thread. startDetection must run first: it creates
 * the scanner and stores the callback, and frames are ignored until then. Each accepted frame is
 * copied and scanned on one background thread, and frames that arrive during a scan are dropped.
 * stopDetection queues the scanner's destruction on that same thread, so it runs only after any
 * scan already queued.
 */
package com.hp.esupplies.printers;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZBarQRDetector implements Camera.PreviewCallback {

    private static final L sLog = new L(ZBarQRDetector.class, 3);
    /**
     * One thread runs scans and scanner destruction in submission order.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    private ImageScanner mScanner;

    private Handler mHandler;

    /**
     * Set on the camera thread and cleared on the worker thread; volatile so each thread sees the
     * other's writes.
     */
    private volatile boolean mDetecting = false;

    /**
     * Reused while the frame size stays the same, avoiding a new allocation per frame.
     */
    private byte[] mData;

    private Callback<String> mCallback;

    private Image mImage = null;

    private Camera mCamera;

    private void prepare() {
        mScanner = new ImageScanner();
        // x and y scan density
        mScanner.setConfig(0, 256, 3);
        // The callback Handler is bound to the main looper, so results reach the caller on the UI
        // thread.
        mScanner.setConfig(0, 257, 3);
        mHandler = new Handler(Looper.getMainLooper()); // for callback
        sLog.d("prepare()");
    }

    private synchronized void release() {
        // The scanner is captured here so the queued task destroys this instance even if
        // startDetection has made a new one by then.
        final ImageScanner scanner = mScanner;
        mExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                scanner.destroy();
                // Fields are cleared only if no newer scanner replaced this one, so a restart
                // right after a stop keeps working.
                if (mScanner == scanner) {
                    mScanner = null;
                    mData = null;
                    mCallback = null;
                    mHandler = null;
                }
            }
        });

        sLog.d("release()" + Thread.currentThread().getId());
    }

    public void startDetection(Callback<String> callback) {
        prepare();
        mCallback = callback;
    }

    private void ensureImage(Camera.Size size) {
        // Rebuilt only when the preview size changes.
        if (mImage == null || size.width != mImage.getWidth() || size.height != mImage.getHeight()) {
            mImage = new Image(size.width, size.height, "Y800"); // grayscale (luminance only)
        }
    }

    private void callTheBack(final String value) {
        // After release nulls the handler, late results are dropped instead of posted.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sLog.d("calling back: " + value);
                    if (mCallback != null) {
                        mCallback.done(value, null);
                    }
                }
            });
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Skips frames while a scan is pending or before startDetection has set a callback.
        if (mDetecting || mCallback == null) {
            return;
        }
        // Set before submitting, so frames arriving before the worker starts are also skipped.
        mDetecting = true;

        if (mData == null || mData.length != data.length) {
            sLog.d("creatiing");
            mData = new byte[data.length];
        }
        // The scan runs later on another thread, so it works on this copy and not on the array the
        // camera passed in.
        System.arraycopy(data, 0, mData, 0, data.length);

        mCamera = camera;

        mExecutorService.submit(mDetector);
    }

    private Runnable mDetector = new Runnable() {

        @Override
        public void run() {
            // A null scanner means release has run; the flag is cleared so frames are not blocked
            // for good.
            if (mScanner == null) {
                mDetecting = false;
                return;
            }
            mDetecting = true;

            // The preview size is read at scan time from the camera of the last accepted frame.
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            ensureImage(size);
            mImage.setData(mData);
            int result = mScanner.scanImage(mImage);

            // scanImage returns the number of symbols found; 0 means none.
            if (result != 0) {
                sLog.d("found symbols: " + result);
                String scannedURL = null;
                SymbolSet syms = mScanner.getResults();
                for (Symbol sym : syms) {
                    scannedURL = sym.getData();
                    // Symbols with empty data are skipped, and only the first non-empty one is
                    // reported for this frame.
                    if (!TextUtils.isEmpty(scannedURL)) {
                        callTheBack(scannedURL);
                        break;
                    }
                }
            }

            // Cleared only after the scan, which lets the next preview frame through.
            mDetecting = false;

        }
    };

    public void stopDetection() {
        release();
    }

}
