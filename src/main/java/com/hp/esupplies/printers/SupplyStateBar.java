/*
 * Draws a supply's level as a vertical fill in the supply's colors, or as a colored circle, and
 * shows a checkmark over it while the view is selected. init builds the shared drawables and the
 * off-screen bitmaps. setVizMode picks the mode and clears the colors. setSupplyLevel (online) or
 * setTag (offline) then sets colors, which loadImage paints into a bitmap and swaps in as the
 * progress layer, with updateContrast choosing which checkmark onDraw uses.
 */
package com.hp.esupplies.printers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalmelia.util.GraphicUtils;
import com.dalmelia.util.TypeFaceProvider;
import com.hp.esupplies.R;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.supplyState.SupplyLevelInfo;
import com.hp.esupplies.util.UIUtils;

import java.util.Arrays;

/**
 * Progress bar showing the level and colors of a supply.
 */
public class SupplyStateBar extends ProgressBar {

    /**
     * Added to every percentage and to the maximum, so 0% still shows a sliver of 10/110 of the
     * bar.
     */
    private static final int OVER = 10;

    /**
     * Mutated copy of the progress layer list; loadImage replaces its android.R.id.progress layer.
     */
    private LayerDrawable mProgress;

    private Drawable mProgressBackground;

    /**
     * Replaced by each loadImage call with a nine-patch fill or a circle.
     */
    private Drawable mProgressPrimary;

    private Drawable mCheckmarkWhite;

    private Drawable mCheckmarkBlack;

    /**
     * Null after resetState; setupPaint and updateContrast read it, so colors must be set before
     * loadImage runs.
     */
    private int[] mSupplyColors = null;

    private String mSupplyLetter = "";

    /**
     * Decides the checkmark: LIGHT gives the white one, DARK the black one.
     */
    private Contrast mContrast = Contrast.DARK;

    private Paint mPaint = new Paint();
    private Paint mPaintMasking = new Paint();

    /**
     * mBuffer holds the fill texture recolored in place for ONLINE mode; mBufferCircle holds the
     * circle for OFFLINE mode.
     */
    private Bitmap mBuffer;
    private Bitmap mBufferCircle;

    private float mCircleRadius = 0;

    private int mCircleBottomOffset=0;

    /**
     * Stretch regions taken from a separate resource and applied to the recolored mBuffer.
     */
    private byte[] m9PatchMarkers;

    /**
     * SRC_IN keeps the bitmap's existing alpha and replaces its color, so the fill keeps its
     * shape.
     */
    private PorterDuffXfermode mMaskingMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    private VizMode mVisualizationMode;

