package com.hp.esupplies.copyprotection.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.hp.esupplies.debugSupport.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LabelScanController implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	public interface LabelScanPictureCallback
	{
		public void onLabelScanPictureTaken(byte[] aImageData, ScanSettings aScanSettings);
	}

	// Simple interface that clients can implement to get notified of important scan events
	public interface EventListener
	{
		// Called with null settings if the scan could not be started
		public void onLabelScanStarted(ScanSettings aSettings);
		// clients shall hide focus logo
		public void onLabelScanFocusStateChanged(boolean aFocusOperationCompleted);
		//clients hook up to capture image control
		public void onImageCaptured(byte[] aImageData, ScanSettings aScanSettings);
		//clients hook up to respond to user touches
        public void onTouch(boolean autofocusing);
		// Called when the camera could not be opened or set up; onLabelScanStarted(null) follows
		public default void onLabelScanError(Exception anError) {}
		// Called when turnFlash or setZoom changed the running camera
		public default void onLabelScanFlashModeChanged(boolean aFlashIsOn) {}
		public default void onLabelScanZoomChanged(int aZoom) {}
	}
	
    // camera and settings are static so they can be used 
    // anywhere after scanning has started.
	private static Camera fCamera = null;
	private static ScanSettings fSettings = null;

    private final Activity fActivity;
	private final SurfaceView fSurfaceView;
	private boolean fSurfaceCreated = false;
	private boolean fScanning = false;
	private AutoFocusManager fAutoFocusManager = null;
	private EventListener fListener = null;
	private LabelScanPictureCallback fCurrentPreviewCallback = null;
	private LabelScanPictureCallback fCurrentPictureCallback = null;
	private byte[] fPreviewBuffer = null;
	private boolean fTurnFlashOnFlag = false;
	private int fZoom = 0;
	
	private boolean focusFlag=false;
	private int numFocus = 0;
	private String IMG_DIR = "IBFS_MIC";
	
	private boolean fAutofocusTimed = true;
	
	public Camera.AutoFocusCallback capAutoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {

			// A failed focus is retried exactly once; focusFlag stays set so the retry's callback
			// takes the picture whether or not it succeeds.
			if(success==false && numFocus<1) {  // if the camera doesn't focus the first time,
				numFocus++;						// retry once
				try {
                    Thread.sleep(500);
            } catch (Exception e) {
                Logger.trace("Exception trying to sleep in autofocus: " + e.toString());
            }
				fCamera.autoFocus(capAutoFocusCallback);
				focusFlag = true; // if this is auto focusing again..
			}else{
				if (focusFlag)
				{
					focusFlag = false; 
					// The 700 ms wait applies only when the first focus attempt succeeded; after a
					// retry the picture is taken at once.
					if (numFocus == 0){

						try {
							Thread.sleep(700);
						} catch (Exception e) {
							Logger.trace("Exception trying to sleep in autofocus: " + e.toString());
							numFocus=0;
						}
					}
						
						takePicture(null, null, capturedIt);
						createDirIfNotExists(IMG_DIR);
						// Reset so the next capture again gets one retry.
						numFocus=0;					
				}
			}
		}
	};
	

    private Camera.PictureCallback capturedIt = new Camera.PictureCallback() {

    	public void onPictureTaken(byte[] data, Camera camera) {
            
    		AudioManager mgr = (AudioManager) fActivity.getSystemService(Context.AUDIO_SERVICE);
    		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

    		// The shutter sound plays only when the notification stream is not muted.
    		if (streamVolume != 0)
    		{
    			MediaPlayer shootMP = MediaPlayer.create(fActivity, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
    			shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    			{
    				@Override
    				public void onCompletion(MediaPlayer aPlayer)
    				{
    					aPlayer.release();
    				}
    			});
    			shootMP.start();
    		}

    		fCamera.cancelAutoFocus();
            
            if ( null != fListener )
            {
            	fListener.onImageCaptured(data, fSettings);
            }

			// Notify the client, in this case, that the image has been captured
			if (null != fCurrentPictureCallback)
			{
				// The pending callback is cleared before it is invoked, so the client can schedule
				// another capture from inside it.
				LabelScanPictureCallback theCallback = fCurrentPictureCallback;
				fCurrentPictureCallback = null;
				theCallback.onLabelScanPictureTaken(data, fSettings);
			}
			hiResFocusInProg = false;
			// Each full capture ends the camera session; isScanning() then returns false until
			// performScan runs again.
			releaseCamera();
			fSettings = null;

        }};

    // used when taking full resolution images. During such
    // operations we do not use the preview refocus callback.
    private boolean hiResFocusInProg = false;
    

    public LabelScanController(final Activity aParentActivity, final View aSurfaceView)
    {
        fActivity = aParentActivity;
        fSurfaceView = ( SurfaceView ) aSurfaceView;
    }
    
    public void setEventListener(EventListener aListener)
    {
    	fListener = aListener;
    }
    
    public void startScan(boolean aTurnFlashOnFlag, int aZoom, boolean aAutofocusTimed)
    {
    	fAutofocusTimed = aAutofocusTimed;
    	
    	// If already scanning, just change flash and zoom properties
    	if ( ! fScanning )
    	{
    		fTurnFlashOnFlag = aTurnFlashOnFlag;
    		fZoom = aZoom;
    		fScanning = true;
    		final SurfaceHolder theSurfaceHolder = fSurfaceView.getHolder();
    		if ( fSurfaceCreated )
    		{
    			performScan(theSurfaceHolder, fAutofocusTimed);
    		}
    		else
    		{
    			theSurfaceHolder.addCallback(this);
                setupSurfaceHolder(theSurfaceHolder);
    		}
    	}
    	else
    	{
    		// While already scanning, the requested flash and zoom are applied to the running
    		// camera.
    		turnFlash(aTurnFlashOnFlag);
    		setZoom(aZoom);
    	}
    }
    
    /**
     * Starts scanning with the zoom and autofocus mode this controller holds. It shows no flash
     * button of its own, so the visibility flag has no view to act on here.
     */
    public void startScan(boolean aFlashButtonVisibleFlag, boolean aTurnFlashOnFlag)
    {
    	startScan(aTurnFlashOnFlag, fZoom, fAutofocusTimed);
    }

    public void stopScan()
    {
    	if ( fScanning )
    	{
    		fScanning = false;
    		if ( null != fAutoFocusManager )
    		{
    			fAutoFocusManager.release();
    			fAutoFocusManager = null;
    		}
    		// Resets the flash flag so the next scan starts with the flash off unless startScan
    		// asks for it.
    		fTurnFlashOnFlag = false;
    		releaseCamera();
    	}
    }
    
    /**
     * Stops scanning and releases the camera, whatever the scan state.
     */
    public void forceStopCamera()
    {
    	cancelScheduledOperations();
    	// stopScan releases only while scanning; this releases in any state.
    	fScanning = true;
    	stopScan();
    }

    /**
     * Drops the pending preview and picture requests, so no scheduled frame is delivered.
     */
    public void cancelScheduledOperations()
    {
    	fCurrentPreviewCallback = null;
    	fCurrentPictureCallback = null;
    	if ( null != fCamera )
    	{
    		fCamera.setPreviewCallback(null);
    	}
    }

    /**
     * Asks for a new autofocus pass, as a touch does.
     */
    public void requestAutofocus()
    {
    	touchFocus();
    }

    // Focus when user touches
    public void touchFocus()
    {
    	if ( null != fAutoFocusManager && !hiResFocusInProg)
    	{
    		fAutoFocusManager.startAutofocus();
    	}
    }
    
    public boolean isScanning()
    {
    	// Scanning counts only while a camera is open.
    	return fScanning && null != fCamera;
    }
    
    // If a focus operation is in progress, the callback is
    // triggered once the auto-focus finishes
    public boolean scheduleTakePreview(final LabelScanPictureCallback aCallback)
    {
    	boolean theResult = false;
    	// Only one preview or picture request may be pending at a time, and a camera and settings
    	// must be present.
    	if ( isScanning() && null != aCallback && null == fCurrentPreviewCallback &&
    			null == fCurrentPictureCallback && null != fSettings )
    	{
    		fCurrentPreviewCallback = aCallback;
    		// normal case -- preview callback is triggered
    		//   by auto-focus state changes
    		if ( null == fAutoFocusManager 
    				|| ! fAutoFocusManager.isFocusInProgress() )
    		{
    			setupPreviewCallback();
    		}
    		theResult = true;
    	}
    	return theResult;
    }

    // Resize the preview to fill the entire screen
    public void adjustFullScreenViewLayout(View aView, ScanSettings aSettings)
    {
    	if ( null != aView && null != aSettings )
    	{
    		DisplayMetrics theDisplaymetrics = new DisplayMetrics();
    		fActivity.getWindowManager().getDefaultDisplay().getMetrics(theDisplaymetrics);
            final int theDisplayWidth = theDisplaymetrics.widthPixels;
            final int theDisplayHeight = theDisplaymetrics.heightPixels;
    		
    		final int thePreviewWidth = aSettings.getPreviewSize().x;
    		final int thePreviewHeight = aSettings.getPreviewSize().y;
    		
            // Calculate the relative size differences of the display and preview
            float theHorizontalRatio = ((float)theDisplayWidth) / ((float)thePreviewWidth);
            float theVerticalRatio = ((float)theDisplayHeight) / ((float)thePreviewHeight);
            // Choose the scale with the higher ratio so the preview covers the entire screen
            float theRatio = Math.max(theHorizontalRatio, theVerticalRatio);
            int theSurfaceWidth = (int)(thePreviewWidth * theRatio);
            int theSurfaceHeight = (int)(thePreviewHeight * theRatio);
            int theHorizontalPadding = (theDisplayWidth - theSurfaceWidth) / 2;
            int theVerticalPadding = (theDisplayHeight - theSurfaceHeight) / 2;
            ViewGroup.MarginLayoutParams theParams = ((ViewGroup.MarginLayoutParams)aView.getLayoutParams());
            theParams.setMargins(theHorizontalPadding, theVerticalPadding, theHorizontalPadding, theVerticalPadding);
            aView.setLayoutParams(theParams);
    	}
    }

    public boolean turnFlash(final boolean aTurnOnFlag)
    {
    	boolean theResult = true;
    	if ( isScanning() && null != fSettings )
    	{
    		Camera.Parameters theParameters = fCamera.getParameters();
            String flashMode = theParameters.getFlashMode();
            if (!(("torch".equals(flashMode) && aTurnOnFlag) || 
            		("off".equals(flashMode) && !aTurnOnFlag) ))
            {
	    		if ( fSettings.turnFlash(fCamera, aTurnOnFlag) )
	    		{
		    		// The flag changes only when the settings report success, so toggleFlash flips
		    		// the last state that was applied.
		    		fTurnFlashOnFlag = aTurnOnFlag;
		    		if ( null != fListener )
		    		{
		    			fListener.onLabelScanFlashModeChanged(aTurnOnFlag);
		    		}
	    		}
	    		else
	    		{
	    			theResult = false;
	    		}
            }
    	}
    	else
    	{
    		theResult = false;
    	}
    	return theResult;
    }
    
    public boolean zoom(float aFactor)
    {
    	return (isScanning() && null != fSettings ? fSettings.zoom(fCamera, aFactor) : false);
    }

    public int getZoom()
    {
    	return (null != fSettings ? fSettings.getZoom() : 0);
    }
    
    public int getMaxZoom()
    {
    	return (null != fSettings ? fSettings.getMaxZoom() : 0);
    }

    public boolean setZoom(int aZoom)
    {
    	boolean theResult = false;
    	if ( isScanning() && null != fSettings )
    	{
    		if ( fSettings.setZoom(fCamera, aZoom) )
    		{
	    		// Stores the zoom the settings actually applied, which may differ from the
	    		// requested value.
	    		fZoom = fSettings.getZoom();
	    		theResult = true;
	    		if ( null != fListener )
	    		{
	    			fListener.onLabelScanZoomChanged(fZoom);
	    		}
    		}
    	}
    	return theResult;
    }
    
    public boolean toggleFlash()
    {
    	return turnFlash(! fTurnFlashOnFlag );
    }

    // Accessors
    public Camera getCamera()
    {
    	return fCamera;
    }
    
    public static ScanSettings getPreviewSettings()
    {
    	return fSettings;
    }

    // SurfaceHolder Callbacks
	public void surfaceCreated(SurfaceHolder aHolder)
	{
        fSurfaceCreated = true;
        // Completes a startScan that was waiting for the surface.
        if ( fScanning )
        {
        	performScan(aHolder, fAutofocusTimed);
        }
	}

	public void surfaceChanged(SurfaceHolder aHolder, int aFormat, int aWidth,
			int aHeight)
	{
	}

	public void surfaceDestroyed(SurfaceHolder aHolder)
	{
        fSurfaceCreated = false;
	}

	// PreviewCallback
	public void onPreviewFrame(byte[] aData, Camera aCamera)
	{
		// Only one frame is delivered per request.
		fCamera.setPreviewCallback(null);
		if ( null != fCurrentPreviewCallback )
		{
			fCurrentPreviewCallback.onLabelScanPictureTaken(aData, fSettings);
			// The pending callback is cleared only after it returns, so a request made from inside
			// it is rejected.
			fCurrentPreviewCallback = null;
		}
	}

    private void performScan(final SurfaceHolder aHolder, boolean autofocusInBackground)
    {
    	try
    	{
    		fAutofocusTimed = autofocusInBackground;
            final ScanSettings theSettings =
                new ScanSettings(fSurfaceView.getWidth(), fSurfaceView.getHeight(), fActivity);
            fSettings = theSettings;
            // openCamera reads fSettings for the exposure divisor, so fSettings must be assigned
            // before this call.
            fCamera = openCamera();
            theSettings.setupCamera(fCamera, fTurnFlashOnFlag, fZoom, this);
            // Takes the zoom value the settings applied to the camera.
            fZoom = theSettings.getZoom();
            adjustFullScreenViewLayout(fSurfaceView, theSettings);
            fCamera.setPreviewDisplay(aHolder);
            
            // Gives the preview display time to attach before the preview starts.
            Thread.sleep(500);
            fCamera.startPreview();

            // Setup auto focus handler
            if ( theSettings.isAutofocusSupported() )
            {
            	// Pending picture or preview callbacks are set up once
            	//   focusing has finished, so the captured image is in focus
				fAutoFocusManager = new AutoFocusManager(fCamera, fActivity, fAutofocusTimed)
				{
					// Both focus start and focus finish report true to the listener.
					@Override
					void handleStartFocus()
					{
						// Notify the client
						if ( null != fListener )
						{
            				fListener.onLabelScanFocusStateChanged(true);
						}
					}

					@Override
					void handleFinishFocus(boolean aSuccessFlag)
					{
						// Notify the client
						if ( null != fListener )
						{
            				fListener.onLabelScanFocusStateChanged(true);
						}

						// A pending picture takes precedence over a pending preview.
						if ( null != fCurrentPictureCallback )
						{
							setupPictureCallback();
						}
						else if ( null != fCurrentPreviewCallback )
						{
							setupPreviewCallback();
						}
					}
				};
            }
            else
            {
            	fAutoFocusManager = null;
            	if ( null != fListener )
            	{
            		fListener.onLabelScanFocusStateChanged(true);
            	}
            }

            fSettings = theSettings;
            
            // Notify the client !
            if ( null != fListener )
            {
            	fListener.onLabelScanStarted(theSettings);
            }
    	}
    	catch (Exception theException)
    	{
    		Logger.trace(theException.toString());
    		// On any failure the camera is released and the listener receives null settings.
    		releaseCamera();
    		if ( null != fListener )
			{
    			fListener.onLabelScanError(theException);
    			// cheap notation to alert the client that we
    			// could not start the scan
    			fListener.onLabelScanStarted(null);
			}
    	}
    	
    }
    
    private Camera openCamera()
    {
		// Opens and configures the camera only once; later calls return the existing instance.
		if (fCamera == null)
		{
			fCamera = Camera.open();

		    // set Camera parameters
		    Camera.Parameters params = fCamera.getParameters();
		    // Integer division moves exposure partway toward its minimum, e.g. a minimum of -12
		    // with a divisor of 2 gives -6.
		    params.setExposureCompensation(params.getMinExposureCompensation() / fSettings.getMinExpCompDiv());
		    fCamera.setParameters(params);
		    // Rotates the preview by 90 degrees for a portrait layout.
		    fCamera.setDisplayOrientation(90);
		}
		return fCamera;

    }

    private void releaseCamera()
	{
		if (fCamera != null)
		{
			try{
				fCamera.setPreviewCallback(null);
				fCamera.stopPreview();
				fCamera.cancelAutoFocus();
				if ( null != fAutoFocusManager )
				{
					fAutoFocusManager.release();
					fAutoFocusManager = null;
				}
			}catch (Exception e) 
			{	}
			finally
			{
				fCamera.release();
				fCamera = null;
			}
		}
	}
    
    // SurfaceHolder stuff
    private void setupSurfaceHolder(final SurfaceHolder aHolder)
    {
        aHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    }

    // Preview callback stuff - called to get a picture during autofocus
    private void setupPreviewCallback()
    {
    	// The buffer is sized once from the first preview size and then reused, e.g. 640x480 at 12
    	// bits per pixel is 460800 bytes.
    	if ( null == fPreviewBuffer )
    	{
    		final int theWidth = fSettings.getPreviewSize().x;
            final int theHeight = fSettings.getPreviewSize().y;
            final int theFormat = fSettings.getPreviewPixelFormat();
            PixelFormat theInfo = new PixelFormat();
            PixelFormat.getPixelFormatInfo(theFormat, theInfo);
            final int theBitsPerPixel = theInfo.bitsPerPixel;
            fPreviewBuffer = new byte[theWidth * theHeight * theBitsPerPixel / 8];
    	}
    	// The buffer is queued again on each request because the camera hands it out only once per
    	// queueing.
    	fCamera.addCallbackBuffer(fPreviewBuffer);
        fCamera.setPreviewCallbackWithBuffer(this);
    }

    // Picture callback - called when the image is taken
    private void setupPictureCallback()
    {
        final int theFormat = fSettings.getPicturePixelFormat();
        final Camera.PictureCallback theCallback = new Camera.PictureCallback()
        {
			public void onPictureTaken(final byte[] aImageData, final Camera aCamera)
			{
				// Notify the client, in this case, that the image has been captured
				if (null != fCurrentPictureCallback)
				{
					LabelScanPictureCallback theCallback = fCurrentPictureCallback;
					fCurrentPictureCallback = null;
					theCallback.onLabelScanPictureTaken(aImageData, fSettings);
				}
			}
        };

        if ( null != fAutoFocusManager )
        {
 			// Autofocus is disabled so it does not refocus while the picture is being taken.
 			fAutoFocusManager.setEnabled(false);
        }
        
        if ( fCamera != null)
        {
            if (fSettings.getHiResMode()) {
                setHiResCaptureParams();
            }
        	// JPEG images come through the jpeg callback, others through the raw callback
        	if (theFormat == ImageFormat.JPEG){
        		takePicture (null, null, theCallback);
        	}else{
        		takePicture(null, theCallback, null);
        	}

        }
    }

    /**
     * Change the camera parameters to the highest resolution for the still capture.
     */
    private void setHiResCaptureParams() {

        if (fCamera == null) {
            openCamera();
        }

        if (fCamera != null) {
            Camera.Parameters params = fCamera.getParameters();

            // set the camera focus mode
            List<String> supportedFocusModes = params.getSupportedFocusModes();

            // Check for auto-focus support
            if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // set the Focus area to a center box
            final Rect areaRect = new Rect(-500, -500, 500, 500);
            int max = params.getMaxNumFocusAreas();
            if (max > 0 ){
                List<Camera.Area> focusArea = new ArrayList<Camera.Area>();
                focusArea.add(new Camera.Area(areaRect, 1000));
                params.setFocusAreas(focusArea);
            }

            List<Camera.Size> sizes;

            // set the Picture size to its maximum.
            sizes = params.getSupportedPictureSizes();

            List<Camera.Size> supportedCaptureSizes = new ArrayList<Camera.Size>(sizes);
            // Sort the sizes in the list so that the biggest size is first in the list.
            Collections.sort( supportedCaptureSizes, new Comparator<Camera.Size>() {
                public int compare(Camera.Size a, Camera.Size b) {
                    int aSize = a.height * a.width;
                    int bSize = b.height * b.width;
                    // Sorts in descending order of pixel count; sizes with equal area keep their
                    // relative order.
                    return bSize < aSize ? -1 : bSize > aSize ? 1 : 0;
                }
            });

            // The biggest size is now first in the list so use that value for the capture size.
            params.setPictureSize(supportedCaptureSizes.get(0).width, supportedCaptureSizes.get(0).height);
            fCamera.setParameters(params);

            // Update the camera settings so they are consistent.
            fSettings.setPictureSize(new Point(supportedCaptureSizes.get(0).width, supportedCaptureSizes.get(0).height));
        }
    }

    public void captImg(long fLastSessionTimeoutChk)
    {

    	// While this is set, touchFocus ignores user touches.
    	hiResFocusInProg = true;

    	if ( null != fAutoFocusManager ){
            fAutoFocusManager.release();
        }
    	
        // Increase to take the highest resolution picture for the barcode capture.
        setHiResCaptureParams();
        
    	// A non-positive value focuses first and then captures from capAutoFocusCallback;
    	// otherwise the picture is taken immediately.
    	if (fLastSessionTimeoutChk <= 0)
        {
    		if (fCamera != null)
    		{
    			focusFlag = true;
    			fCamera.autoFocus(capAutoFocusCallback);
    		}
        }
        else
        {
	        if(fCamera != null){
	        	
	        	takePicture(null, null, capturedIt);
				createDirIfNotExists(IMG_DIR);   
	        }
        }
    	
    }  
    
    public static boolean createDirIfNotExists(String path) {
        boolean ret = true;

        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ret = false;
            }
        }
        // Returns true if the directory already existed or was created.
        return ret;
    }
    
	private void takePicture(final Camera.ShutterCallback shutter,
			final Camera.PictureCallback raw, final Camera.PictureCallback jpg)
	{
		fCamera.takePicture(shutter, raw, jpg);
		// Cleared as soon as the capture is requested, before the picture data arrives.
		hiResFocusInProg = false;
	}
}
