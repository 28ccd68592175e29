package com.hp.esupplies.copyprotection.validation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Environment;
import android.os.SystemClock;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hp.esupplies.copyprotection.validation.utils.Line;
import com.hp.esupplies.debugSupport.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Measures how evenly dark the black bars next to a QR finder anchor are. At each anchor it finds
 * one bar on each side along the line to a neighbour anchor and one on each side along the
 * perpendicular. It then reports the largest relative difference between opposite bars.
 */
public class LuminanceEvaluator
{
    //  Constants
    
    /**
     * Defines minimum number of consequent pixels with same color forming bar
     * edge.
     */
    private static final int    kMIN_EDGE_SIZE = 2;

    
    //  Fields
    
    private final LuminanceSource   fLuminanceSource;
    /**
     * Used only to find bar edges in locateEdge. The intensity itself is read from
     * fLuminanceSource.
     */
    private final BitMatrix         fBitMatrix;
    
    /**
     * Target anchor point. Bars are searched for around this point.
     */
    private final PointF            fTargetPoint;
    
    /**
     * Auxiliary anchor point. Together with the target point defines the
     * search line.
     */
    private final PointF            fAuxPoint;
    
    /**
     * Image width in pixels.
     */
    private final int               fImageWidth;
    
    /**
     * Image height in pixels.
     */
    private final int               fImageHeight;
   
   
	/**
	 * Calculates luminance uniformity on the top-left, bottom-left and
	 * top-right anchors and returns the largest value.
	 * 
	 * @param anImageLuminances Image luminances
     * @param aBitmap Binarized image
     * @param anEdgedBitmap Source image with marked points, could be null.
	 * 
	 * @return Metric value, or -1 if it could not be calculated on any anchor. 
	 */
    public static float calculateLuminanceUniformity(LuminanceSource anImageLuminances,
            BinaryBitmap aBitmap, PointF aTopLeftAnchor, PointF aTopRightAnchor, 
            PointF aBottomLeftAnchor, Bitmap anEdgedBitmap)
    {
		// Thread CPU time, not wall-clock time, so time the thread spent not running is excluded
		// from the logged duration.
		long theStart = SystemClock.currentThreadTimeMillis();

		// -1 is returned when every anchor fails. Any computed value above it replaces it, so the
		// largest value over the anchors is returned.
		float theResult = -1;
		// Runs exactly once; the break at the end always exits after the three anchors.
		while(true)
		{
		    LuminanceEvaluator theEvaluator = null;	    		

            // Calculate on top-left anchor

            try
            {
                // Each anchor is paired with the neighbour that fixes the search line: top-left
                // with bottom-left, bottom-left with top-left, top-right with top-left.
                theEvaluator = new LuminanceEvaluator(anImageLuminances, aBitmap,
                                                                    aTopLeftAnchor, aBottomLeftAnchor);
                Logger.trace("Calculating top-left anchor luminances");
                float theLuminance = theEvaluator.calculateLuminaceUniformity(anEdgedBitmap);
                // An anchor whose evaluation throws never reaches this point, so it leaves
                // theResult unchanged.
                if (theLuminance > theResult)
                    theResult = theLuminance;
            }
            catch (Exception e)
            {
            }            
            
            // Calculate on bottom-left anchor
            
            try
            {
                theEvaluator = new LuminanceEvaluator(anImageLuminances, aBitmap,
                                                                    aBottomLeftAnchor, aTopLeftAnchor);
                Logger.trace("Calculating bottom-left anchor luminances");
                float theLuminance = theEvaluator.calculateLuminaceUniformity(anEdgedBitmap);
                if (theLuminance > theResult)
                    theResult = theLuminance;
            }
            catch (Exception e)
            {
            }
            
            // Calculate on top-right anchor

            try
            {
                theEvaluator = new LuminanceEvaluator(anImageLuminances, aBitmap,
                                                                    aTopRightAnchor, aTopLeftAnchor);
                Logger.trace("Calculating top-right anchor luminances");
                float theLuminance = theEvaluator.calculateLuminaceUniformity(anEdgedBitmap);
                if (theLuminance > theResult)
                    theResult = theLuminance;
            } 
            catch (Exception e)
            {
            }
            
		    break;
		}
		    
        long theEnd = SystemClock.currentThreadTimeMillis();
        
        Logger.traceFormat("Result LuminaceUniformity %f, processing time: %d ms",
                                                                    theResult, theEnd - theStart);
        
        return  theResult;
    }

