/*
 * Works out the Android camera setup for label scanning and keeps it, along with a square
 * on-screen scan rectangle. setupCamera drives the work: it reads the camera parameters, then
 * picks the preview size, preview format, picture format, picture size, focus, torch and zoom, and
 * applies them. Last it calls previewRect, which centres a square sized from the screen and the
 * camera's largest picture size. After that, turnFlash, setZoom and zoom change the live camera.
 * The copy constructor carries most choices into a new instance but not the camera, so setupCamera
 * must run before zoom on that copy.
 */
package com.hp.esupplies.copyprotection.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.hp.esupplies.copyprotection.labelverifier.SettingsManager;
import com.hp.esupplies.debugSupport.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * ScanSettings stores the camera and preview settings used by the label scan
 * feature of this app.
 */
public class ScanSettings {
	
	private static final String TAG = "CameraConfiguration";
	
	/**
	 * Preview sizes below 153,600 pixels are dropped during selection.
	 */
	private static final int MIN_PREVIEW_PIXELS = 640 * 240; // small screen
	/**
	 * A preview size stays a candidate only while its long-to-short side ratio is within 0.15 of
	 * the screen's height-to-width ratio.
	 */
	private static final double MAX_ASPECT_DISTORTION = 0.15;
	private static final int kOPTIMAL_PICTURE_WIDTH = 1280;
	private static final int kOPTIMAL_PICTURE_HEIGHT = 1024;

	/**
	 * Describes available flash modes for camera.
	 */
	public enum FlashMode {
		/**
		 * kFLASH_UNSUPPORTED is kept unless the camera lists both the torch and off flash modes.
		 * It also makes turnFlash do nothing.
		 */
		kFLASH_UNSUPPORTED, kFLASH_ON, kFLASH_OFF
	}

    private final Context context;

	/**
	 * Camera of the device.
	 */
	private Camera fCamera;

	/**
	 * Holds own copy of camera settings.
	 */
	private Camera.Parameters fParameters;

	private boolean fOrientationMode;

	/**
	 * Holds actual resolution of screen/preview surface.
	 */
	private final Point fSurfaceSize;

	/**
	 * Holds actual frame resolution of camera for preview.
	 */
	private Point fPreviewSize;
	/**
	 * The preview size with width and height swapped, because the preview is shown rotated 90
	 * degrees into portrait; the getters and screen ratios use this copy.
	 */
	private Point fPreviewSizePortrait;

	/**
	 * Holds actual pixel format of camera for preview.
	 */
	private int fPreviewPixelFormat; // pixel_format

	/**
	 * Holds chosen picture resolution and the largest supported one.
	 */
	private Point fPictureSize;
	/**
	 * Largest supported picture size by pixel count; this, not fPictureSize, is what
	 * setupPictureResolution hands to the camera.
	 */
	private Point fMaxPictureSize;

	/**
	 * Holds actual pixel format of camera for pictures.
	 */
	private int fPicturePixelFormat;

	/**
	 * Applied only when JPEG is the chosen picture format; setJPEGQuality replaces it from the
	 * settings manager.
	 */
	private int fPictureJPEGQuality = 100;

	/**
	 * Focus mode that we have set for this configuration.
	 */
	private String fFocusMode;

	/**
	 * Flash mode that we have set for this configuration.
	 */
	private FlashMode fFlashMode = FlashMode.kFLASH_UNSUPPORTED;

	/**
	 * Whether high resolution mode is enabled.
	 */
	private boolean fHiResMode;
	
	/**
	 * Cached results of the ratio getters below, recomputed on every call.
	 */
	public float fXScreenPrvwRatio = 1.0f;
	public float fYScreenPrvwRatio = 1.0f;
	/**
	 * Holds actual zoom.
	 */
	private int fZoom = 0;

	/**
	 * Holds maximum zoom.
	 */
	private int fMaxZoom = 0;

	/**
	 * Divisor applied to the minimum exposure compensation of current device
	 */
	private int fMinExpCompDiv = 3;


	/**
	 * True only when setupFocusMode managed to set auto or macro focus; null or any other mode
	 * gives false.
	 */
	public boolean isAutofocusSupported() {
			return ("macro".equals(fFocusMode) || "auto".equals(fFocusMode));
	}
	
