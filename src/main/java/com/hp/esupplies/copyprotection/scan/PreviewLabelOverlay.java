/*
 * A view drawn over the camera preview that darkens everything except a rounded rectangle sized
 * from the security label template. It also strokes an inner rounded rectangle and a circle
 * holding a logo bitmap. updateLabelRects computes all geometry into fields from the view's
 * current size. onDraw calls it while updated is false and then hands those fields to
 * drawFocusingRect. Each drawing step checks its field for null, so nothing appears until the
 * geometry has been computed.
 */
package com.hp.esupplies.copyprotection.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hp.esupplies.R;
import com.hp.esupplies.copyprotection.CopyProtectionSettingsManager;
import com.hp.esupplies.copyprotection.validation.SecurityLabelTemplate;

/**
 * Displays QR code label overlay on the camera's preview frames.
 *
 */
public class PreviewLabelOverlay extends View
{
    /**
     * Minimum gap, in density-independent units, between the label and each edge along the view's
     * shorter side.
     */
    private static final float kFOCUSING_RECT_MIN_MARGINS = (30);
    private static final int kQR_CODE_SIZE_DELTA          = 5;
    
    /**
     * Ratios applied to the label rectangle's height or width to derive the logo circle, inner
     * rectangle padding and corner radii.
     */
    private static final float kLOGO_RADIUS_KOEF            = (float)0.166;
    private static final float kLOGO_OFFSET_KOEF            = (float)0.035;
    private static final float kINTERNAL_LABEL_SHRINK_KOEF_LEFT = (float)0.088;
    private static final float kINTERNAL_LABEL_SHRINK_KOEF_RIGHT = (float)0.052;
    private static final float kCORNER_RADIUS_KOEF          = (float)0.115;
    private static final float kINTERNAL_CORNER_RADIUS_KOEF = (float)0.035;	
    private static final int kFOCUS_RECT_STROKE_WIDTH 		= 2;
    private static final int kFRAME_COLOR                = 0xFFFFFFFF;	
    
    private boolean updated = false;
    
    /**
     * Geometry produced by updateLabelRects and read only by drawFocusingRect; it stays null until
     * the first update.
     */
    private RectF fFocusingRect = null;
    private RectF fInternalLabelRect = null;    
    private float fCornerRadius = 0;
    private float fInternalCornerRadius = 0;
    private Path fDimPath = null;
    
    private PointF fLogoCenter = null;
    private float fLogoCircleRadius = 0;
    
    private int fCurrentOrientation = -1;
    private boolean fLandscapeIsDefaultOrientation = false;
    
    private Point fPreviewSize = null;
    
    private final Paint fBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Path fLogoBitmapClipPath = null;
    private final Bitmap fLogoBitmap;
    
    /**
     * Boxed so that null can mean the display density has not been read yet.
     */
    private Float fScreenDencity = null;
    private final Paint fStrokePaint;
    private final Paint fDimPaint;
    
    
    public PreviewLabelOverlay(Context aContext, AttributeSet anAttrs) {
        super(aContext, anAttrs);
        fStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fStrokePaint.setColor(kFRAME_COLOR);
        fStrokePaint.setStrokeWidth(kFOCUS_RECT_STROKE_WIDTH);
        fStrokePaint.setStyle(Paint.Style.STROKE);
        
        fDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Translucent black; with fDimPath it shades the preview outside the label cutout.
        fDimPaint.setColor(0x77000000);
        
        Resources theResources = aContext.getResources();
        // decodeResource can return null, which is why the drawing code checks fLogoBitmap before
        // use.
        fLogoBitmap = BitmapFactory.decodeResource(theResources, R.drawable.supply_label_hp_logo); 
    }

    @Override
    public void onDraw(Canvas aCanvas)
    {
        // updated is tested on every draw, so the geometry is computed from getWidth and getHeight
        // when drawing happens, after layout has sized the view.
        if (!updated) {
            updateLabelRects();
        }

        drawFocusingRect(aCanvas);
    }

