/*
 * Draws the launch logo animation in two timed phases. Phase one shrinks three gradient circles
 * from their full spread toward the centre over one second, gaining speed, with the white logo
 * bitmap drawn on top. When it ends, the animator is replaced by phase two, which grows the
 * circles back out over 750 ms behind a cut-out of the logo mask, together with an HP-coloured
 * circle, a white backdrop circle and fading-in title text. onAttachedToWindow builds and starts
 * the animators, and each update invalidates the view so onDraw reads the current animated value.
 * The end of phase two reports the logo's top offset to the listener.
 */
package com.hp.esupplies;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.dalmelia.util.TypeFaceProvider;
import com.hp.esupplies.util.UIUtils;

import java.util.concurrent.TimeUnit;

/**
 * View to animate the getting started logo.
 */
public class SplashScreenAnimatedView extends View {

    /**
     * Circle size and circle offsets, in dp.
     * <p/>
     * Y-diff is the vertical distance of the circles from the center.
     * X-diff is the horizontal distance of the two lower circles from the center.
     */
    private static final int CIRCLE_SIZE_DP = 385;
    /**
     * Vertical offset of the circles from the centre, in dp; scaled by the animated value each
     * frame.
     */
    private static final int Y_DIFF_DP = 186;
    private static final int X_DIFF_DP = 117;
    /**
     * Radius the gradients are built with; onDraw scales them by circleSize / 500, so each
     * gradient's edge matches the drawn circle.
     */
    private final float REF_CIRCLESIZE = 500;
    /**
     * Applied only to phase one; phase two keeps the animator's default interpolator.
     */
    private final Interpolator mInterpolator = new AccelerateInterpolator();
    private Paint maskPaint;
    private Paint mLogoPaint;
    /**
     * Radius of the white backdrop circle, used directly in pixels without a dp conversion.
     */
    private static final int ADDITIONAL_RADIAL_GRADIENT_RADIUS = 400;

    /**
     * Colors used for the radial gradient definition for different circles.
     */

    private static final int FIRST_COLOUR_1 = 0xfffff200;
    private static final int FIRST_COLOUR_2 = 0xfffff200;
    /**
     * The third stop repeats the hue with zero alpha, so the circle fades out toward its rim; the
     * other colour sets follow the same pattern.
     */
    private static final int FIRST_COLOUR_3 = 0xfff200;

    private static final int[] FIRST_COLOURS = new int[]{
            FIRST_COLOUR_1,
            FIRST_COLOUR_2,
            FIRST_COLOUR_3
    };

    private static final int SECOND_COLOUR_1 = 0xffec008c;
    private static final int SECOND_COLOUR_2 = 0xffec008c;
    private static final int SECOND_COLOUR_3 = 0xec008c;

    private static final int[] SECOND_COLOURS = new int[]{
            SECOND_COLOUR_1,
            SECOND_COLOUR_2,
            SECOND_COLOUR_3
    };

    private static final int THIRD_COLOUR_1 = 0xff00c0ff;
    private static final int THIRD_COLOUR_2 = 0xff00c0ff;
    private static final int THIRD_COLOUR_3 = 0xc0ff;

    private static final int[] THIRD_COLOURS = new int[]{
            THIRD_COLOUR_1,
            THIRD_COLOUR_2,
            THIRD_COLOUR_3
    };

    private static final int HP_COLOUR_1 = 0xff0096d6;
    private static final int HP_COLOUR_2 = 0xff0096d6;
    private static final int HP_COLOUR_3 = 0x96d6;

    private static final int[] HP_COLOURS = new int[]{
            HP_COLOUR_1,
            HP_COLOUR_2,
            HP_COLOUR_3
    };

    private static final int TEXT_COLOUR = 0xff0096d6;

    private Paint mPaint;

    /**
     * Stops shared by every gradient: solid colour from the centre to 20% of the radius, then a
     * fade to the transparent third colour at the edge.
     */
    private static final float[] COLOUR_DISTRIPUTION = new float[]{
            0,
            0.2f,
            1f
    };
    private static
    final String SURE_SUPPLY_TEXT = "SureSupply";
    private Paint mTextPaint;

