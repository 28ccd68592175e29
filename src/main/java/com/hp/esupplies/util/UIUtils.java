package com.hp.esupplies.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.hp.esupplies.R;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.network.CatalogSupply;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Utility methods that map a CatalogSupply.Color to the colors, letters and resources used on
 * screen, plus price, locale, GPS, layout and browser helpers.
 */
public class UIUtils {
    /**
     * Value is 4 * 1000 = 4000.
     */
    public final static long LOADING_ADDED_DELAY = 4 * 1000;
    
    /**
     * The pattern always gives two decimals and at least one integer digit, so 0.5 becomes "0.50"
     * and 12 becomes "12.00". The separator symbols come from the default locale at class load.
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat( "0.00" );
    static {
    	// HALF_UP rounds to the nearest cent, with halves going away from zero, so 2.001
    	// becomes "2.00" and 2.006 becomes "2.01".
    	PRICE_FORMAT.setRoundingMode( RoundingMode.HALF_UP );
    }
    
    /**
     * Returns null for a null color. Colors with no branch here, such as MEDIA and BLUE, get a
     * single white entry. TRI_COLOR is the only color with three entries, so callers must handle
     * arrays of length 1 or 3. Each call builds a new array.
     */
    public static int[] getColors( CatalogSupply.Color color)
    {
    	if( color == null )
    	{
    		return null;
    	}
    	
    	int result[] = { Color.WHITE };
    	
    	if( CatalogSupply.Color.BLACK == color )
    	{
    		int temp[] = { 0xff1f1f1f };
    		result = temp;
    	}
    	else if( CatalogSupply.Color.CYAN == color )
    	{
    		int temp[] = { 0xff3aaded };
    		result = temp;
    	}
    	else if( CatalogSupply.Color.YELLOW == color )
    	{
    		int temp[] = { 0xfffae72b };
    		result = temp;
    	}
    	else if( CatalogSupply.Color.MAGENTA == color )
    	{
    		int temp[] = { 0xffe7008c };
    		result = temp;
    	}
    	else if( CatalogSupply.Color.GRAY_LIGHT == color )
    	{
    		int temp[] = { 0xff7f7f7f };
    		result = temp;
    	}
    	else if( CatalogSupply.Color.MAGENTA_LIGHT == color )
    	{
    		int temp[] = { 0xfffc77d0 };
    		result = temp;
    	}
    	else if( CatalogSupply.Color.CYAN_LIGHT == color )
    	{
    		int temp[] = { 0xff8adbfd };
    		result = temp;
    	}
    	else if( CatalogSupply.Color.GRAY == color )
    	{
    		int temp[] = { 0xff646464 };
    		result = temp;
    	}
    	else if( CatalogSupply.Color.PHOTO == color )
    	{
    		int temp[] = { 0xff3c3c3c };
    		result = temp;
    	}
    	else if( CatalogSupply.Color.TRI_COLOR == color )
    	{
    		int temp[] = { 0xff00aeef, 0xffed0a90, 0xffffde00 };
    		result = temp;
    	}
    	
    	return result;
    }
    
    /**
     * Null and unmatched colors give "?". Some results are longer than one character, such as
     * "Media", "LG" and "PB".
     */
    public static String getLetter( CatalogSupply.Color color )
    {
    	final String result;
    	
    	if( CatalogSupply.Color.BLACK == color )
    	{
    		result = "K";
    	}
    	else if( CatalogSupply.Color.CYAN == color )
    	{
    		result = "C";
    	}
    	else if( CatalogSupply.Color.YELLOW == color )
    	{
    		result = "Y";
    	}
    	else if( CatalogSupply.Color.MAGENTA == color )
    	{
    		result = "M";
    	}
    	else if( CatalogSupply.Color.MEDIA == color )
    	{
    		result = "Media";
    	}
    	else if( CatalogSupply.Color.GRAY_LIGHT == color )
    	{
    		result = "LG";
    	}
    	else if( CatalogSupply.Color.MAGENTA_LIGHT == color )
    	{
    		result = "LM";
    	}
    	else if( CatalogSupply.Color.CYAN_LIGHT == color )
    	{
    		result = "LC";
    	}
    	else if( CatalogSupply.Color.GRAY == color )
    	{
    		result = "G";
    	}
    	else if( CatalogSupply.Color.BLUE == color )
    	{
    		result = "B";
    	}
    	else if( CatalogSupply.Color.TRI_COLOR == color )
    	{
    		result = "3";
    	}
    	else if( CatalogSupply.Color.PHOTO == color )
    	{
    		result = "PB";
    	}
    	else
    	{
    		result = "?";
    	}
    	
    	return result;
    }
    
