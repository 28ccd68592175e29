package com.dalmelia.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 
 * ImageView with the ability to display a "badge" value over the image. 
 * Useful for things like "3 unread messages"
 * 
 */
public class BadgeImage extends ImageView
{
    
    /**
     * Every constructor calls init() after super, so the paint and colours exist before the first
     * onDraw().
     */
    public BadgeImage(Context context)
    {
        super(context);
        init();
    }

    public BadgeImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BadgeImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * The badge is drawn only when this is greater than zero. Zero or a negative value hides it.
     */
    private int mSelected = 0;
    private Paint mTextPaint;
    /**
     * Both sizes are in dp here and are converted to pixels in init().
     */
    private int mBadgeOffset = 14;//distance from right of view to right of text.
    private int mTextSize = 12;
    
    private ColorStateList mBadgeTextColor;
    
    /**
     * Set the number to display in this badge, and then redraw, if necessary. 
     * @param aSelected
     */
    public void setBadgeValue(int aSelected)
    {
        // Skips the redraw when the value is unchanged. postInvalidate() lets this be called from
        // a non-UI thread.
        if (aSelected != mSelected)
        {
            mSelected = aSelected;
            postInvalidate();
        }
    }
    
    /**
     * Overridden so we can redraw the view when the pressed state changes. 
     */
    @Override
    public void setPressed(boolean aPressed)
    {
        // Must be compared before super.setPressed(), because afterwards isPressed() already
        // returns the new value.
        boolean needRedraw = (aPressed != isPressed());
        
        super.setPressed(aPressed);
        
        if (needRedraw)
            invalidate();
    }
    
    /**
     * Create the paint and layout stuff. 
     * 
     */
    private final void init()
    {
        
        
        // The first matching state set wins. The empty set matches every state, so it must stay
        // last or it hides the others.
        mBadgeTextColor = new ColorStateList(
            new int[][]
            {
                new int[]{android.R.attr.state_activated},
                new int[]{android.R.attr.state_pressed},
                new int[0]
            },
            new int[]
            {
                 0xffffffff, 
                 0xffffffff,
                 0xffff00a2, //the default color, if no states match. 
            } 
        );
        
        Resources res = getResources();
        float px = res.getDisplayMetrics().density; 
        
        
        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        
        
        // An int compound assignment with a float truncates. At density 1.5, 12 becomes 18. At
        // density 1.33, it is 15.96, which becomes 15.
        mTextSize *= px;
        mTextPaint.setTextSize(mTextSize);
        mBadgeOffset *= px;
    }
    
    
    /**
     * Just draw the text on Top of the image. This assumes the special value laying out and
     * measuring is done by the ImageView itself. 
     */
    @Override
    protected void onDraw(Canvas aCanvas)
    {
        super.onDraw(aCanvas);
        
        if (mSelected > 0)
        {
            //make the paint color right, per our state. 
            int[] states = getDrawableState();
            // This fallback is reached only if no state set matches, which the trailing empty set
            // prevents.
            int color = mBadgeTextColor.getColorForState(states, 0xffffff00);
            // With left alignment, x is the left edge of the text at width minus offset, and y is
            // the baseline at offset. Extra digits therefore grow towards the right edge.
            mTextPaint.setColor(color);
            
            //draw the damn text. 
            aCanvas.drawText(Integer.toString(mSelected), getWidth() - mBadgeOffset, mBadgeOffset, mTextPaint);
        }
    }

}
