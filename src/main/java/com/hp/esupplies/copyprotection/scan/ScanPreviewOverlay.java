package com.hp.esupplies.copyprotection.scan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.hp.esupplies.copyprotection.validation.LabelImageValidationResult;
import com.hp.esupplies.copyprotection.validation.SecurityLabelTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A view overlaying the preview frames that the camera provides.  This view draws the user-visible assets that appear
 * while image capture and validation are in progress.
 */
public class ScanPreviewOverlay extends View
	{	
	    /**
	     * The length of the space between the top of the preview rectangle and the text label.
	     */
	    private static final int kTEXT_SPACE = 14;
	    
	    /**
	     * The height of the text label, in points.
	     */
	    private static final int kTEXT_SIZE = 18;
	    
	    /**
	     * The interval between rows of text, in points.
	     */
	    private static final int kTEXT_ROW_INTERVAL = 2;
	    
	    /**
	     * The margins to be applied to the edges of the text label.
	     */
	    private static final int kTEXT_MARGINS = 8;
	    
	    /**
	     * The length of the shadow underneath the text in the label.
	     */
	    private static final float kTEXT_SHADOW_RADIUS = 7;
	    
	    /**
	     * The color of the shadow to be drawn underneath the text label's text.
	     */
	    private static final int kTEXT_SHADOW_COLOR = 0xFF000000;
	    
	    /**
	     * The color of the text in the text label.
	     */
	    private static final int kTEXT_COLOR = 0xFFA5DFFF;
	    
	    /**
	     * The width of each stroke around the rectangle as it is being drawn.
	     */
	    private static final int kFOCUS_RECT_STROKE_WIDTH = 2;
	    
        /**
         * The alpha byte is zero, making this color fully transparent; its RGB matches
         * kTEXT_COLOR.
         */
        private static final int kFRAME_COLOR = 0x00A5DFFF;

	    /**
	     * A small data structure containing the width and text present in each part.
	     */
	    public static final class StringPart {
	        
	        /**
	         * The text present in the string.
	         */
	        public final String text;
	        
	        /**
	         * The position of the first character of the string.
	         */
	        public final int startPosition;
	        
	        /**
	         * The position after the last character of the string.
	         */
	        public final int endPosition;
	        
	        /**
	         * The width of the string.
	         */
	        public final float width;
	        
	        /**
	         * text holds the whole source string, not a substring; only the range from
	         * startPosition (inclusive) to endPosition (exclusive) belongs to this part, which is
	         * the range form Paint.measureText and Canvas.drawText take.
	         */
	        public StringPart(String aText,int aStartPosition,int anEndPosition,float aWidth) {
	            this.text = aText;
	            this.startPosition = aStartPosition;
	            this.endPosition = anEndPosition;	            
	            this.width = aWidth;
	        }
	        
	    }
	    
	    /**
	     * The runnable that the scanning animation uses to invalidate the display.
	     */
	    private Runnable invalidateRunnable = new Runnable() {
	        // invalidate must run on the UI thread; the handler posting this runnable supplies
	        // that thread.
	        public void run() {
	            invalidate();
	        }	        
	    };

	    /**
	     * The rectangle describing where to draw the focusing rectangle, or {@code null} if it is not present.
	     */
	    private Rect fFocusingRect = null;
	    
	    /**
	     * The path describing the focusing rectangle.
	     */
	    private Path fFocusingRectPath = null;
	    
	    /**
	     * The path describing the processing label area.
	     */
	    private Path fDimPath = null;
	    
	    /**
	     * The current validation result for this scan.
	     */
	    private LabelImageValidationResult fValidationResult = null;
	    
	    /**
	     * The transformations to apply when drawing the positioning points on the screen.
	     */
	    private Matrix fPreviewFrameMatrix = null;
	    
	    /**
	     * The transformations to apply when drawing the picture.
	     */
	    private Matrix fPictureMatrix = null;
	    
	    /**
	     * The final picture taken while scanning.
	     */
	    private Bitmap fPicture = null;
	   
	    /**
	     * The size of each preview frame, in pixels.
	     */
	    private Point fPreviewSize = null;
	    
	    /**
	     * The alpha step of the scanning animation.
	     */
	    private int fAlphaStep = 40;
	    
	    /**
	     * The current alpha of the text and the rectangle.
	     */
	    private int fAlpha = 255;
	    
	    /**
	     * The text label's parts.
	     */
	    private ArrayList<StringPart> fTitleParts = new ArrayList<ScanPreviewOverlay.StringPart>();
	    
	    /**
	     * The current height of the text.
	     */
	    private int fCurrentTextSize = kTEXT_SIZE;
	    
	    /**
	     * The bitmap containing the pre-rendered text label.
	     */
	    private Bitmap fOffscreenTitleBitmap = null;
	    
	    /**
	     * The rectangle describing where to invalidate between animations.
	     */
	    private final Rect fUpdateRect = new Rect(0,0,0,0);
	    
	    /**
	     * Whether or not to update the view.
	     */
	    private boolean fUpdating = false;
	    
	    /**
	     * Whether or not a recognition is being animated.
	     */
	    private boolean fAnimatingRecognition = false;

		Context fContext = null;
		
		Canvas fCanvas = null;
		
		private long fLastTimeChck = 0;

		private boolean fImgCapturedFlag = false;
		
	    /**
	     * The no-argument Handler binds to the looper of the thread constructing the view, so
	     * invalidateRunnable runs there.
	     */
	    private Handler fHandler = new Handler();
		
	    /**
	     * 0 shows the logo finder circle and 1 hides it.
	     */
	    private int fLogoFinderCnt = 0;
	    
		/**
	     * An overlay used to display animated features during label detection
	     *
	     * @param aContext The context to run in.
	     * @param anAttributes The attributes of the view.
	     */
	    public ScanPreviewOverlay(Context aContext,AttributeSet anAttributes) {
	        super(aContext,anAttributes);
	        // fPaint is a field initializer, so it already exists when the constructor body runs.
	        // The other paints are final and must be assigned here.
	        fPaint.setColor(0xFF00A000);
	        fStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        fStrokePaint.setColor(0xFF00A000);
	        fStrokePaint.setStrokeWidth(kFOCUS_RECT_STROKE_WIDTH);
	        fStrokePaint.setStyle(Paint.Style.STROKE);
	        
	        fRes = getResources();
	        fPkgNm = aContext.getPackageName();
	        
	        fStrokeRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	        // getIdentifier returns 0 for an unknown name, and getColor(0) throws
	        // Resources.NotFoundException. The named color must exist in this package.
	        fStrokeRectPaint.setColor(fRes.getColor(fRes.getIdentifier("mic_hp_blue", "color", fPkgNm)));
	        fStrokeRectPaint.setStrokeWidth(12);
	        fStrokeRectPaint.setStyle(Paint.Style.STROKE);
	        fDimPaint = new Paint();
	        fDimPaint.setColor(0xCF000000);
	
	        fHideAnimation = new AlphaAnimation(1.0f,0.0f);
	        fHideAnimation.setDuration(500);
	        fShowAnimation = new AlphaAnimation(0.0f,1.0f);
	        fShowAnimation.setDuration(500);
	
	        // Until applyScanSettings receives a non-null setting, every path that reads the
	        // preview rectangle dereferences null. Settings must be applied before startUpdate or
	        // setAnimatingRecognition.
	        fScanSettings = null;
	        
	        fContext = aContext;
	        
	        // Starts the blink clock, so the first logo-finder toggle comes no sooner than one
	        // second after construction.
	        fLastTimeChck = System.currentTimeMillis();
	        
	        fImgCapturedFlag = false;
	        
	        fShowAnimation.setAnimationListener(new Animation.AnimationListener() {
	            
	            @Override
	            public void onAnimationStart(Animation animation) { }
	            
	            @Override
	            public void onAnimationRepeat(Animation animation) { }
	            
	            @Override
	            public void onAnimationEnd(Animation animation) {
	                // Redraws once fading in completes, so the final frame reflects the current
	                // state.
	                invalidate();
	            }
	        });
	    }
	    
	    /**
	     * The settings to apply to the scanner.
	     *
	     * @param aSetting The scanner settings.
	     */
	    public void applyScanSettings(ScanSettings aSetting) {
	        // A null setting keeps the previous preview size and settings, but the preview matrix
	        // is still rebuilt for the current view size.
	        if (aSetting != null) {
	            fPreviewSize = aSetting.getPreviewSize();	            
	            fScanSettings = aSetting;	            
	        }
	        // Before layout getWidth and getHeight are 0, giving a zero scale. onSizeChanged
	        // recomputes it once the real size is known.
	        calculatePreviewTransformations(getWidth(),getHeight());
	    }
	     
	    /**
	     * Apply the validation result to the overlay.
	     *
	     * @param aResult The image validation result.
	     */
	    public void applyValidationResult(LabelImageValidationResult aResult) {
	        fValidationResult = aResult;
	        invalidate();
	    }
	    
	    /* Display a picture taken by the device. */
	    public void displayPicture(LabelImageValidationResult aResult) {
	        fValidationResult = aResult;
	        // A null result also clears fValidationResult, so the next draw shows neither the
	        // picture nor any positioning points.
	        if (aResult == null) {
	            fDimPath = null;
	            fPicture = null;
	            invalidate();
	        } else {
	            fValidationResult = aResult;
	            // Order matters: makePictureTransformations reads fPicture, and makeDimPath sizes
	            // its outer rectangle from the same bitmap.
	            fPicture = aResult.makeImageBitmap();
	            fPictureMatrix = makePictureTransformations(getWidth(),getHeight());
	            fDimPath = makeDimPath(fValidationResult,fPicture);
	            // While set, onDraw skips the stroked preview rectangle. onDraw resets it whenever
	            // no picture is held.
	            fImgCapturedFlag = true;
	            invalidate();
	        }
	    }
	    
	    /**
	     * Draw the scanner overlay.
	     */
	    public void startUpdate() {
	        fUpdating = true;
	    }
	    
	    /**
	     * Stop drawing the scanner overlay.
	     */
	    public void stopUpdate() {
	        fUpdating = false;
	    }
	    
	    /**
	     * Set whether or not to animate between text label and rectangle.
	     *
	     * @param anAnimationFlag Whether or not to animate between text label and rectangle.
	     */
	    public void setAnimatingRecognition(boolean anAnimationFlag) {
	        fAnimatingRecognition = anAnimationFlag;
	        if (! anAnimationFlag) {
	            fAlpha = 255;
	        }
	        if (fUpdating) {
	            // Copies the rectangle so the inset does not alter the one held by the settings. A
	            // negative inset grows it by the stroke width on every side; at density 2 the
	            // stroke is 4 px, so each side grows by 4.
	            Rect theUpdateRect = new Rect(fScanSettings.getPrvwRect());
	            theUpdateRect.inset(-focusRectStrokeWidth(),-focusRectStrokeWidth());
	            postInvalidate(theUpdateRect.left,theUpdateRect.top,theUpdateRect.right,theUpdateRect.bottom);
	        }
	    }
	
	    /**
	     * Set the scan controller.
	     *
	     * @param scanner The scan controller.
	     */
	    public void setScanner(LabelScanController scanner) {
	        fScanner = scanner;
	    }

	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    protected void onSizeChanged(int aWidth,int aHeight,int anOldWidth,int anoldHeight) {
	        // The title parts and offscreen bitmap depend on the view width, so both are dropped
	        // here and rebuilt on the next draw.
	        calculatePreviewTransformations(aWidth, aHeight);
	        fFocusingRectPath = null;
	        fFocusingRect = null;
	        fTitleParts.clear();
	        fOffscreenTitleBitmap = null;
	        invalidate();
	    }
	
	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public void onDraw(Canvas aCanvas) {
	        if (fPicture != null) {
	            //
	            // Transform the canvas to display picture.
	            //
	            if (fPictureMatrix != null) {
	                // Everything drawn after this, including the dim path built in picture pixel
	                // coordinates, shares the picture transform.
	                aCanvas.concat(fPictureMatrix);
	            }
	            displayPicture(aCanvas, fPicture);
	        } else {
	         fImgCapturedFlag = false;
	            
	            // These are edges in parent coordinates. They equal the view's width and height
	            // only when the view sits at the parent's origin.
	            final int theWidth = getRight();
	            final int theHeight = getBottom();
	           
	            fPaint.setAntiAlias(true);
	
	            if (fUpdating) {
	            	// Draw the camera preview display box first.
	            	drawPreviewRect(aCanvas);
	            	
	            	// Redraw every second so the logo finder blinks.
	            	fHandler.postDelayed(invalidateRunnable, 1000);
	    			// fLogoFinderCnt 0 means the circle is shown and 1 means hidden. It flips at
	    			// most once per draw, and only after more than 1000 ms since the last flip.
	    			// The flipping frame still draws the circle when moving from 0 to 1.
	    			long curTime = System.currentTimeMillis();
	    			if ((fLastTimeChck + 1000) < curTime){
	    				if (fLogoFinderCnt == 0){
	    					drawLogoFinder(aCanvas);
	    					fLogoFinderCnt = 1;
	    				}else{
	    					fLogoFinderCnt = 0;
	    				}
	    				fLastTimeChck = System.currentTimeMillis();
	    			}else{
	    				if (fUpdating && fLogoFinderCnt == 0){
	    					drawLogoFinder(aCanvas);
	    				}
	    			}
	            	
	            	drawTitle(aCanvas,theWidth,theHeight);
	            } 
	            
	            //
	            // If a recognition is in process and scanning loop is running, invalidate the preview area again shortly.
	            //
	            if (fAnimatingRecognition && fUpdating) {
	                Rect thePreviewRect = fScanSettings.fPrvwRect;
	                // Reuses one Rect field instead of allocating per frame. A 100 ms delay gives
	                // roughly ten redraws a second of the preview area.
	                fUpdateRect.set(thePreviewRect);
	                fUpdateRect.inset(-focusRectStrokeWidth(),-focusRectStrokeWidth());
	                postInvalidateDelayed(100,fUpdateRect.left,fUpdateRect.top,fUpdateRect.right,fUpdateRect.bottom);
	            }
	        }
	        
	        if (fValidationResult != null) {
	            // This color stays on fPaint for later draws too, including the bitmap drawn
	            // through displayPicture.
	            fPaint.setColor(fRes.getColor(fRes.getIdentifier("mic_hp_blue", "color", fPkgNm)));
	            //
	            // Only draw dim view if there is barcode data.
	            //
	            if (fValidationResult.getBarcodeData() != null) {
	                //
	                // Dim based on the label location.
	                //
	                if (! fImgCapturedFlag) aCanvas.drawRect(fScanSettings.getPrvwRect(), fStrokeRectPaint);
	                if (fDimPath != null) {
	                    aCanvas.drawPath(fDimPath,fDimPaint);
	                }
	            }
	            // Positioning points are in camera frame coordinates; the matrix scales them to
	            // view coordinates.
	            if (fPreviewFrameMatrix != null) {
	                // Transform canvas from camera frame coordinates to preview frame coordinates.
	                aCanvas.concat(fPreviewFrameMatrix);
	                //
	                // Draw the positioning points.
	                //
	                drawPoint(aCanvas,fValidationResult.getBottomLeftPositionPoint());
	                drawPoint(aCanvas,fValidationResult.getTopLeftPositionPoint());	
	                drawPoint(aCanvas,fValidationResult.getTopRightPositionPoint());	
	                drawPoint(aCanvas,fValidationResult.getAlignmentPoint());
	            }
	        }
	    }
	    
	    /**
	     * Calculate the transformation between the view coordinates and the point coordinates.
	     *
	     * @param aViewWidth The width of the view being drawn.
	     * @param aViewHeight The height of the view being drawn.
	     */
	    private void calculatePreviewTransformations(int aViewWidth,int aViewHeight) {
	        final float theViewWidth = aViewWidth;
	        final float theViewHeight = aViewHeight;
	        fPreviewFrameMatrix = new Matrix();
	        if (fPreviewSize != null) {
	            // The scale is non-uniform. For example, a 640x480 preview in a 1280x720 view
	            // scales x by 2.0 and y by 1.5. With no preview size the matrix stays identity.
	            fPreviewFrameMatrix.setScale(theViewWidth / fPreviewSize.x,theViewHeight / fPreviewSize.y);
	        }
	    }
	    
	    /**
	     * Create the matrix to use when drawing the picture.
	     *
	     * @param aViewWidth The width of the display view.
	     * @param aViewHeight The height of the display view.
	     * 
	     * @return The matrix to draw the picture with.
	     */
	    private Matrix makePictureTransformations(int aViewWidth,int aViewHeight) {
	        final Matrix theMatrix = new Matrix();
	        if (fPicture != null) {
	            final int thePictureWidth = fPicture.getWidth();
	            final int thePictureHeight = fPicture.getHeight();
	            final float theHorizontalPictureScale = (float) aViewWidth / (float) thePictureWidth;
	            final float theVerticalPictureScale = (float) aViewHeight / (float) thePictureHeight;
	            //
	            // Use largest scale to guarantee a fully filled view.
	            //
	            final float theScale = Math.max(theHorizontalPictureScale,theVerticalPictureScale);
	            //
	            // Set the scaling first, centering gets figured out afterwards.
	            //
	            theMatrix.preScale(theScale,theScale);
	            final float theScaledPictureWidth = theScale * thePictureWidth;
	            final float theScaledPictureHeight = theScale * thePictureHeight;
	            //
	            // Center the picture by moving it over by half of the already scaled values.
	            //
	            theMatrix.postTranslate((aViewWidth - theScaledPictureWidth) / 2,(aViewHeight - theScaledPictureHeight) / 2);
	            //
	            // This method support scaling + centering only.  If using another transformation algorithm, extra work is required here.
	            //
	        }
	        // Without a picture this is the identity matrix.
	        return theMatrix;
	    }
	    
	    /**
	     * Generate the dim path for the background.
	     * @param aResult validation result to examine.
	     * @param aPicture picture to calculate size of.
	     * @return The path to use for drawing the dim background.
	     */
	    private Path makeDimPath(LabelImageValidationResult aResult,Bitmap aPicture) {
	        final Matrix theTransformation;
	        // Returns null when the result, the picture, or the result's transformation is
	        // missing. onDraw then skips dimming.
	        if (aResult == null || aPicture == null) {
	            theTransformation = null;
	        } else {
	            theTransformation = aResult.getTransformationMatrix();
	        }
	        Path theEntirePath;
	        if (theTransformation == null || aPicture == null) {
	            theEntirePath = null;
	        } else {
	            theEntirePath = new Path();
	            //
	            // Cover the whole picture.
	            //
	            theEntirePath.addRect(0, 0, aPicture.getWidth(), aPicture.getHeight(), Path.Direction.CW);
	            //
	            // Create label outline.
	            //
	            final Path theLabelPath = new Path();
	            final RectF theBounds = SecurityLabelTemplate.template.getBounds();
	            // Corners run left-top, left-bottom, right-bottom, right-top, which is the
	            // opposite direction to the clockwise outer rectangle. Under the default winding
	            // fill the label area nets to zero and stays undimmed, as long as the
	            // transformation does not mirror the points.
	            final float[] thePoints = {
	                theBounds.left,theBounds.top,
	                theBounds.left,theBounds.bottom,
	                theBounds.right,theBounds.bottom,
	                theBounds.right,theBounds.top};
	            theTransformation.mapPoints(thePoints);
	            theLabelPath.moveTo(thePoints[0],thePoints[1]);
	            theLabelPath.lineTo(thePoints[2],thePoints[3]);
	            theLabelPath.lineTo(thePoints[4],thePoints[5]);
	            theLabelPath.lineTo(thePoints[6],thePoints[7]);
	            theLabelPath.close();
	            theEntirePath.addPath(theLabelPath);
	        }
	        return theEntirePath;
	    }
	
	    /**
	     * Draw a single point.
	     * @param aCanvas canvas to draw on.
	     * @param aPoint point to draw.
	     */
	    private void drawPoint(Canvas aCanvas,PointF aPoint) {
	        if (aPoint != null) {
	            // The 10-unit radius is in camera frame units, so it scales with the canvas
	            // matrix. A non-uniform scale draws an ellipse.
	            aCanvas.drawCircle(aPoint.x,aPoint.y,10.0f,fPaint);	//Circle points
	        }
	    }
	    
	    /**
	     * Draw the picture taken by the device.
	     */
	    private void displayPicture(Canvas aCanvas,Bitmap aPicture) {
	        // Drawn at the origin; placement and scale come from the matrix onDraw concatenated.
	        aCanvas.drawBitmap(aPicture, 0, 0, fPaint);
	    }
	
	    /**
	     * Prepare the title of the screen.
	     *
	     * @param aCanvas The canvas to draw on.
	     * @param aWidth The width of the view.
	     * @param aHeight The height of the view.
	     */
	    private void drawTitle(Canvas aCanvas,int aWidth,int aHeight) {
	        final float thePreviewTop = fScanSettings.getPrvwRect().top - textSpace();
	        
	        final float theMaxTextWidth = aWidth - textMargins();
	        
	        final float viewWidth = aWidth;
	        
	        // Parts are computed once and kept until onSizeChanged clears them. adjustTextSize
	        // must run first because splitString measures with fPaint's current text size.
	        if (fTitleParts.isEmpty()) {
	            adjustTextSize(aWidth);
	            splitString(getContext().getString(fRes.getIdentifier("mic_center_label_to_scan_title", "string", fPkgNm)), theMaxTextWidth, fTitleParts);      
	        }
	    }
	    
	    /**
	     * Draw the circle marking where the logo should be placed.
	     *
	     * @param aCanvas The canvas to draw on.
	     */
	    private void drawLogoFinder(Canvas aCanvas) {
	        final Rect thePreviewRect = fScanSettings.getPrvwRect();
	        
            final Paint fCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fCirclePaint.setColor(fRes.getColor(fRes.getIdentifier("mic_hp_red", "color", fPkgNm)));
            fCirclePaint.setStrokeWidth(7);
            fCirclePaint.setStyle(Paint.Style.STROKE);

            // Centered horizontally, one fifth of the way down the preview rectangle. For a
            // rectangle 400 px tall with top 100, the center y is 180 and the radius is 400/6 + 15
            // = 81 (integer division). That is 15 px wider than the black circle around the logo.
            aCanvas.drawCircle(thePreviewRect.left+ ((thePreviewRect.right-thePreviewRect.left)/2)
            		,thePreviewRect.top+((thePreviewRect.bottom-thePreviewRect.top)/5)
            		,(((thePreviewRect.bottom-thePreviewRect.top)/6)+15), fCirclePaint);
	    }
	    
	    /**
	     * Draw the preview rectangle on the screen.
	     * @param aCanvas The canvas to draw on.
	     */
	    private void drawPreviewRect(Canvas aCanvas) {
	        final Rect thePreviewRect = fScanSettings.getPrvwRect();
	        
	        String fPgknm = fContext.getPackageName();
	        
	        if (thePreviewRect != null) {
	        	int maskColor = fRes.getColor(fRes.getIdentifier("mic_viewfinder_mask", "color", fPgknm));
	        	int resultColor = fRes.getColor(fRes.getIdentifier("mic_result_view", "color", fPgknm));
	
	        	int top = thePreviewRect.top;
	        	int left = thePreviewRect.left;
	        	int bottom = thePreviewRect.bottom;
	        	int right = thePreviewRect.right;
	
	        	int width = aCanvas.getWidth();
	        	int height = aCanvas.getHeight();
	        	
	        	final Paint paint = new Paint();
	        	
	        	final Paint fStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	            fStrokePaint.setColor(0xFF000000);
	            fStrokePaint.setStrokeWidth(5);
	            fStrokePaint.setStyle(Paint.Style.STROKE);
	        	
	        	final Paint fStrokeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	            fStrokeLinePaint.setColor(fRes.getColor(fRes.getIdentifier("mic_hp_drk_blue", "color", fPkgNm)));
	            fStrokeLinePaint.setStrokeWidth(6);
	            fStrokeLinePaint.setStyle(Paint.Style.STROKE);
	        	
	        	// Without a captured picture the mask color replaces the result color.
	        	if (fPicture == null){
	        		resultColor = maskColor;
	        	}
	
	        	// Draw the exterior (i.e. outside the framing rectangle) darkened
	    		paint.setColor(resultColor);
	        	// Four bands cover everything outside the preview rectangle. Using right + 1 and
	        	// bottom + 1 leaves the column at right and the row at bottom undarkened, along
	        	// with the rectangle itself.
	        	aCanvas.drawRect(0, 0, width, top, paint);
	        	aCanvas.drawRect(0, top, left, bottom + 1, paint);
	        	aCanvas.drawRect(right + 1, top, width, bottom + 1, paint);
	        	aCanvas.drawRect(0, bottom + 1, width, height, paint);
	
	        	// Load the logo image
	        	Bitmap fLogoBitmap = BitmapFactory.decodeResource(fRes, 
	        			fRes.getIdentifier("mic_supply_label_hp_logo", "drawable", fPkgNm));
	
	        	// Initialize the transform matrix
	        	Matrix theMatrix = new Matrix();
	        	// Each edge gets only its outer quarters, forming corner brackets. For a width of
	        	// 400 the top edge runs from left-2 to left+100 and from left+300 to right+2. The
	        	// 2 px overshoot makes the 6 px strokes meet at the corners.
	        	aCanvas.drawLine(left-2, top, left + ((thePreviewRect.right-thePreviewRect.left)/4), top, fStrokeLinePaint);
	        	aCanvas.drawLine(left + (thePreviewRect.right-thePreviewRect.left)*3/4, top, right+2, top, fStrokeLinePaint);
	        	aCanvas.drawLine(left-2, bottom, left + ((thePreviewRect.right-thePreviewRect.left)/4), bottom, fStrokeLinePaint);
	        	aCanvas.drawLine(left + (thePreviewRect.right-thePreviewRect.left)*3/4, bottom, right+2, bottom, fStrokeLinePaint);
	
	        	aCanvas.drawLine(left, top-2, left, top + ((thePreviewRect.bottom-thePreviewRect.top)/4), fStrokeLinePaint);
	        	aCanvas.drawLine(left, top + (thePreviewRect.bottom-thePreviewRect.top)*3/4, left, bottom+2, fStrokeLinePaint);
	        	aCanvas.drawLine(right, top-2, right, top + ((thePreviewRect.bottom-thePreviewRect.top)/4), fStrokeLinePaint);
	        	aCanvas.drawLine(right, top + (thePreviewRect.bottom-thePreviewRect.top)*3/4, right, bottom+2, fStrokeLinePaint);
	
	        	// Scale the image to fit in the center of the preview
	        	theMatrix.setRectToRect(new RectF(0.0f, 0.0f, fLogoBitmap.getWidth(), fLogoBitmap.getHeight()), 
	        			new RectF(left+((thePreviewRect.right-thePreviewRect.left)/2)-((thePreviewRect.bottom-thePreviewRect.top)/6)
	        					,top+((thePreviewRect.bottom-thePreviewRect.top)/5)-((thePreviewRect.bottom-thePreviewRect.top)/6)
	        					,left+((thePreviewRect.right-thePreviewRect.left)/2)+((thePreviewRect.bottom-thePreviewRect.top)/6)
	        					,top+((thePreviewRect.bottom-thePreviewRect.top)/5)+((thePreviewRect.bottom-thePreviewRect.top)/6)), 
	        					Matrix.ScaleToFit.CENTER);
	
	        	//Rotate 90 deg
	        	Matrix matrix = new Matrix();
	        	// A 90-degree rotation swaps the bitmap's width and height. Filtering in
	        	// createBitmap smooths the rotated pixels.
	        	matrix.postRotate(90);
	
	        	Bitmap rotatedBitmap = Bitmap.createBitmap(fLogoBitmap , 0, 0, fLogoBitmap.getWidth(), fLogoBitmap.getHeight(), matrix, true);
	
	        	aCanvas.drawBitmap(rotatedBitmap, theMatrix, fStrokePaint);
	        	// The radius equals half the logo target square's side, so this circle frames the
	        	// logo.
	        	aCanvas.drawCircle(left+((thePreviewRect.right-thePreviewRect.left)/2)
	            		,top+((thePreviewRect.bottom-thePreviewRect.top)/5)
	            		,(((thePreviewRect.bottom-thePreviewRect.top)/6)), fStrokePaint);
	        }
	    }
	    
	    /**
	     * Calculate the correct text size for the label.
	     *
	     * @param aWidth The width of the view.
	     */
	    private void adjustTextSize(float aWidth) {
	        // Always starts from the full size, so a wider view can grow the text again after an
	        // earlier shrink.
	        fPaint.setTextSize(dipPointFromPoint(kTEXT_SIZE));
	        final float aMaxTextWidth = aWidth - textMargins();
	        final float theTextWidth = fPaint.measureText(getContext().getString(fRes.getIdentifier("mic_center_label_to_scan_title", "string", fPkgNm)));
	        //
	        // Text is too large to be drawn in a view this wide; shrink it to fit.
	        //
	        if (aMaxTextWidth <= theTextWidth) {
	            // For example, with 300 px available and text measuring 450 px at size 18, 18 *
	            // 300 / 450 = 12, minus 1 gives 11. The extra 1 keeps the size below the exact
	            // proportion, whose rounding could still overflow.
	            fCurrentTextSize = (int) ((float) kTEXT_SIZE * aMaxTextWidth / theTextWidth) - 1;
	            fPaint.setTextSize(dipPointFromPoint(fCurrentTextSize));
	        }
	    }
	    
	    /**
	     * Split the title of the screen into parts whose widths will not exceed the view's width.
	     *
	     * @param aString The string to split.
	     * @param aMaxWidth The maximum width of each view.
	     * @param aParts The collection to fill with the text parts.
	     */
	    private void splitString(String aString,float aMaxWidth,Collection<? super StringPart> aParts) {
	        // Greedy split: measure from theStart to the end of the string, and on overflow back
	        // off to the previous whitespace. An empty string yields no parts. A run of
	        // non-whitespace that never fits is added whole as the last part.
	        int theLength = aString.length();
	        int theStart;
	        int theEnd;
	        theStart = 0;
	        theEnd = aString.length();
	        while (theStart < theLength) {
	            final float theTextWidth = fPaint.measureText(aString,theStart,theEnd);
	            if (theTextWidth <= aMaxWidth) {
	                aParts.add(new StringPart(aString, theStart, theEnd, theTextWidth));
	                // The +1 skips the single whitespace character dropped at the break. A second
	                // consecutive space would lead the next part. When theEnd was theLength,
	                // theStart passes the length and the loop ends.
	                theStart = theEnd + 1;
	                theEnd = theLength;
	            } else {
	                while (theEnd > theStart && ! Character.isWhitespace(aString.charAt(theEnd - 1))) theEnd--;
	                // Excludes the whitespace itself from the measured range. If that leaves
	                // nothing, no break point exists before theStart.
	                if (theEnd > theStart) theEnd--;
	                if (theEnd <= theStart) {
	                    aParts.add(new StringPart(aString, theStart, theLength, theTextWidth));
	                    return ;
	                }
	            }
	        }
	    }
	    
	    /**
	     * Get the bitmap representing the rendered text label.
	     *
	     * @return The bitmap representing the rendered text label.
	     */
	    private Bitmap getTitleBitmap() {
	        Bitmap theBitmap;
	        // Built once from the current parts and reused until onSizeChanged discards it.
	        // Nothing is built when there are no parts.
	        if (fOffscreenTitleBitmap == null && (fTitleParts != null && ! fTitleParts.isEmpty())) {
	            float theDensity = getContext().getResources().getDisplayMetrics().density;
	            float theWidth = 0.0f;
	            int theHeight = 0;
	            final float theRowHeight = (fCurrentTextSize + kTEXT_ROW_INTERVAL) * theDensity;
	            for (StringPart thePart : fTitleParts) {
	                if (thePart.width > theWidth) {
	                    theWidth = thePart.width;
	                }
	                // Compound assignment to an int truncates each sum. For example, a row height
	                // of 26.6 px accumulates as 26, 52, 79.
	                theHeight += theRowHeight;
	            }
	            //
	            // Add padding below the last row.
	            //
	            theHeight += 11.0f * theDensity;
	            //
	            // Add the shadow in to the bitmap width.
	            //
	            theWidth += kTEXT_SHADOW_RADIUS * theDensity;
	            // The width includes the shadow radius; the height only has the 11-point bottom
	            // pad added.
	            fOffscreenTitleBitmap = Bitmap.createBitmap(Math.round(theWidth), theHeight, Bitmap.Config.ARGB_8888);
	            Canvas theCanvas = new Canvas(fOffscreenTitleBitmap);
	            //
	            // Clear temporary canvas.
	            //
	            theCanvas.drawColor(0);
	            //
	            // Text label drawing parameters.
	            //
	            final Paint thePaint = new Paint();
	            // Uses the size adjustTextSize chose, so the bitmap matches the widths measured by
	            // splitString.
	            thePaint.setTextSize(fPaint.getTextSize());
	            thePaint.setTextAlign(Paint.Align.LEFT);
	            thePaint.setShadowLayer(kTEXT_SHADOW_RADIUS, 0, 0, kTEXT_SHADOW_COLOR);
	            thePaint.setColor(kTEXT_COLOR);
	            thePaint.setStrokeWidth(kFOCUS_RECT_STROKE_WIDTH);
	            thePaint.setStyle(Paint.Style.FILL);
	            thePaint.setAntiAlias(true);
	            // drawText takes the baseline as y. Adding a full row height before each row puts,
	            // at density 2 and size 18, the baselines at 43 and 83.
	            float theTextYPosition = 1.5f * theDensity;
	            for (StringPart thePart : fTitleParts) {
	                //
	                // Move one row down, then center the text horizontally.
	                //
	                theTextYPosition += theRowHeight;
	                // Centers each row within the bitmap width, which includes the shadow padding.
	                final float theTextXPosition = (theWidth - thePart.width) / 2;
	                theCanvas.drawText(thePart.text, thePart.startPosition, thePart.endPosition, theTextXPosition, theTextYPosition, thePaint);
	            }
	            theBitmap = fOffscreenTitleBitmap;
	        } else {
	            //
	            // If an offscreen bitmap already exists, then just return it.
	            //
	            theBitmap = fOffscreenTitleBitmap;
	        }
	        return theBitmap;
	    }
	    
	    /**
	     * Because this view is dynamically scaling, every dimension needs to be specified in points.
	     *
	     * @param aPoint The dimension to convert.
	     * @return The platform-specific size to be drawn in.
	     */
	    private int dipPointFromPoint(int aPoint) {
	        float theDensity = getContext().getResources().getDisplayMetrics().density;
	        // Adding 0.5 rounds positive values to the nearest pixel. For example, 2 points at
	        // density 1.33 gives 2.66 + 0.5, which becomes 3.
	        return (int)(aPoint * theDensity + 0.5f);
	    }
	    
	    /**
	     * Get the width of the rectangle stroke when drawing.
	     *
	     * @return The width of the focus rectangle stroke.
	     */
	    private int focusRectStrokeWidth() {
	        return dipPointFromPoint(kFOCUS_RECT_STROKE_WIDTH);
	    }
	    
	    /**
	     * Get the length of the rectangle stroke when drawing.
	     *
	     * @return The length of the focus rectangle stroke.
	     */
	    private int focusRectStrokeLength() {
	        // Density roughly cancels out. A 400 px rectangle at density 2 gives 800 / 10 = 80,
	        // about one fifth of the width, with integer division.
	        return dipPointFromPoint(fScanSettings.getPrvwRect().width()) / dipPointFromPoint(5);
	    }
	    
	    /**
	     * Get the height of the space between the top of the preview rectangle and the text label.
	     *
	     * @return The height of the space between the top of the preview rectangle and the text label.
	     */
	    private int textSpace() {
	        return dipPointFromPoint(kTEXT_SPACE);
	    }
	    
	    /**
	     * Get the margins to be applied to the text label's text.
	     *
	     * @return The margins to be applied to the text label's text.
	     */
	    private int textMargins() {
	        return dipPointFromPoint(kTEXT_MARGINS);
	    }
	    
		Resources fRes;
		String fPkgNm;
	    /**
	     * Shared by title measuring, point drawing and picture drawing. The text size set by
	     * adjustTextSize and the color set in onDraw persist between those uses.
	     */
	    private final Paint fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//Normal 2dcode image capture (Green:0xFF00A000)
	    private final Paint fStrokePaint;//Green color focus rectangle
	    private final Paint fStrokeRectPaint; 
	    private final Paint fDimPaint;
	    private final Animation fHideAnimation;
	    private final Animation fShowAnimation;
	    private ScanSettings fScanSettings;
	    private LabelScanController fScanner;
}
