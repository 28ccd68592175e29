package com.hp.esupplies;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide constants and shared stores.
 */
public final class C {

    /** Name of the preferences file that keeps UI state (current page, tab, search text, locale). */
    public static final String UI_PREFS = "UIPrefs";

    private C() {
    }

    /** The private preferences that keep UI state across screens and launches. */
    public static SharedPreferences UIPrefs(Context context) {
        return context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE);
    }
}
