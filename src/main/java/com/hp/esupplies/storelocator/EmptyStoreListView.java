/*
 * A linear layout that, each time it becomes visible, re-reads the GPS state. It hides the
 * enable-GPS button when GPS is on. When GPS is off, it shows the button and wires it to open the
 * system GPS settings.
 */
package com.hp.esupplies.storelocator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.hp.esupplies.R;
import com.hp.esupplies.util.UIUtils;

public class EmptyStoreListView extends LinearLayout {

	public EmptyStoreListView( Context context ) {
		super(context);
	}

	public EmptyStoreListView( Context context, AttributeSet attrs ) {
		super(context, attrs);
	}

	public EmptyStoreListView( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onVisibilityChanged( View changedView, int visibility ) {
		super.onVisibilityChanged(changedView, visibility);

		// This runs only on becoming visible, so a GPS change made while the view was hidden shows
		// up the next time it is displayed.
		if ( visibility == View.VISIBLE ) {
			findViewById(R.id.enable_gps_button).setVisibility((UIUtils.isGPSOn(getContext())) ? GONE : VISIBLE);
			if ( !UIUtils.isGPSOn(getContext()) ) {
				findViewById(R.id.enable_gps_button).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick( View v ) {
						UIUtils.launchGPSSettings(v.getContext());
					}

				});
			}
		}
	}

}