	/**
	 * Returns the portrait (swapped) size, so a 1920x1080 camera preview is reported as 1080x1920.
	 */
	public Point getPreviewSize() {
		return fPreviewSizePortrait;
	}

	public int getPreviewPixelFormat() {
		return fPreviewPixelFormat;
	}

	public Point getPictureSize() {
		return fPictureSize;
	}

	public Point getMaxPictureSize() {
		return fMaxPictureSize;
	}

	public int getPicturePixelFormat() {
		return fPicturePixelFormat;
	}

	public int getPictureJPEGQuality() {
		return fPictureJPEGQuality;
	}

	public FlashMode getFlashMode() {
		return fFlashMode;
	}

	public boolean getHiResMode() {
		return fHiResMode;
	}
	
    /**
     * Hi-res mode changes how computePreviewWindowDim sizes the scan square.
     */
    public void setHiResMode(Context aContext) {
         fHiResMode = SettingsManager.defaultManager.getHighResMode(aContext).equals(SettingsManager.HighResMode.kHIGHRES_ON);
    }
    public void setJPEGQuality(Context aContext) {
    	fPictureJPEGQuality = SettingsManager.defaultManager.getJPEGQuality(aContext);
    }

    public void setPictureSize(Point aPicSize) {
    	fPictureSize =  new Point();
    	fPictureSize = aPicSize;
    }

	/**
	 * Copies the source's sizes and modes, making new Point and Rect objects for the preview size,
	 * picture size and preview rectangle. JPEG quality and hi-res mode are read fresh from the
	 * settings manager, and the camera and its parameters are left unset.
	 */
	public ScanSettings(ScanSettings aSource, Context aContext) {
		fSurfaceSize = aSource.fSurfaceSize;
		fPreviewPixelFormat = aSource.fPreviewPixelFormat;
		fMaxPictureSize = aSource.fMaxPictureSize;
		fPicturePixelFormat = aSource.fPicturePixelFormat;
		setJPEGQuality(aContext);
		
		fFocusMode = aSource.fFocusMode;
		fFlashMode = aSource.fFlashMode;
		setHiResMode(aContext);
		fZoom = aSource.fZoom;
		fMaxZoom = aSource.fMaxZoom;
		
		fPreviewSize = (aSource.fPreviewSize == null) 
						?null:new Point(aSource.fPreviewSize);
		if(fPreviewSize != null) {
			// The portrait copy is rebuilt from the copied preview size instead of being taken
			// from the source.
			if(fPreviewSizePortrait == null) fPreviewSizePortrait = new Point();
			fPreviewSizePortrait.x = fPreviewSize.y;
			fPreviewSizePortrait.y = fPreviewSize.x;
		}
		// fPictureSize is still null at this point in construction, so this copies the source's
		// picture size or leaves it null.
		fPictureSize = (fPictureSize != null)
				?fPictureSize:((aSource.fPictureSize == null)?null:new Point(aSource.fPictureSize));
		
		fPrvwRect = (aSource.fPrvwRect == null) 
					?null:new Rect(aSource.fPrvwRect);
		
		context = aContext;
	}
	/**
	 * Constructs configuration for a preview surface of given size.
	 */
	ScanSettings(int aSurfaceWidth, int aSurfaceHeight, Context aContext) {
		// The preview size starts as the surface size itself, the same Point object, until
		// setupPreviewResolution replaces it with a camera-supported size.
		fSurfaceSize = new Point(aSurfaceWidth, aSurfaceHeight);
		fPreviewSize = fSurfaceSize;
		if(fPreviewSize != null) {
			fPreviewSizePortrait = new Point();
			fPreviewSizePortrait.x = fPreviewSize.y;
			fPreviewSizePortrait.y = fPreviewSize.x;
		}
		setHiResMode(aContext);
		
		context = aContext;
	}

