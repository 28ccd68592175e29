/*
 * Keeps a map from page index to page view, found by tag, and rebuilds it whenever views are added
 * or removed or the current item changes. Scroll callbacks use this map to slide the first two
 * pages by the overlap margin and to blend page alpha between 1 and 0.5. Selection callbacks focus
 * the current PrinterPageView and unfocus its neighbours. An inner listener always receives
 * page-change events, while any outside listener is chained behind it. Every touch event is also
 * copied, shifted into the delegate's coordinates and dispatched to the delegate before the pager
 * handles the original event.
 */
package com.hp.esupplies.util;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.dalmelia.util.DelegatePageChangeListener;
import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.printers.PrinterPageView;

/**
 * ViewPager whose pages overlap by a margin and fade out when not current.
 * Touch events are also forwarded to a delegate view; once a move exceeds the
 * touch slop, the delegate receives a cancel instead.
 */
public class GalleryViewPager2 extends ViewPager {

    /**
     * Page views must carry these tags: page 0 uses "FIRST" and page i uses "PAGE" + i, such as
     * "PAGE2".
     */
    public static final String TAG_FIRST = "FIRST";
    public static final String TAG_PAGEPREFIX = "PAGE";

    /**
     * Index-to-view map rebuilt by updateViewReferences. Pages that are not currently attached are
     * absent from it.
     */
    private final SparseArray<View> mViews = new SparseArray<>(3);
    private View mDelegate = null;

    private float mInterceptedDownX;
    private float mInterceptedDownY;
    private float mTouchSlop;

    /**
     * Becomes true once a gesture moves past the slop. It then stays true until the next DOWN or
     * UP, so every later move is sent to the delegate as a cancel.
     */
    private boolean mCanceled = false;

    private float mMarginOverlap = 0;

