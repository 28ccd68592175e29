/*
 * Shows a code verification result in a WebView in one of two modes: loading a URL built from a
 * BarcodeInfo, or rendering an HTML string with an optional base URL. Callers build the intent
 * with the matching newStartingIntent factory, and onCreate picks the mode by whether the barcode
 * bundle extra is present. In URL mode a dimmer overlay covers the page until load progress
 * reaches PROGRESS_LIMIT. A load error blanks the page and shows a popup whose retry repeats the
 * load for the current mode and whose cancel finishes the activity. Once a page has fully loaded,
 * tapped links are handed to an external ACTION_VIEW activity instead of loading in place.
 */
package com.hp.esupplies.copyprotection;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalmelia.util.Callback;
import com.dalmelia.util.FrogLoadingView;
import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.copyprotection.validation.request.VerificationRequestTask;
import com.hp.esupplies.utilities.OutputParameter;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Displays web page with code verification result.
 */
public class WebBrowserCodeVerificationActivity extends    SureActivity {
	
	/**
	 * Extra keys written by the factories and read in onCreate; a barcode bundle under this key
	 * selects URL mode.
	 */
	private static final String kBARCODE_INFO_EXTRA_KEY = "BarcodeInfo";
	/**
	 * Holds the raw HTML string for data mode.
	 */
	private static final String kRESULT_PAGE_EXTRA_KEY = "ResultPageSource";
	/**
	 * Optional; when absent, the HTML is loaded with a null base URL.
	 */
	private static final String kRESULT_PAGE_BASE_URL_EXTRA_KEY = "ResultPageBaseURL";

	// Current barcode info
	private BarcodeInfo       mBarcode               = null;
	// Current URL for the barcode
	private URL               mCodeURL               = null;
	// Web browser's component
	private WebView           mWebView               = null;
	//  Activity is started
	private boolean           mStarted               = false;
	// Popup shown when loading the page fails
	private PopupFragment     mErrorPopup;
	// View used to show the loading progress
	private FrogLoadingView   mLoading;
	// Dimmer View, it appears in front of the web browser
	private View              mScanningOverView;
	// HTML content to load
	private String            mVerificationPageData  = null;
	/**
	 * Base URL for resolving relative links in mVerificationPageData; null loads the data with no
	 * base.
	 */
	private String            mVerificationPageBaseURL = null;
	
	
	//**************************************************************************
	// Starting intents
	//**************************************************************************
	
	public static Intent newStartingIntent(BarcodeInfo aBarcodeInfo, Context aParentContext) {
		Intent theIntent = new Intent();
		theIntent.setClass(aParentContext, WebBrowserCodeVerificationActivity.class);
		
		Bundle theBundle = new Bundle();
		// The barcode is serialised into its own Bundle and stored as a nested extra, which
		// onCreate turns back into a BarcodeInfo with the matching constructor.
		aBarcodeInfo.saveState(theBundle, null);
	
		theIntent.putExtra(kBARCODE_INFO_EXTRA_KEY, theBundle);
		return theIntent;
	}
	
	public static Intent newStartingIntent(String aResultPage, String aPageBaseURL, Context aParentContext) {
		// Returns null when aResultPage is null, so callers must check before starting the
		// activity.
		Intent theIntent = null;
		if (aResultPage != null) {
			theIntent = new Intent();
			theIntent.setClass(aParentContext, WebBrowserCodeVerificationActivity.class);
			theIntent.putExtra(kRESULT_PAGE_EXTRA_KEY, aResultPage);
			if (aPageBaseURL != null) {
				theIntent.putExtra(kRESULT_PAGE_BASE_URL_EXTRA_KEY, aPageBaseURL);
			}
		}
		return theIntent;
	}
	
	//**************************************************************************
	// SureActivity Overrides
	//**************************************************************************
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		
		L.D("Creating CodeVerificationActivity");	
		
		setContentView(R.layout.webview_layout);

        mWebView = (WebView) findViewById(R.id.web_view);
        //Enabling the javascript of webview object
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        // Overlay shown while the page is loading
		mScanningOverView    = findViewById(R.id.dimmer_overlay);
        mLoading = (FrogLoadingView) findViewById(R.id.loading_2);

		// set proper animation resources
		FrogLoadingView theDimmer = (FrogLoadingView) findViewById(R.id.loading_1);
		theDimmer.setOnBlack();

		mLoading.setOnBlack();
		