    /**
     * Creates luminance evaluator object initialized with parameters
     * using supplied image 
     * 
     * @param anImageLuminances Image luminances
     * @param aBinaryBitmap Binarized image
     * @param aTargetPoint Target anchor
     * @param anAuxPoint Auxiliary anchor 
     * @throws NotFoundException 
     */     
    public LuminanceEvaluator(LuminanceSource anImageLuminances,
            BinaryBitmap aBinaryBitmap, PointF aTargetPoint, PointF anAuxPoint) 
                                                            throws NotFoundException
    {
        fLuminanceSource = anImageLuminances;
        fBitMatrix = aBinaryBitmap.getBlackMatrix();
        fTargetPoint = aTargetPoint; 
        fAuxPoint = anAuxPoint;
        // locateEdge stops at these bounds, but calculateIntensity indexes the luminance array
        // with fLuminanceSource.getWidth(), so both must describe the same image.
        fImageWidth = fBitMatrix.getWidth();
        fImageHeight = fBitMatrix.getHeight();
    }

    /**
     * Calculates pixel luminances in bar areas around the target anchor.
     *      
     * @param anEdgedBitmap Results: marked areas if not null.
     * 
     * @return Metric value.
     */
    public float calculateLuminaceUniformity(Bitmap anEdgedBitmap)
    {
        // Line passing through two anchors
        Line theSideAnchorsLine = new Line(fAuxPoint, fTargetPoint);
        
        // Locate quad along side anchors line
        ConvexArea theQuad = locateBlackBar(theSideAnchorsLine, 1, fTargetPoint, 
                                                                        					     anEdgedBitmap);
        
        // Calculate quad intensity
        int theIntencity11 = calculateIntensity(theQuad, anEdgedBitmap);
        
        // Locate quad along side anchors line
        theQuad = locateBlackBar(theSideAnchorsLine, -1, fTargetPoint, 
                                                                            anEdgedBitmap);
        
        // Get quad intensity
        int theIntencity12 = calculateIntensity(theQuad, anEdgedBitmap);
        
        // Get peripendicular line
        theSideAnchorsLine = theSideAnchorsLine.getPerpendicular(fTargetPoint);
        
        // Locate quad along perpendicular line
        theQuad = locateBlackBar(theSideAnchorsLine, 1, fTargetPoint, 
                                                                            anEdgedBitmap);
        
        // Get quad intensity
        int theIntencity21 = calculateIntensity(theQuad, anEdgedBitmap);
        
        // Locate quad along perpendicular line
        theQuad = locateBlackBar(theSideAnchorsLine, -1, fTargetPoint, 
                                                                            anEdgedBitmap);
        
        // Get quad intensity
        int theIntencity22 = calculateIntensity(theQuad, anEdgedBitmap);        
        
        // Order is: along the anchor line in the +1 then -1 direction, then along its
        // perpendicular through the target in the +1 then -1 direction.
        Logger.traceFormat("Got bar intencity values: {%d - %d} - {%d - %d}", theIntencity11,
                theIntencity12, theIntencity21, theIntencity22);
        
        // Difference of two opposite bars divided by the smaller intensity. Example: 40 and 50
        // give 10/40 = 0.25. A bar that was not found contributes -1 here.
        float theDeltaIntencity1 = (float)Math.abs(theIntencity11 - theIntencity12)/
                    Math.min(theIntencity11, theIntencity12); 
        
        float theDeltaIntencity2 = (float)Math.abs(theIntencity21 - theIntencity22)/
                Math.min(theIntencity21, theIntencity22);
        
        // Worse of the two axes; 0 means the opposite bars are equally dark.
        float theResult = Math.max(theDeltaIntencity1, theDeltaIntencity2);
        
        Logger.traceFormat("Luminance uniformity: %f", theResult);
        
        return  theResult;
    }

