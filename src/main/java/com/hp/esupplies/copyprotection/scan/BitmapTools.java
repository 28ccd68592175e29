/*
 * Converts raw camera frames into bitmaps and builds matrices for drawing them.
 * createBitmapFromYUVData allocates an ARGB pixel array and fills it through decodeYUV420SP, which
 * reads a full-resolution Y plane followed by interleaved V/U pairs, then wraps the pixels in a
 * Bitmap. newFillBitmapMatrix is independent of the decoder; it computes a scale, centring offset
 * and optional rotation so a bitmap covers a given rectangle.
 */
package com.hp.esupplies.copyprotection.scan;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.hp.esupplies.tools.debugSupport.Logger;

/**
 * Contains static methods for converting bitmaps
 *
 */
public class BitmapTools
{
    /**
     * Converts byte array representing YUV420 picture data to ARGB bitmap
     * @return Bitmap or null if conversion failed
     */
    public static Bitmap createBitmapFromYUVData(byte[] aYUVData, int aWidth, int aHeight) {
        // Stays null for a null array or a zero width or height. Only zero sizes are rejected, and
        // the array is allocated before the try, so only failures during decoding or bitmap
        // creation are caught, logged and turned into a null result.
        Bitmap theBitmap = null;
        if (aYUVData != null && aWidth != 0 && aHeight != 0) {
            int[] theARGBData = new int[aWidth * aHeight];
            try {
                // A data array shorter than the layout decodeYUV420SP expects ends in an index
                // exception here, which the catch below turns into a null result.
                decodeYUV420SP(theARGBData, aYUVData, aWidth, aHeight);
                theBitmap = Bitmap.createBitmap(theARGBData, aWidth, aHeight, Bitmap.Config.ARGB_8888);
            } catch (Exception theException) {
                Logger.trace("Error creating bitmap", theException);
            }
        } 
        return theBitmap;
    }    
    
    public static Matrix newFillBitmapMatrix(Bitmap aBitmap, Rect aBounds, int anOrientation) {
        Matrix theBitmapMatrix = new Matrix();
        
        if (aBitmap != null && aBounds != null) {
            int theWidth = aBounds.width();
            int theHeight = aBounds.height();
            int theBitmapWidth = aBitmap.getWidth(); 
            int theBitmapHeight = aBitmap.getHeight(); 
            
            // Rotation is needed when the bitmap and the bounds differ in aspect (one is wider
            // than tall, the other taller than wide); equal sides never trigger it.
            boolean theRotateFlag = (theBitmapWidth < theBitmapHeight && theWidth > theHeight) 
                                        || (theBitmapWidth > theBitmapHeight && theWidth < theHeight);
            float theScale;
            // When rotating, the bitmap's height is matched against the bounds' width and vice
            // versa; the larger ratio is kept so the bitmap covers the bounds and overflows on one
            // axis.
            if (theRotateFlag) {
                float theHorizontalScale = (float)theWidth / theBitmapHeight;
                float theVerticalalScale = (float)theHeight / theBitmapWidth;
                theScale = Math.max(theHorizontalScale, theVerticalalScale);
            }
            else {
                float theHorizontalScale = (float)theWidth / theBitmapWidth;
                float theVerticalalScale = (float)theHeight / theBitmapHeight;
                theScale = Math.max(theHorizontalScale, theVerticalalScale);
            }
            
            // Example: bitmap 640x480 in bounds 480x800 rotates, and the scale is max(480/480,
            // 800/640) = 1.25, giving an 800x600 image.
            theBitmapMatrix.setScale(theScale, theScale);

            float theNewWidth = theBitmapWidth * theScale;
            float theNewHeight = theBitmapHeight * theScale;
            // Continuing the example, the offsets are (480-800)/2 = -160 and (800-600)/2 = 100,
            // which places the unrotated image's centre at the bounds' centre (240, 400).
            float theXDiff = (theWidth - theNewWidth) / 2;
            float theYDiff = (theHeight - theNewHeight) / 2;
            theBitmapMatrix.postTranslate(theXDiff, theYDiff);
            
            int theDegreesToRotate = 0;
            if (theRotateFlag) {
                if (anOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    theDegreesToRotate = -90;
                }
                else {
                    theDegreesToRotate = 90;
                }
            }
            else if (anOrientation == 3) {
                theDegreesToRotate = 180;
            }
            
            if (theDegreesToRotate != 0) {
                // Rotating about the bounds' centre keeps the image centred, so in the example the
                // 800x600 image becomes 600x800 and covers the 480x800 bounds.
                theBitmapMatrix.postRotate(theDegreesToRotate, ((float)theWidth) / 2, ((float)theHeight) / 2);
            }
        } 
        return theBitmapMatrix;        
    }
    
    /**
     * Expects aWidth*aHeight luma bytes followed by chroma rows, where each row serves two image
     * rows and holds V,U byte pairs. Each pair is shared by two horizontally adjacent pixels. The
     * output is written in row-major order.
     */
    private static void decodeYUV420SP(int[] anRGBData, byte[] anOutYUV420spData, int aWidth, int aHeight) {
        final int frameSize = aWidth * aHeight;

        int theYP = 0;
        for (int j = 0; j < aHeight; j++) {
            // Image rows j and j+1 map to the same chroma row through j >> 1, and the read
            // position restarts there for every image row.
            int theUVP = frameSize + (j >> 1) * aWidth;
            int theU = 0, theV = 0;
            for (int i = 0; i < aWidth; i++) {

                // Bytes are masked to 0..255 before the offset is subtracted; luma below 16 is
                // clamped to 0.
                int theY = (0xff & ((int) anOutYUV420spData[theYP])) - 16;
                if (theY < 0)
                    theY = 0;
                // New chroma values are read only on even columns, so each odd column reuses the
                // previous pair.
                if ((i & 1) == 0) {
                    theV = (0xff & anOutYUV420spData[theUVP++]) - 128;
                    theU = (0xff & anOutYUV420spData[theUVP++]) - 128;
                }

                final int rFiledata = 1192 * theY + 1634 * theV;
                final int gFiledata = 1192 * theY - 833 * theV - 400 * theU;
                final int bFiledata = 1192 * theY + 2066 * theU;

                // Each channel is clamped to 0..262143, an 18-bit range, before its top 8 bits are
                // packed into the pixel.
                final int r = rFiledata < 0 ? 0 : rFiledata > 262143 ? 262143 : rFiledata;
                final int g = gFiledata < 0 ? 0 : gFiledata > 262143 ? 262143 : gFiledata;
                final int b = bFiledata < 0 ? 0 : bFiledata > 262143 ? 262143 : bFiledata;

                // Example: Y byte 235 with both chroma bytes 128 gives 219*1192 = 261048 in every
                // channel, and 261048 shifted into place yields 0xFE per channel, with alpha
                // always opaque.
                anRGBData[theYP] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00)
                        | ((b >> 10) & 0xff);

                theYP++;
            }
        }
    }    
}
