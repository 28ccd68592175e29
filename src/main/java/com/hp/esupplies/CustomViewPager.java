/*
 * A ViewPager whose paging can be switched off for the current gesture. While paging is off, touch
 * events are consumed without moving pages and are not intercepted from child views. Lifting the
 * finger cancels the gesture and turns paging back on.
 */
package com.hp.esupplies;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager
{
    private boolean isPagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.isPagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // While paging is off, every event is consumed except ACTION_UP. That event is turned into
        // ACTION_CANCEL before being passed on, so the pager drops any drag it had started, and
        // paging is re-enabled. Turning paging off therefore lasts one gesture.
        if (!this.isPagingEnabled)
        {
            switch (ev.getAction())
            {
            case MotionEvent.ACTION_UP:
                ev.setAction(MotionEvent.ACTION_CANCEL) ;
                this.setPagingEnabled(true);
                return super.onTouchEvent(ev) ;
            }

            return true;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (this.isPagingEnabled)
        {
            return super.onInterceptTouchEvent(ev);
        }

        // Returning false leaves the gesture to the child views.
        return false;
    }

    public void setPagingEnabled(boolean enabled)
    {
        this.isPagingEnabled = enabled;
    }
}
