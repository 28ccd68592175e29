/*
 * A single shared store that hands bitmaps between components by string key. pushBitmap stores a
 * bitmap under a newly generated name and returns that name. popBitmap returns the bitmap and
 * removes it, so each key can be redeemed once. All three operations lock the instance, so calls
 * from different threads do not interleave on the map or the counter.
 */
package com.hp.esupplies.copyprotection.scan;

import android.graphics.Bitmap;

import com.dalmelia.util.L;

import java.util.HashMap;

public final class ScannedImagesHolder
{
    public static final ScannedImagesHolder defaultHolder = new ScannedImagesHolder(); 
    private static final String kNAME_PREFIX = "Bitmap_";
    
    private HashMap<String, Bitmap> fBitmaps = new HashMap<String, Bitmap>();
    private int fCurrentIndex = 0;

    private ScannedImagesHolder() {
        //intentionally empty
    }
    
    public String pushBitmap(Bitmap aBitmap) {
        // A null bitmap is not stored and yields a null name.
        String theName = null;
        if (aBitmap != null) {
            synchronized (this) {
                // The counter is pre-incremented, so names start at Bitmap_1. clear does not reset
                // it, so names are not reused within the process unless the int wraps around.
                theName = kNAME_PREFIX + (++fCurrentIndex);
                fBitmaps.put(theName, aBitmap);
                L.D(this, "BitmapHolder :+ bitmaps: %d" + fBitmaps.size());
            }
        }
        return theName;
    }

    public Bitmap popBitmap(String aKey) {
        Bitmap theBitmap = null;
        if (aKey != null) {
            synchronized (this)
            {
                theBitmap = fBitmaps.get(aKey);
                // Removing on retrieval makes a second pop of the same key, or a pop of an unknown
                // or null key, return null.
                if (theBitmap != null) {
                    fBitmaps.remove(aKey);
                    L.D(this, "BitmapHolder :- bitmaps: %d" + fBitmaps.size());
                }
            }
        }
        return theBitmap;
    }

    public void clear() {
        synchronized (this)
        {
            // Drops the holder's references to every stored bitmap; any keys handed out earlier
            // then pop as null.
            fBitmaps.clear();
        }
    }
    
}