	/**
	 * Configures preview, picture, focus, flash and zoom settings of given
	 * camera.
	 * 
	 * @param aCamera
	 *            Camera to be configured.
	 * @param aTurnFlashOnFlag
	 *            Whether the torch should be switched on.
	 * @param aZoom
	 *            Zoom to be set for camera.
	 */
	void setupCamera(Camera aCamera, boolean aTurnFlashOnFlag, int aZoom, LabelScanController lsc) {
		// The order matters: the preview, format and picture steps re-read parameters from the
		// camera, so each writes its own changes to the camera first. The later steps only change
		// fParameters, which is applied once below. previewRect runs last so it sees the applied
		// preview size.
		fCamera = aCamera;
		fParameters = fCamera.getParameters();
		
		setupPreviewResolution(lsc);
		setupPreviewFormat();
		
		setupPictureFormat();
		
		setupPictureResolution();
		
		setupFocusMode();
		setupFlashMode(aTurnFlashOnFlag);
		setupZoom(aZoom);
		fCamera.setParameters(fParameters);
		previewRect();
	}
	
	
	boolean turnFlash(Camera aCamera, boolean aTurnFlashOnFlag) {
		boolean result = false;
		// Does nothing and returns false if there is no camera or setupCamera found no torch
		// support.
		if((aCamera != null)&&(!FlashMode.kFLASH_UNSUPPORTED.equals(fFlashMode))) {
			Camera.Parameters params = aCamera.getParameters();
			if(aTurnFlashOnFlag) {
				params.setFlashMode(Parameters.FLASH_MODE_TORCH);
				// Turning the torch on darkens exposure to a third of the minimum compensation,
				// using integer division. For example, a minimum of -12 gives -4 and -13 also
				// gives -4. Turning it off resets compensation to 0.
				params.setExposureCompensation(params.getMinExposureCompensation()/fMinExpCompDiv);
				fFlashMode = FlashMode.kFLASH_ON;
			}
			else {
				params.setFlashMode(Parameters.FLASH_MODE_OFF);
				params.setExposureCompensation(0);
				fFlashMode = FlashMode.kFLASH_OFF;
			}
			aCamera.setParameters(params);
			result = true;
		}
		return(result);
	}	
	
	public int getZoom() {
		return fZoom;
	}
	
	public int getMaxZoom() {
		return fMaxZoom;
	}

	public Rect getPrvwRect() {
		return fPrvwRect;
	}

	public int getMinExpCompDiv() {
		return fMinExpCompDiv;
	}

	public float getXScreenPrvwRatio() {
		// Portrait preview width over screen width. For example, a 1080x1920 portrait preview on a
		// 1080x1920 screen gives 1.0. The screen size is read anew on each call.
		fXScreenPrvwRatio = (float)fPreviewSizePortrait.x / getScreenSize().x;
		return fXScreenPrvwRatio;
	}
	
	public float getYScreenPrvwRatio() {
		fYScreenPrvwRatio = (float)fPreviewSizePortrait.y / getScreenSize().y;
		return fYScreenPrvwRatio;
	}
	
	boolean setZoom(Camera aCamera, int aZoom) {
		boolean result = false;
		// Out-of-range values, from below 0 to above fMaxZoom, are refused with false and leave
		// fZoom unchanged.
		if((aCamera != null)&&(aZoom >= 0)&&(aZoom <= fMaxZoom)) {
			fZoom = aZoom;
			Camera.Parameters theParameters = aCamera.getParameters();
			theParameters.setZoom(fZoom);
			aCamera.setParameters(theParameters);
			result = true;
		}
		return(result);
	}	
	
	/**
	 * Only the direction of the scale factor counts: below 1.0 steps out by one, and 1.0 or above
	 * steps in by one. It returns false without touching the camera when already at 0 or at
	 * fMaxZoom.
	 */
	boolean zoom(Camera aCamera, float aScaleFactor) {
		boolean result = false;
		int theStep = 1;

		if(aScaleFactor < 1.0f) {
			if(fZoom <= 0)
				return(result);
			fZoom-=theStep;
			if(fZoom < 0) fZoom = 0;
		} 
		else {
			if(fZoom >= fMaxZoom)
				return(result);
			
			fZoom+=theStep;
			if(fZoom > fMaxZoom) 
				fZoom = fMaxZoom;
		}

		// Uses the stored fCamera, so setupCamera must have run on this instance.
		fParameters = fCamera.getParameters();
		fParameters.setZoom(fZoom);
		fCamera.setParameters(fParameters);
		
		return(true);
	}
	
