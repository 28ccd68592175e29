/*
 * Replaces Robolectric's handling of android.graphics.Movie in tests so that decoding a stream
 * yields a movie that is one frame long and draws nothing. The stream passed in is never read.
 */
package com.hp.esupplies.start;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/** Robolectric decodes no GIF movie; the loading spinner gets a still one-frame movie. */
@Implements(Movie.class)
public class StillMovie {
    @Implementation
    protected static Movie decodeStream(InputStream is) {
        // Builds a Movie through its constructor that takes a long, instead of decoding, so
        // callers always get a movie back rather than null.
        return ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
    }

    @Implementation
    protected int duration() {
        // A one-millisecond length keeps the movie at a single frame.
        return 1;
    }

    @Implementation
    protected boolean setTime(int t) {
        // setTime always reports success, and draw paints nothing.
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
    }
}