    /**
     * Calculates average pixel intensity in specified area.
     * 
     * @param anArea Area
     * @param anEdgedBitmap Marked area if not null.
     * 
     * @return Intensity, or -1 if anArea is null.
     */
    private int calculateIntensity(ConvexArea anArea, Bitmap anEdgedBitmap)
    {
        // Stays -1 when anArea is null, i.e. when no bar was located.
        int theIntensity = -1;
        
        // Runs at most once; the break replaces an if block.
        while (anArea != null)
        {
            // Row-major bytes with row stride theWidth; lower values are darker.
            byte[]  theLuminances = fLuminanceSource.getMatrix();
            int     theWidth = fLuminanceSource.getWidth();
            long    theResult = 0;
            long    theProcessedPixels = 0;
            
            PointF  theLeftRowPoint = new PointF();
            PointF  theRightRowPoint = new PointF();
 
            // Rows from top inclusive to bottom exclusive, with float bounds truncated toward
            // zero.
            for (int theRow = (int)anArea.top; theRow < (int)anArea.bottom; theRow++)
            {
                // Get area row limits, skip the row if there are none
                if (!anArea.getRowLimits(theRow, theLeftRowPoint, theRightRowPoint))
                    continue;
                
                int theRowPosition = theRow * theWidth;
    
                if (anEdgedBitmap != null)
                {
                    // Mark limit points on image
                    anEdgedBitmap.setPixel((int)theLeftRowPoint.x, theRow, 0x5000ff00);
                    // Marked at x - 1 because the column loop below stops before
                    // theRightRowPoint.x.
                    anEdgedBitmap.setPixel((int)(theRightRowPoint.x - 1), theRow, 0x5000ff00);
                }
                
                for (int theColumn = (int)theLeftRowPoint.x; theColumn < theRightRowPoint.x; theColumn++)
                {
                    int thePosition = theRowPosition + theColumn;
                    
                    // Reads the signed byte as 0..255; byte -56 becomes 200.
                    int thePixel = 0xff & theLuminances[thePosition];
                                        
                    theResult += thePixel;
                    theProcessedPixels++;
                }
            }
            
            // Integer mean, truncated: a sum of 1000 over 3 pixels gives 333.
            theIntensity = (int)(theResult/theProcessedPixels);
            
            break;
        }
        
        return  theIntensity;
    }
    

