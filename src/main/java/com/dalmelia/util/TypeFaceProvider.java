/*
 * Loads fonts from assets/fonts by name and keeps each resulting Typeface in a static map. The map
 * also keeps the default fallback, so each name is loaded or attempted at most once per process.
 * getStringSpannedWithFont covers a whole text with a span that applies the cached typeface when
 * the text is measured and when it is drawn.
 */
package com.dalmelia.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces by font name, loaded once from assets/fonts/&lt;name&gt;.ttf and shared. A name with no
 * font file gives the default typeface.
 */
public final class TypeFaceProvider {

    private static final Map<String, Typeface> sCache = new HashMap<String, Typeface>();

    private TypeFaceProvider() {
    }

    public static Typeface getTypeFace(Context context, String name) {
        // The lock is held across the load, so two threads asking for one new name do not both
        // load it.
        synchronized (sCache) {
            Typeface tf = sCache.get(name);
            if (tf == null) {
                try {
                    // Example: the name "title" is read from fonts/title.ttf.
                    tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + name + ".ttf");
                } catch (RuntimeException e) {
                    // The fallback is cached too, so a missing font warns once and is not retried.
                    L.W(TypeFaceProvider.class, "no font " + name + ", using the default", e);
                    tf = Typeface.DEFAULT;
                }
                sCache.put(name, tf);
            }
            return tf;
        }
    }

    /** The whole text in the named font. */
    public static SpannableString getStringSpannedWithFont(Context context, String text, String fontName) {
        SpannableString result = new SpannableString(text);
        // EXCLUSIVE_EXCLUSIVE means that text later inserted at either edge does not take the
        // font.
        result.setSpan(new TypefaceSpan(getTypeFace(context, fontName)), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    private static final class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface mTypeface;

        TypefaceSpan(Typeface typeface) {
            mTypeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            // Applying the font for measuring as well as drawing keeps measured widths matched to
            // the drawn glyphs.
            apply(p);
        }

        @Override
        public void updateDrawState(TextPaint p) {
            apply(p);
        }

        private void apply(Paint p) {
            p.setTypeface(mTypeface);
            // The OR keeps the paint's existing flags and adds subpixel positioning.
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
