/*
 * Static helpers that let the app use newer Android APIs while still running on older releases.
 * Each method compares Build.VERSION.SDK_INT with the level at which an API appeared. It then
 * calls that API, uses an older equivalent, or returns a neutral value (false, 0 or null). The
 * class keeps no state; the only shared value is the 600 dp tablet threshold.
 */
package com.hp.esupplies.tools;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Some helper methods to deal with API differences.
 * 
 */
// newer API calls below are guarded by Build.VERSION.SDK_INT checks.
@SuppressLint("NewApi")
public class PlatformHelper
{
	/**
	 * Compared against smallestScreenWidthDp: a device whose narrower side is 600 dp or more
	 * counts as a tablet, so a 360 dp phone does not.
	 */
	public static final int	kSMALLEST_DEVICES_WIDTH	= 600;
	
	
	//----------------------------------------------------------------------------------------------
	public static long currentTime()
	{
		// uptimeMillis counts milliseconds since boot, excluding deep sleep, so differences
		// between calls measure elapsed run time but the value is not a wall-clock date.
		return SystemClock.uptimeMillis();
	}
	
	//----------------------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	static public void applyBackground(View aView, Drawable aDrawable)
	{
		if( aView != null )
		{
			// setBackground exists only from API 16; earlier releases get the deprecated
			// setBackgroundDrawable with the same effect. A null view is skipped.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
				aView.setBackground(aDrawable);
			else
				aView.setBackgroundDrawable(aDrawable);
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public static boolean requestActionBar(final Activity aParentActivity)
	{
		final Window theWindow = (aParentActivity != null ? aParentActivity.getWindow() : null);
		boolean theResult = false;
		// Returns false for a null activity or window and before API 11, where FEATURE_ACTION_BAR
		// does not exist.
		if( theWindow != null )
		{
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			{
				// Window.requestFeature must run before the activity sets its content, so callers
				// must invoke this early in onCreate.
				theResult = theWindow.requestFeature(Window.FEATURE_ACTION_BAR);
				if( theResult )
				{
					final ActionBar theActionBar = aParentActivity.getActionBar();
					if( theActionBar != null )
						theActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
				}
			}
		}
		
		return theResult;
	}
	
	
	//----------------------------------------------------------------------------------------------
	public static boolean isActionBarSupported(final Activity aParentActivity)
	{
		final Window theWindow = (aParentActivity != null ? aParentActivity.getWindow() : null);
		boolean theResult = false;
		if( theWindow != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			theResult = theWindow.hasFeature(Window.FEATURE_ACTION_BAR);
		
		return theResult;
	}
	
	//----------------------------------------------------------------------------------------------
	public static boolean isTabletLayout(Context aContext)
	{
        // The SDK check comes first so smallestScreenWidthDp, added in API 13, is never read on
        // older releases, which always report a phone layout.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 &&
        		aContext.getResources().getConfiguration().smallestScreenWidthDp >= kSMALLEST_DEVICES_WIDTH);
	}
	
    //----------------------------------------------------------------------------------------------
	public static boolean hasBackCamera(Context aContext)
	{
		// do we have a camera?
		boolean theResult = (aContext != null
		        && aContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
		// A missing context or camera feature ends the check with false.
		if( theResult )
		{
			// before Gingerbread the camera is assumed to face back
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
			{
				// Reset so that true needs an enumerated camera that faces back; a device whose
				// only listed camera faces front returns false here.
				theResult = false;
				Camera.CameraInfo theCameraInfo = new Camera.CameraInfo();
				
				for( int cCameraNum = 0; cCameraNum < Camera.getNumberOfCameras(); ++cCameraNum )
				{
					Camera.getCameraInfo(cCameraNum, theCameraInfo);
					if( theCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK )
					{
						theResult = true;
						break;
					}
				}
			}
		}
		
		return theResult;
	}

	
	//----------------------------------------------------------------------------------------------
	/**
	 *  @param aContext	a context to look up the resources
	 *  @return the minimum of height and width in dp
	 */
	public static int getMinimumScreenDp(Context aContext)
	{
		// Stays 0 for a null context or a zero density.
		int theResult = 0;
		if( aContext != null )
		{
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			{
				// use the Configuration values.
				Configuration theConfiguration = aContext.getResources().getConfiguration();
				// From API 13 smallestScreenWidthDp gives the narrower side over both
				// orientations; on API 11 and 12 the minimum of the current dp height and width is
				// used instead.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 )
					theResult = theConfiguration.smallestScreenWidthDp;
				else
					theResult = Math.min(theConfiguration.screenHeightDp, theConfiguration.screenWidthDp);
			}
			else
			{
				// else compute it from the display metrics.
				DisplayMetrics theMetrics = new DisplayMetrics();
				WindowManager theManager = (WindowManager)aContext.getSystemService(Context.WINDOW_SERVICE);
				theManager.getDefaultDisplay().getMetrics(theMetrics);
				
			    // Example: 480 by 800 pixels at density 1.5 gives 480 / 1.5 = 320 dp; the int cast
			    // drops any fraction.
			    int theMinSize = Math.min(theMetrics.widthPixels, theMetrics.heightPixels);
			    if( theMetrics.density != 0 )
			    	theResult = (int)(theMinSize / theMetrics.density);
			}
		}
		
		return theResult;
	}

	//----------------------------------------------------------------------------------------------
	// because the API for adding the search menu item in the action bar is 11...
	public static ViewGroup setupSearchView(Activity anActivity, final ViewGroup aParentView)
	{
		// Stays null when either argument is null or below API 11, so callers must check the
		// result before use.
		SearchView theSearchView = null;
		if( anActivity != null && aParentView != null && 
			android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )
		{
			theSearchView = new SearchView(anActivity);
			ViewGroup.LayoutParams theParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
																		  ViewGroup.LayoutParams.MATCH_PARENT);
			theSearchView.setLayoutParams(theParams);
			SearchManager theManager = (SearchManager)anActivity.getSystemService(Context.SEARCH_SERVICE);
			// Ties the view to the searchable configuration registered for this activity's
			// component, so submitted queries are routed by it.
			theSearchView.setSearchableInfo(theManager.getSearchableInfo(anActivity.getComponentName()));
			theSearchView.setFocusable(false);
			theSearchView.setIconifiedByDefault(false);

			walkSearchViewSubviews(theSearchView);

			aParentView.addView(theSearchView);
		}
		
		return theSearchView;
	}
	
	/**
	 * Visits the view tree depth-first, children in reverse order, turning the text of every
	 * EditText and TextView white; other leaf views are left unchanged.
	 */
	private static void walkSearchViewSubviews(View aView)
	{
		if( aView instanceof ViewGroup )
		{
			ViewGroup theViewGroup = (ViewGroup)aView;
			for( int cnt = theViewGroup.getChildCount(); cnt >= 0; cnt-- )
				walkSearchViewSubviews(theViewGroup.getChildAt(cnt));
		}
		else if( aView instanceof EditText )
		{
			EditText theEditText = (EditText)aView;
			theEditText.setTextColor(Color.WHITE);
		}
		else if( aView instanceof TextView )
		{
			TextView theTextView = (TextView)aView;
			theTextView.setTextColor(Color.WHITE);
		}
	}
}