        Intent        theIntent = getIntent();
    	Bundle theBundle = theIntent.getBundleExtra(kBARCODE_INFO_EXTRA_KEY);
		// A present barcode bundle selects URL mode and clears the HTML fields. Otherwise the page
		// extras are read and may both be null, in which case nothing is loaded. Progress
		// reporting, and so the overlay hiding in reportProgress, is wired only in URL mode.
		if (theBundle != null) {
			mBarcode = new BarcodeInfo(theBundle, null);
	    	mCodeURL = mBarcode.formatURL();
	        // Reports the progress
			mWebView.setWebChromeClient(new WebChromeClient() {
	        	public void onProgressChanged(WebView aView, int aProgress) {
	        		reportProgress(aProgress);
	        	}
	        });
			mVerificationPageData = null;
			mVerificationPageBaseURL = null;
		}
		else {
			mVerificationPageData = theIntent.getStringExtra(kRESULT_PAGE_EXTRA_KEY);
			mVerificationPageBaseURL = theIntent.getStringExtra(kRESULT_PAGE_BASE_URL_EXTRA_KEY);
			mBarcode = null;
			mCodeURL = null;
		}
	
        mWebView.setWebViewClient(new WebViewClient() {
        	
        	// While progress is below 100, returning false lets the WebView follow the URL itself,
        	// such as redirects during the initial load. After that, any parsed URL goes to an
        	// external viewer and true keeps the WebView on the current page.
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
				L.D("shouldOverrideUrlLoading: " + url);
        		
        		boolean theResult = false;
        		
                // Do not load any other pages while we are loading this one!
                if (!isLoadingInProgress() && (url != null)) {
                	Uri theURI = Uri.parse(url);
                	if (theURI != null) {
                		try {
                			startActivity(new Intent(Intent.ACTION_VIEW, theURI));
                		}
                		catch (ActivityNotFoundException e) {
                			// A missing handler is only logged; theResult is still true, so the
                			// WebView does not navigate either.
                			L.D("No activity to view: " + url);
                		}

                		theResult = true;
                	}
                }
                
                return(theResult);
        	}
        	
        	public void onPageFinished(WebView view, String url) {
        	}
        	
			public void onReceivedError(WebView view, int errorCode,
	                                    String description, String failingUrl) {
                // Sends the failure to reportError, which blanks the page and offers retry or
                // cancel.
                reportError(description);
			}
		});  
        
        // Barcode mode takes priority. loadBarcodeVerificationURL returns early if formatURL
        // produced null, leaving the view empty.
        if (mBarcode != null) {
        	loadBarcodeVerificationURL();
        }
        else if (mVerificationPageData != null) {
        	if (mVerificationPageBaseURL != null) {
        		mWebView.loadDataWithBaseURL(mVerificationPageBaseURL, mVerificationPageData, "text/html", "utf-8", null);        		
        	}
        	else {        		
        		mWebView.loadDataWithBaseURL(null, mVerificationPageData, "text/html", "utf-8", null);
        	}
        }
        
        // Verify cartridge result
        getServices().getUsageTracker().logVerifyCartridgeResults();
	}

