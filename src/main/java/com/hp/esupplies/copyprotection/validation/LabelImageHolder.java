/*
 * Stores validated label captures for each scan session as a JPEG file plus an XML description
 * file in one storage directory, and keeps in-memory records that are used later to rank the
 * captures. A caller gets a time-stamped key from startSession and passes results to
 * putValidationResult. It can also park fallback results with putIntermediateResult and later
 * merge them with mergeIntermediateResult. After that it can ask for the best image, for the best
 * image per flash state, or delete the files. In high-resolution mode the capture is cropped
 * around its center, downscaled and run through a QR detector, and the found corners are mapped
 * back to full-image coordinates before the label is saved. The single shared instance keeps one
 * storage directory and the barcode data from the last normal save, and high-resolution saves
 * reuse that data.
 */
package com.hp.esupplies.copyprotection.validation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.util.Xml;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hp.esupplies.copyprotection.labelverifier.SettingsManager;
import com.hp.esupplies.copyprotection.scan.LabelScanController;
import com.hp.esupplies.copyprotection.scan.ScanSettings;
import com.hp.esupplies.debugSupport.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public final class LabelImageHolder {
	
	/**
	 * The decoded high-resolution capture, held only while saveImage runs; the crop helpers and
	 * captureQRResults read it from here instead of taking it as a parameter, and the finally
	 * block of saveImage recycles it and sets it back to null.
	 */
	private Bitmap captBitmap;
	/**
	 * Set only by non-high-resolution saves; captureQRResults copies it, with qrVersion, into
	 * later high-resolution results whenever it is not null.
	 */
	public String barcodeData;
	private int qrVersion;
	
	/**
	 * One stored capture: its two file names relative to the storage directory, plus the size,
	 * sharpness and flash state that getBestInfo and the flash grouping rank on.
	 */
	public static final class LabelImageInfo {
		
		public final String imageDataFile;
		public final String imageInfoFile;
		public float barcodeSize;
		public final float sharpness;
		public final boolean flashIsOn;
		public final String barcodeData;
		public final boolean validateQROnly;

		
		/**
		 * aResultIndex is the session list size before the add, so stored captures are numbered 0,
		 * 1, 2 in order; a failed save is never added, so the next save reuses its index and
		 * overwrites its files.
		 */
		private LabelImageInfo(String aSessionKey, LabelImageValidationResult aResult, int aResultIndex) {
			barcodeData = aResult.getBarcodeData();
			validateQROnly = aResult.validateQROnly();
			
			LabelScanController.createDirIfNotExists("IBFS_MIC");
			imageDataFile = String.format("%s_%d.jpeg", aSessionKey, aResultIndex);
			imageInfoFile = String.format("%s_%d.xml", aSessionKey, Integer.valueOf(aResultIndex));  
			// Not final, because putValidationResult reads it again from the result after a
			// high-resolution save.
			barcodeSize = aResult.getBarcodeSize();
			sharpness = aResult.getSharpnessMetric();
			ScanSettings theScanSettings = aResult.getScanSettings();
			// Missing scan settings count as flash off, so such captures fall into the flash-off
			// group of getBestImagesForDifferentFlashModes.
			flashIsOn = (theScanSettings != null) && (theScanSettings.getFlashMode() == ScanSettings.FlashMode.kFLASH_ON);
		}
	} 
	
	/**
	 * The only instance, because the constructor is private; every session and the storage
	 * directory are shared through it.
	 */
	public static final LabelImageHolder holder = new LabelImageHolder();

	/**
	 * Session key to stored captures in insertion order; a list is created on the first successful
	 * put, removed by deleteSessionResults and cleared by deleteAllResults.
	 */
	private final Map<String, Collection<LabelImageInfo>> fImageInfo
			= new HashMap<String, Collection<LabelImageInfo>>();

	/**
	 * Per session, the best image that was valid without matching every metric; stored only if
	 * the session ends with no other image.
	 */
	private final Map<String, LabelImageValidationResult> fIntermediateResults
			= new HashMap<String, LabelImageValidationResult>();

	private final LocationHelper fLocationHelper = new LocationHelper();

	/**
	 * Every file name is resolved against this directory at the moment of use, so after setPath
	 * changes it, files saved before the change are no longer found or deleted.
	 */
	private File fStorageDir;

	/**
	 * No state is recorded here; the key only appears in the maps on the first put. Calendar
	 * months start at 0, hence the +1, and every field after the year is zero-padded to two
	 * digits. Two calls within the same millisecond return the same key.
	 */
	public String startSession() {
		Calendar theCalendar = Calendar.getInstance();
		final String theResult = String.format("Image-%d_%02d_%02d-%02d_%02d_%02d_%d",
				theCalendar.get(Calendar.YEAR),
				theCalendar.get(Calendar.MONTH)+1,
				theCalendar.get(Calendar.DAY_OF_MONTH),
				theCalendar.get(Calendar.HOUR_OF_DAY),
				theCalendar.get(Calendar.MINUTE),
				theCalendar.get(Calendar.SECOND),
				theCalendar.get(Calendar.MILLISECOND));
		Logger.traceFormat("Starting session %s", theResult);
		return theResult;
	}

	public void startUpdateLocation(Context aContext) {
		fLocationHelper.startUpdateLocation(aContext);
	}

	public void stopUpdateLocation(Context aContext) {
		fLocationHelper.stopLocationUpdates(aContext);
	}

	/**
	 * Folds the list pairwise through getBestInfo, starting from the first entry, so on equal
	 * scores the earlier capture wins; returns null for a null key, an unknown session or an empty
	 * list.
	 */
	public LabelImageInfo getBestImage(String aSessionKey) {
		LabelImageInfo theResult = null;
		final Collection<LabelImageInfo> theInfoList = aSessionKey != null ? fImageInfo.get(aSessionKey) : null;
		if ( (theInfoList != null) && (! theInfoList.isEmpty()) ) {
			final Iterator<LabelImageInfo> theIterator = theInfoList.iterator();
			theResult = theIterator.next();
			while (theIterator.hasNext()) {
				LabelImageInfo theInfo = theIterator.next();
				theResult = getBestInfo(theResult, theInfo);
			}
		}
		return theResult;
	}

	/**
	 * One pass keeps a running best for each flash state. The result holds at most two entries,
	 * with flash on first; it is null rather than empty when there is nothing to rank.
	 */
	public Collection<? extends LabelImageInfo> getBestImagesForDifferentFlashModes(String aSessionKey) {
		LinkedList<LabelImageInfo> theResult = null;
		final Collection<LabelImageInfo> theInfoList = aSessionKey != null ? fImageInfo.get(aSessionKey) : null;
		if ( (theInfoList != null) && (! theInfoList.isEmpty()) ) {
			LabelImageInfo theBestWithFlashOn = null, theBestWithFlashOff = null;
			for (LabelImageInfo theInfo : theInfoList) {
				if (theInfo.flashIsOn) {
					if (theBestWithFlashOn == null) {
						theBestWithFlashOn = theInfo;
					} else {
						theBestWithFlashOn = getBestInfo(theBestWithFlashOn, theInfo);
					}
				} else {
					if (theBestWithFlashOff == null) {
						theBestWithFlashOff = theInfo;
					} else {
						theBestWithFlashOff = getBestInfo(theBestWithFlashOff, theInfo);
					}
				}
			}
			if (theBestWithFlashOn != null || theBestWithFlashOff != null) { 
				theResult = new LinkedList<LabelImageInfo>();
				if (theBestWithFlashOn != null) {
					theResult.add(theBestWithFlashOn);
				}
				if (theBestWithFlashOff != null) {
					theResult.add(theBestWithFlashOff);
				}
			}
		}
		return theResult;
	}

	/**
	 * Score is size difference plus ten times sharpness difference, and a score of zero keeps
	 * anInfo1. Example: sizes 120 and 100 with sharpness 0.5 and 0.8 give 20 + 10*(-0.3) = 17, so
	 * anInfo1 wins; sizes 100 and 120 with sharpness 0.9 and 0.5 give -20 + 4 = -16, so anInfo2
	 * wins.
	 */
	private static LabelImageInfo getBestInfo(LabelImageInfo anInfo1, LabelImageInfo anInfo2) {
		final float theSizeDelta = anInfo1.barcodeSize - anInfo2.barcodeSize;
		final float theSharpnessDelta = anInfo1.sharpness - anInfo2.sharpness;
		return theSizeDelta + 10*theSharpnessDelta >= 0.0f ? anInfo1 : anInfo2; 
	}

	public Collection<? extends LabelImageInfo> getAllImages(String aSessionKey) {
		Logger.traceFormat("Images requested for session %s", 
								aSessionKey != null ? aSessionKey : "<null>");
		// Returns the collection held in the map itself, so later puts for the session show up in
		// it; null for a null or unknown key.
		return aSessionKey != null ? fImageInfo.get(aSessionKey) : null;
	}

	/**
	 * Returns true only when both the image and its XML were written. On any exception the record
	 * is not added and the method logs and returns false; a null key or result also gives false.
	 */
	public boolean putValidationResult(Context aContext, String aSessionKey, LabelImageValidationResult aResult,
			boolean hiResModePic) {
		boolean theResult = false;
		Logger.traceFormat("Put %svalidation result for session %s",
							aResult != null ? "" : "<null> ",
							aSessionKey != null ? aSessionKey : "<null>");

		if ( (aSessionKey != null) && (aResult != null) ) {
			Collection<LabelImageInfo> theInfoList = fImageInfo.get(aSessionKey);
			if (theInfoList == null) {
				theInfoList = new LinkedList<LabelImageInfo>();
				fImageInfo.put(aSessionKey, theInfoList);
			}
			final LabelImageInfo theInfo = new LabelImageInfo(aSessionKey, aResult, theInfoList.size());
			try {
				final Matrix transformMatrix;
				// With cropping on, an identity matrix is passed to the writers; point()
				// transforms coordinates only through a non-identity matrix, and saveImage records
				// the plain file path only for a null or identity matrix.
				if (SettingsManager.defaultManager.getCropToSecurityLabel(aContext)) {
					transformMatrix = new Matrix();
				} else {
					transformMatrix = null;
				}
				final OperationTimeLogger theLogger = new OperationTimeLogger("Image processing");
				// The image must be saved first: saveInfo reads the saved file name, the
				// high-resolution size and the compression that saveImage sets on the result.
				saveImage(aResult, theInfo.imageDataFile, transformMatrix, theLogger, hiResModePic, aContext);
				saveInfo(aContext, aResult, theInfo.imageInfoFile, theInfo.imageDataFile, transformMatrix, theLogger, hiResModePic);
				if (hiResModePic) {
					theInfo.barcodeSize = aResult.getBarcodeSize();
				}
				theInfoList.add(theInfo);
				theResult = true;
			} catch (Exception theException) {
				Logger.trace("Error saving validation result", theException);
			}
		}
		return theResult;
	}

	/**
	 * Keeps images in the application's own storage (the end user's mode).
	 */
	public void initialize(Context aContext) {
		// User mode, so files go to private storage only when the end-user save setting is
		// private; otherwise they go to external storage.
		setPath(aContext, true);
	}

	/**
	 * Normal, non-high-resolution save; this is also the path mergeIntermediateResult uses.
	 */
	public boolean putValidationResult(Context aContext, String aSessionKey, LabelImageValidationResult aResult) {
		return putValidationResult(aContext, aSessionKey, aResult, false);
	}

	/**
	 * Keeps the result in memory as the session's fallback image, replacing a kept one only when
	 * this one is better (the rule of getBestImage).
	 */
	public void putIntermediateResult(Context aContext, String aSessionKey, LabelImageValidationResult aResult) {
		if ( (aSessionKey != null) && (aResult != null) ) {
			final LabelImageValidationResult theKept = fIntermediateResults.get(aSessionKey);
			// Same weighting as getBestInfo, but with a strict comparison: on an equal score the
			// result kept earlier stays.
			if ( (theKept == null) || (aResult.getBarcodeSize() - theKept.getBarcodeSize()
					+ 10*(aResult.getSharpnessMetric() - theKept.getSharpnessMetric()) > 0.0f) ) {
				fIntermediateResults.put(aSessionKey, aResult);
			}
		}
	}

	/**
	 * Ends the session's fallback: when the session stored no image, its kept intermediate result
	 * is stored as its image. The kept result is dropped either way.
	 */
	public void mergeIntermediateResult(Context aContext, String aSessionKey) {
		// Removed before the check, so the fallback is dropped even when the session already has
		// stored images.
		final LabelImageValidationResult theKept = aSessionKey != null ? fIntermediateResults.remove(aSessionKey) : null;
		final Collection<LabelImageInfo> theInfoList = aSessionKey != null ? fImageInfo.get(aSessionKey) : null;
		if ( (theKept != null) && ( (theInfoList == null) || theInfoList.isEmpty() ) ) {
			putValidationResult(aContext, aSessionKey, theKept);
		}
	}

	/**
	 * For each record, both files are deleted if they are plain files in the current storage
	 * directory; then the session record is dropped. Null or unknown keys do nothing.
	 */
	public void deleteSessionResults(String aSessionKey) {
		final Collection<LabelImageInfo> theInfoList = aSessionKey != null ? fImageInfo.get(aSessionKey) : null;
		if (theInfoList != null) {
			for (LabelImageInfo theInfo : theInfoList) {
				File theFile = new File(fStorageDir, theInfo.imageDataFile);
				if ( theFile.exists() && !theFile.isDirectory() ) {
					theFile.delete();
				}
				theFile = new File(fStorageDir, theInfo.imageInfoFile);
				if ( theFile.exists() && !theFile.isDirectory() ) {
					theFile.delete();
				}
			}
			fImageInfo.remove(aSessionKey);
		}	
	}

	public void deleteAllResults() {
		// Deletes every plain file in the directory, including files that no record tracks, but
		// leaves subdirectories. The records are cleared only when the listing succeeds, and
		// pending intermediate results are kept.
		final File[] theFiles = fStorageDir.listFiles();
		if (theFiles != null) {
			for (File theFile : theFiles) {
				if ( theFile.exists() && !theFile.isDirectory() ) {
					theFile.delete();
				}
			}
			fImageInfo.clear();
		}
	}

	/**
	 * Only builds the path and does not check that the file exists; returns null for a null or
	 * empty name.
	 */
	public String getFilePath(String aFileName) {
		String path = null;
		if ( (aFileName != null) && (aFileName.length() != 0) ) {
			final File theFile = new File(fStorageDir, aFileName);
			path = theFile.getPath();
		}  
		return path;
	}

	/**
	 * Starts on external storage; the result of mkdirs is not checked, so a failure only shows up
	 * when a file is opened.
	 */
	private LabelImageHolder() {
		final String theRoot = Environment.getExternalStorageDirectory().toString();
		fStorageDir = new File(theRoot + "/IBFS_MIC");
		fStorageDir.mkdirs();   	
	}
	
	/**
	 * The outer stream is written only in the normal branch. The high-resolution branches write
	 * the same file name through their own streams. Any failure leaves as an IOException, which
	 * putValidationResult turns into false.
	 */
	private LabelImageValidationResult saveImage(LabelImageValidationResult aResult, String aFileName, 
											Matrix aTransformMatrix, OperationTimeLogger aTimeLogger,
											boolean hiResModePic, Context aContext)
											throws IOException {

		String aFileNameHiRes = aFileName;
		if (hiResModePic) {
			aFileNameHiRes = "HiRes_" + aFileName;
		}
		File fileHiRes = new File(fStorageDir, aFileNameHiRes);
		File file = new File(fStorageDir, aFileName);

		// Deleting the old file first stops a shorter new image from leaving stale bytes behind.
		if ( file.exists() ) {
			file.delete();
		}

		FileOutputStream theStream = new FileOutputStream(file);
		Bitmap croppedBMP = null;		// Must be initialized here to be able to release resources in the finally block
		Bitmap resizedBMP = null;
		try {
			if (hiResModePic) {
				//--- Get Bitmap to crop:		
				byte[] imageData = aResult.getImageData();
				// Stored in the field because cropHiResImage, cropHiResImageDefault and
				// captureQRResults all read captBitmap.
				captBitmap = BitmapFactory.decodeByteArray( imageData, 0, imageData.length );
				
				//--- Collect previous information:
				Point imgSize = new Point(captBitmap.getWidth(), captBitmap.getHeight());
				aResult.setHiResImageSize(imgSize);
				final int compressionQuality = aResult.getImageJPEGQuality();
				aResult.setCompression(compressionQuality);

				//--- Crop resulting image in order to evaluate if QR decoding works properly:
				double cropFactor = 3;
				croppedBMP = cropHiResImage(croppedBMP, cropFactor);
				
				// Example: a 3264-pixel-wide capture gives scale 4, so the 1088-pixel-wide center
				// crop is shrunk to 272 pixels before detection; a 2000-wide capture gives scale
				// 2.
				int scaleFactor = setScale(imgSize.x);
				resizedBMP = Bitmap.createScaledBitmap(croppedBMP, croppedBMP.getWidth()/scaleFactor, croppedBMP.getHeight()/scaleFactor, true);
				Result qrResults = detectDecodeQR(resizedBMP);
				boolean qrResultsCaptured = false;
				
				if (qrResults != null) {
					qrResultsCaptured = captureQRResults(qrResults, aResult, scaleFactor, cropFactor);
					// Both mapping the corners and writing the cropped label must succeed;
					// otherwise the IOException is wrapped below and the capture is not stored.
					if (!qrResultsCaptured || !createCroppedFixedImage(aFileName, aTransformMatrix, aTimeLogger, hiResModePic, aResult)) {
						throw new IOException();
					}
				} else {
					//--- If QR results not obtained, a default crop depending on the image aspect ratio is saved:
					File croppedFile = new File(fStorageDir, aFileName);
					FileOutputStream croppedStream = new FileOutputStream(croppedFile);
					try {
						// No QR found, so a fixed crop chosen by aspect ratio and rotated 90
						// degrees is stored, at the capture's own JPEG quality.
						croppedBMP = cropHiResImageDefault(croppedBMP, cropFactor, aContext);
						croppedBMP.compress(Bitmap.CompressFormat.JPEG, compressionQuality, croppedStream);
					} finally {
						croppedStream.close();
					}
					aResult.setSavedImagePath(croppedFile.getAbsolutePath());
					aResult.setSavedFileName(croppedFile.getName().toString());
				}
			}
			// Only normal saves refresh the holder's barcode data and QR version, which later
			// high-resolution saves copy.
			if (! hiResModePic) {
				barcodeData = aResult.getBarcodeData();
				qrVersion = aResult.getQRVersion();
				// The IOException thrown here is passed on by the catch below and reaches
				// putValidationResult.
				if ( !aResult.saveSecurityLabelJpegRepresentation( theStream, aTransformMatrix, aTimeLogger, hiResModePic) ) {
					throw new IOException();
				}
				// The plain file path is recorded only when no real transform was applied.
				if ( (aTransformMatrix == null) || (aTransformMatrix.isIdentity()) ) {
					aResult.setSavedImagePath(file.getAbsolutePath());
				}
			}
		} catch (Exception theException) {
			theException.printStackTrace();
			throw new IOException(theException);
		} 
		finally {
			// Runs on success and on failure: it closes the outer stream and recycles the bitmaps
			// so that large captures do not pile up between shots.
			theStream.flush();
			theStream.close();
			if (captBitmap != null) {
				captBitmap.recycle();
				captBitmap = null;
				croppedBMP.recycle();
				croppedBMP = null;
			}
			
			if (croppedBMP != null) {
				croppedBMP.recycle();
			}
			if (resizedBMP != null) {
				resizedBMP.recycle();
			} 
		}
		// Asks for a collection after releasing the large bitmaps.
		System.gc();
		return aResult;
	}
	
	/**
	 * Takes the middle third across and a taller band down. Example: a 3264x2448 capture with
	 * factor 3 gives origin (1088, 816) and size 1088 by 979 (2448/2.5), ending at 2176 and 1795,
	 * inside the image.
	 */
	private Bitmap cropHiResImage(Bitmap croppedBMP, double cropFactor) {
		
		int width = captBitmap.getWidth();
		int height = captBitmap.getHeight();
		int x = (int) (width/cropFactor);
		int y = (int) (height/cropFactor);
		int widthCropped = (int) (width/cropFactor);
		int heightCropped = (int) (height/(cropFactor - 0.5));	
		Matrix matrix = new Matrix();
		croppedBMP = Bitmap.createBitmap(captBitmap, x, y, widthCropped, heightCropped, matrix, true);
		
		return croppedBMP;
	}
	   
	/**
	 * Offsets and sizes divide the capture dimensions; heightAdj grows with width. Example: for
	 * 3264x2448 the ratio is 1.33, so the second branch applies: x=1067, y=730, width 1060, height
	 * 1020. The region is then rotated 90 degrees.
	 */
	private Bitmap cropHiResImageDefault(Bitmap croppedBMP, double cropFactor, Context aContext){
		
		int width = captBitmap.getWidth();
		int height = captBitmap.getHeight();
		float ratio = (float) width/height;
		double heightAdj = width / 10000.0;
		
		double widthParamX; double htParamY;
		double widthCropParam; double htCropParam;
		
		//--- Crop parameters depend on the image aspect ratio
		if ( (ratio <= 0.6) || (ratio > 1.6) ) {
			widthParamX = 3.35 - heightAdj; htParamY = 4.4;
			widthCropParam = 2.6 + heightAdj; htCropParam = 1.7;
		} else {
			widthParamX = 2.73 + heightAdj; htParamY = 3.35;
			widthCropParam = 2.75 + heightAdj; htCropParam = 2.4;
		}
		
		int x = (int) (width/widthParamX);
		int y = (int) (height/htParamY);
		int widthCropped = (int) (width/widthCropParam);
		int heightCropped = (int) (height/htCropParam);	
		Matrix matrix = new Matrix();
		matrix.preRotate(90);	
		croppedBMP = Bitmap.createBitmap(captBitmap, x, y, widthCropped, heightCropped, matrix, true);
		
		return croppedBMP;
	}
	
	/**
	 * Returns only 2 or 4, because the two conditions cover every width; 2700 is the boundary, and
	 * it gives 4.
	 */
	private int setScale(int imgX) {

		int scale = 1;  
		
		if (imgX < 2700) {
			scale = 2;
		}		
		if (imgX >= 2700) {
			scale = 4;
		}
		return scale;
	}
	
	/**
	 * Returns packed ARGB ints row by row with a stride equal to the width, which is the layout
	 * RGBLuminanceSource reads.
	 */
	private int[] getPixels(Bitmap resizedBMP, String luminanceType) {
		int bytes = resizedBMP.getByteCount();
		ByteBuffer buffer = ByteBuffer.allocate(bytes); 
		resizedBMP.copyPixelsToBuffer(buffer); 
		int theBitmapWidth = resizedBMP.getWidth();
		int theBitmapHeight = resizedBMP.getHeight();
		int[] thePixels = new int[theBitmapWidth * theBitmapHeight];
		resizedBMP.getPixels(thePixels, 0, theBitmapWidth, 0, 0, theBitmapWidth, theBitmapHeight);
		return thePixels;
	}
	
	/**
	 * HybridBinarizer thresholds each local block, which handles uneven lighting.
	 */
	private BinaryBitmap createRGBBinaryBitmap(int[] thePixels, int width, int height){
		RGBLuminanceSource theSource = new RGBLuminanceSource(width, height, thePixels);				
		BinaryBitmap theBinaryBitmap =  new BinaryBitmap(new HybridBinarizer(theSource));
		return theBinaryBitmap;
	}
	
/**
 * GlobalHistogramBinarizer uses one threshold for the whole image, the second try in
 * detectDecodeQR.
 */
private BinaryBitmap createRGBGlobalHistBinaryBitmap(int[] thePixels, int width, int height){
		RGBLuminanceSource theSource = new RGBLuminanceSource(width, height, thePixels);				
		BinaryBitmap theBinaryBitmap =  new BinaryBitmap(new GlobalHistogramBinarizer(theSource));
		return theBinaryBitmap;
	}
	
	/**
	 * Tries local thresholding first and falls back to a global threshold only when the first try
	 * returns null or throws. Exceptions are swallowed, so null means both tries failed. Only QR
	 * codes are accepted, without the slower try-harder search.
	 */
	private Result detectDecodeQR(Bitmap btmp) {
		
		Reader theReader = new QRCodeReader();			
		int theBitmapWidth = btmp.getWidth(); int theBitmapHeight = btmp.getHeight();
		String luminanceType = "RGB";
		
		int[] thePixels = getPixels(btmp, luminanceType);  
		BinaryBitmap theBinaryBitmap = createRGBBinaryBitmap(thePixels, theBitmapWidth, theBitmapHeight);
	
		Result qrResults = null;
		Hashtable hints = new Hashtable(2);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.FALSE);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);		
		try {
			qrResults = QRCodeDetection.detect(theBinaryBitmap, hints);
		} catch (Exception anErrorException) {}
		// GlobalHistogramBinarizer processing in case HybridBinarizer fails:
		if (qrResults == null) {
			theBinaryBitmap = createRGBGlobalHistBinaryBitmap(thePixels, theBitmapWidth, theBitmapHeight);
			try {
				qrResults = QRCodeDetection.detect(theBinaryBitmap, hints);		
				} catch (Exception anErrorException) {}
		}

		return qrResults;
	}
	
