/*
 * Resources that forward each drawable lookup to a wrapped Resources object, except for one
 * text-field drawable id. That drawable is wrapped once in an AnimatedGradientMaskingDrawable and
 * then served from a cache. The super constructor gets the delegate's assets, metrics and
 * configuration, so lookups not overridden here resolve against the same data.
 */
package com.dalmelia.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.hp.esupplies.AnimatedGradientMaskingDrawable;
import com.hp.esupplies.R;

@SuppressWarnings("deprecation")
public class ResourcesWrapper extends Resources {

    private Resources mDelegate;
    /**
     * Created on the first request for the special id and reused afterwards, so every caller of
     * either getDrawable method shares one instance.
     */
    private AnimatedGradientMaskingDrawable mAnimatedMaskingDrawable;

    public ResourcesWrapper(Resources res) {
        super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
        mDelegate = res;
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        Drawable drawable;

        if (id == R.drawable.textfield_activated_holo_light) {
            if (mAnimatedMaskingDrawable == null) {
                Drawable d = mDelegate.getDrawable(id);
                mAnimatedMaskingDrawable = new AnimatedGradientMaskingDrawable(mDelegate, d);
            }
            drawable = mAnimatedMaskingDrawable;
        } else {
            drawable = mDelegate.getDrawable(id);
        }
        return drawable;
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density) throws NotFoundException {
        Drawable drawable;

        if (id == R.drawable.textfield_activated_holo_light) {
            // The cache is shared with getDrawable, so the density passed here matters only if
            // this call creates the wrapper; later densities get the already built instance.
            if (mAnimatedMaskingDrawable == null) {
                Drawable d = mDelegate.getDrawableForDensity(id, density);
                mAnimatedMaskingDrawable = new AnimatedGradientMaskingDrawable(mDelegate, d);
            }
            drawable = mAnimatedMaskingDrawable;
        } else {
            drawable = mDelegate.getDrawableForDensity(id, density);
        }
        return drawable;
    }
}
