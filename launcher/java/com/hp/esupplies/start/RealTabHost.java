package com.hp.esupplies.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Takes the place of Robolectric's own TabHost shadow (which keeps tabs in a list of its own and
 * finds the TabWidget only through the activity, so not while a fragment's view is being built):
 * with this one, and {@link Spec} for its tab specs, TabHost runs as Android's own.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