	private void setupFlashMode(boolean aTurnFlashOnFlag) {
		List<String> theFlashModes = (fParameters != null) ? fParameters.getSupportedFlashModes() : null;
		// Torch support needs both the torch and off modes listed; otherwise the flash is treated
		// as unsupported and fParameters is left untouched.
		if((theFlashModes != null)&&theFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
				&&theFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
			if(aTurnFlashOnFlag) {
				fParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				fFlashMode = FlashMode.kFLASH_ON;
			}
			else {
				fParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				fFlashMode = FlashMode.kFLASH_OFF;
			}
		}
		else {
			fFlashMode = FlashMode.kFLASH_UNSUPPORTED;
		}
	}

	private void setupFocusMode() {
		fFocusMode = null;
		
		List<String> theFocusModes = fParameters.getSupportedFocusModes();
		// Auto focus is preferred over macro; if neither is listed, fFocusMode stays null and the
		// camera's focus mode is not changed.
		if(theFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			fParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			fFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		} 
		else if(theFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
			fParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
			fFocusMode = Camera.Parameters.FOCUS_MODE_MACRO;
		}
	}

	private void setupPictureFormat() {
		// Re-reads parameters so the preview changes already applied are kept. Formats are tried
		// in the order JPEG, NV21, YUY2, and 0 means none matched.
		fParameters = fCamera.getParameters();
		fPicturePixelFormat = 0;
		List<Integer> theFormats = fParameters.getSupportedPictureFormats();
		int thePictureFormat = 0;

		if (theFormats.contains(ImageFormat.JPEG)) {
			thePictureFormat = ImageFormat.JPEG;
			fParameters.setJpegQuality(fPictureJPEGQuality);
		} 
		else if(theFormats.contains(ImageFormat.NV21)) {
			thePictureFormat = ImageFormat.NV21;
		} 
		else if(theFormats.contains(ImageFormat.YUY2)) {
			thePictureFormat = ImageFormat.YUY2;
		}

		if(thePictureFormat != 0){
			fParameters.setPictureFormat(thePictureFormat);
			fPicturePixelFormat = thePictureFormat;
			if (thePictureFormat == ImageFormat.JPEG) {
				fParameters.setJpegQuality(fPictureJPEGQuality);
			}			
		}
		fCamera.setParameters(fParameters);
	}
	
	
	private void setupPictureResolution() {
		// A single pass tracks two sizes: the one closest to 1280x1024 by isMoreProperPictureSize,
		// kept in fPictureSize, and the largest by area, which is what gets set on the camera.
		List<Size> theSizes = fParameters.getSupportedPictureSizes();
		fMaxPictureSize = null;
		fPictureSize = null;
		for (Size theSize : theSizes) {
			if(fPictureSize == null) {
				fPictureSize = new Point(theSize.width, theSize.height);
			} else if(isMoreProperPictureSize(theSize)) {
				fPictureSize = new Point(theSize.width, theSize.height);
			}
			if((fMaxPictureSize == null)||
					((fMaxPictureSize.x * fMaxPictureSize.y)< (theSize.width*theSize.height))) {
				fMaxPictureSize = new Point(theSize.width, theSize.height);
			}
		}
		if(fMaxPictureSize != null) {
			fParameters.setPictureSize(fMaxPictureSize.x, fMaxPictureSize.y);
		}
	}
	
	private void setupZoom(int aZoom) {
		if(fParameters.isZoomSupported()) {
		   fMaxZoom = fParameters.getMaxZoom();
		   // A requested zoom outside 0 to max falls back to 0 when the camera can zoom. If the
		   // maximum is 0, the camera's current zoom is kept instead.
		   if((aZoom >= 0)&&((aZoom<=fMaxZoom)))  {
			   fZoom = aZoom;
			   fParameters.setZoom(fZoom);
		   } 
		   else if(fMaxZoom > 0) {
			   fZoom = 0;
			   fParameters.setZoom(fZoom);
		   } 
		   else
			   fZoom = fParameters.getZoom();
		} 
		else fZoom = fMaxZoom = 0;
	}
	