    public void updateLabelRects() {
        // Starts from the template's minimum bounds for the configured minimum QR size plus
        // kQR_CODE_SIZE_DELTA. Only right and bottom are scaled below, so the rectangle is assumed
        // to start at the origin.
        Rect theBounds = SecurityLabelTemplate.template
            .getMinimumBounds(CopyProtectionSettingsManager.defaultManager.getMinQRSize(getContext()) + kQR_CODE_SIZE_DELTA);
        
        
        RectF theLabelBounds = new RectF(theBounds);
        int theDisplayWidth  = getWidth();
        int theDisplayHeight = getHeight();
        
        // Without a known preview size, the view's own size is used and the first scale factor
        // becomes 1.
        if (fPreviewSize == null) {
            fPreviewSize = new Point(theDisplayWidth, theDisplayHeight);
        }
        
        float theScaleX = (float)theDisplayWidth  / fPreviewSize.x;
        float theScaleY = (float)theDisplayHeight / fPreviewSize.y;
        // The larger ratio is used, matching a preview that is scaled to fill the view.
        float theScale = Math.max(theScaleX, theScaleY);
        
        theLabelBounds.right    *= theScale;
        theLabelBounds.bottom   *= theScale;
        
        // margins on both sides of the label
        float theMaxSize = Math.min(theDisplayWidth, theDisplayHeight) - 2 * kFOCUSING_RECT_MIN_MARGINS * getScreenDencity();
        
        theScaleX = 1;
        theScaleY = 1;
        if (theLabelBounds.right > theMaxSize)
            theScaleX = theMaxSize / theLabelBounds.right;
        if (theLabelBounds.bottom > theMaxSize)
            theScaleY = theMaxSize / theLabelBounds.bottom;
        
        theScale = Math.min(theScaleX, theScaleY);
        // Continuing the example, a 1200x600 label gives min(900/1200, 1) = 0.75 and becomes
        // 900x450. A factor of 0.1 or less is ignored and leaves the label unscaled.
        if (Math.abs(theScale) > 0.1) {
            theLabelBounds.right  *= theScale;
            theLabelBounds.bottom *= theScale;
        }
        
        RectF theInternalLabelBounds = new RectF(theLabelBounds);
        
        if (isInPortraitMode()) {
            float temp = theLabelBounds.right;
            theLabelBounds.right = theLabelBounds.bottom;
            theLabelBounds.bottom = temp;
            
            temp = theInternalLabelBounds.right;
            theInternalLabelBounds.right = theInternalLabelBounds.bottom;
            theInternalLabelBounds.bottom = temp;
            
            Float thePaddingTop    = theLabelBounds.height() * kINTERNAL_LABEL_SHRINK_KOEF_LEFT;
            Float thePaddingBottom = theLabelBounds.height() * kINTERNAL_LABEL_SHRINK_KOEF_RIGHT;
            
            theInternalLabelBounds.top    += thePaddingTop;
            theInternalLabelBounds.bottom -= thePaddingBottom;
        } else {
            Float thePaddingLeft  = theLabelBounds.width()  * kINTERNAL_LABEL_SHRINK_KOEF_LEFT;
            Float thePaddingRight = theLabelBounds.width()  * kINTERNAL_LABEL_SHRINK_KOEF_RIGHT;
            
            // The inner rectangle is narrowed unevenly, 8.8% from the left and 5.2% from the
            // right, so the 900-wide example loses 79.2 and 46.8 and becomes 774 wide.
            theInternalLabelBounds.left   += thePaddingLeft;
            theInternalLabelBounds.right  -= thePaddingRight;
        }
        
        
        if (!fLandscapeIsDefaultOrientation) {
            // Both rectangles are centred in the view, so the 900x450 example lands at left 90,
            // top 735.
            theLabelBounds.offsetTo(
                (theDisplayWidth - theLabelBounds.width())/2,
                (theDisplayHeight - theLabelBounds.height())/2
                );
            theInternalLabelBounds.offsetTo(
                    (theDisplayWidth - theInternalLabelBounds.width())/2,
                    (theDisplayHeight - theInternalLabelBounds.height())/2
                    );
        } else {
            theLabelBounds.offsetTo(
                    (theDisplayWidth - theLabelBounds.width())/2,
                    (theDisplayHeight - theLabelBounds.height())/2
                    );
            theInternalLabelBounds.offsetTo(
                    (theDisplayWidth - theInternalLabelBounds.width())/2,
                    (theDisplayHeight - theInternalLabelBounds.height())/2
                    );
        }
        
        fFocusingRect         = theLabelBounds;
        fInternalLabelRect = theInternalLabelBounds;
        // Radii follow the label height, so 450 high gives an outer radius of 51.75.
        fCornerRadius         = theLabelBounds.height() * kCORNER_RADIUS_KOEF;
        fInternalCornerRadius = theLabelBounds.height() * kINTERNAL_CORNER_RADIUS_KOEF;
        
        fDimPath = new Path();
        // The view rectangle is added clockwise and the cutout counter-clockwise, so under the
        // path's default winding fill the cutout has winding zero and is left unshaded.
        fDimPath.addRect(0, 0, getRight(), getBottom(), Direction.CW);
        fDimPath.addRoundRect(fFocusingRect, fCornerRadius, fCornerRadius, Direction.CCW);
        
        // The logo circle starts at the label centre with a radius of 16.6% of the label height,
        // 74.7 in the example, and is then shifted toward one end of the label.
        fLogoCircleRadius = theLabelBounds.height() * kLOGO_RADIUS_KOEF;
        
        float theCenterX = fFocusingRect.centerX();
        float theCenterY = fFocusingRect.centerY();
        
        fLogoCenter = new PointF(theCenterX, theCenterY);

        if (isInPortraitMode()) {
            float theOffset = fFocusingRect.height() * (0.5F - kLOGO_OFFSET_KOEF) - fLogoCircleRadius;
            if (!fLandscapeIsDefaultOrientation) {
                fLogoCenter.offset(-theOffset, 0);
            } else {
                if (fCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    fLogoCenter.offset(-theOffset, 0);
                }
                if (fCurrentOrientation == 3) {
                    fLogoCenter.offset(theOffset, 0);
                }
            }
        } else {
            // The offset is half the label width minus kLOGO_OFFSET_KOEF of it, less the radius.
            // The shift is applied along y, positive when the current orientation counts as normal
            // for the device's default orientation and negative otherwise.
            float theOffset = fFocusingRect.width() * (0.5F - kLOGO_OFFSET_KOEF) - fLogoCircleRadius;
            
            boolean theNormalOrientation = (fCurrentOrientation == Configuration.ORIENTATION_PORTRAIT && !fLandscapeIsDefaultOrientation)
                    || (fLandscapeIsDefaultOrientation && fCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE);
            if (theNormalOrientation) {
                fLogoCenter.offset(0, theOffset);
            } else {
                fLogoCenter.offset(0, -theOffset);
            }
        }
        
        fLogoBitmapClipPath = new Path();
        fLogoBitmapClipPath.addCircle(fLogoCenter.x, fLogoCenter.y, fLogoCircleRadius, Direction.CW);
    }
    
