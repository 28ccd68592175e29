/*
 * Renders the cart button in the action bar, with a count badge drawn over the icon. The button is
 * disabled while the cart is empty. The count is kept in step by two Bus subscriptions. Message 5
 * is received while the view is attached and carries the new count. Message 8 is received only
 * while the window is visible and re-reads the count from the shopping service. A click either
 * publishes message 277 or opens ShoppingCartActivity, depending on a stored preference.
 */
package com.hp.esupplies.shopping;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;

public class ShoppingActionItemView extends ImageButton {
    /**
     * Count shown in the badge; any value above 0 switches the icon to the enabled drawable.
     */
    private int mSelected = 0;
    private int mBadgeOffset = 15;
    private int mTextSize = 12;
    private IShoppingService mShopping;
    private Paint mTextPaint;
    private final int  LEFT = 0;
    private int TOP = 12;
    private int RIGHT = 14;
    private int BOTTOM = 13;

    public ShoppingActionItemView(Context context) {
        super(context);
        init();
    }

    public ShoppingActionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ShoppingActionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Converts the dp defaults to pixels using the screen density. The fields are ints, so each
     * compound multiply truncates: at density 1.5, BOTTOM 13 becomes 19 and the offset 15 becomes
     * 22. LEFT is final and stays 0.
     */
    private void initText() {
        Resources res = getResources();
        float scale = res.getDisplayMetrics().density;
        mTextPaint = new Paint();
        int color = res.getColor(R.color.mellow_blue);
        mTextPaint.setColor(color);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextSize *= scale;
        mTextPaint.setTextSize(mTextSize);
        mBadgeOffset *= scale;
        TOP *= scale;
        RIGHT *= scale;
        BOTTOM *= scale;
    }

    /**
     * Subscribes to count updates and reads the current count at once, so the badge is correct
     * before any message arrives.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Bus.i().subscribe(mUpdateSelected, 5);
        updateSelectedItemCount();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bus.i().unsubscribe(mCartChanged);
        Bus.i().unsubscribe(mUpdateSelected);
    }

    /**
     * Cart-change messages are heard only while visible, and the count is refreshed on becoming
     * visible so that changes missed while hidden still show.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            updateSelectedItemCount();
            Bus.i().subscribe(mCartChanged, 8);
        } else {
            Bus.i().unsubscribe(mCartChanged);
        }
    }

    /**
     * Treats a zero or negative count from the service as empty, so it clears the badge and
     * disables the button, and it plays no animation.
     */
    private void updateSelectedItemCount() {
        int itemInCart = mShopping.noOfItemInCart();
        if (itemInCart <= 0) {
            setEnabled(false);
            mSelected = 0;
        } else  {
            mSelected = itemInCart;
            setEnabled(true);
        }
        invalidate();
    }

    /**
     * initText must run before setPadding so the padding uses the density-scaled values.
     */
    private void init() {
        initText();
        mShopping = AppServices.i().getShoppingService();
        setImageResource(R.drawable.ic_cart_normal);
        setBackgroundResource(R.drawable.bg_bn_minimal);
        setPadding(LEFT, TOP, RIGHT, BOTTOM);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean result = AppServices.i().getLocalPreferenceManager()
                        .getCartRidgeShownPreference();
                 if (!result) {
                     Bus.i().publish(277, null);
                 } else {
                     Intent theIntent = new Intent(view.getContext(), ShoppingCartActivity.class);
                     // NEW_TASK lets the start succeed even when the view's context is not an
                     // Activity.
                     theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     view.getContext().startActivity(theIntent);
                 }
            }
        });
        setEnabled(false);
    }

    /**
     * The second argument of message 5 is taken as the new item count.
     */
    private Invokable mUpdateSelected = new Invokable() {
        @Override
        public void invoke(int what, int selected, int zero) {
            updateSelected(selected);
        }
    };

    private Invokable mCartChanged = new Invokable() {
        @Override
        public void invoke(int what, Object o) {
            int noOfItems = mShopping.noOfItemInCart();
            L.D(ShoppingActionItemView.this, "No. items " + noOfItems);
            updateSelected(mShopping.noOfItemInCart());
        }
    };

    /**
     * Unlike updateSelectedItemCount, this runs the pop animation on every positive count.
     */
    private void updateSelected(int selected) {
        mSelected = selected;
        invalidate();
        if (mSelected > 0) {
            setEnabled(true);
            playPopAnimation();
        } else {
            setEnabled(false);
        }
    }

    /**
     * Scales the button to 1.25 at the halfway point and back to 1, using the animator's default
     * duration.
     */
    private void playPopAnimation() {
        Keyframe kf0 = Keyframe.ofFloat(0f, 1f);
        Keyframe kf1 = Keyframe.ofFloat(0.5f, 1.25f);
        Keyframe kf2 = Keyframe.ofFloat(1f, 1f);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1, kf2);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1, kf2);
        ObjectAnimator.ofPropertyValuesHolder(this, scaleX, scaleY).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The icon is picked on every draw from mSelected, so invalidate alone is enough to switch
        // it.
        setImageResource(mSelected > 0 ? R.drawable.ic_cart_enabled : R.drawable.ic_cart_normal);
        super.onDraw(canvas);
        if (mSelected > 0) {
            // The baseline is mBadgeOffset pixels down from the top, and the text starts
            // mBadgeOffset pixels in from the right edge, because the paint is left-aligned.
            canvas.drawText(Integer.toString(mSelected), getWidth() - mBadgeOffset, mBadgeOffset, mTextPaint);
        }
    }
}