	// Prefers picture sizes at or above the optimal size, as close to it as possible:
	private boolean isMoreProperPictureSize(Size aSize) {
		// Either axis improving is enough. For example, against a current 1024x768 (both deltas
		// -256), 1600x1200 wins because 320 > -256. Against a current 1600x1200 (deltas 320 and
		// 176), 1280x1024 wins because its delta 0 is non-negative and smaller. A 640x480
		// candidate never beats a current size at or above the optimum.
		boolean result = false;

		int theOriginalWidthDelta = fPictureSize.x - kOPTIMAL_PICTURE_WIDTH;
		int theWidthDelta = aSize.width - kOPTIMAL_PICTURE_WIDTH;
		int theOriginalHeightDelta = fPictureSize.y - kOPTIMAL_PICTURE_HEIGHT;
		int theHeightDelta  = aSize.height - kOPTIMAL_PICTURE_HEIGHT; 
		boolean theWidthIsMoreProper;
		if(theOriginalWidthDelta < 0) {
			theWidthIsMoreProper = (theWidthDelta > theOriginalWidthDelta);
			
		} else {
			theWidthIsMoreProper = ((theWidthDelta >= 0) && (theWidthDelta < theOriginalWidthDelta));
		}
		boolean theHeightIsMoreProper;
		if(theOriginalHeightDelta < 0) {
			theHeightIsMoreProper = (theHeightDelta > theOriginalHeightDelta);
		} else {
			theHeightIsMoreProper = ((theHeightDelta >= 0) && (theHeightDelta < theOriginalHeightDelta));
		}
		if(theWidthIsMoreProper || theHeightIsMoreProper) result = true;
		
		return(result);
	}
	private void setupPreviewResolution(LabelScanController lsc) {
		// The screen size comes from the default display and is compared against camera sizes,
		// which are given in landscape order.
		fParameters = fCamera.getParameters();
		fParameters.getSupportedPreviewSizes(); 
		
		// Get wnd size:
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point theScreenResolution = new Point();
		display.getSize(theScreenResolution);
		
		Camera.Parameters parameters = fCamera.getParameters();
		fPreviewSize = findBestPreviewSizeValue(parameters,theScreenResolution);
		// The portrait copy swaps the chosen size's width and height.
		fPreviewSizePortrait.x =  fPreviewSize.y;
		fPreviewSizePortrait.y =  fPreviewSize.x;
		if(fPreviewSize != null) {
			Logger.traceFormat("Preview size is (%d, %d)", fPreviewSize.x,fPreviewSize.y);
			fParameters.setPreviewSize(fPreviewSize.x,fPreviewSize.y);
			fParameters.set("orientation", "portrait");
			fParameters.set("display_mode","portrait");
			// The preview is stopped before the new preview size is applied. It is then rotated 90
			// degrees so the landscape camera frames show upright on a portrait screen.
			fCamera.stopPreview();
			fCamera.setParameters(fParameters);

			fCamera.setDisplayOrientation(90);
		} 
	}
	
