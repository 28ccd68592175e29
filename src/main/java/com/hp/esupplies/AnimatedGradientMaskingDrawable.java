/*
 * Paints a cyan, magenta and yellow horizontal gradient that scrolls without end, and can clip it
 * to the opaque pixels of a delegate drawable. The delegate is drawn first. The gradient is then
 * drawn with SRC_IN, so it keeps only the pixels where the delegate painted. Each draw schedules
 * another through invalidateSelf, so the animation runs for as long as the drawable is drawn.
 * State, visibility, bounds, configuration, colour filter and dither calls are passed on to the
 * delegate so it stays lined up with this drawable.
 */
package com.hp.esupplies;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationUtils;

public class AnimatedGradientMaskingDrawable extends Drawable {
    /**
     * One full scroll of the gradient takes this many milliseconds.
     */
    private static final long ANIM_PERIOD = 5000L;
    private Drawable mDelegateMask = null;
    private int[] mColorsRef = new int[4];
    private int GRADIENT_W;
    private LinearGradient mDrawable;
    private Paint mPaint;

    private AnimatedGradientMaskingDrawable() {
    }

    public AnimatedGradientMaskingDrawable(Resources res) {
        mColorsRef[0] = res.getColor(R.color.cyan);
        mColorsRef[1] = res.getColor(R.color.magenta);
        mColorsRef[2] = res.getColor(R.color.yellow);
        mColorsRef[3] = mColorsRef[0]; // first color is replicated at the end in order to have a continuous gradient

        // The gradient spans three screen widths (a 1080 px screen gives 3240 px), so the colour
        // bands shift slowly across the visible area.
        GRADIENT_W = res.getDisplayMetrics().widthPixels * 3;

        mDrawable = new LinearGradient(0, 0, GRADIENT_W, 0, mColorsRef, null, Shader.TileMode.REPEAT);
        mPaint = new Paint();
        mPaint.setShader(mDrawable);
    }

    public AnimatedGradientMaskingDrawable(Resources res, Drawable draw) {
        this(res);
        mDelegateMask = draw;
        // SRC_IN keeps gradient pixels only where the mask has already drawn, and it uses the
        // mask's alpha as the shape.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public AnimatedGradientMaskingDrawable(Resources res, int id) {
        this(res, res.getDrawable(id));
    }

    @Override
    public boolean setState(int[] stateSet) {
        super.setState(stateSet);
        if (mDelegateMask != null) {
            return mDelegateMask.setState(stateSet);
        }
        return false;
    }

    @Override
    public ConstantState getConstantState() {
        return new ConstantState() {
            @Override
            public Drawable newDrawable() {
                AnimatedGradientMaskingDrawable toret = new AnimatedGradientMaskingDrawable();
                toret.mColorsRef = mColorsRef;
                toret.GRADIENT_W = GRADIENT_W;
                toret.mDrawable = mDrawable;
                toret.mPaint = mPaint;
                toret.mDelegateMask = mDelegateMask;
                return toret;
            }

            @Override
            public int getChangingConfigurations() {
                return AnimatedGradientMaskingDrawable.this.getChangingConfigurations();
            }
        };
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        super.setVisible(visible, restart);
        if (mDelegateMask != null) {
            return mDelegateMask.setVisible(visible, restart);
        }
        return false;
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        if (mDelegateMask != null) {
            mDelegateMask.setBounds(bounds);
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (mDelegateMask != null) {
            mDelegateMask.setBounds(left, top, right, bottom);
        }
    }

    @Override
    public void setChangingConfigurations(int configs) {
        super.setChangingConfigurations(configs);
        if (mDelegateMask != null) {
            mDelegateMask.setChangingConfigurations(configs);
        }
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        super.setColorFilter(color, mode);
        if (mDelegateMask != null) {
            mDelegateMask.setColorFilter(color, mode);
        }
    }

    @Override
    public void setDither(boolean dither) {
        super.setDither(dither);
        if (mDelegateMask != null) {
            mDelegateMask.setDither(dither);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDelegateMask != null) {
            mDelegateMask.draw(canvas);
        }
        // With GRADIENT_W at 3240, 2500 ms into the period gives ratio 0.5 and offsetX 1620. The
        // rectangle is twice GRADIENT_W wide, so after shifting left by less than one gradient
        // width it still covers the view. REPEAT tiling plus the repeated first colour makes the
        // wrap at 5000 ms seamless.
        long timePassed = AnimationUtils.currentAnimationTimeMillis() % ANIM_PERIOD;
        float ratio = (timePassed / (float) ANIM_PERIOD);
        int offsetX = (int) (GRADIENT_W * ratio);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(-offsetX, 0);
        canvas.drawRect(0, 0, GRADIENT_W << 1, canvas.getHeight(), mPaint);
        canvas.restore();
        invalidateSelf(); // Assumption: we are going to keep animating forever!.
    }

    /**
     * Alpha and colour filters reach only the delegate; the gradient Paint keeps its own settings.
     */
    @Override
    public void setAlpha(int alpha) {
        if (mDelegateMask != null) {
            mDelegateMask.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (mDelegateMask != null) {
            mDelegateMask.setColorFilter(cf);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
