/*
 * Holds the outcome of one validation pass over a captured label image: the decoded QR text, the
 * finder and alignment points, the label's transformation matrix, the sharpness, luminance and
 * error-correction metrics, a validity flag and a bitmask of hints. Validation code in this
 * package fills it through the package-private setters. The points must be set before
 * calculateTransformationMatrix, and that must run before performValidation. performValidation
 * clears the flag and the hints, so the metric setters must come after it: each of them can only
 * clear the flag and add hint bits. Subclasses supply the image size, type, scale, JPEG quality,
 * the cropped bitmap and the raw JPEG output, which saveSecurityLabelJpegRepresentation combines
 * into a cropped and levelled JPEG.
 */
package com.hp.esupplies.copyprotection.validation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.zxing.ResultPoint;
import com.hp.esupplies.copyprotection.scan.ScanSettings;
import com.hp.esupplies.copyprotection.validation.utils.Line;
import com.hp.esupplies.debugSupport.Logger;

import java.io.OutputStream;

/**
 * Contains result of single validation of image with security label content.
 * Includes all evaluations made for the image as and image properties and decoded data.
 */
public abstract class LabelImageValidationResult
{
    // Actually there are several images: preview image and image with high resolution that was taken in hi-res mode
    
    public static enum ImageType
    {
        /**
         * Returned by the subclass's getImageType to tell a camera preview frame from a taken
         * picture.
         */
        kTypePreviewFrame,
        kTypePicture,
    }
    
    // Indicates which modification of security label image data should user apply to generate
    // image that will be validated. Ordered by increased surely.
    public static final int kVALIDATION_HINT_MOVE_DOWN = 0x0004;
    /**
     * Each hint is a separate bit, so several can be OR-ed into fValidationHint at once; for
     * example MOVE_LEFT with MOVE_UP gives 0x000A.
     */
    public static final int kVALIDATION_HINT_MOVE_UP = 0x0002;
    public static final int kVALIDATION_HINT_MOVE_RIGHT = 0x0010;
    public static final int kVALIDATION_HINT_MOVE_LEFT = 0x0008;
    public static final int kVALIDATION_HINT_BRING_CLOSER = 0x0020;
    public static final int kVALIDATION_HINT_PUT_FURTHER = 0x0040;
    public static final int kVALIDATION_HINT_LOW_SHARPNESS = 0x0080;
    public static final int kVALIDATION_HINT_HIGH_LUMINANCE = 0x0100;
    public static final int kVALIDATION_HINT_HIGH_ECC = 0x0200;
    public static final int kVALIDATION_HINT_QR_ALIGN = 0x0400;
    
    /**
     * Raw encoded image bytes plus the settings the image was captured with;
     * getScanSettings().getHiResMode() decides whether performValidation checks the code size.
     */
    private String          fBarcodeData = null;
    private byte[]          fImageData = null;
    private ScanSettings    fScanSettings = null;
    
    /**
     * Finder-pattern centres and alignment point in image pixels; each stays null until its setter
     * gets a non-null ResultPoint.
     */
    private PointF          fBottomLeftPositionPoint = null;
    private PointF          fTopLeftPositionPoint = null;
    private PointF          fTopRigthPositionPoint = null;
    private PointF          fAlignmentPoint = null;
    private int             fQRVersion = 0;
    private Point           fHiResImageSize = null;
    private int             fCompression = 0;
    private String          fSavedFlNm = null;
    private Matrix          fTransformationMatrix = null;
    private boolean         fValid = false;
    private int             fValidationHint = 0;
    /**
     * Index 1 holds the metric compared with the minimum sharpness; an array shorter than 4 is
     * treated as failing.
     */
    private double[]        fSharpness = null;
    /**
     * -1 and the -1 for the error-correction value below mean the metric was never set.
     */
    private float           fLuminanceUniformity = -1;
    private String          fErrorCorrectionLevel = null;
    private int             fErrorCorrectionValue = -1;
    private String          fSavedImagePath = null;
    private boolean         fValidateQROnly = false;
    /**
     * Float.MAX_VALUE lets isMatchAllMetrics accept any shape until performValidation copies the
     * real limit.
     */
    private float           fMaxQRDimensionsRatio = Float.MAX_VALUE;
    
    
    /**
     * One timing logger per result, handed to validation code through getValidationLogger.
     */
    private final OperationTimeLogger fValidationLogger = new OperationTimeLogger("Validation");
    
    
    public static boolean isValid(LabelImageValidationResult aResult)
    {
        // Null-safe form of isValid, so a missing result counts as invalid.
        return aResult != null && aResult.isValid();
    }
    