private BinaryBitmap createYUVBinaryBitmap(int[] thePixels, int width, int height){ // YUV sources are not supported
	
	
	return null;
}

/**
 * Returns true only when the detector gave at least one point and nothing threw; any exception
 * makes it return false, which saveImage turns into a failed save.
 */
private boolean captureQRResults (Result qrResults, LabelImageValidationResult aResult, int scaleFactor, double cropFactor){
	
	boolean rsltsCaptured = false; ResultPoint revertedRsltPnt = null;
	
	try{
		
		int rescaledX; int rescaledY;
		
		if (barcodeData != null) {
			aResult.setBarcodeData(barcodeData);
			aResult.setQRVersion(qrVersion);
		}
		
		ResultPoint[] thePoints = qrResults.getResultPoints();
		
		// These offsets equal the crop origin used in cropHiResImage (width and height over the
		// crop factor) and must stay in step with it.
		int cropWidth = (int) (captBitmap.getWidth()/cropFactor); 
		int cropHeight = (int) (captBitmap.getHeight()/cropFactor);
		
		if (thePoints.length > 0) {
			for( int i = 0; i < 4; i++){
		    	if (thePoints.length > i){
		    		// Map the point back from the scaled, cropped bitmap to the full image
		    		rescaledX = (int) thePoints[i].getX()*scaleFactor + cropWidth;
		    		rescaledY = (int) thePoints[i].getY()*scaleFactor + cropHeight;
		    		revertedRsltPnt = new ResultPoint(rescaledX, rescaledY);
		    		switch (i) {
						case 0:
							aResult.setBottomLeftPositionPoint(revertedRsltPnt);
						case 1:
							aResult.setTopLeftPositionPoint(revertedRsltPnt);
						case 2:
							aResult.setTopRigthPositionPoint(revertedRsltPnt);
							break;
		    			default:
							break;
						}
					}	
		    	}
			// Runs after the corner points are set, because the high-resolution transform is
			// calculated from them.
			aResult.calculateTransformationMatrixHiRes();		
			rsltsCaptured = true;		    	
		}
	}catch(Exception e){
		
	}
	return rsltsCaptured;
}

