/*
 * Draws a tutorial overlay: a translucent blue sheet over the display with circular holes cut
 * through it. The holes move and resize across six tutorial steps as the caller reports scroll
 * progress through setTransitionState. Reference positions and sizes are converted from dp in the
 * constructor, then scaled once to the measured view size by a global layout listener. In express
 * mode (an enrolled user with the express in-app experience) step 3 uses its own hole and every
 * step draws a single circle; otherwise steps 2 and 3 fan five circles out and back in.
 */
package com.hp.esupplies;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.dalmelia.util.GraphicUtils;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.InAppExp;

public class ClipperCanvas extends View {
    private int mPosition;
    private float mPositionOffset;
    private final int mDisplayWidth;
    private final int mDisplayHeight;
    private final Paint mTouch;
    private final Paint mTransparentPaint;
    private boolean mIsExpress = false;
    private int REF_W;
    private int REF_H;
    /**
     * These arrays and the two offsets are static and shared by every instance. Each new instance
     * refills them in dp, and its layout listener then scales them. Indices are tutorial steps 0
     * to 5.
     */
    private static final int[] CIRCLE_POSITIONS_Y = new int[6];
    private static final int[] CIRCLE_SIZE = new int[6];
    private static int SMALL_CIRCLE_X_OFFSET;
    private static int SMALL_CIRCLE_CENTER_SEPARATION;

    public ClipperCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A software layer gives the view its own bitmap, in which the CLEAR paint erases to
        // transparency and shows what lies beneath.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        Resources r = context.getResources();
        REF_W = (int) r.getDimension(R.dimen.tutorial_ref_width);
        REF_H = (int) r.getDimension(R.dimen.tutorial_ref_height);

        CIRCLE_POSITIONS_Y[0] = (int) GraphicUtils.convertDpToPixel(230, r);
        CIRCLE_POSITIONS_Y[1] = (int) GraphicUtils.convertDpToPixel(295, r);
        CIRCLE_POSITIONS_Y[2] = (int) GraphicUtils.convertDpToPixel(469, r);
        CIRCLE_POSITIONS_Y[3] = (int) GraphicUtils.convertDpToPixel(139, r);
        CIRCLE_POSITIONS_Y[4] = (int) GraphicUtils.convertDpToPixel(351, r);
        CIRCLE_POSITIONS_Y[5] = (int) GraphicUtils.convertDpToPixel(181, r);

        CIRCLE_SIZE[0] = (int) GraphicUtils.convertDpToPixel(92, r);
        CIRCLE_SIZE[1] = (int) GraphicUtils.convertDpToPixel(38, r);
        CIRCLE_SIZE[2] = (int) GraphicUtils.convertDpToPixel(135, r);
        CIRCLE_SIZE[3] = (int) GraphicUtils.convertDpToPixel(22, r);
        CIRCLE_SIZE[4] = (int) GraphicUtils.convertDpToPixel(105, r);
        CIRCLE_SIZE[5] = (int) GraphicUtils.convertDpToPixel(123, r);

        SMALL_CIRCLE_X_OFFSET = (int) GraphicUtils.convertDpToPixel(0, r);
        SMALL_CIRCLE_CENTER_SEPARATION = (int) GraphicUtils.convertDpToPixel(52, r);

        WindowManager mWinMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mWinMgr.getDefaultDisplay().getMetrics(metrics);
        mDisplayWidth = metrics.widthPixels;
        mDisplayHeight = metrics.heightPixels;

        mTouch = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTouch.setAlpha(0);
        mTouch.setColor(Color.TRANSPARENT);
        // CLEAR wipes destination pixels whatever the paint colour, so each circle drawn with this
        // paint becomes a hole.
        mTouch.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mTransparentPaint = new Paint();
        int color = getResources().getColor(R.color.mellow_blue);
        mTransparentPaint.setColor(color);
        // An alpha of 225 out of 255 leaves the blue sheet slightly see-through.
        mTransparentPaint.setAlpha(225);
        mTransparentPaint.setStyle(Paint.Style.FILL);

        getViewTreeObserver().addOnGlobalLayoutListener(posCalculator);