    /**
     * Distance from the logo's bottom edge to the title baseline, computed in init.
     */
    private float mTextMargin;
    /**
     * One second expressed in milliseconds, that is 1000.
     */
    private static final long ANIM_DURATION = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    /**
     * Three quarters of the first phase: 1000 * .75 = 750 ms.
     */
    private static
    final long SECOND_ANIM_DURATION = (int) (ANIM_DURATION * .75);
    /**
     * Gradients centred at the origin with the reference radius; they are built once and rescaled
     * each frame through their local matrix.
     */
    private final RadialGradient HP_CIRCLE_RADIAL_GRADIENT;
    private final RadialGradient THIRD_RADIAL_GRADIENT;
    private final RadialGradient SECOND_RADIAL_GRADIENT;
    private final RadialGradient FIRST_RADIAL_GRADIENT;
    /**
     * Not final because it depends on the view centre, so onSizeChanged rebuilds it.
     */
    private RadialGradient ADDITIONAL_RADIAL_GRADIENT;
    /**
     * Pixel values of the dp constants, set in init.
     */
    private int mCircleSize, mYDiff, mXDiff;
    /**
     * Shared scale applied to all gradient shaders; onDraw resets it with setScale each frame.
     */
    private final Matrix SCALE_MATRIX = new Matrix();
    /**
     * False during phase one and true once phase two starts; it selects the drawing branch in
     * onDraw and the cleanup in onDetachedFromWindow.
     */
    private boolean isExpanding = false;
    /**
     * Top edge of the logo mask in pixels; -1 until the first size change.
     */
    private int mTopSpacingPixels = -1;
    private int mCenterX = 0;
    private int mCenterY = 0;

    private Bitmap mWhiteLogo;
    private Bitmap mWhiteLogoMask;

    /**
     * Animator of the current phase; it is replaced at the end of phase one and nulled on detach.
     * onDraw reads its value, so drawing needs the view to be attached.
     */
    private ValueAnimator mSizeAnimation;

    public SplashScreenAnimatedView(Context context) {
        super(context);

        // All four gradients share the same stops and radius and differ only in their colour set.
        HP_CIRCLE_RADIAL_GRADIENT = new RadialGradient(0, 0, REF_CIRCLESIZE, HP_COLOURS, COLOUR_DISTRIPUTION, Shader.TileMode.CLAMP);
        THIRD_RADIAL_GRADIENT = new RadialGradient(0, 0, REF_CIRCLESIZE, THIRD_COLOURS, COLOUR_DISTRIPUTION, Shader.TileMode.CLAMP);
        SECOND_RADIAL_GRADIENT = new RadialGradient(0, 0, REF_CIRCLESIZE, SECOND_COLOURS, COLOUR_DISTRIPUTION, Shader.TileMode.CLAMP);
        FIRST_RADIAL_GRADIENT = new RadialGradient(0, 0, REF_CIRCLESIZE, FIRST_COLOURS, COLOUR_DISTRIPUTION, Shader.TileMode.CLAMP);

        init(context);
    }

    /**
     * Draw a circle of the given size centred at (x, y).
     */
    private static void drawCircleAt(Canvas c, float x, float y, float circleSize, Paint withPaint) {
        // Translating moves the origin to the circle centre, so the origin-centred gradient lines
        // up with the circle; restore undoes the translation for later draws.
        c.save(Canvas.MATRIX_SAVE_FLAG);
        c.translate(x, y);
        c.drawCircle(0, 0, circleSize, withPaint);
        c.restore();
    }

