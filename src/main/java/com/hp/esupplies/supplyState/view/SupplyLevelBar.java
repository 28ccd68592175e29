package com.hp.esupplies.supplyState.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.hp.esupplies.supplyState.SupplyLevelInfo;
import com.hp.esupplies.tools.debugSupport.Logger;

/**
 * A colored bar visually representing supply levels and supply colors.
 */
public class SupplyLevelBar extends View {

    /**
     * Default height of a single color bar, in dp
     */
    private static final int kDEFAULT_COLOR_BAR_HEIGHT = 15;
    /**
     * The size of the invisible border
     */
    private static final int kBORDER_SIZE = 1;
    /**
     * Applied as raw pixels through Paint.setTextSize, so unlike the bar height it is not scaled
     * by screen density.
     */
    private static final float kUNKNOWN_LABEL_FONT_SIZE = 18 /*pixels*/;

    /**
     * Drawn centered in the bar when the current level is negative (unavailable).
     */
    private static final String kUNKNOWN_LEVEL_LABEL = "?";


    /**
     * Alternate constructor to be used by the system framework
     *
     * @param aContext
     * @param anAttributes
     */
    public SupplyLevelBar(Context aContext, AttributeSet anAttributes) {
        super(aContext, anAttributes);
    }

    /**
     * Constructor to be used by the parent component
     *
     * @param aContext
     */
    public SupplyLevelBar(Context aContext) {
        super(aContext);
    }


    /**
     * Tells the bar to draw a new content from the supplied <tt>SupplyLevelInfo</tt>.
     * <p>
     * This will automatically call invalidate.
     *
     * @param aLevelInfo
     */
    public void setLevelInfo(SupplyLevelInfo aLevelInfo) {
        fLevelInfo = aLevelInfo;
        invalidate();
    }