    /**
     * For Hi-Res mode the JPEG data does not contain an image.
     * Miscellaneous data, like transformation matrix et. c was calculated
     * for the image having this size.
     * 
     * @return the image size if Hi-Res mode was not used.
     */
    public Point getHiResImageSize()
    {
        // Falls back to the subclass's image size when no hi-res size was recorded.
        return fHiResImageSize != null ? fHiResImageSize : getImageSize();
    }
    
    public int getCompression()
    {
        return fCompression;
    }
    
    /**
     * @return Complete path with file name  
     */
    public String getSavedImagePath()
    {
    	return fSavedImagePath;
    }
    
    /**
     * @return file name of the saved JPEG image representation. 
     */
    public String getSavedFileName()
    {
        return fSavedFlNm;
    }
    
    /**
     * Decodes bitmap from the saved image file.
     * 
     * @return - Image bitmap or <code>null</code> if no image was saved.
     */
    public Bitmap makeImageBitmap()
    {
        Bitmap theImageBitmap = null;
        // A null or empty path yields null without touching the file system; decodeFile itself
        // also returns null when the file cannot be decoded.
        if(fSavedImagePath != null && fSavedImagePath.length() > 0)
        {
            theImageBitmap = BitmapFactory.decodeFile(fSavedImagePath);
        }
        return theImageBitmap;
    }
    
    /**
     * Subclasses decode only the given region; returning null makes
     * saveSecurityLabelJpegRepresentation fall back to saveJpegRepresentation.
     */
    protected abstract Bitmap makeImageBitmap(Rect aCropRect);
    
    public final ScanSettings getScanSettings()
    {
        return fScanSettings;
    }
    
    public final String getBarcodeData()
    {
        return fBarcodeData;
    }
    
    public final boolean isValid()
    {
        return fValid;
    }
    
    public final int getValidationHint()
    {
        return fValidationHint;
    }
    
    public abstract int getImageJPEGQuality();
    
    public abstract Point getImageSize();
    
    public abstract ImageType getImageType();
    
    public abstract float getScaleToPictureSize();
    
    public PointF getBottomLeftPositionPoint()
    {
        return fBottomLeftPositionPoint;
    }
    
    public PointF getTopLeftPositionPoint()
    {
        return fTopLeftPositionPoint;
    }
    
    public PointF getTopRightPositionPoint()
    {
        return fTopRigthPositionPoint;
    }
    
    public PointF getAlignmentPoint()
    {
        return fAlignmentPoint;
    }
    
    /**
     * Calculate size of Security Label in label image (pixels).
     * 
     * @return Security Label size.
     */
    public float getBarcodeSize()
    {
        // Needs all three finder points set. Takes the shorter of the top and left edges, so a
        // code seen at 120 by 100 pixels reports 100.
        return Math.min(Line.distance( fTopRigthPositionPoint, fTopLeftPositionPoint), Line.distance( fBottomLeftPositionPoint, fTopLeftPositionPoint ));
    }
    
    public Matrix getTransformationMatrix()
    {
        return fTransformationMatrix;
    }
    
    public double[] getSharpnessValues()
    {
        return fSharpness;
    }
    
    public float getSharpnessMetric()
    {
        // Gives -1 when no sharpness array with a second entry was stored.
        return (float)((fSharpness != null && fSharpness.length > 1)?fSharpness[1]:-1.0);
    }
    
    /**
     * Sharpness values formatted as string. For debug purposes and test runs.
     * 
     * @return Sharpness values as a string. 
     */
    public String getSharpnessString()
    {
        String theResult = null;
        // Entries 0, 1 and 3 print with 6, 6 and 4 decimals and entry 2 as an int; entries the
        // array lacks print as zero. The ternaries holding a double branch promote their 0 to a
        // double, so the %f specifiers still match.
        int theLength = fSharpness != null ? fSharpness.length : 0;
        
        if(theLength != 0)
        {
            theResult = String.format("[%.6f, %.6f, %d, %.4f]", 
                    fSharpness[0], 
                    theLength>1?fSharpness[1]:0,
                    theLength>2?(int)fSharpness[2]:0,
                    theLength>3?fSharpness[3]:0);
        }
        
        return theResult;
    }
    
    
    