	private Point findBestPreviewSizeValue(Camera.Parameters parameters, Point screenResolution) {
	    List<Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
	    if (rawSupportedSizes == null) {
	      Camera.Size defaultSize = parameters.getPreviewSize();
	      Point defaultPoint = new Point(defaultSize.width, defaultSize.height);
	      Log.w(TAG,"Device returned no supported preview sizes; using default");
	      return defaultPoint;
	    }

	    // Sort by size, descending
	    List<Size> supportedPreviewSizes = new ArrayList<Size>(rawSupportedSizes);
	    // Sorts from most to fewest pixels, so index 0 is the largest surviving size.
	    Collections.sort(supportedPreviewSizes, new Comparator<Size>() {
			@Override
			public int compare(Size a, Size b) {
				int aPixels = a.height * a.width;
				int bPixels = b.height * b.width;
				return (bPixels < aPixels)?-1:(bPixels > aPixels)?1:0;
			}
	    	
	    });

	    if (Log.isLoggable(TAG, Log.DEBUG)) {
	      StringBuilder previewSizesString = new StringBuilder();
	      for (Size supportedPreviewSize : supportedPreviewSizes) {
	        previewSizesString.append(supportedPreviewSize.width).append('x').append(supportedPreviewSize.height).append(' ');
	      }
	      Log.d(TAG, "Supported preview sizes: " + previewSizesString);
	    }

	    // Height over width. A 1080x1920 portrait screen gives about 1.778, which matches
	    // landscape camera sizes compared as long side over short side.
	    double screenAspectRatio = screenResolution.y / (double) screenResolution.x;

	    // Remove sizes that are unsuitable
	    Iterator<Size> it = supportedPreviewSizes.iterator();
	    while (it.hasNext()) {
	      Size supportedPreviewSize = it.next();
	      int realWidth = supportedPreviewSize.width;
	      int realHeight = supportedPreviewSize.height;
	      // Each size is checked in turn: too small, then aspect too far off, then an exact match
	      // with the screen's swapped dimensions, which returns at once. For example, on a
	      // 1080x1920 screen, 640x480 (ratio 1.333, distortion 0.444) is removed, and 1920x1080
	      // matches exactly.
	      if (realWidth * realHeight < MIN_PREVIEW_PIXELS) {
	        it.remove();
	        continue;
	      }

	      boolean isCandidatePortrait = realWidth < realHeight;
	      int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
	      int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;
	      double aspectRatio = maybeFlippedWidth / (double) maybeFlippedHeight;
	      double distortion = Math.abs(aspectRatio - screenAspectRatio);
	      if (distortion > MAX_ASPECT_DISTORTION) {
	        it.remove();
	        continue;
	      }

	      if (maybeFlippedWidth == screenResolution.y && maybeFlippedHeight == screenResolution.x) {
	        Point exactPoint = new Point(realWidth, realHeight);
	        Log.i(TAG, "Found preview size exactly matching screen size: " + exactPoint);
	        return exactPoint;
	      }
	    }

	    // If no exact match, use the only remaining size or the one closest to the screen size.
	    if (!supportedPreviewSizes.isEmpty()) {
	      Size nxtPreview = supportedPreviewSizes.get(0);
	      Point largestPreview = new Point(nxtPreview.width, nxtPreview.height);
	    	
	      if(supportedPreviewSizes.size() == 1) {
			  Log.i(TAG, "Using largest suitable preview size: " + largestPreview);
			  return largestPreview;
		  }
	      Point nxtSize = largestPreview;
	      // The distances start at the largest size's own width and height, not its distance to
	      // the screen. A size replaces the current pick only when it is no farther on both axes.
	      // For example, with 2048x1152 and 1280x720 left on a 1080x1920 screen, 2048x1152
	      // (distances 128 and 72) wins, and 1280x720 (640 and 360) does not beat it.
	      int dif2ScrnWidth  = nxtSize.x;
		  int dif2ScrnHeight = nxtSize.y;
			
		  int x = nxtSize.x;
		  int y = nxtSize.y;
  
	      // we want the closest suitable size
          for (int i = 0; i < supportedPreviewSizes.size(); i++) {
	    	  nxtPreview = supportedPreviewSizes.get(i);
	          nxtSize = new Point(nxtPreview.width, nxtPreview.height);
			  int dif2ScrnWidthNxt  = Math.abs(nxtSize.x - screenResolution.y);
			  int dif2ScrnHeightNxt = Math.abs(nxtSize.y - screenResolution.x);
			  if((dif2ScrnWidthNxt <= dif2ScrnWidth) &&
					  (dif2ScrnHeightNxt <= dif2ScrnHeight)) {
				  dif2ScrnWidth = dif2ScrnWidthNxt;
				  dif2ScrnHeight = dif2ScrnHeightNxt;
		  		  largestPreview = new Point(nxtPreview.width, nxtPreview.height);
			  }
          }

		  Log.i(TAG, "Using closest suitable preview size: " + largestPreview);
		  return largestPreview;
	    }

	    // If there is nothing at all suitable, return current preview size
	    Camera.Size defaultPreview = parameters.getPreviewSize();
	    Point defaultSize = new Point(defaultPreview.width, defaultPreview.height);
	    Log.i(TAG,"No suitable preview sizes, using default: " + defaultSize);
	    return defaultSize;
	  }
	
