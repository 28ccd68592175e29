package com.hp.esupplies.copyprotection.labelverifier;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.esupplies.debugSupport.Logger;
import com.hp.ibfs.copyprotection.utils.CopyProtectionFont;
import com.hp.ibfs.copyprotection.utils.CopyProtectionUtils;

public class WebViewVerificationResultActivity extends Activity
{
  /** Key for bundle entry with HTML resource text */
  private static final String kHTML_PAGE_KEY = "com.hp.esupplies.copyprotection.labelverifier.WebViewVerificationResultActivity.HTML_PAGE";

  /** Key for bundle entry with base URL */
  private static final String kBASE_URL_KEY = "com.hp.esupplies.copyprotection.labelverifier.WebViewVerificationResultActivity.BASE_URL";

  /**
   * Web view.
   */
  private WebView fWebView = null;

  /** Web view - used when no address is needed / produced */
  private WebView fWebViewNoAddress = null;

  /** Progress bar shown during loading */
  private ProgressBar fProgressBar = null;

  /** Edit text box showing current URL of a web page */
  private TextView fEditTxtBx = null;

  private static String fPkgNm = null;

  /**
   * Creates an intent that can be used to start this activity.
   *
   * @param anHTMLResource    HTML Content to display.
   * @param aBaseURL          Base URL of the HTML content.
   * @param aParentContext    Context invoking this activity.
   * @return New properly configured Intent object to start this activity.
   */
  public static Intent newIntent(String anHTMLResource, String aBaseURL, Context aParentContext)
  {
    Intent theIntent = new Intent();
    theIntent.setClass(aParentContext, WebViewVerificationResultActivity.class);

    if (anHTMLResource != null)
      theIntent.putExtra(kHTML_PAGE_KEY, anHTMLResource);
    if (aBaseURL != null)
      theIntent.putExtra(kBASE_URL_KEY, aBaseURL);
    fPkgNm = aParentContext.getPackageName();
    return theIntent;
  }

  /**
   * Back unwinds the history of the view without an address first, then the view with one, and
   * finishes once neither can go back. Returning true keeps the system from also handling the key.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (event.getAction() == KeyEvent.ACTION_DOWN)
    {
      switch (keyCode)
      {
        case KeyEvent.KEYCODE_BACK:
          if (fWebViewNoAddress.canGoBack())
          {
            fWebViewNoAddress.goBack();
          }
          else
          if (fWebView.canGoBack())
          {
            fWebView.goBack();
          }
          else
          {
            finish();
          }
          return true;
      }

    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onCreate(Bundle aSavedInstanceState)
  {
    super.onCreate(aSavedInstanceState);
    Resources res = getResources();
    if (fPkgNm == null)
      fPkgNm = getPackageName();
    // requestFeature must run before setContentView, or the framework throws.
    getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
    setContentView(res.getIdentifier("mic_activity_web_view_verification", "layout", fPkgNm));
    setActionBarTitlePadding(getString(res.getIdentifier("mic_eu_validate_title", "string", fPkgNm)));

    fWebView = (WebView)findViewById(res.getIdentifier("mic_web_view", "id", fPkgNm));
    fWebViewNoAddress = (WebView)findViewById(res.getIdentifier("mic_web_view_noaddress", "id", fPkgNm));

    fEditTxtBx = (TextView) findViewById(res.getIdentifier("micWebViewUrl", "id", fPkgNm));
    fEditTxtBx.setMovementMethod(new ScrollingMovementMethod());
    fProgressBar = (ProgressBar) findViewById(res.getIdentifier("mic_progress_bar", "id", fPkgNm));

    setActionBarFont();

    // Hooking up fWebView first means the empty-intent error page loads into a view that has
    // clients and is visible. processIntent may then switch to the other view.
    prepWebView();
    processIntent(getIntent());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean theDoneFlag = false;
    switch(item.getItemId())
    {
      case android.R.id.home:
        finish();
        theDoneFlag = true;
        break;
      default:
        theDoneFlag = super.onOptionsItemSelected(item);
    }
    return theDoneFlag;
  }

  /**
   * Handle onPause event. Cleanup the cache.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    fWebViewNoAddress.clearCache(true);
    fWebView.clearCache(true);
  }

  /**
   * Sets the activity title, formatted with padding.
   *
   * @param aTitle Text to use as activity title.
   */
  private void setActionBarTitlePadding(String aTitle)
  {
    ActionBar actionBar = getActionBar();
    CopyProtectionUtils cpu = new CopyProtectionUtils();
    actionBar.setTitle(cpu.formatActionBarTitle(aTitle));

  }

