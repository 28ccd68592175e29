/*
 * Passes every ViewPager page event to whichever listener is currently set and drops events while
 * it is null. changeTarget swaps the listener, which affects only events that arrive afterwards.
 */
package com.dalmelia.util;

import android.support.v4.view.ViewPager;

/**
 * Forwards page change events to a replaceable delegate listener.
 * 
 */
public abstract class DelegatePageChangeListener implements ViewPager.OnPageChangeListener {
	
	private ViewPager.OnPageChangeListener mTarget;
	
	public DelegatePageChangeListener(ViewPager.OnPageChangeListener target) {
		mTarget= target;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if(mTarget != null) {
			mTarget.onPageScrolled(position,positionOffset,positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if(mTarget != null) {
			mTarget.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if(mTarget != null) {
			mTarget.onPageScrollStateChanged(state);
		}
	}

	/**
	 * Accepts null, which silences forwarding until a new target is set.
	 */
	public void changeTarget(ViewPager.OnPageChangeListener newTarget) {
		mTarget= newTarget;
	}

}