    /**
	 * Given a list of supply colors get the bg_layer for the cartridge
	 * outline.
	 * 
	 * @param aSupply
	 *            colors of the supply to get bg_layer for.
	 * @return drawable resource id
	 */
	public static int getDrawable( List< CatalogSupply.Color> aSupply ) {
		final int result;

		// Exactly one color uses that color's own border. An empty list or a list with several
		// colors gets the tri-color border. A null list throws on size().
		if( 1 == aSupply.size() ) {
			result = getDrawable( aSupply.get( 0 ) );
		} else {
			result = R.drawable.choose_cartridge_border_bg_tri_color_selector;
		}

		return result;
	}

	/**
	 * Null and unmatched colors fall back to the cyan border, not to null.
	 */
	public static int getDrawable( CatalogSupply.Color aColor ) {
		final int result;

		if( CatalogSupply.Color.BLACK == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_black_selector;
		} else if( CatalogSupply.Color.CYAN == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_cyan_selector;
		} else if( CatalogSupply.Color.YELLOW == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_yellow_selector;
		} else if( CatalogSupply.Color.MAGENTA == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_magenta_selector;
		} else if( CatalogSupply.Color.MEDIA == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_media_selector;
		} else if( CatalogSupply.Color.GRAY_LIGHT == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_light_gray_selector;
		} else if( CatalogSupply.Color.MAGENTA_LIGHT == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_light_magenta_selector;
		} else if( CatalogSupply.Color.CYAN_LIGHT == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_light_cyan_selector;
		} else if( CatalogSupply.Color.GRAY == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_gray_selector;
		} else if( CatalogSupply.Color.BLUE == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_blue_selector;
		} else if( CatalogSupply.Color.TRI_COLOR == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_tri_color_selector;
		} else if( CatalogSupply.Color.PHOTO == aColor ) {
			result = R.drawable.choose_cartridge_border_bg_photo_selector;
		} else {
			result = R.drawable.choose_cartridge_border_bg_cyan_selector;
		}

		return result;
	}

