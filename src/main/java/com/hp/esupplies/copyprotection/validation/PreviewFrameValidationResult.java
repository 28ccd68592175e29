/*
 * Wraps a raw camera preview frame as a label validation result. Its size and pixel format come
 * from the scan settings, and its JPEG quality comes from the task that creates it. The frame can
 * be written out as JPEG through the platform YuvImage encoder. It can also be turned into an ARGB
 * bitmap by a decoder in this class, which reads the bytes as a full-resolution luma plane
 * followed by interleaved chroma pairs. The bitmap path can cut out a sub-rectangle, decoding rows
 * only down to its bottom edge.
 */
package com.hp.esupplies.copyprotection.validation;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.hp.esupplies.copyprotection.scan.ScanSettings;
import com.hp.esupplies.debugSupport.Logger;

import java.io.OutputStream;

public class PreviewFrameValidationResult extends LabelImageValidationResult
{
    /**
     * Quality passed to YuvImage.compressToJpeg when saving; it is kept exactly as given to the
     * constructor.
     */
    private final int    fJPEGQuality;

    // --------------------------------------------------------------------------------------

    PreviewFrameValidationResult( byte[] anImageData, ScanSettings aScanSettings, int aJPEGQuality )
    {
        super( anImageData, aScanSettings );
        this.fJPEGQuality = aJPEGQuality;
    }

    // --------------------------------------------------------------------------------------

    @Override
    public ImageType getImageType()
    {
        return ImageType.kTypePreviewFrame;
    }

    // --------------------------------------------------------------------------------------

    @Override
    public Point getImageSize()
    {
        return getScanSettings().getPreviewSize();
    }

    // --------------------------------------------------------------------------------------

    @Override
    public int getImageJPEGQuality()
    {
        return fJPEGQuality;
    }

    // --------------------------------------------------------------------------------------

    @Override
    public float getScaleToPictureSize()
    {
        return 1.0f;
    }

    // --------------------------------------------------------------------------------------

    @Override
    public boolean saveJpegRepresentation( OutputStream aStream )
    {
        boolean isFormatSupported = false;
        final int theFormat = this.getScanSettings().getPreviewPixelFormat();
        // YuvImage accepts only NV21 and YUY2, so any other preview format writes nothing to the
        // stream and returns false.
        if ((theFormat == ImageFormat.NV21) || (theFormat == ImageFormat.YUY2))
        {
            final Point theSize = this.getImageSize();
            // Null strides let YuvImage derive the row strides from the width and format, and the
            // whole frame is compressed rather than a crop.
            final YuvImage theImage = new YuvImage( this.getImageData(), theFormat, theSize.x, theSize.y, null );
            theImage.compressToJpeg( new Rect( 0, 0, theSize.x, theSize.y ), this.getImageJPEGQuality(), aStream );
            isFormatSupported = true;
        }
        return isFormatSupported;
    }

    // --------------------------------------------------------------------------------------

    @Override
    public Bitmap makeImageBitmap()
    {
        Bitmap theResult = super.makeImageBitmap();
        // Decodes the full frame here only when the superclass yields no bitmap.
        if (theResult == null)
            theResult = makeImageBitmap( null );
        return theResult;
    }

    // --------------------------------------------------------------------------------------
    
    @Override
    protected Bitmap makeImageBitmap( Rect aRect )
    {
        Bitmap theBitmap = null;

        final byte[] yuv = this.getImageData();
        if (yuv != null)
        {
            final Point theSize = this.getImageSize();
            // The rectangle is treated as having inclusive right and bottom edges, so the default
            // 0..size-1 covers the whole frame and the width and height below add one.
            if (aRect == null)
                aRect = new Rect( 0, 0, theSize.x - 1, theSize.y - 1 );
            final int rect_width = aRect.width() + 1;
            final int rect_height = aRect.height() + 1;
            final int thePixelsArrayLength = rect_width * rect_height;
            // Holds exactly the pixels inside the rectangle, row by row, which is how many the
            // decoder writes; for example Rect(10, 20, 19, 29) gives 10 x 10 = 100 ints.
            final int[] argb = new int[thePixelsArrayLength];

            try
            {
                decodeYUV420SP( argb, yuv, theSize.x, theSize.y, aRect );
                theBitmap = Bitmap.createBitmap( argb, rect_width, rect_height, Bitmap.Config.ARGB_8888 );
            }
            catch (final Exception theException)
            {
                // A rectangle reaching past the frame makes the decoder index outside the buffer;
                // such exceptions are logged and the method returns null instead of throwing.
                Logger.trace( "Error creating bitmap", theException );
            }
        }
        return theBitmap;
    }

    /**
	 * decode Y, U, and V values on the YUV 420 buffer described as YCbCr_422_SP by Android
	 * 
	 * @param aRGBData
	 *            the output for the decoded frame (only the pixels inside aRect, row by row)
	 * @param anOutYUV420spData
	 *            the input YUV frame
	 * @param aWidth
	 * @param aHeight
	 * @param aRect
	 *            the area of the frame to decode
	 */
	private static void decodeYUV420SP( int[] aRGBData, byte[] anOutYUV420spData, int aWidth, int aHeight, Rect aRect )
	{
		final int kFrameSize = aWidth * aHeight;

		int uvp = 0;
		int u = 0;
		int v = 0;
		int theDest = 0;
		// Every row from the top of the frame down to aRect.bottom and every column is walked,
		// even outside the rectangle, because yp and uvp advance one pixel at a time and must stay
		// aligned with the buffer.
		for (int j = 0, yp = 0; j <= aRect.bottom; j++)
		{
			// Chroma starts after the width*height luma bytes, and each pair of image rows shares
			// one chroma row of aWidth bytes, hence j >> 1.
			uvp = kFrameSize + (j >> 1) * aWidth;
			u = 0;
			v = 0;
			for (int i = 0; i < aWidth; i++, yp++)
			{
				int y = (255 & anOutYUV420spData[yp]) - 16;
				if (y < 0)
					y = 0;
				// One V,U byte pair serves two horizontally adjacent pixels; it is read on even
				// columns before the rectangle checks so that skipped pixels still consume it.
				if ((i & 1) == 0)
				{
					v = (255 & anOutYUV420spData[uvp++]) - 128;
					u = (255 & anOutYUV420spData[uvp++]) - 128;
				}
				if ((j < aRect.top) || (i < aRect.left))
					continue;
				if (i > aRect.right)
					continue;
				// The channels are clamped to 18 bits (0..262143) and the shifts below keep bits
				// 10..17 of each as its 8-bit value, an effective division by 1024; for example
				// luma byte 235 with neutral chroma gives y = 219, r = g = b = 261048, and 261048
				// >> 10 = 254.
				final int y1192 = 1192 * y;
				int r = y1192 + 1634 * v;
				int g = y1192 - 833 * v - 400 * u;
				int b = y1192 + 2066 * u;

				r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
				g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
				b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

				aRGBData[theDest++] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}
}