    private void init(Context context) {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(TEXT_COLOUR);
        mTextPaint.setTextSize(getResources().getDimension(R.dimen.logo_title_font_size));
        Typeface tf = TypeFaceProvider.getTypeFace(context, "HPSimplified_Rg");
        mTextPaint.setTypeface(tf);

        mLogoPaint = new Paint();

        final Resources resources = context.getResources();
        final Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // FontMetrics.top is negative, being above the baseline, so subtracting it adds the text's
        // top extent: the baseline lands that extent plus the spacing dimension plus one pixel
        // below the logo.
        mTextMargin = resources.getDimension(R.dimen.logo_title_spacing) - metrics.top + 1;

        // Converted once; onDraw multiplies these by the animated value.
        mCircleSize = (int) UIUtils.convertDpToPixel(CIRCLE_SIZE_DP, context);
        mYDiff = (int) UIUtils.convertDpToPixel(Y_DIFF_DP, context);
        mXDiff = (int) UIUtils.convertDpToPixel(X_DIFF_DP, context);

        mWhiteLogo = BitmapFactory.decodeResource(getResources(), R.drawable.hp_logo_white);
        mWhiteLogoMask = BitmapFactory.decodeResource(getResources(), R.drawable.hp_logo_white_mask);

        //Paint that clears the area where the logo mask is drawn.
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2;
        mCenterY = h / 2;
        // Example: a height of 1920 gives a centre of 960, so a 200 px mask starts at 960 - 100 =
        // 860. This value is reported to the listener at the end.
        mTopSpacingPixels = mCenterY - mWhiteLogoMask.getHeight() / 2;

        // Start and end colours are both white, so this shader fills solid white; it needs the
        // centre, which is only known here.
        ADDITIONAL_RADIAL_GRADIENT = new RadialGradient(mCenterX, mCenterY, ADDITIONAL_RADIAL_GRADIENT_RADIUS,
                                                        Color.WHITE, Color.WHITE,
                                                        Shader.TileMode.CLAMP);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired size is 0, so the view takes the parent's size when the spec is exact and
        // asks for 0 under AT_MOST.
        final int w = resolveSizeAndState(0, widthMeasureSpec, 1);
        final int h = resolveSizeAndState(0, heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }

    /**
     * Draws the three coloured circles around the logo; while expanding, also the
     * HP circle, the white centre and the title text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Phase one runs this value from 1 to 0, and phase two from 0 to 1.
        final float animatedValue = (Float) mSizeAnimation.getAnimatedValue();

        // Example: at 0.5 the circles are half of mCircleSize and sit half as far from the centre.
        int circleSize = (int) (mCircleSize * animatedValue);
        //Keep the circle size positive.
        if (circleSize <= 0) {
            circleSize = 1;
        }
        // Maps the 500 px reference gradient onto the current radius; for example, a 385 px circle
        // gives a scale of 0.77.
        float scale = circleSize / REF_CIRCLESIZE;
        SCALE_MATRIX.setScale(scale, scale);

        final int yDiff = (int) (mYDiff * animatedValue);
        final int xDiff = (int) (mXDiff * animatedValue);

        final int screenCenterX = mCenterX;
        final int screenCenterY = mCenterY;

        // The first circle sits lower right, the second lower left, and the third above the
        // centre.
        final int firstX = screenCenterX + xDiff;
        final int firstY = screenCenterY + yDiff;

        final int secondX = screenCenterX - xDiff;
        final int secondY = screenCenterY + yDiff;

        final int thirdX = screenCenterX;
        final int thirdY = screenCenterY - yDiff;

        if (isExpanding) {
            //First mask the logo that is drawn by the circles.
            canvas.drawBitmap(mWhiteLogoMask, screenCenterX - mWhiteLogoMask.getWidth() / 2, mTopSpacingPixels, maskPaint);

            // From here on mPaint keeps DST_OVER, so each later shape, including the intermediate
            // circles and the white circle, is composited beneath what is already drawn. The HP
            // circle ends up on top and the white circle at the back.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            HP_CIRCLE_RADIAL_GRADIENT.setLocalMatrix(SCALE_MATRIX);
            mPaint.setShader(HP_CIRCLE_RADIAL_GRADIENT);
            drawCircleAt(canvas, screenCenterX, screenCenterY, circleSize, mPaint);

            drawIntermediateCircle(firstX, firstY, secondX, secondY, thirdX, thirdY, circleSize, canvas);

            mPaint.setShader(ADDITIONAL_RADIAL_GRADIENT);
            canvas.drawCircle(screenCenterX, screenCenterY, ADDITIONAL_RADIAL_GRADIENT_RADIUS, mPaint);


            // The title fades in with the phase: alpha 0 at the start, 127 at 0.5 and 255 at the
            // end.
            mTextPaint.setAlpha((int) (animatedValue * 255));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            // Centred one pixel left of the view centre, with its baseline mTextMargin below the
            // mask's bottom edge.
            canvas.drawText(SURE_SUPPLY_TEXT, screenCenterX - 1, screenCenterY + mWhiteLogoMask.getHeight() / 2 + mTextMargin, mTextPaint);

        } else {
            drawIntermediateCircle(firstX, firstY, secondX, secondY, thirdX, thirdY, circleSize, canvas);

            // In phase one the white logo is drawn last, on top of the circles, centred on the
            // view.
            canvas.drawBitmap(mWhiteLogo, screenCenterX - mWhiteLogo.getWidth() / 2, screenCenterY - mWhiteLogo.getHeight() / 2, mLogoPaint);
        }
    }

    /**
     * Draws the third, second and first circles in that order at the current scale with the shared
     * mPaint, so whatever transfer mode mPaint holds applies to all three.
     */
    private void drawIntermediateCircle(int firstX, int firstY, int secondX, int secondY, int thirdX, int thirdY, int circleSize, Canvas canvas) {
        THIRD_RADIAL_GRADIENT.setLocalMatrix(SCALE_MATRIX);
        SECOND_RADIAL_GRADIENT.setLocalMatrix(SCALE_MATRIX);
        FIRST_RADIAL_GRADIENT.setLocalMatrix(SCALE_MATRIX);

        mPaint.setShader(THIRD_RADIAL_GRADIENT);
        drawCircleAt(canvas, thirdX, thirdY, circleSize, mPaint);

        mPaint.setShader(SECOND_RADIAL_GRADIENT);
        drawCircleAt(canvas, secondX, secondY, circleSize, mPaint);

        mPaint.setShader(FIRST_RADIAL_GRADIENT);
        drawCircleAt(canvas, firstX, firstY, circleSize, mPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Phase one runs from 1 to 0 over ANIM_DURATION with acceleration, and each update redraws
        // the view.
        mSizeAnimation = ValueAnimator.ofFloat(1f, 0f);
        mSizeAnimation.setDuration(ANIM_DURATION);
        mSizeAnimation.setInterpolator(mInterpolator);
        mSizeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                invalidate();
            }
        });
        mSizeAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                //Set-up the second part of anim: expanding the title.
                isExpanding = true;
                // Removes the old animator's redraw listener before the field is replaced by the
                // phase two animator. isExpanding is set first, so the next frame already takes
                // the expanding branch.
                mSizeAnimation.removeAllUpdateListeners();
                mSizeAnimation = ValueAnimator.ofFloat(0f, 1f);
                mSizeAnimation.setDuration(SECOND_ANIM_DURATION);
                mSizeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        invalidate();
                    }
                });
                mSizeAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener may be null, for example after the activity cleared it.
                        if (listener != null) {
                            listener.onSplashAnimationCompleted(mTopSpacingPixels);
                        }
                    }
                });
                mSizeAnimation.start();
            }
        });
        mSizeAnimation.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isExpanding) {
            // Ending phase one must not chain into phase two once the view is detached.
            mSizeAnimation.removeAllListeners();
        }
        // Ending phase two fires its end listener, so a detach during phase two still reports
        // completion to any listener that is set.
        mSizeAnimation.end();
        // The field is cleared so the detached view holds no animator.
        mSizeAnimation = null;
        super.onDetachedFromWindow();
    }

    private SplashCompletedListener listener;

    /**
     * Passing null stops the completion callback.
     */
    public void setListener(SplashCompletedListener listener) {
        this.listener = listener;
    }

    /**
     * A listener that gets activated when the animation is complete.
     */
    public interface SplashCompletedListener {

        /**
         * The splash screen animation is complete.
         *
         * @param topSpacingPixels top spacing of the logo, in pixels
         */
        void onSplashAnimationCompleted(final int topSpacingPixels);
    }

}
