/*
 * Loads the regular and bold typefaces from fixed font files under the assets fonts folder. Each
 * call creates a new Typeface and does not reuse one.
 */
package com.hp.ibfs.copyprotection.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class CopyProtectionFont {

    public Typeface getFontReg(AssetManager assets) {

        Typeface hPFont = Typeface.createFromAsset(assets,"fonts/HPSimplified_Rg.ttf");
        return hPFont;
    }

    public Typeface getFontBd(AssetManager assets) {

        Typeface hPFont = Typeface.createFromAsset(assets,"fonts/HPSimplified_Bd.ttf");
        return hPFont;
    }

}