    /**
     * Locates black bar near aStartPoint on aLine. Bar is defined as area
     * with width significantly larger that occasional dot noise.
     *       
     * @param aLine Line for method to search for bar.
     * @param anOffset Step between successive search points. {1.0, -1.0} for
     * example defines symmetrical search from center of specified line.
     * @param aStartPoint Start point.
     * @param anEdgedBitmap Marked up bitmap, could be null.
     * 
     * @return Quad of located bar, or null if no bar was found. 
     */
    private ConvexArea locateBlackBar(Line aLine, float anOffset, PointF aStartPoint, 
                                                                                   		Bitmap anEdgedBitmap)
    {
        // Stays null if any step fails; every failure breaks out of the single-pass loop.
        ConvexArea  theResult = null;
        
        // Copied because locateEdge moves the point in place, and the caller's start point must
        // stay put.
        PointF  thePoint = new PointF(aStartPoint.x, aStartPoint.y);
        
        while (true)
        {
            final boolean kWHITE = false;
            final boolean kBLACK = true;
            
            // Locate white point
            if (locateEdge(aLine, anOffset, thePoint, kWHITE) == -1)
                break;
            
            // Locate black point from white point
            if (locateEdge(aLine, anOffset, thePoint, kBLACK) == -1)
                break;
            
            // Remember white-black limit
            PointF  theLimit1 = new PointF(thePoint.x, thePoint.y);
            
            // Locate white point on other side
            int theSteps = locateEdge(aLine, anOffset, thePoint, kWHITE) - 1;

            // Check if that's just a dot
            final int kMIN_DOT_SIZE = 2;
            // theSteps is the number of black samples, counting the first one. Bars of 1 or 2
            // samples are treated as dots. A white search that hits the image border gives -1 - 1
            // = -2 and also ends here.
            if (theSteps <= kMIN_DOT_SIZE)
                break;
            
            // Remember black-white limit
            aLine.getNextPoint(thePoint, -anOffset);
            
            // Calculate bar width 
            float theBarWidth = Math.abs(theSteps*anOffset);
            
            // Get line center point
            PointF  theCenterPoint = new PointF((thePoint.x + theLimit1.x)/2, 
                                                                    (thePoint.y + theLimit1.y)/2);
            
            // Get perpendicular to current line
            Line  thePerpendicular = aLine.getPerpendicular(theCenterPoint);
            
            // Locate thePerpendicular line limits
            final float kUNIT_PRECISION_OFFSET = 1.0F;
            // The perpendicular searches start from the middle of the bar's black run.
            thePoint.set(theCenterPoint.x, theCenterPoint.y);
            
            PointF  theLimits[] = new PointF[2];
            
            theLimits[0] = new PointF(theCenterPoint.x, theCenterPoint.y);
            // A successful search returns at least kMIN_EDGE_SIZE steps, so > 1 means a white edge
            // was found. Stepping back one sample then gives the last black sample. If the search
            // fails, the limit stays at the center.
            if (locateEdge(thePerpendicular, -kUNIT_PRECISION_OFFSET, thePoint, 
                                                                        kWHITE) > 1)
            {
                thePerpendicular.getNextPoint(thePoint, kUNIT_PRECISION_OFFSET);
                theLimits[0].set(thePoint);
            }
            
            theLimits[1] = new PointF(theCenterPoint.x, theCenterPoint.y);
            // thePoint is not reset to the center, so this search starts where the previous one
            // stopped.
            if (locateEdge(thePerpendicular, kUNIT_PRECISION_OFFSET, thePoint, 
                            kWHITE) > 1)
            {
                thePerpendicular.getNextPoint(thePoint, -kUNIT_PRECISION_OFFSET);
                theLimits[1].set(thePoint);
            }
                        
            // Equal limits give a bar of zero length, which is treated as not found.
            if (theLimits[0].equals(theLimits[1]))
                break;
                            
            // Build bar quad
            PointF  theQuadPoints[] = new PointF[4];
            
            // Locate top-left quad point
            PointF  theHalfOfBarWidth = new PointF(theBarWidth/2, theBarWidth/2);
            // Perpendicular of the perpendicular, i.e. parallel to aLine through the limit. The
            // corners lie half a bar width either side of it, e.g. 3 each way for a width of 6.
            Line    theBarAnchorsLine = thePerpendicular.getPerpendicular(theLimits[0]);
            
            thePoint.set(theLimits[0]);
            theBarAnchorsLine.getNextPoint(thePoint, theHalfOfBarWidth.x);
            theQuadPoints[0] = new PointF(thePoint.x, thePoint.y);
            
            // Locate bottom-left quad point
            thePoint.set(theLimits[0]);
            theBarAnchorsLine.getNextPoint(thePoint, -theHalfOfBarWidth.y);
            theQuadPoints[3] = new PointF(thePoint.x, thePoint.y);
            
            // Get anchor line for two other quad points
            theBarAnchorsLine = thePerpendicular.getPerpendicular(theLimits[1]);
            
            // Locate top-right quad point
            thePoint.set(theLimits[1]);
            theBarAnchorsLine.getNextPoint(thePoint, theHalfOfBarWidth.x);
            theQuadPoints[1] = new PointF(thePoint.x, thePoint.y);
            
            // Locate bottom-right quad point
            thePoint.set(theLimits[1]);
            theBarAnchorsLine.getNextPoint(thePoint, -theHalfOfBarWidth.y);
            theQuadPoints[2] = new PointF(thePoint.x, thePoint.y);
            
            // Corners are passed in perimeter order 0-1-2-3, alternating between the two limits so
            // the quad does not cross itself.
            theResult = new ConvexArea(theQuadPoints[0], theQuadPoints[1], 
                                                                        theQuadPoints[2], theQuadPoints[3]); 
          
            break;
        }
        
        return  theResult;
    }

