/*
 * Draws a TextView's content centred across its parent's full width instead of at its laid-out
 * position, and turns off the parent's clipping on attach so the shifted drawing stays visible.
 */
package com.hp.esupplies;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class HPTitleView extends TextView {

	public HPTitleView(Context context) {
        super(context);
    }
	
    public HPTitleView( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }
    
    public HPTitleView( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
    }
    

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ViewGroup parent = (ViewGroup) getParent();
        
        parent.setClipChildren(false);
        parent.setClipToPadding(false);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        float parent_w = ((ViewGroup) getParent()).getWidth();
        
        // Parent 300 wide, view 100 wide at left 20: the shift is (300 - 100) / 2 - 20 = 80, so
        // the text starts drawing at x 100, the centre slot.
        canvas.translate((parent_w - getWidth()) / 2.0F - getLeft(), 0);
        
        super.draw(canvas);

        canvas.restore();
    }
}