	/**
	 * Get the cartridge dots drawable for a give color
	 * 
	 * @param aContext
	 *            Context
	 * @param aColor
	 *            CatalogSupply.Color
	 * @return Drawable, maybe <code>null</code>
	 */
	public static Drawable getCartridgeDotsDrawable( Context aContext,
			CatalogSupply.Color aColor ) {
		// Returns null for null or unmatched colors, so callers must check before using the
		// result.
		final Drawable result;

		if( CatalogSupply.Color.BLACK == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_k );
		} else if( CatalogSupply.Color.CYAN == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_c );
		} else if( CatalogSupply.Color.YELLOW == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_y );
		} else if( CatalogSupply.Color.MAGENTA == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_m );
		} else if( CatalogSupply.Color.BLUE == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_b );
		} else if( CatalogSupply.Color.GRAY == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_g );
		} else if( CatalogSupply.Color.CYAN_LIGHT == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_lc );
		} else if( CatalogSupply.Color.MAGENTA_LIGHT == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_lm );
		} else if( CatalogSupply.Color.GRAY_LIGHT == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_lg );
		} else if( CatalogSupply.Color.MEDIA == aColor ) {
			// MEDIA has no dot of its own and reuses the magenta dot.
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_m );
		} else if( CatalogSupply.Color.PHOTO == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_pk );
		} else if( CatalogSupply.Color.TRI_COLOR == aColor ) {
			result = aContext.getResources().getDrawable(
					R.drawable.ic_color_dot_tri );
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * Get the last known locale Currency
	 * 
	 * @return Currency or <code>null</code> if one cannot be found
	 */
	public static Currency getLocaleCurrency() {
		// Try the locale from the settings first
		Currency result = getCurrencyForLocale( SettingsManager.defaultManager.getLocaleInfo() );
		
		// A null or unsupported locale from the settings yields null from getCurrencyForLocale, so
		// the device default locale is tried next.
		if( null == result ) {
			result = getCurrencyForLocale( Locale.getDefault() );
		}
		
		return result;
	}

	private static Currency getCurrencyForLocale( final Locale aLocale ) {
		Currency result = null;
		
		// Catching Throwable also covers a null locale, which throws on getCountry(). It also
		// covers a locale with no ISO country, which Currency.getInstance rejects. All of these
		// give null.
		try {
			if( "uk".equalsIgnoreCase( aLocale.getCountry() ) ) {
				/* The country code "uk" is mapped to "gb" to obtain the currency */
				result = Currency.getInstance( new Locale( aLocale.getLanguage(), "gb" ) );
			} else {
				result = Currency.getInstance( aLocale );
			}
		} catch( Throwable tr ) {
			// No currency for this locale, null is returned
		}
		
		return result;
	}

	/**
	 * @return Current locale Country from Locale.getDefault().getDisplayCountry()
	 */
	public static String getDisplayCountry() {
		return Locale.getDefault().getDisplayCountry();
	}

    /**
     * TRI_COLOR uses a drawable resource instead of a flat color. Null and unmatched colors, such
     * as MEDIA, return null.
     */
    private static Drawable getSubheadBackground( final Resources res, final CatalogSupply.Color aColor )
    {
    	final Drawable result;
    	
    	if( CatalogSupply.Color.BLACK == aColor )
        {
        	result = new ColorDrawable( res.getColor(R.color.choose_cartridge_subhead_bg_black) );
        }
        else if( CatalogSupply.Color.CYAN == aColor )
        {
        	result = new ColorDrawable( res.getColor(R.color.choose_cartridge_subhead_bg_cyan) );
        }
        else if( CatalogSupply.Color.YELLOW == aColor )
        {
        	result = new ColorDrawable( res.getColor(R.color.choose_cartridge_subhead_bg_yellow) );
        }
        else if( CatalogSupply.Color.MAGENTA == aColor )
        {
        	result = new ColorDrawable( res.getColor(R.color.choose_cartridge_subhead_bg_magenta) );
        }
        else if( CatalogSupply.Color.BLUE == aColor )
        {
        	result = new ColorDrawable( res.getColor(R.color.choose_cartridge_subhead_bg_blue) );
        }
        else if( CatalogSupply.Color.GRAY == aColor )
        {
        	result = new ColorDrawable( res.getColor(R.color.choose_cartridge_subhead_bg_gray) );
        }
        else if( CatalogSupply.Color.CYAN_LIGHT == aColor )
        {
        	result = new ColorDrawable( res.getColor(R.color.choose_cartridge_subhead_bg_cyan_light) );
        }
        else if( CatalogSupply.Color.MAGENTA_LIGHT == aColor )
        {
        	result = new ColorDrawable( res.getColor(R.color.choose_cartridge_subhead_bg_magenta_light) );
        }
        else if( CatalogSupply.Color.GRAY_LIGHT == aColor )
        {
        	result = new ColorDrawable( res.getColor(R.color.choose_cartridge_subhead_bg_gray_light) );
        }
        else if( CatalogSupply.Color.PHOTO == aColor )
        {
        	result = new ColorDrawable( res.getColor(R.color.choose_cartridge_subhead_bg_photo_black) );
        }
        else if( CatalogSupply.Color.TRI_COLOR == aColor )
        {
        	result = res.getDrawable( R.drawable.bg_subheader_cmy );
        }
        else
        {
        	result = null;
        }
        
        return result;
    }
    
    /**
     * Set the Subhead background and text color for a Header/Title view
     * @param aContext Context
     * @param aTitle View
     * @param aColor Color
     */    
    public static void setSubheadStyle( final Context aContext, final TextView aTitle, final CatalogSupply.Color aColor )
    {
    	// A null background from getSubheadBackground removes any background the view already had.
    	final Drawable bg = getSubheadBackground( aContext.getResources(), aColor );
    	
    	aTitle.setBackgroundDrawable( bg );
    	// Only yellow gets black text. Every other color gets white, even when it has no
    	// background.
    	if( CatalogSupply.Color.YELLOW == aColor )
    	{
    		aTitle.setTextColor( Color.BLACK );
    	}
    	else
    	{
    		aTitle.setTextColor( Color.WHITE );
    	}
    	
    }
    
    /**
     * Get a prettier price than more than two decimals
     * @param aAmount double to reformat
     * @return String
     */
    public static String formatPrice( final double aAmount ) {
    	return PRICE_FORMAT.format( aAmount );
    }

    /**
     * Get a prettier price than more than two decimals
     * @param aAmount string to convert to double and reformat
     * @return String
     * @throws NumberFormatException
     */
    public static String formatPrice( final String aAmount ) {
    	// A null amount throws NullPointerException at trim(). Text that is not a number throws
    	// NumberFormatException.
    	return formatPrice( Double.parseDouble( aAmount.trim() ) );
    }
    
    /**
     * Setting a background resource can replace the view's padding with the drawable's own
     * padding. The four values are read first and put back after.
     */
    public static void setBackgroundDrawableAndRetainPadding( final View aView, final int aResId ) {
    	final int bottomPadding = aView.getPaddingBottom();
    	final int topPadding = aView.getPaddingTop();
    	final int rightPadding = aView.getPaddingRight();
    	final int leftPadding = aView.getPaddingLeft();
    	
    	aView.setBackgroundResource( aResId );
    	aView.setPadding( leftPadding, topPadding, rightPadding, bottomPadding );
    }
    
    public static boolean isPlayServiceAvailable( final Context aContext )
    {
    	final int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable( aContext );
    	
    	return ConnectionResult.SUCCESS == code;
    }
    
    /***
     * Convert DP to pixels
     * @param pixels value in DP
     * @return pixels
     */
    public static float convertDpToPixel(final float pixels, final Context aContext ){
    	final Resources resources = aContext.getResources();
    	final DisplayMetrics metrics = resources.getDisplayMetrics();
    	// 160 dpi is the baseline density, so at 480 dpi a value of 10 dp gives 10 * 3 = 30 px.
    	// The parameter named pixels holds the value in dp.
    	final float px = pixels * (metrics.densityDpi / 160f);
      
    	return px;
    }

	/**
	 * Check if the GPS service is enabled.
	 *
	 * @param aContext must not be <code>null</code>.
	 *
	 * @return <code>true</code> if the GPS provider is enabled,
	 * otherwise <code>false</code> is returned.
	 */
    public static boolean isGPSOn(final Context aContext) {
        final LocationManager manager=(LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
        // Reports whether the GPS provider is switched on. Whether the provider exists at all is
        // checked by hasGPSProvider.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

	public static void launchGPSSettings(Context ctx) {
    	Intent intent=new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    	ctx.startActivity(intent);
    }

	/**
	 * Check if the GPS service is available.
	 *
	 * @param aContext must not be <code>null</code>.
	 *
	 * @return <code>true</code> if the GPS provider exists,
	 * otherwise <code>false</code> is returned.
	 */
	public static boolean hasGPSProvider( final Context aContext ) {
		final LocationManager manager=(LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
		// Either lookup can return null, and both cases count as having no GPS provider.
		if( null == manager ) {
			return false;
		}
		final List< String > providers = manager.getAllProviders();
		if( null == providers ) {
			return false;
		}
		return providers.contains( LocationManager.GPS_PROVIDER );
	}

	public static void setListViewHeightBasedOnChildren( final ListView aListView ) {
		final ListAdapter listAdapter = aListView.getAdapter();
		if( listAdapter == null ) {
			return;
		}

		int totalHeight = 0;
		for( int i = 0; i < listAdapter.getCount(); i++ ) {
			// A null convertView makes the adapter inflate a fresh view for each row, so no
			// recycled row can report a stale height.
			final View listItem = listAdapter.getView( i, null, aListView );
			// MeasureSpec 0 means UNSPECIFIED with size 0, so each row reports its natural height
			// with no width constraint.
			listItem.measure( 0, 0 );
			totalHeight += listItem.getMeasuredHeight();
		}

		final ViewGroup.LayoutParams params = aListView.getLayoutParams();
		// Dividers only sit between items, so an empty list has none
		params.height = totalHeight + ( aListView.getDividerHeight() * Math.max( 0, listAdapter.getCount() - 1 ) );
		aListView.setLayoutParams( params );
	}

	/**
	 * Launches the native web browser and waits for a result using startActivityForResult(). If
	 * there is not web browser found, the appropriate message is displayed in a toast.
	 *
	 * @param aFragment Fragment that is listening for the result.
	 * @param aUrl URL to be opened in the native web browser.
	 * @param aRequestCode request code used to identify the result from the web browser in the
	 * Fragment:onActivityResult() method.
	 */
	public static void launchNativeWebBrowser( final Fragment aFragment, final String aUrl,
			final int aRequestCode ) {
		try {
			// ActivityNotFoundException means no installed app handles ACTION_VIEW for this URI.
			// The user then sees a toast, and onActivityResult is never called.
			aFragment.startActivityForResult( createWebBrowserIntent( aUrl ), aRequestCode );
		} catch( final ActivityNotFoundException ex ) {
			showActivityNotFoundDialog( aFragment.getActivity() );
		}
	}

	/**
	 * Launches the native web browser. If there is not web browser found, the appropriate message is
	 * displayed in a toast.
	 *
	 * @param aContext Context for the {{startActivity()}} call.
	 * @param aUrl URL to be opened in the native web browser.
	 */
	public static void launchNativeWebBrowser( final Context aContext, final String aUrl ) {
		try {
			aContext.startActivity( createWebBrowserIntent( aUrl ) );
		} catch( final ActivityNotFoundException ex ) {
			showActivityNotFoundDialog( aContext );
		}
	}

	/**
	 * Launches the native web browser and waits for a result using startActivityForResult(). If
	 * there is not web browser found, the appropriate message is displayed in a toast.
	 *
	 * @param aActivity Activity that is listening for the result.
	 * @param aUrl URL to be opened in the native web browser.
	 * @param aRequestCode request code used to identify the result from the web browser in the
	 * Activity:onActivityResult() method.
	 */
	public static void launchNativeWebBrowser( final Activity aActivity, final String aUrl,
			final int aRequestCode ) {
		try {
			aActivity.startActivityForResult( createWebBrowserIntent( aUrl ), aRequestCode );
		} catch( final ActivityNotFoundException ex ) {
			showActivityNotFoundDialog( aActivity );
		}
	}

	/**
	 * Creates the appropriate intent to be used by {{startActivity()}} to launch the native web
	 * browser.
	 *
	 * @param aUrl URL to be opened in the native web browser. If {{null}} or empty this method will
	 * open a blank page in the web browser
	 *
	 * @return The created Intent object.
	 */
	private static Intent createWebBrowserIntent( final String aUrl ) {
		final Intent retVal = new Intent(Intent.ACTION_VIEW);
		// A null or empty URL opens "about:blank" instead of parsing an empty URI.
		retVal.setData( Uri.parse( ( ( null == aUrl ) || aUrl.isEmpty() ) ?
				"about:blank" : aUrl ) );
		return retVal;
	}

	/**
	 * Displays the Activity Not Found message in a Toast.
	 *
	 * @param aContext Context for creating the Toast.
	 */
	public static void showActivityNotFoundDialog( final Context aContext ) {
		// Shows a short toast, not a dialog.
		Toast.makeText( aContext, R.string.error_operation_not_permitted, Toast.LENGTH_SHORT ).show();
	}
}
