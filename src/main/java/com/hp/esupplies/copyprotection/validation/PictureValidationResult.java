/*
 * Wraps a still picture, stored in the scan settings' picture format, as a validation result. Its
 * size is the settings' picture size at scale 1. JPEG export either re-encodes NV21 or YUY2 data
 * at the quality given at construction or copies JPEG bytes through unchanged. Bitmaps are made by
 * decoding the stored bytes with BitmapFactory, whole or cropped to a rectangle.
 */
package com.hp.esupplies.copyprotection.validation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.hp.esupplies.copyprotection.scan.ScanSettings;
import com.hp.esupplies.debugSupport.Logger;

import java.io.IOException;
import java.io.OutputStream;

public class PictureValidationResult extends LabelImageValidationResult 
{
    /**
     * Used by YuvImage.compressToJpeg and reported by getImageJPEGQuality; it has no effect when
     * the stored data is already JPEG, which is written as is.
     */
    private final int   fJPEGQuality;
    
	PictureValidationResult(byte[] aPictureData, ScanSettings aScanSettings, 
	                                                                int aJPEGQuality) 
	{
	    super(aPictureData, aScanSettings);
	    
	    fJPEGQuality = aJPEGQuality;
	}

	@Override
	public ImageType getImageType() 
	{
		return  ImageType.kTypePicture;
	}

	@Override
	public Point getImageSize() 
	{
		return  getScanSettings().getPictureSize();
	}

	@Override
	public float getScaleToPictureSize() 
	{
		// The stored data is at full picture resolution, the same size getImageSize reports, so no
		// scaling is applied.
		return  1;
	}

	@Override
	public int getImageJPEGQuality() 
	{
	    return  fJPEGQuality;
	}

    /**
     * Save image in JPEG format. 
     * 
     * @param aFOS Stream for saving.
     * 
     * @return true if success.
     */
    @Override
    public boolean saveJpegRepresentation(OutputStream aFOS)
    {
        boolean         theResult = false;

        // Get picture pixel format.
        int thePixelFormat = getScanSettings().getPicturePixelFormat();

        // YUV formats are converted with quality fJPEGQuality, and this branch
        // leaves aFOS open. JPEG data is written unchanged and the stream is closed. Any other
        // format writes nothing and returns false.
        if ((thePixelFormat == ImageFormat.NV21)
                || (thePixelFormat == ImageFormat.YUY2))
        {
            // Get picture size.
            Point theSize = getImageSize();

            // Create YUV to JPEG converter
            YuvImage theYUVImage = new YuvImage(getImageData(), thePixelFormat,
                    theSize.x, theSize.y, null);

            // Convert and save image
            theYUVImage.compressToJpeg(new Rect(0, 0, theSize.x, theSize.y),
                    fJPEGQuality, aFOS);

            theResult = true;
        }
        else
            if (thePixelFormat == ImageFormat.JPEG)
            {
                // Any IOException from write, flush or close leaves theResult false, so data fully
                // written before a failing close still reports failure.
                try
                {
                    aFOS.write(getImageData());
                    aFOS.flush();
                    aFOS.close();
                    theResult = true;
                }
                catch (IOException e)
                {
                }
            }

        return  theResult;
    }

    @Override
    public Bitmap makeImageBitmap() 
    {
        // The superclass bitmap is used when there is one; otherwise the raw bytes are decoded,
        // which gives a bitmap for compressed data such as JPEG but null for raw NV21 or YUY2
        // bytes.
        Bitmap  theResult = super.makeImageBitmap();
        
        if (theResult == null)
        {
            final byte[] theImageData = getImageData();
            
            if (theImageData != null)
            {
                theResult = BitmapFactory.decodeByteArray(theImageData, 0, theImageData.length);
            }
        }
        
        return  theResult;
    }

    @Override
    protected Bitmap makeImageBitmap(Rect anArea) 
    {
        Bitmap  theResult = null;

        final byte[] theImageData = getImageData();
        
        if (theImageData == null)
            return  theResult;
        
        final Point     theSize = getImageSize();
        final Matrix    theMatrix = new Matrix();
        
        // The default area has inclusive right and bottom edges to match the +1 below: for a
        // 640x480 picture it is Rect(0, 0, 639, 479), whose width() is 639, so 640 columns are
        // copied.
        if (anArea == null)
            anArea = new Rect(0, 0, theSize.x - 1, theSize.y - 1);

        try
        {
            // Create hires bitmap
            final Bitmap   theHiResImg = BitmapFactory.decodeByteArray(theImageData, 0, theImageData.length);
            
            theResult = Bitmap.createBitmap
            (
                theHiResImg, 
                anArea.left, 
                anArea.top, 
                anArea.width() + 1, 
                anArea.height() + 1, 
                theMatrix, 
                true
            );

            // createBitmap can return the source bitmap itself when the region covers all of it
            // with an identity matrix, so recycling is skipped then to keep the returned bitmap
            // usable.
            if (theResult != theHiResImg)
                theHiResImg.recycle();
        }
        catch (Exception theException)
        {
            // A failed decode or an area outside the image ends here, and the method returns null.
            Logger.trace("Error creating bitmap", theException);
        }

        return  theResult;
    }
}