    /**
     * This class always receives onPageSelected through this wrapper, and setOnPageChangeListener
     * only changes the target that the wrapper forwards to.
     */
    private DelegatePageChangeListener
        mDelegatePageChangeListener =
        new DelegatePageChangeListener(null) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                GalleryViewPager2.this.onPageSelected(position);
            }
        };

    public GalleryViewPager2(Context context) {
        super(context);
        init();
    }

    public GalleryViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private final void init() {
        // Keeps up to two pages on each side attached, so neighbours exist for the alpha and
        // translation updates.
        setOffscreenPageLimit(2);
        final ViewConfiguration
            configuration =
            ViewConfiguration.get(getContext());
        mTouchSlop =
            ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        // Calls super because this class's override only retargets the wrapper and would never
        // install it.
        super.setOnPageChangeListener(mDelegatePageChangeListener);
        mMarginOverlap = getResources()
            .getDimension(R.dimen.printers_pager_margin_overlap);
        setPageMargin((int) mMarginOverlap);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mDelegatePageChangeListener.changeTarget(listener);
    }

    /**
     * Uses the sum of x and y distances: a down at (10,10) followed by a move to (16,14) travels
     * 6+4=10, which is then compared with the slop.
     */
    private boolean isScrollEnoughToConsiderCancel(MotionEvent ev) {
        final float
            traveledDistance =
            Math.abs(mInterceptedDownX - ev.getX()) + Math
                .abs(mInterceptedDownY - ev.getY());
        return traveledDistance > mTouchSlop ;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDelegate != null) {
            // The mask strips the pointer-index bits, so multi-touch variants compare equal to the
            // base actions.
            final int action = ev.getAction() & MotionEvent.ACTION_MASK;
            // Changing the action and offset on a copy leaves the original event untouched for
            // super.dispatchTouchEvent.
            final MotionEvent me = MotionEvent.obtain(ev);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mCanceled = false;
                    mInterceptedDownX = ev.getX();
                    mInterceptedDownY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mCanceled) {
                        mCanceled = isScrollEnoughToConsiderCancel(me);
                    }
                    if (mCanceled) {
                        me.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mCanceled = false;
                    break;
                default:
                    break;
            }
            // Subtracts the delegate's position so the coordinates are relative to the delegate
            // rather than to this pager.
            me.offsetLocation(-mDelegate.getX(),
                              -mDelegate.getY());
            mDelegate.dispatchTouchEvent(me);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Matches the end state of onPageScrolled: the first page is untranslated only while it is
     * current; otherwise it is shifted right by the overlap.
     */
    private void resetFirstView() {
        final View first = mViews.get(0);
        if (first != null) {
            if (getCurrentItem() == 0) {
                first.setTranslationX(0f);
            } else {
                first.setTranslationX(mMarginOverlap);
            }
        }
    }

    private void dumpViews() {
        for (int i = 0; i < mViews.size(); i++) {
            final Object view = mViews.valueAt(i);
            L.E("views " + mViews.keyAt(i) + "," + view);
        }
    }

    /**
     * A single-page adapter only positions the first page. Otherwise, while page 0 is current,
     * page 1 is shifted left by the overlap, which is the value onPageScrolled gives at percentage
     * 0: (0-1)*overlap.
     */
    private void updateViewReferences() {
        mViews.clear();
        final View first = findViewWithTag(TAG_FIRST);
        mViews.put(0, first);
        if (getAdapter().getCount() == 1) {
            resetFirstView();
        } else {
            for (int i = 1; i < getAdapter().getCount(); i++) {
                View view = findViewWithTag(TAG_PAGEPREFIX + i);
                if (view != null) {
                    if (i == 1 && getCurrentItem() == 0) {
                        view.setTranslationX(-mMarginOverlap);
                    }
                    mViews.put(i, view);
                }
            }
        }
        syncAlphaWithCurrent();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateViewReferences();
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        updateViewReferences();
    }

    /**
     * The previous page is unfocused only from position 2 onward, and the current page is focused
     * only from position 1 onward. These casts require the pages to be PrinterPageView instances.
     */
    private void onPageSelected(int position) {
        if (position > 1) {
            final View prev = mViews.get(position - 1);
            if (prev != null) {
                ((PrinterPageView) prev).unfocus();
            }
        }
        if (position > 0) {
            final View curr = mViews.get(position);
            if (curr != null) {
                ((PrinterPageView) curr).focus();
            }
        }
        if (position < getAdapter().getCount()) {
            final View next = mViews.get(position + 1);
            if (next != null) {
                ((PrinterPageView) next).unfocus();
            }
        }
    }

    /**
     * Position is the page at the left and percentage runs from 0 to 1. With overlap 40, position
     * 0 and percentage 0.5, the first page shifts by 20 and the second by -20, and both the
     * current and next alpha become 0.75. At percentage 1 the values reach 40 and 0, matching the
     * branch for later positions.
     */
    @Override
    protected void onPageScrolled(int position, float percentage,
                                  int offsetPixels) {
        super.onPageScrolled(position, percentage, offsetPixels);
        final View first = mViews.get(0);
        final View second = mViews.get(1);
        if (position == 0) {
            if (first != null) {
                first.setTranslationX(mMarginOverlap * percentage);
            }
            if (second != null) {
                second.setTranslationX((percentage - 1) * mMarginOverlap);
            }
        } else {
            if (first != null) {
                first.setTranslationX(mMarginOverlap);
            }
            if (second != null) {
                second.setTranslationX(0);
            }
        }
        final View curr = mViews.get(position);
        if (curr != null) {
            curr.setAlpha(1 - 0.5f * percentage);
        }
        final View next = mViews.get(position + 1);
        if (next != null) {
            next.setAlpha(0.5f + 0.5f * percentage);
        }
    }

    /**
     * Puts the resting state in place: the current page is fully opaque and its neighbours are at
     * 0.5, the same values onPageScrolled gives at percentage 0. Unlike onPageSelected, this
     * method checks the type before focusing.
     */
    private void syncAlphaWithCurrent() {
        final int current = getCurrentItem();
        final View currentView = mViews.get(current);
        if (currentView != null) {
            currentView.setAlpha(1f);
            if (currentView instanceof PrinterPageView) {
                ((PrinterPageView) currentView).focus();
            }
        }
        final View prevView = mViews.get(current - 1);
        if (prevView != null) {
            prevView.setAlpha(0.5f);
            if (prevView instanceof PrinterPageView) {
                ((PrinterPageView) prevView).unfocus();
            }
        }
        final View nextView = mViews.get(current + 1);
        if (nextView != null) {
            nextView.setAlpha(0.5f);
            if (nextView instanceof PrinterPageView) {
                ((PrinterPageView) nextView).unfocus();
            }
        }
        resetFirstView();
    }

    /**
     * Programmatic page changes refresh the map and the alpha, translation and focus state.
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        updateViewReferences();
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
        updateViewReferences();
    }

    /**
     * Passing null stops touch forwarding.
     */
    public void setDelegate(View mDelegate) {
        this.mDelegate = mDelegate;
    }


}