  /**
   * Sets the font for the action bar title.
   */
  private void setActionBarFont()
  {
    CopyProtectionFont cpf = new CopyProtectionFont();
    Typeface hPFont = cpf.getFontReg(getAssets());
    // System action bar title view
    int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
    TextView actBrTtl = (TextView)findViewById(titleId);
    // Since Android 5 the action bar title has no such id; the font is then left as it is.
    if (actBrTtl != null) actBrTtl.setTypeface(hPFont);
  }

  /**
   * Process an activity start configuration.
   *
   * @param anIntent      Intent carrying the HTML page and/or base URL to show.
   */
  private void processIntent(Intent anIntent)
  {
    String theHTML = null;
    if (anIntent != null)
      theHTML = anIntent.getStringExtra(kHTML_PAGE_KEY);

    String theBaseURL = anIntent.getStringExtra(kBASE_URL_KEY);

    // With neither extra present, a localized error page is shown instead of content.
    if ( (theHTML == null) && (theBaseURL == null) )
    {
      String errorMsg = getString(getResources().getIdentifier("mic_eu_errorTtl", "string", fPkgNm));
      reportError(errorMsg, fWebView);
    }
    else
    {
      // A visible progress bar also marks "loading". While it shows, shouldOverrideUrlLoading
      // returns false and links load inside the current view.
      reportProgress(0);

       // Just show a page that has all data inlined
      if( ( theBaseURL != null ) && ( theHTML != null ) )
      {
        prepWebViewNoAddress();
        fWebViewNoAddress.loadDataWithBaseURL(theBaseURL, theHTML, "text/html", "utf-8", null);
      }
      else if( ( theBaseURL != null ) && ( theHTML == null ) )
      {
        // Open extra web page instead
        prepWebView();
        fWebView.loadUrl(theBaseURL);
        // loadUrl loads asynchronously, so this only fills the box if the view already reports an
        // http or https URL. onPageFinished updates it once the page is done.
        if ((fWebView.getUrl()!= null) && (fWebView.getUrl().startsWith("http")))
        {
          fEditTxtBx.setText(fWebView.getUrl().toString());
        }
      }
      else
      {
        // Just show a page that has all data inlined
        prepWebViewNoAddress();
        fWebViewNoAddress.loadDataWithBaseURL(null, theHTML, "text/html", "utf-8", null);
      }
    }
  }

  /**
   * Is the web page loading in progress?
   *
   * @return true if loading is in progress, false otherwise.
   */
  private boolean isLoadingInProgress()
  {
    // The progress bar's visibility stands in for a loading flag, so the two must stay in step.
    return fProgressBar.getVisibility() == View.VISIBLE;
  }

  /**
   * Report web load progress.
   *
   * @param aProgress Integer value between 0-100 indicating progress of loading the page.  When progress
   *                  indicates value over 90% the progress bar is hidden.
   */
  private void reportProgress(int aProgress)
  {
    // Values 91 to 100 hide the bar and 0 to 90 show it. For example, 90 keeps it visible and 95
    // hides it.
    fProgressBar.setVisibility(aProgress > 90 ? View.INVISIBLE : View.VISIBLE);
  }