    /**
     * Saves perspective corrected image.
     * Use any file or byte stream {@link OutputStream} depending on subclass type. 
     * 
     * @param aStream  - JpegStream to store image to  
     * @param outTransformMatrix - [OUT] transformation matrix from the raw to transformed image.
     * @param aTimeLogger - [OUT] time log. Can be <code>null</code> 
     * @param hiResModePic - Transforms picture into HiRes mode.
     * @return <code>true</code> if the image was saved.
     */
    public boolean saveSecurityLabelJpegRepresentation(OutputStream aStream, Matrix outTransformMatrix, OperationTimeLogger aTimeLogger, boolean hiResModePic)
    {
        // The stored label matrix maps template coordinates into the source image; it is copied
        // before being changed, so the stored one stays as it is.
        Matrix theOriginalMatrix = getTransformationMatrix();
        boolean theResult;
        
        if(aTimeLogger != null)
        {
            aTimeLogger.startLogging();
        }
        
        // Without a requested output matrix or a label matrix there is nothing to align to, so the
        // unchanged image is written; hi-res mode always goes through cropping.
        if((outTransformMatrix == null || theOriginalMatrix == null) && !hiResModePic)
        {
            theResult = saveJpegRepresentation(aStream);
            if(aTimeLogger != null)
            {
                aTimeLogger.stopLogging();
            }
        }
        else
        {
            // position is location is screen coordinates
            if(outTransformMatrix == null)
            {
                // A scratch matrix lets the steps below compose the mapping even when the caller
                // did not ask for it.
                outTransformMatrix = new Matrix();
            }
            if(aTimeLogger != null)
            {
                aTimeLogger.startOperation("Transformation");
            }
            
            Point theSourceImageSize = new Point(0, 0); 
            Rect theCropRegion = new Rect(0, 0, 0, 0);
            Matrix theBoundsMatrix;
            Bitmap theBitmap = null;
            
            if(hiResModePic)
            {
            	theSourceImageSize = getHiResImageSize();
            }
            else
            {
            	theSourceImageSize = getImageSize();
            }
            
            // Asks the template for the rectangle that encloses the label, as mapped by the label
            // matrix, within the source image size; only that region is decoded.
            theCropRegion = SecurityLabelTemplate.template.getEnclosingRect(theOriginalMatrix, 0.05f, theSourceImageSize, hiResModePic);
            Logger.traceFormat("=== 1. Crop to (%d, %d,  %d, %d)", theCropRegion.left, theCropRegion.top, theCropRegion.right, theCropRegion.bottom);
            
            // 1. Crop region
            theBitmap = makeImageBitmap(theCropRegion);
            
            // If the crop cannot be decoded, the full image is written instead and
            // outTransformMatrix keeps whatever the caller put in it.
            if(theBitmap == null)
            {
                theResult = saveJpegRepresentation(aStream);
            }
            else
            {
                // Moves the label mapping into the cropped bitmap's coordinates, and makes the
                // output matrix shift raw-image points by the same amount before anything else it
                // holds.
                theBoundsMatrix = new Matrix(theOriginalMatrix);
                theBoundsMatrix.postTranslate(-theCropRegion.left,  -theCropRegion.top);
                outTransformMatrix.preTranslate(-theCropRegion.left,  -theCropRegion.top);
            
            // 2. Rotate image
                // 2.1 Calc angle
                PointF theTopLeft = getTopLeftPositionPoint();
                PointF theBottomLeft = getBottomLeftPositionPoint();
                PointF theTopRight = getTopRightPositionPoint();
            
                // Angle in degrees of the top edge, from top-left to top-right, measured from the
                // vertical. With top-right at (+100, 0) from top-left the division gives
                // +Infinity, atan gives 90°, the y test takes the first branch and the rotation is
                // 0. With (+100, +100) the angle is 45° and the rotation is -45°, which brings
                // (100, 100) to about (141, 0).
                double theAngle = ((Math.atan((double)(theTopRight.x - theTopLeft.x)/(theTopRight.y - theTopLeft.y))*180)/Math.PI);
                float theRotationAngle;
                // The sign of the vertical step picks ±90 so the top edge ends up horizontal and
                // pointing right, whichever way it slopes: (+100, -100) gives -45 + 90 = 45°, and
                // (-100, 0) gives -90 - 90 = -180°.
                if(theTopLeft.y - theTopRight.y <= 0)
                {
                    theRotationAngle = (float)theAngle - 90f;
                }
                else
                {
                    theRotationAngle = (float)theAngle + 90f;
                }
                Logger.traceFormat("=== 2. Top left: %f, %f, bottom-left: %f, %f,  Rotate to %f", theTopLeft.x, theTopLeft.y, theBottomLeft.x, theBottomLeft.y, theRotationAngle);
            
                // 2.2 Compose matrix
                theBoundsMatrix.postRotate( theRotationAngle );
            
                // 2.3 Calculate destination bitmap bounds
                Rect theBoundsRect;
                // The same template rectangle under the rotated mapping, without an image-size
                // argument, gives the size of the levelled output.
                theBoundsRect = SecurityLabelTemplate.template.getEnclosingRect(theBoundsMatrix, 0.05f, null, hiResModePic);
                Logger.traceFormat("=== 2. Bounds to (%d, %d,  %d, %d)", theBoundsRect.left, theBoundsRect.top, theBoundsRect.right, theBoundsRect.bottom);
                // 2.4. Create bitmap - bounds size
                Canvas theCanvas = new Canvas();
                // The +1 keeps the pixels on both the far and near edges of the bounds.
                int w = theBoundsRect.width()+1;
                int h = theBoundsRect.height()+1;
                Logger.traceFormat("Create bitmap - %d, %d", w, h);
                Bitmap theFinalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            
                // 2.5. Draw crop and rotate image
                Matrix theRotationMatrix = new Matrix();
                theRotationMatrix.preRotate(theRotationAngle);
                theRotationMatrix.postTranslate(-theBoundsRect.left, -theBoundsRect.top);
            
                theCanvas.setBitmap(theFinalBitmap);
                Paint thePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG); 
                theCanvas.drawBitmap(theBitmap, theRotationMatrix, thePaint);
            
                // After this the output matrix maps raw-image points, through the crop and the
                // rotation, into the saved JPEG.
                outTransformMatrix.postConcat(theRotationMatrix);
                if(aTimeLogger != null)
                {
                    aTimeLogger.endOperation();
                }
                
                // 3. Save bitmap as JPEG
                if(aTimeLogger != null)
                {
                    aTimeLogger.startOperation("Compression");
                }
                
                theResult = true;
                int jpegQual = getImageJPEGQuality();
                // If compression fails, the matrix is reset to identity to match the unmodified
                // image written by saveJpegRepresentation.
                if(!theFinalBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQual, aStream))
                {
                    outTransformMatrix.reset();
                    theResult = saveJpegRepresentation(aStream);
                }
                
                if(aTimeLogger != null)
                {
                    aTimeLogger.endOperation();
                    aTimeLogger.stopLogging();
                }
            
                // Releases the cropped source bitmap once it has been drawn into the final one.
                theBitmap.recycle();
            }
        }
        
        return theResult;
    }

    public abstract boolean saveJpegRepresentation(OutputStream aStream);
    
    protected final byte[] getImageData()
    {
        return fImageData;
    }
    
    /**
     * Package-private, so results are created only by validation code in this package and its
     * subclasses.
     */
    LabelImageValidationResult(byte[] anImageData, ScanSettings aScanSettings)
    {
        fImageData = anImageData;
        fScanSettings = aScanSettings;
    }
    
    public void setBarcodeData(String aDecodedData)
    {
        fBarcodeData = aDecodedData;
    }
    
    public void setQRVersion(int aQRVersion)
    {
        fQRVersion = aQRVersion;
    }
    
    /**
     * A null point is ignored and any point set before is kept; the zxing point becomes an Android
     * PointF.
     */
    void setBottomLeftPositionPoint(ResultPoint aPoint)
    {
        if(aPoint != null)
        {
            fBottomLeftPositionPoint = new PointF(aPoint.getX(), aPoint.getY());
        }
    }
    
    void setTopLeftPositionPoint(ResultPoint aPoint)
    {
        if(aPoint != null)
        {
            fTopLeftPositionPoint = new PointF(aPoint.getX(), aPoint.getY());
        }
    }
    
    void setTopRigthPositionPoint(ResultPoint aPoint)
    {
        if(aPoint != null)
        {
            fTopRigthPositionPoint = new PointF(aPoint.getX(), aPoint.getY());
        }
    }
    
    void setAlignmentPoint(ResultPoint aPoint)
    {
        if(aPoint != null)
        {
            fAlignmentPoint = new PointF(aPoint.getX(), aPoint.getY());
        }
    }
    
    public int getQRVersion()
    {
        return fQRVersion;
    }
    
    /**
     * Needs the bottom-left, top-left and top-right points set first; the template derives the
     * mapping from them.
     */
    void calculateTransformationMatrix()
    {
        fTransformationMatrix = 
            SecurityLabelTemplate.template.getTransformationMatrix(fBottomLeftPositionPoint, fTopLeftPositionPoint, fTopRigthPositionPoint);
    }
    
    void calculateTransformationMatrixHiRes()
    {
        fTransformationMatrix = 
            SecurityLabelTemplate.template.getTransformationMatrixHiRes(fBottomLeftPositionPoint, fTopLeftPositionPoint, fTopRigthPositionPoint);
    }
    
    /**
     * Resets the flag and hints and copies the QR-only flag and the shape limit. Without a
     * transformation matrix the result stays invalid with no hint.
     */
    void performValidation(AcceptableMetricValues anAcceptableValues)
    {
        fValidationHint = 0;
        fValid = false;
        fValidateQROnly = anAcceptableValues.validateQROnly();
        fMaxQRDimensionsRatio = anAcceptableValues.getMaxQRDimensionsRatio();
        
        if(fTransformationMatrix != null)
        {
            RectF theTemplateBounds = SecurityLabelTemplate.template.getBounds(); 
            
            // 1. Check location of security label
            float[] theBoundsPoints = new float[] {
                    0.f, 0.f, // top-left 
                    theTemplateBounds.width(), 0, // right-top
                    0, theTemplateBounds.height(), // left-bottom
                    theTemplateBounds.width(), theTemplateBounds.height()};
            
            // Maps the template's four corners from template space into image pixels.
            fTransformationMatrix.mapPoints(theBoundsPoints);
            Point theAreaSize = getImageSize();
            
            // TLRB
            boolean theMoveLeftFlag = false;
            boolean theMoveRightFlag = false;
            boolean theMoveTopFlag = false;
            boolean theMoveBottomFlag = false;
            
            // A corner left of 0 or right of the image width sets the matching flag, and likewise
            // for y; a coordinate exactly on the edge still counts as inside.
            for(int i = 0; i < 4; i++)
            {
                float theX = theBoundsPoints[i*2];
                if(theX < 0)
                {
                    theMoveLeftFlag = true;
                }
                else
                {
                    if(theX > theAreaSize.x)
                    {
                        theMoveRightFlag = true;
                    }
                }
                
                float theY = theBoundsPoints[i*2+1];
                if(theY < 0)
                {
                    theMoveTopFlag = true;
                }
                else
                {
                    if(theY > theAreaSize.y)
                    {
                        theMoveBottomFlag = true;
                    }
                }
            }
            
            // All four corners are inside the frame, so only the code size remains to check.
            if(!(theMoveLeftFlag || theMoveRightFlag || theMoveTopFlag || theMoveBottomFlag))
            {
                // Check label size
                if(!fScanSettings.getHiResMode())
                {
                	// Do not check barcode size in High Res mode because size is absolutely different in this case
                	float thePictureScale = getScaleToPictureSize();
                    // Finder-point distances are scaled to picture pixels before comparing: a
                    // 90-pixel width with scale 2 gives 180, which fails a minimum of 200 and asks
                    // to bring the label closer.
                    float theMinSize = anAcceptableValues.getMinQRSize();
                    
                    float theCodeWidth = Line.distance(fTopLeftPositionPoint, fTopRigthPositionPoint) * thePictureScale;
                    if(theCodeWidth < theMinSize)
                    {
                        Logger.traceFormat("Width is not enough %d", (int)theCodeWidth);
                        fValidationHint |= kVALIDATION_HINT_BRING_CLOSER;
                    }
                    else
                    {
                        // Height is checked only when the width passes, so at most one
                        // BRING_CLOSER hint is added.
                        float theCodeHeight = Line.distance(fTopLeftPositionPoint, fBottomLeftPositionPoint) * thePictureScale;
                        if(theCodeHeight < theMinSize)
                        {
                            Logger.traceFormat("Height is not enough %d", (int)theCodeHeight);
                            fValidationHint |= kVALIDATION_HINT_BRING_CLOSER;
                        }
                        else
                        {
                            fValid = true;
                        }
                    }
                }
                else
                {
                    // In hi-res mode a label fully inside the frame is valid without any size
                    // check.
                    fValid = true;
                }
            }
            else
            {
                // Detect the main reason to offer user move
                if((theMoveLeftFlag && theMoveRightFlag) || (theMoveTopFlag && theMoveBottomFlag) )
                {
                    // Someone should get away...
                    fValidationHint |= kVALIDATION_HINT_PUT_FURTHER;
                }
                else
                {
                    // One horizontal and one vertical hint can combine, for example MOVE_LEFT with
                    // MOVE_DOWN.
                    if(theMoveLeftFlag)
                    {
                        fValidationHint |= kVALIDATION_HINT_MOVE_LEFT;
                    }
                    else if(theMoveRightFlag)
                    {
                        fValidationHint |= kVALIDATION_HINT_MOVE_RIGHT;
                    }
                    
                    if(theMoveTopFlag)
                    {
                        fValidationHint |= kVALIDATION_HINT_MOVE_UP;
                    }
                    else if(theMoveBottomFlag)
                    {
                        fValidationHint |= kVALIDATION_HINT_MOVE_DOWN;
                    }
                }
            }
        }
    }

    /**
     * Whether this image was checked for its QR code alone (no label metrics).
     */
    public boolean validateQROnly()
    {
        return fValidateQROnly;
    }
    
    /**
     * Whether the image is valid and its code is also seen square enough: the longer of the code's
     * width and height over the shorter stays within the accepted ratio.
     */
    public boolean isMatchAllMetrics()
    {
        // With any finder point missing the result is just fValid. Example: width 120 and height
        // 100 with ratio 1.2 gives 120 <= 120, so it matches; width 121 does not.
        boolean theResult = fValid;
        if(theResult && fTopLeftPositionPoint != null && fTopRigthPositionPoint != null && fBottomLeftPositionPoint != null)
        {
            float theWidth = Line.distance(fTopLeftPositionPoint, fTopRigthPositionPoint);
            float theHeight = Line.distance(fTopLeftPositionPoint, fBottomLeftPositionPoint);
            theResult = Math.max(theWidth, theHeight) <= fMaxQRDimensionsRatio * Math.min(theWidth, theHeight);
        }
        return theResult;
    }

    void setSharpness(double[] aSharpness, AcceptableMetricValues aValues)
    {
        fSharpness = aSharpness;
        
        // A null or short array fails even if index 1 would pass; this only clears fValid and adds
        // a hint, never sets it.
        if(fSharpness == null || fSharpness.length < 4 || fSharpness[1]<aValues.getMinSharpness())
        {
            fValidationHint |= kVALIDATION_HINT_LOW_SHARPNESS;
            fValid = false;
        }
    }
    
    public float getLuminanceUniformity()
    {
        return fLuminanceUniformity;
    }
    
    void setLuminanceUniformity(float aLuminanceUniformity, AcceptableMetricValues aValues)
    {
        fLuminanceUniformity = aLuminanceUniformity;
        
        // Only a value strictly above the limit fails, so the Float.MAX_VALUE limit from the
        // no-argument values never fails.
        if(fLuminanceUniformity > aValues.getMaxLuminanceUniformity())
        {
            fValidationHint |= kVALIDATION_HINT_HIGH_LUMINANCE;
            fValid = false;
        }
    }
    
    void setSavedImagePath(String aSavedImagePath)
    {
        fSavedImagePath = aSavedImagePath;
    }    
    
    void setSavedFileName(String aSavedFlNm)
    {
        fSavedFlNm = aSavedFlNm;
    }
    
    void setHiResImageSize(Point aImagesize)
    {
        fHiResImageSize = aImagesize;
    }
    
    void setCompression(int aCompression)
    {
        fCompression = aCompression;
    }
    
    void setImageData(byte[] aImageData)
    {
        fImageData = aImageData;
    }
    
    public String getErrorCorrectionLevel()
    {
        return fErrorCorrectionLevel;
    }
    
    void setErrorCorrectionLevel(String aLevel)
    {
        fErrorCorrectionLevel = aLevel;
    }
    
    public int getErrorCorrectionValue()
    {
        return fErrorCorrectionValue;
    }
    
    void setErrorCorrectionValue(int aCorrectionValue, AcceptableMetricValues aValues)
    {
        fErrorCorrectionValue = aCorrectionValue;
        
        // The same strict comparison applies here; the Integer.MAX_VALUE limit from the
        // no-argument values never trips it.
        if(fErrorCorrectionValue > aValues.getMaxECCErrorValue())
        {
            fValidationHint |= kVALIDATION_HINT_HIGH_ECC;
            fValid = false;
        }
    }
    
    /**
     * Shared with validation code so it can time steps against this result.
     */
    OperationTimeLogger getValidationLogger()
    {
        return fValidationLogger;
    }
}