/**
 * The saved path and name are recorded on the result before writing, so saveInfo names this file
 * even if writing fails. Returns the writer's result, or false on an exception; the stream is
 * closed either way.
 */
private boolean createCroppedFixedImage (String aFileName, Matrix aTransformMatrix, OperationTimeLogger aTimeLogger,
										boolean hiResModePic, LabelImageValidationResult aResult) throws IOException {
	
boolean fileCreated = false;
	
	File croppedHiRes = new File(fStorageDir, aFileName);
	FileOutputStream theStream = new FileOutputStream(croppedHiRes);
	
	try {
		aResult.setSavedImagePath(croppedHiRes.toString());
		aResult.setSavedFileName(croppedHiRes.getName().toString());
		fileCreated = aResult.saveSecurityLabelJpegRepresentation( theStream, aTransformMatrix, aTimeLogger, hiResModePic);
	}catch(Exception theException){
		return fileCreated;
	}
	finally {
		theStream.flush();
		theStream.close();
	}
	return fileCreated;
}
	
/**
 * Replaces any old XML file of the same name and always closes the stream, even when serialization
 * throws.
 */
private void saveInfo(Context aContext, LabelImageValidationResult aResult, String aFileName, String anImageFile,
			Matrix aTransformMatrix, OperationTimeLogger aProcessOperationLogger, boolean hiResModePic) throws IOException {

		File file = new File(fStorageDir, aFileName);
		if ( file.exists() ) {
			file.delete();
		}
		FileOutputStream theStream = new FileOutputStream(file);
		try {
			saveInfo(aContext, aResult, theStream, anImageFile, aTransformMatrix, aProcessOperationLogger, hiResModePic);
			theStream.flush();
		} finally {
			theStream.close();
		}
	}

	/**
	 * Writes the image_data root with target_image and creator attributes, then image_info, an
	 * optional capture_location, device_info, barcode_info and, when any timing text exists,
	 * operation_time.
	 */
	private void saveInfo(Context aContext, LabelImageValidationResult aResult, OutputStream aStream, String anImageFile,
			Matrix aTransformMatrix, OperationTimeLogger aProcessLogger, boolean hiResModePic)
								throws IllegalArgumentException, IllegalStateException, IOException {

		XmlSerializer theSerializer = Xml.newSerializer();
		theSerializer.setOutput( aStream, "UTF-8" );
		theSerializer.startDocument("UTF-8", Boolean.TRUE);
		theSerializer.startTag(null, "image_data");			// <image_data>
		if (anImageFile != null) {
			// The name set by a high-resolution crop takes precedence over the record's own JPEG
			// name.
			String fileName = aResult.getSavedFileName();
			if (fileName == null) {
				theSerializer.attribute(null, "target_image", anImageFile);
			} else {
				theSerializer.attribute(null, "target_image", fileName);
			}
			final StringBuilder theCreatorInfo = new StringBuilder();
			// The creator is the package name, followed by the version name and code when a
			// version name exists. A lookup failure is ignored, so the attribute may hold only the
			// package name or be left out.
			try {
				final Context theAppContext = aContext.getApplicationContext();
				final String thePackageName = theAppContext.getApplicationInfo().packageName;
				if (thePackageName != null) {
					theCreatorInfo.append(thePackageName);
					final PackageInfo thePackageInfo = theAppContext.getPackageManager().getPackageInfo(thePackageName, PackageManager.GET_META_DATA);
					if (thePackageInfo.versionName != null) {
						theCreatorInfo.append(" ").append(thePackageInfo.versionName).append('.').append(thePackageInfo.versionCode);
					}
				}
			} catch (Exception anException) {
				;
			}
			if (theCreatorInfo.length() > 0) {
				theSerializer.attribute(null, "creator", theCreatorInfo.toString());
			}
		}
		theSerializer.startTag(null, "image_info");		// <image_info>
			if (hiResModePic) {
				tag(theSerializer, "width", aResult.getHiResImageSize().x);
				tag(theSerializer, "height", aResult.getHiResImageSize().y);
			} else {
				tag(theSerializer, "width", aResult.getImageSize().x);
				tag(theSerializer, "height", aResult.getImageSize().y);
			}
			theSerializer.startTag(null, "compression");		// <compression>
				int theQuality = aResult.getImageJPEGQuality();
				// High-resolution saves use the quality recorded by saveImage; a quality of 0 is
				// written as 100.
				if (hiResModePic) {
					theQuality = aResult.getCompression();
				}
				if (theQuality == 0) {
					theQuality = 100;
				}
				theSerializer.attribute(null, "quality", String.valueOf(theQuality));
				theSerializer.text("JPEG");
			theSerializer.endTag(null, "compression");			// </compression>
			tag(theSerializer, "pixels_format", "RGB");
			final String theSharpnes = aResult.getSharpnessString(); 
			tag(theSerializer, "sharpness", theSharpnes);
		theSerializer.endTag(null, "image_info");			// </image_info>
		final Location theLocation =  fLocationHelper.getLastLocation();
		// Omitted when the location helper has no last location.
		if (theLocation != null) {
			theSerializer.startTag(null, "capture_location");	// <capture_location>
			tag(theSerializer, "latitude", Double.toString(theLocation.getLatitude()));
			tag(theSerializer, "longitude", Double.toString(theLocation.getLongitude()));
			theSerializer.endTag(null, "capture_location");		// </capture_location>			
		}
		final ScanSettings theScanSettings = aResult.getScanSettings();
		theSerializer.startTag(null, "device_info");		// <device_info>
			tag(theSerializer, "product_name", Build.MODEL);
			theSerializer.startTag(null, "max_supported_picture_size");	// <max_supported_picture_size>
				// The scan settings must be non-null here; a null throws, and the capture is then
				// not stored.
				tag(theSerializer, "width", theScanSettings.getMaxPictureSize().x);
				tag(theSerializer, "height", theScanSettings.getMaxPictureSize().y);
			theSerializer.endTag(null, "max_supported_picture_size");	// </max_supported_picture_size>
			tag(theSerializer, "autofocus_supported", theScanSettings.isAutofocusSupported() ? "true" : "false");
			final ScanSettings.FlashMode theFlashMode = theScanSettings.getFlashMode(); 
			tag(theSerializer, "flash_mode",
						ScanSettings.FlashMode.kFLASH_ON.equals(theFlashMode) ? "on" : "off");
		theSerializer.endTag(null, "device_info");			// </device_info>
		theSerializer.startTag(null, "barcode_info");	// <barcode_info>
		final String theBarcodeData = aResult.getBarcodeData();
		if (theBarcodeData != null) {
			tag(theSerializer, "decoded_data", theBarcodeData);
		}
		tag(theSerializer, "qr_version", aResult.getQRVersion());
		theSerializer.startTag(null, "barcode_position");	// <barcode_position>
			point(theSerializer, "top_left", aResult.getTopLeftPositionPoint(),
								aTransformMatrix);
			point(theSerializer, "top_right", aResult.getTopRightPositionPoint(),
								aTransformMatrix);
			point(theSerializer, "bottom_left", aResult.getBottomLeftPositionPoint(),
								aTransformMatrix);
			// The alignment point is written under the bottom_right name.
			point(theSerializer, "bottom_right", aResult.getAlignmentPoint(), 
								aTransformMatrix);
		theSerializer.endTag(null, "barcode_position");		// </barcode_position>
		final String theErrorCorrectionLevel = aResult.getErrorCorrectionLevel();
		tag(theSerializer, "error_correction_level", theErrorCorrectionLevel);
		final int theErrorCorrectionValue = aResult.getErrorCorrectionValue();
		// Negative values mean there is no value, and the tag is left out.
		if (theErrorCorrectionValue >= 0) {
			tag(theSerializer, "error_correction_max_value", theErrorCorrectionValue);
		}
		final float theLuminanceUniformity = aResult.getLuminanceUniformity();
		if (theLuminanceUniformity >= 0) {
			tag(theSerializer, "luminance_uniformity", Float.toString(theLuminanceUniformity));
		}
		theSerializer.endTag(null, "barcode_info");			// </barcode_info>
		final String theValidationTimeLog = aResult.getValidationLogger().getLogText();
		final String theProcessingTimeLog = aProcessLogger != null ? aProcessLogger.getLogText() : null;
		// When both logs exist they are joined with a semicolon and two spaces; when only one
		// exists it is written alone.
		if ( (theValidationTimeLog != null) || (theProcessingTimeLog != null) ) {
			String theLogText = theValidationTimeLog;
			if (theLogText == null) {
				theLogText = theProcessingTimeLog;
			} else if (theProcessingTimeLog != null) {
				theLogText = theLogText + ";  " + theProcessingTimeLog; 
			}
			tag(theSerializer, "operation_time",  theLogText);
		}

		theSerializer.endTag(null, "image_data");			//</image_data>
		theSerializer.endDocument();
		theSerializer.flush(); 	
	}

	private static void tag(XmlSerializer aSerializer, String aName, int aValue)
									throws IllegalArgumentException, IllegalStateException, IOException {
		aSerializer.startTag(null, aName);
		aSerializer.text(String.valueOf(aValue));
		aSerializer.endTag(null, aName);
	}

	/**
	 * A null value writes no element at all.
	 */
	private static void tag(XmlSerializer aSerializer, String aName, String aValue)
			throws IllegalArgumentException, IllegalStateException, IOException {
		if (aValue != null) {
			aSerializer.startTag(null, aName);
			aSerializer.text(aValue);
			aSerializer.endTag(null, aName);
		}
	}

	/**
	 * A null point writes nothing. Coordinates are mapped only through a non-identity matrix and
	 * then truncated, so 12.7 is written as 12.
	 */
	private static void point(XmlSerializer aSerializer, String aName, PointF aPoint,
						Matrix aTransformationMatrix) throws IllegalArgumentException,
															IllegalStateException, IOException {
		if (aPoint != null) {
			PointF thePoint = aPoint;
			if ( (aTransformationMatrix != null) && (! aTransformationMatrix.isIdentity()) ) {
				final float[] theCoords = new float[] { aPoint.x, aPoint.y };
				aTransformationMatrix.mapPoints(theCoords);
				thePoint = new PointF(theCoords[0], theCoords[1]);
			}
			aSerializer.startTag(null, aName);
				tag(aSerializer, "x", (int)thePoint.x);
				tag(aSerializer, "y", (int)thePoint.y);
			aSerializer.endTag(null, aName);
		}
	}

	/**
	 * Sets the path to save and load files that correspond to Label images.
	 * @param aContext The current activity context
	 * @param userMode true if User mode activated, otherwise false (for Advanced mode)
	 */
	public void setPath(Context aContext, boolean userMode){
		String theRoot;
		final boolean euFileSavePrivate = SettingsManager.defaultManager.getEUFileSaveMode(aContext).
								equals(SettingsManager.EUFileSaveMode.kPRIVATE);
		// Private storage is used only in user mode with the private setting; every other case
		// goes to external storage. Existing files and records are not moved, so later deletes
		// look in the new directory.
		if ( userMode && euFileSavePrivate ){
			// User mode with private file saving uses the application's private files directory.
			theRoot = aContext.getFilesDir().getAbsolutePath();  
		} else{ // Otherwise files are saved on the external storage.
			theRoot = Environment.getExternalStorageDirectory().toString();
		}
		fStorageDir = new File(theRoot + "/IBFS_MIC");
		fStorageDir.mkdirs();   	
	}
}