    public SupplyStateBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        init();
    }

    public SupplyStateBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        init();
    }

    public SupplyStateBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // With OVER, the maximum is 110.
        setMax(100 + OVER);
        Context ctx = getContext();
        setPadding(0, 0, 0, 0);

        // Zero width with a weight makes the bar share the width of a horizontal LinearLayout.
        LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutP.weight = 0.1f;
        setLayoutParams(layoutP);

        // mutate() stops layer swaps from reaching other users of the same resource.
        LayerDrawable progress = (LayerDrawable) ctx.getResources().getDrawable(R.drawable.progress_horizontal_supply).mutate();
        mProgress = progress;
        setProgressDrawable(progress);

        mProgressBackground = progress.getDrawable(0);

        mProgressPrimary = progress.getDrawable(1);

        mCheckmarkWhite = ctx.getResources().getDrawable(R.drawable.ic_checkmark_white);
        mCheckmarkBlack = ctx.getResources().getDrawable(R.drawable.ic_checkmark_black);

        this.setClickable(true);
        this.setDrawingCacheEnabled(true);

        mPaint.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "HPSimplified_Rg"));
        mPaint.setTextSize(ctx.getResources().getDimension(R.dimen.text_size_mid));

        mPaintMasking = new Paint();
        mPaintMasking.setStyle(Paint.Style.FILL);
        mPaintMasking.setXfermode(mMaskingMode);
        mPaintMasking.setAntiAlias(true);
        // Only the nine-patch chunk is kept; the bitmap that carries it is not used.
        m9PatchMarkers = BitmapFactory.decodeResource(this.getResources(), R.drawable.progress_primary_holo_dark).getNinePatchChunk();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Canvas needs a mutable bitmap, and loadImage draws into mBuffer.
        options.inMutable = true;
        mBuffer = BitmapFactory.decodeResource(this.getResources(), R.drawable.progress_primary_holo_dark_content, options);
        mCircleRadius = this.getResources().getDimension(R.dimen.supply_state_bar_circle_radius);
        // The cast applies before the multiply, so a radius of 7.6 gives a 14-pixel square.
        int imgSide = (int) mCircleRadius * 2;
        mBufferCircle = Bitmap.createBitmap(imgSide, imgSide, Bitmap.Config.ARGB_8888);
        mCircleBottomOffset = (int)this.getResources().getDimension(R.dimen.supply_state_bar_circle_bottom_offset);
    }

    /**
     * One color gives a solid paint. Several give a horizontal gradient spanning the target bitmap
     * and repeating beyond it; three colors spread evenly because no positions are passed.
     */
    private void setupPaint() {
        Shader shader = null;
        if (mSupplyColors.length == 1) {
            mPaintMasking.setShader(null);
            mPaintMasking.setColor(mSupplyColors[0]);
        } else {
            int[] shades = Arrays.copyOf(mSupplyColors, mSupplyColors.length);
            float length = mVisualizationMode == VizMode.ONLINE ? mBuffer.getWidth() : mBufferCircle.getWidth();
            shader = new LinearGradient(0, 0, length, 0, shades, null, Shader.TileMode.REPEAT);
            mPaintMasking.setShader(shader);
        }
        // Only the fill is masked; the circle is drawn plainly on its own bitmap.
        mPaintMasking.setXfermode(mVisualizationMode == VizMode.ONLINE ? mMaskingMode : null);
        mPaintMasking.setAntiAlias(true);
    }

    /**
     * Requires mSupplyColors to be set. A null mode rebuilds neither drawable and reinstalls the
     * current one.
     */
    private void loadImage() {
        setupPaint();
        if (mVisualizationMode == VizMode.ONLINE) {
            // The new ScaleDrawable starts at level 0, so the old level is carried over to keep
            // the current fill height.
            int savedDrawableLevel = mProgressPrimary.getLevel();
            // Paints over the whole buffer, but SRC_IN recolors only its opaque pixels.
            new Canvas(mBuffer).drawRect(0, 0, mBuffer.getWidth(), mBuffer.getHeight(), mPaintMasking);
            NinePatch np = new NinePatch(mBuffer, m9PatchMarkers, "generatedGradient");
            NinePatchDrawable npd = new NinePatchDrawable(this.getResources(), np);
            // Level scales only the height, from the bottom, so the fill rises with progress.
            mProgressPrimary = new ScaleDrawable(npd, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 1, 1);
            mProgressPrimary.setLevel(savedDrawableLevel);
        } else if (mVisualizationMode == VizMode.OFFLINE) {
            mPaintMasking.setAntiAlias(true);
            Canvas canvas = new Canvas(mBufferCircle);
            canvas.drawCircle(mCircleRadius, mCircleRadius, mCircleRadius, mPaintMasking);
            BitmapDrawable bitmap = new BitmapDrawable(getResources(), mBufferCircle);
            // No ScaleDrawable wraps the circle, so it keeps one size whatever the progress; it
            // sits at the bottom, raised by mCircleBottomOffset.
            bitmap.setGravity(Gravity.BOTTOM);
            mProgressPrimary = new InsetDrawable(bitmap, 0, 0, 0, mCircleBottomOffset);
        }

        // Without this the bar would keep drawing the previous layer.
        mProgress.setDrawableByLayerId(android.R.id.progress, mProgressPrimary);
    }

    /**
     * A null contrast falls through to the white checkmark.
     */
    private Drawable getCheckmark() {
        return mContrast == Contrast.LIGHT ? mCheckmarkWhite
                : mContrast == Contrast.DARK ? mCheckmarkBlack : mCheckmarkWhite;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Centered horizontally and resting on the bottom edge. Both checkmarks get bounds, since
        // the contrast may change after layout.
        for (Drawable checkmark : new Drawable[] {mCheckmarkWhite, mCheckmarkBlack}) {
            // Example: width 40 and a 16-pixel checkmark give l = 12 and r = 28.
            int l = (getWidth() - checkmark.getIntrinsicWidth()) / 2;
            int r = l + checkmark.getIntrinsicWidth();
            int t = getHeight() - checkmark.getIntrinsicHeight();
            int b = getHeight();
            checkmark.setBounds(l, t, r, b);
        }
    }

    /**
     * Sets visualization mode (online/offline)
     *
     * @param toset - desired mode. Can be null.
     */
    public SupplyStateBar setVizMode(VizMode toset) {
        if (toset != mVisualizationMode) {
            mVisualizationMode = toset;
        }
        // Runs even when the mode is unchanged, so each call clears the colors; returns this so
        // calls can be chained.
        resetState();
        return this;
    }

    /**
     * Puts bar in initial state (0% fill, supply colors are null)
     */
    private void resetState() {
        // ProgressBar clamps -1 up to 0, so the bar shows empty.
        setProgress(-1);
        mSupplyColors = null;
    }

    /**
     * A null argument changes nothing. Colors and progress are compared first, so repeated
     * identical updates neither rebuild the bitmap nor redraw.
     */
    public void setSupplyLevel(SupplyLevelInfo sli) {
        boolean needToInvalidate = false;

        // Changes supply colors
        if (sli != null) {
            int[] newColors = sli.getSupplyColors(SupplyLevelInfo.ColorScheme.kColorSchemeLight);

            // Arrays.equals treats two nulls as equal, so null colors after a reset do not trigger
            // loadImage.
            if (!Arrays.equals(newColors, mSupplyColors)) {
                mSupplyColors = newColors;
                loadImage();
                updateContrast();
                needToInvalidate = true;
            }

            // Changes percentage
            int newProgress = (int) (sli.getPercentage() * 100) + OVER;
            // Example: 0.5 becomes 50 + 10 = 60 of 110, filling about 55% of the bar's height.
            if (newProgress != getProgress()) {
                setProgress(newProgress);
                needToInvalidate = true;
            }
        }

        if (needToInvalidate) {
            invalidate();
        }
    }


    @Override
    public void setTag(Object tag) {
        super.setTag(tag);

        // The tag must be a CatalogSupply.Color or null; any other type throws ClassCastException.
        CatalogSupply.Color cs = (CatalogSupply.Color) getTag();

        mSupplyLetter = UIUtils.getLetter(cs);
        // Only OFFLINE mode takes colors from the tag; ONLINE colors come from setSupplyLevel.
        if (mVisualizationMode == VizMode.OFFLINE) {
            mSupplyColors = UIUtils.getColors(cs);
            if (mSupplyColors != null) {
                loadImage();
                updateContrast();
            }
        }
        invalidate();
    }

    private void updateContrast() {
        if (mVisualizationMode == VizMode.OFFLINE) {
            mContrast = Contrast.DARK;
        } else {
            int targetColor = 0;

            // With three colors the middle one, where the checkmark is centered, is tested. Any
            // other count above one falls back to DARK.
            if (mSupplyColors.length == 1) {
                targetColor = mSupplyColors[0];
            } else if (mSupplyColors.length == 3) {
                targetColor = mSupplyColors[1];
            } else {
                mContrast = Contrast.DARK;
                return;
            }

            // A dark fill gets the white checkmark and a light fill the black one.
            mContrast = GraphicUtils.isTheColorDarkEnough(targetColor) ? Contrast.LIGHT : Contrast.DARK;
        }
    }

    //// GRAPHICS

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after the progress layers so the checkmark sits on top.
        if (isSelected()) {
            getCheckmark().draw(canvas);
        }
    }

    public enum VizMode {
        ONLINE, OFFLINE
    }

    private enum Contrast {
        LIGHT, DARK
    }

}