  /**
   * Encountered an error. Report it to the user.
   *
   * @param anErrorMessage  Error message to report in text form. This message is shown
   *                       to the user.
   * @param currentWV       Web view in which the error is shown.
   */
  private void reportError(String anErrorMessage, WebView currentWV )
  {
    fEditTxtBx.setText("");
    currentWV.loadData(String.format("<html><body><h1>%s</h1></body></html>", anErrorMessage),
                "text/html",
                "utf-8");
    // Hiding the bar ends the "loading" state, so link taps are routed through
    // directInAppUrlLoading again.
    reportProgress(100);
  }

  /**
   * Make the web view without address box visible.
   */
  private void prepWebViewNoAddress()
  {
    // hide both fields
    if (fWebView != null)
    {
      // The address box belongs with fWebView, so it is hidden along with that view.
      fWebView.setVisibility(View.GONE);
      fEditTxtBx.setVisibility(View.GONE);
    }
    fWebViewNoAddress.setVisibility(View.VISIBLE);
    // Define custom behavior
    fWebViewNoAddress.getSettings().setJavaScriptEnabled(true);
    fWebViewNoAddress.setWebChromeClient(new WebChromeClient() {

      public void onProgressChanged(WebView aView, int aProgress)
      {
        reportProgress(aProgress);
      }

    });
    fWebViewNoAddress.setWebViewClient(new WebViewClient() {

      @Override
      public void onReceivedError(WebView aView, int anErrorCode, String aDescription,
                  String aFailingUrl)
      {
          reportError(aDescription, fWebViewNoAddress);
      }

      @Override
      public void onPageFinished(WebView aView, String anURL)
      {
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView aView, String anURL)
      {
        Logger.trace("shouldOverrideUrlLoading: "+anURL );
        // The ternary binds looser than &&, so the condition is (not loading and URL present).
        // Returning false lets the WebView load the URL itself.
        return !isLoadingInProgress() && (anURL != null) ? directInAppUrlLoading(anURL) : false;
      }

    });

  }

  /**
   * Direct the given URL for loading within the app, or using outside browser.
   *
   * @param anURL URL to redirect.
   * @return true if URL was handled by the app or directed out of the app, false otherwise.
   */
  private boolean directInAppUrlLoading(String anURL)
  {
    Uri theURI = Uri.parse(anURL);
    if (theURI != null)
    {
      String theHost = theURI.getHost();
      if (theHost != null && theHost.endsWith(".hp.com"))
      {
        // Assign to inner window
        prepWebView();
        fWebView.loadUrl(anURL);
        return true;
      }
      else
      {
        // Redirect outside of application
        try
        {
          startActivity(new Intent(Intent.ACTION_VIEW, theURI));
        }
        catch (ActivityNotFoundException e)
        {
          Logger.trace("No activity to view: " + anURL);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Make the web view with address box visible.
   */
  private void prepWebView()
  {
    // hide the other web view
    if (fWebViewNoAddress != null)
    {
      fWebViewNoAddress.setVisibility(View.GONE);
    }
    fWebView.setVisibility(View.VISIBLE);
    fEditTxtBx.setVisibility(View.VISIBLE);
    // Define custom behavior
    fWebView.getSettings().setJavaScriptEnabled(true);
    fWebView.setWebChromeClient(new WebChromeClient() {

      public void onProgressChanged(WebView aView, int aProgress)
      {
        reportProgress(aProgress);
      }

    });
    fWebView.setWebViewClient(new WebViewClient() {

      @Override
      public void onReceivedError(WebView aView, int anErrorCode, String aDescription,
                                  String aFailingUrl)
      {
        reportError(aDescription, fWebView);
      }

      @Override
      public void onPageFinished(WebView aView, String anURL)
      {
        // Only http and https URLs reach the address box.
        if ((aView.getUrl() != null) && (aView.getUrl().startsWith("http")))
        {
          fEditTxtBx.setText(aView.getUrl().toString());
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView aView, String anURL)
      {
        Logger.trace("shouldOverrideUrlLoading: "+anURL );
        return !isLoadingInProgress() && (anURL != null) ? directInAppUrlLoading(anURL) : false;
      }

    });
  }

}
