/*
 * Caps a FrameLayout's measured size to the configured bounds, then trims one side so that width
 * over height matches the ratio of the bounds. Each spec keeps its original mode before
 * FrameLayout measures the children.
 */
package com.dalmelia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.hp.esupplies.R;

public class BoundedFrameLayout extends FrameLayout {
	
	private final int mBoundedWidth;
	private final int mBoundedHeight;
	private final float mRatio;
	
	public BoundedFrameLayout(Context c) {
		super(c);
		// Without attributes both bounds are 0, so no cap applies, but the ratio of 1 still makes
		// onMeasure square the size.
		mBoundedWidth= mBoundedHeight= 0;
		mRatio= 1f;
	}

	public BoundedFrameLayout(Context c, AttributeSet attrs) {
		super(c,attrs);
		TypedArray a= getContext().obtainStyledAttributes(attrs,R.styleable.BoundedView);
		mBoundedWidth= a.getDimensionPixelSize(0,0);
		mBoundedHeight= a.getDimensionPixelSize(1,0);
		// Without both bounds there is no ratio to keep; NaN makes onMeasure skip the adjustment.
		mRatio= (mBoundedWidth>0&&mBoundedHeight>0) ? ((float) mBoundedWidth)/mBoundedHeight : Float.NaN;
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		int wvalue= View.MeasureSpec.getSize(widthMeasureSpec);
		if(mBoundedWidth>0&&mBoundedWidth<wvalue) {
			wvalue= mBoundedWidth;
		}
		int hvalue= View.MeasureSpec.getSize(heightMeasureSpec);
		if(mBoundedHeight>0&&mBoundedHeight<hvalue) {
			hvalue= mBoundedHeight;
		}
		// Example: bounds of 200 by 100 give ratio 2; a 150 by 400 spec caps to 150 by 100, and
		// since ratio 1.5 is below 2 the height becomes 150/2 = 75.
		float currRatio= ((float) wvalue)/hvalue;
		if(currRatio>mRatio) {
			wvalue= (int) (mRatio*hvalue);
		}
		else if(currRatio<mRatio) {
			hvalue= (int) (wvalue/mRatio);
		}
		int mode= View.MeasureSpec.getMode(widthMeasureSpec);
		widthMeasureSpec= View.MeasureSpec.makeMeasureSpec(wvalue,mode);
		mode= View.MeasureSpec.getMode(heightMeasureSpec);
		heightMeasureSpec= View.MeasureSpec.makeMeasureSpec(hvalue,mode);
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
	
}