	private void setupPreviewFormat() {

		fParameters = fCamera.getParameters();

		// NV21 is preferred, then YUY2, then NV16. If none is supported, the value 0 is stored and
		// the camera is left unchanged.
		int thePreviewFormat = 0;
		List<Integer> theSupportedFormats = fParameters.getSupportedPreviewFormats();
		if(theSupportedFormats.contains(ImageFormat.NV21)) {
			thePreviewFormat =  ImageFormat.NV21;
		} else if(theSupportedFormats.contains(ImageFormat.YUY2)) {
			thePreviewFormat =  ImageFormat.YUY2;
		} else if(theSupportedFormats.contains(ImageFormat.NV16)) {
			thePreviewFormat =  ImageFormat.NV16;
		}
		fPreviewPixelFormat = thePreviewFormat;
		
		if(thePreviewFormat != 0) {
			fParameters.setPreviewFormat(thePreviewFormat);
			fCamera.setParameters(fParameters);
		}
	}
	public Rect fPrvwRect;

	public synchronized Rect previewRect() {

		// The camera's preview size only gates the result: with no camera it returns null. The
		// square's side comes from computePreviewWindowDim and the screen size. For example, a 648
		// side on a 1080x1920 screen gives left 216, top 636, so Rect(216, 636, 864, 1284).
		Point previewResolution = getCurrentPreviewSize(fCamera);
		if(previewResolution == null) {
			return(null);
		}

		int previewDim = computePreviewWindowDim(fCamera);
		int leftOffset = (getScreenSize().x - previewDim)/2;
		int  topOffset = (getScreenSize().y - previewDim)/2;

		Rect p = new Rect(leftOffset,
				topOffset,
				leftOffset + previewDim
				, topOffset + previewDim
		);

				return(fPrvwRect = p);
	}

	public Point getCurrentPreviewSize(Camera aCamera) {
		if(aCamera == null) {
			return(null);
		}

		Parameters parameters = aCamera.getParameters();
		if(parameters == null) {
			return(null);
		}

		Point p = new Point(0,0);

		// preview is rotated by 90 degrees
		Size s = parameters.getPreviewSize();
		// Camera sizes are landscape, so height becomes x and width becomes y to match the rotated
		// display.
		p.x = s.height;
		p.y = s.width;

		return(p);
	}

	public int computePreviewWindowDim(Camera aCamera) {
		if(aCamera == null) {
			return(0);
		}

		// Uses the ratio of height to width of the largest picture size. At or below 1.5555 the
		// divisor is 45, otherwise 49; a 4160x3120 camera gives 0.75, so 45. If no picture sizes
		// are listed, the ratio is 0/0, which is NaN, so the divisor is 49.
		Point maxRes = getHighestResolution(aCamera);
		int maxHeight = maxRes.y;
		int maxWidth =  maxRes.x;

		float aspectRatio = (float)maxHeight/(float)maxWidth;
		int coeff;
		if(aspectRatio <= 1.5555) {
			coeff = 45;
		} else {
			coeff = 49;
		}
		int currentResolutionWidth  = getScreenSize().y;

		int dim;

		// Hi-res mode scales from the screen height: 1920 with divisor 45 gives round(20160/45) =
		// 448. Otherwise the side is 60% of the screen width, so 1080 gives 648.
		if(fHiResMode) {
			dim = Math.round(
					(float)(10.5 * currentResolutionWidth)/coeff);
		} else {
			dim = Math.round(	(float)getScreenSize().x * 6/10);
		}

		return(dim);
	}

	/**
	 * Reads the default display size on every call, so the result follows any change in the
	 * display size reported at that moment.
	 */
	@SuppressLint("NewApi")
	public Point getScreenSize() {
		Point theScreenResolution = new Point();

		WindowManager manager = (WindowManager) 
				context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		display.getSize(theScreenResolution);

		return(theScreenResolution);
	}

	private Point getHighestResolution(Camera aCamera) {
		if(aCamera == null) {
			return(null);
		}

		Parameters p = aCamera.getParameters();

		// Starts at 0x0 and keeps the largest width times height seen, so an empty list yields
		// 0x0.
		Point pt =  new Point(0,0);

		List<Size> mResolutions = p.getSupportedPictureSizes();

		for(Size res: mResolutions){
			if (res.width * res.height > pt.x * pt.y) {
				pt.x = res.width;
				pt.y = res.height;
			}
		}

		return(pt);
	}
}