    /**
     * Width is the spec size whatever the mode. Height is one strip per supply color plus a border
     * above and below. With density 2 and three colors, each strip is (int)(15*2+0.5)=30, so the
     * height is 3*30+2=92 px.
     */
    @Override
    protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        // Width is taken from the measure spec; height depends on the number of supply colors
        if (fLevelInfo == null)
            // We don't really know what height we want to be when there is no content
            setMeasuredDimension(MeasureSpec.getSize(aWidthMeasureSpec), /*arbitrary*/30);
        else {
            int[] theColors = fLevelInfo.getSupplyColors(SupplyLevelInfo.ColorScheme.kColorSchemeDark);
            // A null or empty color list counts as one strip, matching drawContent, which draws a
            // single gray strip in that case.
            int theColorsCount = theColors != null && theColors.length > 0 ? theColors.length : 1;

            float theDensity = getContext().getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel; density 1.5 gives
            // 22.5+0.5, which becomes 23.
            int theDefaultBarHeight = (int) (kDEFAULT_COLOR_BAR_HEIGHT * theDensity + 0.5f);

            int theHeight = (theColorsCount * theDefaultBarHeight) + (2 * kBORDER_SIZE);
            setMeasuredDimension(MeasureSpec.getSize(aWidthMeasureSpec),
                    theHeight);
        }
    }


    /* Private methods (display) ------------------------------------------------------------*/

    private float cornerRadius() {
        float theDensity = getContext().getResources().getDisplayMetrics().density;
        return 2 * theDensity;
    }

    /**
     * Shading goes from transparent at the top to darker at the bottom. It is laid over the full
     * strip width, empty part included.
     */
    private GradientDrawable glossDrawable(Rect aBounds) {
        GradientDrawable theGlossDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00FFFFFF, 0x30000000, 0x20000000});
        theGlossDrawable.setGradientCenter(0.0f, 0.5f);
        theGlossDrawable.setCornerRadius(cornerRadius());
        theGlossDrawable.setBounds(aBounds);
        return theGlossDrawable;
    }

    /**
     * Fades from the supply color to the same RGB at alpha 0, left to right, so the filled part
     * ends softly.
     */
    private GradientDrawable edgeDrawable(int aSupplyColor, Rect aBounds) {
        // Get the base color of the supply and create a transparent color
        int theEndColor = Color.argb(0, Color.red(aSupplyColor),
                Color.green(aSupplyColor), Color.blue(aSupplyColor));
        int[] theColors = {aSupplyColor, theEndColor};
        GradientDrawable theEdgeDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, theColors);
        theEdgeDrawable.setBounds(aBounds);
        return theEdgeDrawable;
    }

    /**
     * Both gradient colors are equal, so this is a flat dark gray rounded rectangle with a 1 px
     * stroke.
     */
    private GradientDrawable backgroundDrawable(Rect aBounds) {
        int theBackgroundColor = Color.DKGRAY;
        int[] theColors = {theBackgroundColor, theBackgroundColor};
        GradientDrawable theBackgroundDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, theColors);
        theBackgroundDrawable.setGradientCenter(0.0f, 0.0f);
        theBackgroundDrawable.setGradientRadius(0.0f);
        theBackgroundDrawable.setCornerRadius(cornerRadius());
        theBackgroundDrawable.setBounds(aBounds);
        theBackgroundDrawable.setStroke(1, Color.DKGRAY);
        return theBackgroundDrawable;
    }

    @Override
    protected void onDraw(Canvas aCanvas) {

        super.onDraw(aCanvas);

        int theViewWidth = getWidth();
        int theViewHeight = getHeight();

        // (Re)create the off-screen buffer when missing or when the view size changed
        if ((fOffscreenBitmap == null) ||
                (fOffscreenBitmap.getWidth() != theViewWidth) ||
                (fOffscreenBitmap.getHeight() != theViewHeight)) {
            // Recreated only on a size change; otherwise the same bitmap and canvas are reused,
            // cleared and redrawn on every frame.
            fOffscreenBitmap = Bitmap.createBitmap(theViewWidth, theViewHeight, Bitmap.Config.ARGB_8888);
            fCanvas = new Canvas(fOffscreenBitmap);
        }
        fOffscreenBitmap.eraseColor(Color.TRANSPARENT);
        fCanvas.save();
        drawContent(fCanvas);
        fCanvas.restore();
        // The whole content is composed in the buffer first, then copied to the screen in one
        // drawBitmap.
        aCanvas.drawBitmap(fOffscreenBitmap, 0, 0, fPaint);
    }


    private void drawContent(Canvas aCanvas) {

        if (fLevelInfo == null)
            return;

        RectF theRect = new RectF(0.0f, 0.0f, getWidth(), getHeight());
        // Keeps the colored strips one pixel inside the background stroke.
        theRect.inset(kBORDER_SIZE, kBORDER_SIZE);

        // Draw rounded border
        backgroundDrawable(new Rect(0, 0, getWidth(), getHeight())).draw(aCanvas);

        // Create the clipping mask
        Path thePath = new Path();
        // Radii are x/y pairs in order top-left, top-right, bottom-right, bottom-left. Only the
        // left corners are rounded; the right corners stay square.
        float[] theRadii = new float[8];
        theRadii[0] = cornerRadius();
        theRadii[1] = cornerRadius();
        theRadii[2] = 0;
        theRadii[3] = 0;
        theRadii[4] = 0;
        theRadii[5] = 0;
        theRadii[6] = cornerRadius();
        theRadii[7] = cornerRadius();
        // Add rounded rectangle
        thePath.addRoundRect(theRect, theRadii, Path.Direction.CW);
        // The save/restore around drawContent in onDraw drops this clip after each draw, so clips
        // do not pile up between frames.
        aCanvas.clipPath(thePath);
        Logger.trace("SupplyLevelBar - clipping to " + theRect);

        int theLevel = fLevelInfo.getCurrentLevel();
        int theHighLevel = fLevelInfo.getHighLevel();

        int[] theColors = fLevelInfo.getSupplyColors(SupplyLevelInfo.ColorScheme.kColorSchemeDark);
        if (theColors == null || theColors.length <= 0)
            theColors = new int[]{Color.GRAY};

        // Each color gets an equal horizontal strip; a 92 px view inset to 90 px with three colors
        // gives 30 px each.
        float theSupplyBarHeight = theRect.height() / theColors.length;

        PointF theBarOrigin = new PointF(theRect.left, theRect.top);
        // A negative level means unavailable. No fill is drawn, only the label.
        if (theLevel < 0) {
            // Special case for unavailable level, filled with a special text
            fPaint.setColor(Color.LTGRAY);
            // fPaint is also the paint onDraw uses for drawBitmap, so these settings stay on it
            // after this call.
            fPaint.setTextSize(kUNKNOWN_LABEL_FONT_SIZE);
            fPaint.setAntiAlias(true);
            fPaint.setTextAlign(Paint.Align.CENTER);

            Rect theBounds = new Rect(0, 0, 0, 0);
            fPaint.getTextBounds(kUNKNOWN_LEVEL_LABEL, 0, kUNKNOWN_LEVEL_LABEL.length(), theBounds);
            // drawText takes a baseline y, so adding half the text height to the center puts the
            // glyph visually in the middle.
            aCanvas.drawText(kUNKNOWN_LEVEL_LABEL,
                    theRect.width() / 2,
                    theRect.centerY() + theBounds.height() / 2.0f,
                    fPaint);
        } else {
            // A fraction from 0 to 1 of the high level; a level of 30 with a high level of 120
            // gives 0.25.
            float theLevelInPercents = theLevel / (float) theHighLevel;

            float theDensity = getContext().getResources().getDisplayMetrics().density;
            // Width of the fade zone: 40 dp, for example 80 px at density 2.
            float theEdgeMaskWidth = 40 * theDensity;

            float theSupplyBarWidth = theRect.width() * theLevelInPercents;

            for (int theColor : theColors) {

                // Draw solid part
                Rect theSolidBarRect = new Rect((int) theBarOrigin.x,
                        (int) theBarOrigin.y,
                        (int) (theBarOrigin.x + theSupplyBarWidth),
                        (int) (theBarOrigin.y + theSupplyBarHeight));
                // The solid part stops half a fade width before the level point, so the fade is
                // centered on it. With the level point at x=200 and an 80 px fade, solid ends at
                // 160 and the fade runs from 160 to 240.
                theSolidBarRect.right -= theEdgeMaskWidth / 2;

                // At low levels the solid width can be zero or negative; then only the fade is
                // drawn.
                if (theSolidBarRect.width() > 0) {
                    // Each save/restore keeps a strip's clip from leaking into the next drawing
                    // step.
                    aCanvas.save(Canvas.CLIP_SAVE_FLAG);
                    aCanvas.clipRect(theSolidBarRect, Region.Op.INTERSECT);
                    aCanvas.drawColor(theColor);
                    aCanvas.restore();
                }

                // Draw edge
                Rect theEdgeRect = new Rect(theSolidBarRect.right,
                        theSolidBarRect.top,
                        (int) (theSolidBarRect.right + theEdgeMaskWidth),
                        theSolidBarRect.bottom);

                aCanvas.save(Canvas.CLIP_SAVE_FLAG);
                aCanvas.clipRect(theEdgeRect, Region.Op.INTERSECT);
                edgeDrawable(theColor, theEdgeRect).draw(aCanvas);
                aCanvas.restore();

                // Draw the gloss
                Rect theGlossBarRect = new Rect((int) theBarOrigin.x,
                        (int) theBarOrigin.y,
                        (int) theRect.right,
                        (int) (theBarOrigin.y + theSupplyBarHeight));

                aCanvas.save(Canvas.CLIP_SAVE_FLAG);
                aCanvas.clipRect(theGlossBarRect, Region.Op.INTERSECT);
                glossDrawable(theGlossBarRect).draw(aCanvas);
                aCanvas.restore();

                // Moves down to the next color's strip.
                theBarOrigin.y += theSupplyBarHeight;
            }
        }
    }

    // State --------------------------------------------------------------------------------
    /**
     * The model of the bar. May be null when there is no level info to display
     */
    private SupplyLevelInfo fLevelInfo = null;

    /**
     * Internal bitmap for off-screen drawing
     */
    private Bitmap fOffscreenBitmap = null;
    private Canvas fCanvas = null;

    /**
     * The paint object to use for off-screen rendering
     */
    private Paint fPaint = new Paint();

}