//Overriding search request disabling search key for the web browser screen
@Override
public boolean onSearchRequested() {
	  return false; // don't go ahead and show my search Dialog
}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
		
		L.D("WebBrowser - on destroy");
		
		// Detaching the clients stops later callbacks from reaching reportProgress or reportError,
		// which touch this activity's views after destroy.
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
		}
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		
		L.D("WebBrowser - on start");
		
		// reportError reads mStarted and only shows its popup while the activity is between
		// onStart and onStop.
		mStarted = true;
	}

	
	@Override 
	protected void onStop() {
		super.onStop();
		
		L.D("WebBrowser - on stop");
		
		mStarted = false;
		mScanningOverView.setVisibility(View.INVISIBLE);
	}
	
	private boolean isLoadingInProgress() {
		// WebView progress runs from 0 to 100, and anything below 100 counts as still loading. A
		// null WebView counts as not loading.
		return(mWebView != null && mWebView.getProgress() < 100);
	}
	
	private void loadBarcodeVerificationURL() {
		// Guards against a barcode whose formatURL returned null, both from onCreate and from the
		// retry path.
		if (mCodeURL == null) {
			return;
		}
		// The overlay stays up until reportProgress sees at least PROGRESS_LIMIT.
		mScanningOverView.setVisibility(View.VISIBLE);
		
		mLoading.setOnBlack();
		// Displays the URL we are opening
		L.D("Open URL: %s", mCodeURL.toExternalForm());
		// Now transfer the content to the web view
		// Use proper headers!
		// Here we can send additional headers with the request
		//     Accept-Language?
		Map<String, String> theRequestHeaders = null; 
		
		// Out-parameter filled by getRequestParameters. If it stays null, no header map is built
		// and the plain loadUrl below is used.
		OutputParameter<String> theAcceptLanguage = new OutputParameter<String>(null);
		
		// Get request parameters for the selected locale
		VerificationRequestTask.getRequestParameters(null, theAcceptLanguage);
		
		// Language
		String theLanguage = theAcceptLanguage.getValue();
		if (theLanguage != null) {
			theRequestHeaders = new HashMap<String, String>();
			theRequestHeaders.put("Accept-Language", theLanguage);
		}
		
		if (theRequestHeaders != null) {
			mWebView.loadUrl(mCodeURL.toExternalForm(), theRequestHeaders);
		}
		else {
			mWebView.loadUrl(mCodeURL.toExternalForm());
		}
		L.D("loadBarcodeVerificationURL() API execution finish");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean theResult = true;
	    
	    // The action bar home button closes this screen; other items fall through to the
	    // superclass.
	    switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
            	break;
            default:
            	theResult = super.onOptionsItemSelected(item);
	    }
	    
	    return(theResult);
	}
	
	/**
	 * Threshold at which the overlay is hidden and the page shown. reportError passes
	 * PROGRESS_LIMIT + 10, which is 45 with this value, to force that path.
	 */
	private int PROGRESS_LIMIT = 35;
    // Once the progress reaches PROGRESS_LIMIT, hide the overlay and show the web view
    private void reportProgress(int aProgress) {
		L.D("Loading progress: " + aProgress);
		
        // With the value 35, progress 20 leaves the overlay up, while 35 or more hides it and
        // shows the WebView.
        if (aProgress >= PROGRESS_LIMIT) {
        	L.D("reportProgress() API execution started"+ aProgress);
    		mScanningOverView.setVisibility(View.INVISIBLE);
    		mWebView.setVisibility(View.VISIBLE);
    	}
        else {
        	L.D("inside of reportProgress() API else part");
        }
    }

    private void reportError(String aMessage) {
		// remove anything from the web view
		mWebView.loadData("<html></html>", "text/html", "utf-8");
    	// submit loading to the progress code
    	reportProgress(PROGRESS_LIMIT + 10);
    	// Hidden again right after reportProgress made it visible, so only the popup is left on
    	// screen. In data mode retry makes it visible again, and in URL mode reportProgress does
    	// once loading passes the threshold.
    	mWebView.setVisibility(View.INVISIBLE);
    	
    	// Only one popup at a time: a new one is built only when none exists or the previous one
    	// is no longer added.
    	if (mErrorPopup == null || !mErrorPopup.isAdded()) {
    		Callback<PopupFragment> theCancelListener = new Callback<PopupFragment>() {
    			@Override
    			public void done(PopupFragment result, Exception error) {
    				// Cancel ends the activity rather than leaving the blank page on screen.
    				finish();
    				mErrorPopup = null;
    			}
    		};

    		Callback<PopupFragment> theRetryListener = new Callback<PopupFragment>() {
    			@Override
    			public void done(PopupFragment result, Exception error) {
    				// Retry clears the reference so a later error can build a new popup, then
    				// repeats the load for the current mode, or finishes when neither source
    				// exists.
    				mErrorPopup = null;
    				if (mCodeURL != null) {
    					loadBarcodeVerificationURL();
    				}
    				else if (mVerificationPageData != null) {
    					mWebView.setVisibility(View.VISIBLE);
    	        		

    	        		if (mVerificationPageBaseURL != null) {
    	        			mWebView.loadDataWithBaseURL(mVerificationPageBaseURL, mVerificationPageData, "text/html", "utf-8", null);        		
    	        		}
    	        		else {        		
    	        	        mWebView.loadDataWithBaseURL(null, mVerificationPageData, "text/html", "utf-8", null);
    	        		}
    				}
    				else {
    					finish();
    				}
    			}
    		};

    		// When offline, the network popup gets only the retry listener, but setCancel below
    		// attaches the cancel listener to either kind.
    		if (!ViewUtils.isConnectionAvailable(this)) {
    			mErrorPopup = ViewUtils.getNetworkErrorPopUp(this, theRetryListener);
    		} else {
    			mErrorPopup = ViewUtils.getErrorPopUp(this, aMessage, theCancelListener, theRetryListener);
    		}

    		mErrorPopup.setCancel(theCancelListener);

    		// When stopped or finishing, the popup is built but not shown. mErrorPopup stays set
    		// but not added, so the next error rebuilds it.
    		if (mStarted && !isFinishing()) {
    			showDialogFragment(mErrorPopup);
    		}
    	}
	}

}
