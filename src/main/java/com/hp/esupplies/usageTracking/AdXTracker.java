/*
 * Keeps one shared instance, reached through i(), that records a context on its first start call
 * and ignores later ones; logApplicationLaunch acts only after start has run.
 */
package com.hp.esupplies.usageTracking;

import android.content.Context;

import com.dalmelia.util.L;

public class AdXTracker /* Handles ADX tracking */
{
	private static final int ADX_LOG_LEVEL = 2;

	private static final AdXTracker sfTracker = new AdXTracker();

	private boolean fStarted = false;
	private Context fContext;



	private AdXTracker()
	{
	}

	public static AdXTracker i()
	{
		return (sfTracker);
	}

	public void start(Context aContext)
	{
		if( !fStarted )
		{

			fContext = aContext;

			L.I("ADX", "getAdXConnectInstance");

			fStarted = true;
		}

	}

	public void logApplicationLaunch()
	{
		if( fStarted )
		{
			L.I("ADX", "Launch");
		}
	}


}
