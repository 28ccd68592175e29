/*
 * A TextureView that opens the default camera once its surface texture exists, shows the preview
 * rotated 90 degrees and sizes itself to the camera's aspect ratio. Preview begins only after
 * start() has set mStarted and the texture callback has opened the camera; both paths call
 * processStart, so whichever comes second starts it. Frames arrive in one reused byte buffer: each
 * is passed to the caller's PreviewCallback, then the same buffer is queued again. Autofocus
 * re-arms one second after each result until the texture is destroyed and the camera released.
 */
package com.hp.esupplies.printers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.dalmelia.util.L;

import java.io.IOException;

public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {
    private static final L sLog = new L(CameraPreview.class, 3);
    private final boolean mHasCamera;
    private Camera mCamera;
    private byte[] mPreviewBuffer;
    private Camera.PreviewCallback previewCallback;
    /**
     * Used by onMeasure until init() replaces it with the real preview ratio.
     */
    private float mCameraRatio = 16.f / 9.0f;
    private int mPreviewImageFormat = -1;
    /**
     * The -1 values differ from any real format or size, so the first sizeBuffer call always
     * allocates.
     */
    private int mPreviewWidth = -1, mPreviewHeight = -1;
    private boolean mStarted = false;
    /**
     * Set by init() and cleared by releaseCamera(); processStart will not run while false.
     */
    private boolean mTextureAvailable = false;

    public CameraPreview(Context context, Camera.PreviewCallback previewCb) {
        super(context);
        mHasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        previewCallback = previewCb;
        setSurfaceTextureListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        float availW = MeasureSpec.getSize(widthMeasureSpec);
        float availH = MeasureSpec.getSize(heightMeasureSpec);
        float realW, realH;

        float actualRatio = availW / availH;

        // Example: after init with a 1920x1080 preview the ratio is 0.5625; with 1000x1500
        // available the view ratio is 0.667, so width wins and height becomes about 1777, taller
        // than offered, to keep the camera's shape.
        if (mCameraRatio < actualRatio) {
            // Limiting width
            realW = availW;
            realH = realW / mCameraRatio;
        } else {
            // Limiting height
            realH = availH;
            realW = realH * mCameraRatio;
        }

        setMeasuredDimension((int) realW, (int) realH);
    }

    private void init() {
        sLog.d("init()");
        mCamera = Camera.open();
        sLog.d("init()");

        android.hardware.Camera.Parameters parameters = mCamera.getParameters();

        int[] range = new int[2];
        parameters.getPreviewFpsRange(range);

        parameters.setPreviewFpsRange(range[0], range[1]);
        mCamera.setParameters(parameters);

        // Height over width because the display is rotated 90 degrees, so the portrait view's
        // width matches the preview's height; requestLayout re-runs onMeasure with this ratio.
        mCameraRatio = (float) parameters.getPreviewSize().height / parameters.getPreviewSize().width;
        requestLayout();
        mTextureAvailable = true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        init();
        try {
            // Clears any preview left running before the texture is rebound; failures here are
            // ignored.
            mCamera.stopPreview();
        } catch (Exception e) {

        }
        try {
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewTexture(surface);
            // Does nothing unless start() was already called; otherwise start() begins the preview
            // later.
            processStart();
        } catch (IOException ioe) {
            sLog.d("setPreviewTexture failed: " + ioe);
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releaseCamera();
        return true;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // stop() also clears mStarted, so a recreated texture will not resume the preview
            // until start() is called again.
            stop();
            mCamera.setPreviewCallback(null);
            mCamera.cancelAutoFocus();

            mCamera.release();
            mCamera = null;
        }
        mTextureAvailable = false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    private void sizeBuffer() {
        if (!mHasCamera || mCamera == null)
            return;

        Camera.Parameters parameters = mCamera.getParameters();
        int imgformat = parameters.getPreviewFormat();
        Camera.Size camerasize = parameters.getPreviewSize();
        int previewWidth = camerasize.width;
        int previewHeight = camerasize.height;

        // The buffer is reallocated only when format or size changes; otherwise the existing one
        // is reused.
        if (imgformat != mPreviewImageFormat || previewHeight != mPreviewHeight || previewWidth != mPreviewWidth) {
            mPreviewImageFormat = imgformat;
            mPreviewHeight = previewHeight;
            mPreviewWidth = previewWidth;
            // ImageFormat is an int with difference values depending which constant you pick.
            int bitsperpixel = ImageFormat.getBitsPerPixel(imgformat);
            float byteperpixel = bitsperpixel / 8.0f;
            // Example: a 12-bit-per-pixel format gives 1.5 bytes per pixel, so 640x480 needs
            // 460800 bytes.
            int frame_size = (int) Math.floor(mPreviewHeight * mPreviewWidth * byteperpixel);

            mPreviewBuffer = new byte[frame_size];
        }
    }

    private void addCallbackBuffer() {
        mCamera.addCallbackBuffer(mPreviewBuffer);
    }

    public void stop() {
        mStarted = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    private void processStart() {
        if (mCamera == null || !mStarted || !mTextureAvailable)
            return;

        // With buffered callbacks the camera fills only buffers queued through addCallbackBuffer;
        // re-queuing after the consumer returns keeps one buffer cycling, so the consumer must be
        // done with data before it returns.
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                previewCallback.onPreviewFrame(data, camera);
                addCallbackBuffer();
            }
        });

        mCamera.startPreview();
        sizeBuffer();
        addCallbackBuffer();
        // Starts the focus loop driven by mAutoFocusCallback and doAutoFocus.
        mCamera.autoFocus(this.mAutoFocusCallback);
    }

    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            getHandler().postDelayed(CameraPreview.this.doAutoFocus, 1000L);
        }
    };

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (mCamera != null)
                try {
                    mCamera.autoFocus(mAutoFocusCallback);
                } catch (Exception localException) {
                    // Reporting a failed focus reposts this runnable, so a throwing autoFocus is
                    // retried every second.
                    mAutoFocusCallback.onAutoFocus(false, mCamera);
                }
        }
    };

    public void start() {
        mStarted = true;
        processStart();
    }
}