    private float getScreenDencity() {
        // The density is read from the resources once and reused by later updates.
        if (fScreenDencity == null) {
            fScreenDencity = getContext().getResources().getDisplayMetrics().density;
        }
        return fScreenDencity;
    }
    
    private boolean isInPortraitMode() {
    	return false;
    }

    private void drawFocusingRect(Canvas aCanvas) {
        // Drawing order matters: the shade goes first, then the outlines, then the logo bitmap,
        // and the circle outline is drawn last so it sits on top of the bitmap.
        if (fDimPath != null) {
            aCanvas.drawPath(fDimPath, fDimPaint);
        }
        
        if (fFocusingRect != null) {
            aCanvas.drawRoundRect(fFocusingRect, fCornerRadius, fCornerRadius, fStrokePaint);
        }
        
        if (fInternalLabelRect != null) {
            aCanvas.drawRoundRect(fInternalLabelRect, fInternalCornerRadius, fInternalCornerRadius, fStrokePaint);
        }
        
        if (fLogoCenter != null) {
            if (fLogoBitmapClipPath != null && fLogoBitmap != null) {
                aCanvas.save();
                
                Matrix theMatrix = new Matrix();
                RectF theLogoBitmapRect = new RectF(0, 0, fLogoBitmap.getWidth(), fLogoBitmap.getHeight());
                RectF theLogoRect = new RectF(
                        fLogoCenter.x - fLogoCircleRadius, 
                        fLogoCenter.y - fLogoCircleRadius, 
                        fLogoCenter.x + fLogoCircleRadius, 
                        fLogoCenter.y + fLogoCircleRadius
                        );
                // The logo is scaled uniformly to fit the circle's bounding square and centred in
                // it, so a non-square bitmap leaves gaps on one axis.
                theMatrix.setRectToRect(theLogoBitmapRect, theLogoRect, Matrix.ScaleToFit.CENTER);
                
                int theAngle = 0;
                
                if (theAngle != 0) {
                    theMatrix.postRotate(theAngle, fLogoCenter.x, fLogoCenter.y);
                }

                aCanvas.drawBitmap(fLogoBitmap, theMatrix, fBitmapPaint);
                aCanvas.restore();
            }
            
            aCanvas.drawCircle(fLogoCenter.x, fLogoCenter.y, fLogoCircleRadius, fStrokePaint);
        }
    }

}
