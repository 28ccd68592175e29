/*
 * Draws a plus over the first page dot when the flag is on. It tracks the pager and the selected
 * page itself by overriding setViewPager and onPageSelected, which onDraw needs. onDraw lets the
 * base class draw the dots first, then recomputes the first dot's centre and strokes two crossing
 * lines there. With the flag off, or with no pager, adapter or pages, drawing is left entirely to
 * the base class.
 */
package com.hp.esupplies;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * The dots under the printers pager. With setFirstPositionAsPlus(true) the first page (the one
 * that adds a printer) shows a "+" instead of a dot.
 */
public class HPPageIndicator extends CirclePageIndicator {

    private boolean mFirstPositionAsPlus = false;
    private ViewPager mPager;
    private int mSelected = 0;
    private final Paint mPlusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HPPageIndicator(Context context) {
        this(context, null);
    }

    public HPPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPlusPaint.setStyle(Paint.Style.STROKE);
    }

    public void setFirstPositionAsPlus(boolean firstPositionAsPlus) {
        mFirstPositionAsPlus = firstPositionAsPlus;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        super.setViewPager(view);
        mPager = view;
        // Takes the current page at once, so the plus has the right colour before any selection
        // event.
        mSelected = view.getCurrentItem();
    }

    @Override
    public void onPageSelected(int position) {
        mSelected = position;
        super.onPageSelected(position);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mFirstPositionAsPlus || mPager == null || mPager.getAdapter() == null
                || mPager.getAdapter().getCount() == 0) {
            super.onDraw(canvas);
            return;
        }
        // The first dot's centre, computed as CirclePageIndicator places it.
        final int count = mPager.getAdapter().getCount();
        final float radius = getRadius();
        final boolean horizontal = getOrientation() == LinearLayout.HORIZONTAL;
        final int longSize = horizontal ? getWidth() : getHeight();
        final int longPaddingBefore = horizontal ? getPaddingLeft() : getPaddingTop();
        final int longPaddingAfter = horizontal ? getPaddingRight() : getPaddingBottom();
        final int shortPaddingBefore = horizontal ? getPaddingTop() : getPaddingLeft();
        float longOffset = longPaddingBefore + radius;
        final float shortOffset = shortPaddingBefore + radius;
        if (isCentered()) {
            // The dots are spaced three radii apart. Example: a width of 200 with no padding, a
            // radius of 4 and 3 pages gives 4 + 100 - 18 = 86.
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * radius * 3) / 2.0f);
        }
        final float cx = horizontal ? longOffset : shortOffset;
        final float cy = horizontal ? shortOffset : longOffset;

        super.onDraw(canvas);

        // The plus, in the fill colour while the first page is selected, is drawn over the dot.
        mPlusPaint.setColor(mSelected == 0 ? getFillColor() : getStrokeColor());
        // Half the radius, at least one pixel: a radius of 4 gives a stroke of 2.
        mPlusPaint.setStrokeWidth(Math.max(1f, radius / 2));
        // Arms of 1.5 radii reach half a radius past the dot's edge.
        final float arm = radius * 1.5f;
        canvas.drawLine(cx - arm, cy, cx + arm, cy, mPlusPaint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, mPlusPaint);
    }
}