    /**
     * Locates edge of values matching aBlackValue on aSearchLine. Search 
     * starts from ioStartPoint and proceeds pixel by pixel with anOffset step
     * until gets kMIN_EDGE_SIZE contiguous values matching aBlackValue on 
     * matrix fBitMatrix, or reaches matrix boundary. On success ioStartPoint
     * is set to the first point of the edge.
     * 
     * @param aSearchLine Line for method to search for edge.
     * @param anOffset Step between successive search points. {1.0, -1.0} for
     * example defines symmetrical search from center of specified line.
     * @param ioStartPoint Start point for search.
     * @param aBlackValue Value searched for.
     * 
     * @return Number of tested values from ioStartPoint if succeeds, or -1 if 
     * reaches matrix boundary before locating edge.
     */
    private int locateEdge(Line aSearchLine, float anOffset, PointF ioStartPoint, 
                                                                boolean aBlackValue)
    {
        // On success this counts every tested sample, including the matching ones. Two
        // non-matching then two matching samples give 4. The start point itself is never tested,
        // because the first step is taken before testing.
        int  theStepNum = 0;
        
        // Defines first edge position in series of values with the same color.
        float theStartEdgePosX = (float)0.0; 
        float theStartEdgePosY = (float)0.0;
        
        // Number of contiguous values with same color.
        int theEdgeSize = 0;
        
        for (boolean theExitFlag = false; ! theExitFlag; )
        {
            // Get next pixel
            aSearchLine.getNextPoint(ioStartPoint, anOffset);
            
            // Round point position down to index into binary matrix.
            int theX = (int)ioStartPoint.x;
            // Truncation maps coordinates in (-1, 0) to 0, so they pass the bounds check.
            int theY = (int)ioStartPoint.y;
            
            // Return error if limits reached
            if ((theX < 0) || (theX >= fImageWidth) 
                    || (theY < 0) || (theY >= fImageHeight))
            {
                // On failure ioStartPoint is left at the first out-of-bounds position.
                theStepNum = -1;
                break;
            }
            
            // In the bit matrix, true means black.
            if (fBitMatrix.get(theX, theY) == aBlackValue)
            {
                // Remember first position of the series
                if (theEdgeSize == 0)
                {
                    theStartEdgePosX = ioStartPoint.x;
                    theStartEdgePosY = ioStartPoint.y;
                }
                
                if (++theEdgeSize >= kMIN_EDGE_SIZE)
                {
                  	// Rewinds to the first matching sample, so callers continue from the edge
                  	// itself.
                  	ioStartPoint.set(theStartEdgePosX, theStartEdgePosY);
                    
                    theExitFlag = true;
                }
            }
            else
                if (theEdgeSize > 0)
                {
                    // Series interrupted, start over
                    theEdgeSize = 0;
                    theStartEdgePosY = (float)0.0;
                    // These values are overwritten when the next series starts.
                    theStartEdgePosX = theStartEdgePosY;
                }
            
            theStepNum++;
        }
        
        return  theStepNum;
    }
    
    
    // Function for debug
    public static void testLuminance(String fName)
    {
        // Debug helper: reads a picture from this folder and writes the marked copy next to it as
        // name + "_luminances.jpg".
        String  theDirName = Environment.getExternalStorageDirectory().toString()
                + "/LabelVerifier_Sharpness/";
        Bitmap  theBitmap = BitmapFactory.decodeFile(theDirName + fName);
        
        int  theWidth = theBitmap.getWidth();
        int  theHeight = theBitmap.getHeight();
        
        int[]  thePixels = new int[theWidth*theHeight];
        
        theBitmap.getPixels(thePixels, 0, theWidth, 0, 0, theWidth, theHeight);
        
        RGBLuminanceSource  theRGBLuminanceSource = new RGBLuminanceSource(theWidth,
                                                                        theHeight, thePixels); 
        BinaryBitmap  theBitmapSource = new BinaryBitmap
                (new HybridBinarizer(theRGBLuminanceSource));
        
        Reader  theQRCodeDecoder = new QRCodeReader();
        
        Result theZXingResult = null;
        try
        {
            theZXingResult = theQRCodeDecoder.decode(theBitmapSource);
        }
        catch (ReaderException e)
        {
        }
        finally
        {
            theQRCodeDecoder.reset();
        }        
        
        if (theZXingResult == null)
            return;
        
        ResultPoint[]  theZXingPoints = theZXingResult.getResultPoints();
        
        // QR result points come in the order bottom-left, top-left, top-right.
        PointF  theTopLeftPoint = new PointF(theZXingPoints[1].getX(), 
                                                                theZXingPoints[1].getY());

        PointF  theBottomLeftPoint = new PointF(theZXingPoints[0].getX(), 
                                                                theZXingPoints[0].getY());
        
        PointF  theTopRightPoint = new PointF(theZXingPoints[2].getX(), 
                                                                theZXingPoints[2].getY());
        
        // A mutable copy is needed because calculateIntensity marks pixels with setPixel.
        Bitmap theResult = theBitmap.copy(Bitmap.Config.ARGB_8888, true);
        
        LuminanceEvaluator.calculateLuminanceUniformity(theRGBLuminanceSource, theBitmapSource, 
                                                theTopLeftPoint, theTopRightPoint, theBottomLeftPoint, theResult);

        File outputImageFile = new File(theDirName + fName + "_luminances.jpg");
        
        try
        {
            outputImageFile.createNewFile();
            FileOutputStream out = new FileOutputStream(outputImageFile);
            theResult.compress(Bitmap.CompressFormat.JPEG, 100, out);
            
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
        }
    }    
}
