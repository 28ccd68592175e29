/*
 * Adapts the shared label validation flow to a still picture. It creates a PictureValidationResult
 * that carries the JPEG quality. It builds a ZXing luminance source from the raw bytes, using the
 * picture pixel format and size in the scan settings. Unless the acceptable metric values say to
 * skip it, it measures sharpness over the template's test area, mapped into the image through the
 * result's transformation matrix. Log calls go to Logger.
 */
package com.hp.esupplies.copyprotection.validation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.hp.esupplies.copyprotection.scan.ScanSettings;
import com.hp.esupplies.debugSupport.Logger;

public class PictureValidationTask extends LabelImageValidationTask 
{
	/**
	 * Held only to pass on to each PictureValidationResult made by initValidationResult.
	 */
	private final int           fJPEGQuality;
	
    public PictureValidationTask(byte[] aPictureData, ScanSettings aScanSettings, 
    						     AcceptableMetricValues anAcceptableValues, 
    						     int aJPEGQuality, EventListerer theListener) 
    {
    	super(aPictureData, aScanSettings, anAcceptableValues, theListener, null);
    	
        fJPEGQuality = aJPEGQuality;
    }

	@Override
	protected LabelImageValidationResult initValidationResult(byte[] aData, ScanSettings aScanSettings) 
	{
		// Each call creates a new result that carries this task's JPEG quality.
		return (new PictureValidationResult(aData, aScanSettings, fJPEGQuality));
	}
	 
	@Override
	protected LuminanceSource getLuminanceSource(byte[] aData, 
                                                ScanSettings aScanSettings)
	{ 
		LuminanceSource theSource = null;
		
       	// Only the YUV branch uses these settings dimensions; the JPEG branch takes its size from
       	// the decoded bitmap instead.
       	int theImageWidth = aScanSettings.getPictureSize().x;
       	int theImageHeight = aScanSettings.getPictureSize().y;
        
        // PlanarYUVLuminanceSource reads one luminance byte per pixel over the full frame, so it
        // needs width * height bytes, the length also asked for from YUY2 data; for example, a 4x2
        // frame needs 8 bytes.
        int thePixelFormat = aScanSettings.getPicturePixelFormat();
        
        // YUV data is read directly (YUY2 through its luma bytes), covering the whole frame from
        // (0, 0) without horizontal mirroring. JPEG is decoded and converted from ARGB. Any other
        // format returns null.
        if ((thePixelFormat == ImageFormat.NV21) 
                || (thePixelFormat == ImageFormat.YUY2))
        {
            // Create new object
            theSource = new PlanarYUVLuminanceSource((thePixelFormat == ImageFormat.YUY2) ? PreviewFrameValidationTask.extractYUY2Luma(aData, theImageWidth * theImageHeight) : aData, theImageWidth, 
                                    theImageHeight, 0, 0, theImageWidth,
                                    theImageHeight, false);
        }
        else
            if (thePixelFormat == ImageFormat.JPEG)
            {
                // Create JPEG picture
                Bitmap  theBitmap = BitmapFactory.decodeByteArray(aData, 0, aData.length);
                
                // getPixels fills the array with packed ARGB ints in row-major order with a stride
                // of theWidth, the layout RGBLuminanceSource reads.
                int  theWidth = theBitmap.getWidth();
                int  theHeight = theBitmap.getHeight();
                
                int[]  thePixels = new int[theWidth*theHeight];
                
                theBitmap.getPixels(thePixels, 0, theWidth, 0, 0, theWidth, theHeight);
                
                theSource = new RGBLuminanceSource(theWidth, theHeight, 
                                                        thePixels);
            }
        
	    return  theSource;
	}

	@Override
	protected void processAdditionalInfo(LabelImageValidationResult aResult, 
	                                LuminanceSource anImage, BinaryBitmap aBitmap) 
	{
		// Calculate sharpness if not skipped
		if	(! getAcceptableMetricValues().shouldSkipSharpness())
		{
	    	// Get transformation matrix from the image post transform
	    	Matrix  theTransformationMatrix = aResult.getTransformationMatrix();

	    	// Get sharpness test area		        
	        RectF theTestArea = SecurityLabelTemplate.template.getSharpnessTestArea();

	        // Transform rect points to image coordinates
	        float[] thePoints = new float[]{
	        		theTestArea.left, theTestArea.top,
	        		theTestArea.right, theTestArea.top,
	        		theTestArea.right, theTestArea.bottom,
	        		theTestArea.left, theTestArea.bottom
	        };
	        
	        // mapPoints overwrites the array in place, so the eight values become image
	        // coordinates of the corners, in the order top-left, top-right, bottom-right,
	        // bottom-left; four points are kept rather than a rectangle because the matrix can
	        // rotate or skew the area.
	        theTransformationMatrix.mapPoints(thePoints);	        
	        
	        // Calculate sharpness
	        SharpnessEvaluator theSharpnessEvaluator = new SharpnessEvaluator(anImage,
	                														  new PointF(thePoints[0], thePoints[1]),
	                														  new PointF(thePoints[2], thePoints[3]), 
	                														  new PointF(thePoints[4], thePoints[5]),
	                														  new PointF(thePoints[6], thePoints[7]));
	        // The evaluator reads anImage's luminances inside the quadrilateral formed by the four
	        // mapped corners, passed in the same order.
	        double[] theSharpness = theSharpnessEvaluator.calculateSharpness();

	        // Store it for future reference
	        aResult.setSharpness(theSharpness, getAcceptableMetricValues());
		}		
	}

	@Override
	protected void logMessage(String aFormat, Object... anArgs) 
	{
		// Both log hooks pass straight through to Logger tracing, so picture validation messages
		// go to the same debug trace as the rest of the app.
		Logger.traceFormat(aFormat, anArgs);
	}

	@Override
	protected void logError(String aMsg, Exception anException) 
	{
		Logger.trace(aMsg, anException);
	}
}
