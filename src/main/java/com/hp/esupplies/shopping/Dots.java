/*
 * A LinearLayout that, once inflated, fills itself with five empty square ImageViews. It then
 * shows one colored dot per ink color and hides the rest. setForColors relies on those children,
 * so it must only be called after onFinishInflate has run.
 */
package com.hp.esupplies.shopping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hp.esupplies.R;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.util.UIUtils;

import java.util.List;

public class Dots extends LinearLayout {
	private static final int MAX_DOTS = 5;
	public Dots(Context context) {
		super(context);
	}

	public Dots(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Dots(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();
		
		int dots_side = (int) getResources().getDimension(R.dimen.dots_side);
		int dots_spacing = (int) getResources().getDimension(R.dimen.dots_spacing);
		
		int orientation = getOrientation();
		
		// One LayoutParams object is shared by every dot. The margin goes below each dot in a
		// vertical layout and to the left of each dot in a horizontal one, the first dot included.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dots_side, dots_side);
		
		if (LinearLayout.VERTICAL == orientation) {
			params.bottomMargin = dots_spacing;
		} else if (orientation == LinearLayout.HORIZONTAL) {
			params.leftMargin = dots_spacing;
		}
				
		for (int i = 0 ; i < MAX_DOTS ; i++) {
			ImageView im = new ImageView(getContext());
			
			im.setLayoutParams(params);
			addView(im);
		}
	}
	
	public void setForColors(List<CatalogSupply.Color> cs) {
		// All dots are hidden first, so a shorter list than the previous call leaves no stale
		// dots. For example, three colors after five shows dots 0 to 2 and keeps 3 and 4 gone.
		for (int i = 0; i < getChildCount() ; i++) {
			getChildAt(i).setVisibility(View.GONE);
		}
		
		for (int i = 0; i < cs.size() ; i++) {
			CatalogSupply.Color c = cs.get(i);
			
			// cs may hold at most as many colors as there are children. A sixth color makes
			// getChildAt return null, and the next line then throws NullPointerException.
			ImageView imageView = (ImageView) getChildAt(i);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(UIUtils.getCartridgeDotsDrawable(getContext(), c));
		}
	}
}
