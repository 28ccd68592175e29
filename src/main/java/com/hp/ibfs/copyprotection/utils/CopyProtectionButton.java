/*
 * Button that, when inflated from a layout, replaces its typeface with the regular font loaded
 * from the app's assets through CopyProtectionFont.
 */
package com.hp.ibfs.copyprotection.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CopyProtectionButton extends Button{

    public CopyProtectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CopyProtectionFont cpf = new CopyProtectionFont();
        Typeface hPFont = cpf.getFontReg(context.getAssets());
        setTypeface(hPFont);
    }

}