        final User user = AppServices.i().getUserService().get();
        mIsExpress = user!=null && (user.isEnrolledWithExpressLite()) && (AppServices.i().getLocalPreferenceManager().getInAppExp() == InAppExp.EXPRESS);
    }

    private int getYPositionFor(int step) {
        Resources r = getResources();
        // The express step 3 value is converted from dp on every call and skips the layout scaling
        // applied to the arrays.
        return mIsExpress && step == 3 ? (int) GraphicUtils.convertDpToPixel(110, r) :CIRCLE_POSITIONS_Y[step];
    }

    private int getSizeFor(int step) {
        Resources r = getResources();
        return mIsExpress && step == 3 ? (int) GraphicUtils.convertDpToPixel(90, r) : CIRCLE_SIZE[step];

    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = canvas.getWidth();
        final int circleX = width / 2;

        // Y and size move linearly from the current step toward the next by mPositionOffset. For
        // example, step 0 at offset 0.5 with Y values of 460 and 590 px gives 460 + 65 = 525. The
        // last step has no next entry, so its hole stays put. mPosition must be 0 to 5, or the
        // array lookups throw.
        int circleYleftPage = getYPositionFor(mPosition);
        int circleYrightPage = getYPositionFor(mPosition);
        if ((mPosition + 1) < CIRCLE_POSITIONS_Y.length) {
            circleYrightPage = getYPositionFor(mPosition + 1);
        }
        int fullDelta = circleYrightPage - circleYleftPage;
        int currentDelta = (int) (fullDelta * mPositionOffset);
        final int circleY = circleYleftPage + currentDelta;

        int circleSizeleftPage = getSizeFor(mPosition);
        int circleSizerightPage = getSizeFor(mPosition);
        if ((mPosition + 1) < CIRCLE_SIZE.length) {
            circleSizerightPage = getSizeFor(mPosition + 1);
        }
        currentDelta = (int) ((circleSizerightPage - circleSizeleftPage) * mPositionOffset);
        final int circleSize = circleSizeleftPage + currentDelta;

        // The sheet is sized to the whole display rather than to the view. It is drawn before the
        // holes so they cut through it.
        canvas.drawRect(0, 0, mDisplayWidth, mDisplayHeight, mTransparentPaint);

        if (mIsExpress) {
            canvas.drawCircle(circleX, circleY, circleSize, mTouch);
        } else {
            int xOffsetForThisCircle, i;
            // Five circles at i = -2 to 2 spread apart by SMALL_CIRCLE_CENTER_SEPARATION times the
            // offset. With 104 px separation and offset 0.5, the outer centres sit 104 px left and
            // right of the middle; at offset 0 they all coincide.
            if (mPosition == 2) {
                // TODO: put this thing inside a canvas and draw 5 circles. THen paint the canvas with a mask of an arc style to make it circular
                for (i = -2; i <= 2; i++) {
                    xOffsetForThisCircle = (int) (SMALL_CIRCLE_CENTER_SEPARATION * i * mPositionOffset + mPositionOffset * SMALL_CIRCLE_X_OFFSET);
                    canvas.drawCircle(circleX + xOffsetForThisCircle, circleY, circleSize, mTouch);
                }
            } else if (mPosition == 3) {
                // The mirror of step 2: fully spread at offset 0 and merged at offset 1, so the
                // fan closes while moving on to step 4.
                for (i = -2; i <= 2; i++) {
                    xOffsetForThisCircle = (int) (SMALL_CIRCLE_CENTER_SEPARATION * i * (1 - mPositionOffset) + (1 - mPositionOffset) * SMALL_CIRCLE_X_OFFSET);
                    canvas.drawCircle(circleX + xOffsetForThisCircle, circleY, circleSize, mTouch);
                }
            } else {
                canvas.drawCircle(circleX, circleY, circleSize, mTouch);
            }
        }
    }

    // Scales the reference circle positions and sizes to the measured view size, once.
    private ViewTreeObserver.OnGlobalLayoutListener posCalculator = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            final Resources r = getResources();
            if (Build.VERSION.SDK_INT < 16) {
                // The listener removes itself first so the scaling runs only once; the older
                // method name is used below API 16.
                getViewTreeObserver().removeGlobalOnLayoutListener(posCalculator);
            } else {
                getViewTreeObserver().removeOnGlobalLayoutListener(posCalculator);
            }
            int height = getMeasuredHeight();
            // Y positions scale by height, while sizes and horizontal offsets scale by width. For
            // example, REF_H of 600 px and a measured height of 900 give ratioY 1.5, which turns
            // 460 into 690. The compound assignment truncates the result back to an int.
            float ratioY = (float) height / REF_H;

            for (int i = 0; i < CIRCLE_POSITIONS_Y.length; i++) {
                CIRCLE_POSITIONS_Y[i] *= ratioY;
            }

            int width = getMeasuredWidth();
            float ratioX = (float) width / REF_W;

            for (int i = 0; i < CIRCLE_SIZE.length; i++) {
                CIRCLE_SIZE[i] *= ratioX;
            }
            SMALL_CIRCLE_X_OFFSET *= ratioX;
            SMALL_CIRCLE_CENTER_SEPARATION *= ratioX;
        }
    };

    /**
     * position is the step index and positionOffset is the 0 to 1 fraction toward the next step;
     * the view redraws only when either one changes.
     */
    public void setTransitionState(int position, float positionOffset) {
        boolean changed = false;
        if (mPosition != position) {
            mPosition = position;
            changed = true;
        }
        if (mPositionOffset != positionOffset) {
            mPositionOffset = positionOffset;
            changed = true;
        }
        if (changed) {
            invalidate();
        }
    }
}
