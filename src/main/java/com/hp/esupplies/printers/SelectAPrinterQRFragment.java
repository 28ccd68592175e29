/*
 * Hosts a camera preview that hands frames to a ZBar QR detector, then turns a decoded QR code
 * into a printer SKU by fetching two web pages in a background task. A detection stops the camera
 * and starts the fetch. If the SKU matches a catalog printer, ScannerPrinterVerificationActivity
 * opens; otherwise a QRScanPopupFragment is shown and the camera stays stopped. Bus events,
 * lifecycle callbacks and taps on the stopped overlay all go through startCamera and stopCamera,
 * which keep the overlays, the detector and any pending fetch in step. mErrorPopupIsHidden is kept
 * across recreation so that onResume does not restart the camera behind a visible network-error
 * popup.
 */
package com.hp.esupplies.printers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Callback;
import com.dalmelia.util.FrogLoadingView;
import com.dalmelia.util.HttpUrlConnector;
import com.dalmelia.util.IOUtils;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.QRScanPopupFragment;
import com.hp.esupplies.util.ServiceEndpoint;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.network.CatalogPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SelectAPrinterQRFragment extends SureFragment
{ // Class
  // to
  // embed and
  // drive
  // camera
  // preview
  static
  {
    // Runs once when the class loads, before any instance exists. System.loadLibrary throws
    // UnsatisfiedLinkError if the native library cannot be found, and then the class cannot be
    // used.
    System.loadLibrary("iconv");
  }

  private static final L log                           = new L(SelectAPrinterQRFragment.class, 3);

  private Activity       mActivity;
  private FrameLayout    preview;
  private CameraPreview  mPreview;

  /**
   * Set in onCreateView. When false, mPreview stays null and both startCamera and stopCamera do
   * nothing, so the no-camera message stays on the stopped overlay.
   */
  private boolean        mHasCamera;

  private TextView       mStoppedOverlayText;

  /**
   * Covers the preview while the camera is stopped. Tapping it restarts the camera.
   */
  private View           camere_stopped_overlay;
  private View           overlayRect;
  /**
   * Last SkuFetcher started. It is kept so that stopCamera can cancel it, and it is not cleared
   * when the task finishes.
   */
  private AsyncTask      mSkuFetcherTask;

  /**
   * True while no network-error popup is showing. onResume starts the camera only when this is
   * true, and the value is saved in the instance state under networkErrorPopup.
   */
  private boolean        mErrorPopupIsHidden;

  /**
   * Subscribed from onAttach to onDetach. 166 with how == 0 restarts the camera only while
   * resumed; any other 166 just stops the preview. 169 stops with the message shown.
   * QRScanPopupFragment.EVENT_DIALOG_OK calls startCamera, which still applies its own camera and
   * page checks.
   */
  private Invokable      mInvokable                    = new Invokable()
                                                       {

                                                         @Override
                                                         public void invoke(int signal, int how,
                                                             int y_signal)
                                                         {
                                                           switch (signal)
                                                           {
                                                           case 166:
                                                             // The isResumed check stops a bus event from
                                                             // restarting the camera while the fragment is
                                                             // paused.
                                                             if ((how == 0) && isResumed())
                                                               startCamera();
                                                             else if (mPreview != null) mPreview
                                                                 .stop();
                                                             break;
                                                           case 169:
                                                             stopCamera(true);
                                                             break;
                                                           case QRScanPopupFragment.EVENT_DIALOG_OK:
                                                             startCamera();
                                                             break;
                                                           }
                                                         }

                                                       };
  private View           dimmer_overlay;
  /**
   * CameraPreview receives this detector when it is built. startDetection and stopDetection here
   * decide whether a decoded code reaches mOnQrDetected.
   */
  private ZBarQRDetector qrDetector                    = new ZBarQRDetector();

  public SelectAPrinterQRFragment()
  {
    setDebugLifecycle(true);
  }

  /**
   * Receives the SkuFetcher result on the UI thread. An error, or a SKU the sure service does not
   * know, shows the QR-scan popup and stops the camera with its message shown; the popup's OK
   * event restarts the camera through mInvokable.
   */
  private Callback<String> mAfterSkuDetected            = new Callback<String>()
                                                        {

                                                          @Override
                                                          public void done(String code, Exception e)
                                                          {
                                                            // Removes the dimmer that startURLFetch showed,
                                                            // whatever the outcome.
                                                            showLoading(false);
                                                            CatalogPrinter cpr = null;
                                                            if (e == null)
                                                            {
                                                              cpr = getServices().getSureService()
                                                                  .printerBySku(code);
                                                            }
                                                            if (cpr == null)
                                                            {
                                                              QRScanPopupFragment aQRScanPopupFragment = new QRScanPopupFragment();
                                                              showDialogFragment(aQRScanPopupFragment);
                                                              stopCamera(true);
                                                            }
                                                            else
                                                            {

                                                              ScannerPrinterVerificationActivity
                                                                  .startNewInstance(getActivity(),
                                                                      code);
                                                              dimmer_overlay
                                                                  .setVisibility(View.GONE);
                                                            }
                                                          }
                                                        };

  /**
   * Called by the detector with the decoded text. stopCamera(false) stops detection first, so no
   * second code can start another fetch, and it also cancels any earlier fetch before the new task
   * is created.
   */
  private Callback<String>                 mOnQrDetected=new Callback<String>(){

                                                          @Override
                                                          public void done(String url, Exception e)
                                                          {
                                                            stopCamera(false);
                                                            startURLFetch(url);
                                                            mPreview.stop();
                                                          }
                                                        };
  
  /**
   * With no connection, the camera stops with its message, the network-error popup is shown, and
   * the hidden flag is cleared so that a pause and resume will not restart the camera under the
   * popup. Dismissing the popup sets the flag again and restarts the camera. With a connection,
   * the loading dimmer is shown and SkuFetcher runs on the scanned text.
   */
  private void startURLFetch(String url)
  {
    if (!ViewUtils.isConnectionAvailable(getActivity()))
    {
      stopCamera(true);
      PopupFragment dialogFragment = ViewUtils.getNetworkErrorPopUp(getActivity(),
          new Callback<PopupFragment>()
          {

            @Override
            public void done(PopupFragment result, Exception e)
            {
              mErrorPopupIsHidden = true;
              startCamera();
            }
          });
      // Cleared after the popup is built and before it is shown. The popup's callback sets it back
      // to true.
      mErrorPopupIsHidden = false;
      showDialogFragment(dialogFragment);
    }
    else
    {
      L.I(this, "URL fetch of " + url);
      showLoading(true);
      mSkuFetcherTask = new SkuFetcher(mAfterSkuDetected).execute(url);
    }
  }
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    Bus.i().subscribe(mInvokable, 169, 166, QRScanPopupFragment.EVENT_DIALOG_OK);
    mActivity = activity;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if(savedInstanceState!=null)
    {
      // Defaults to true when the key is missing, so the camera starts on resume.
      mErrorPopupIsHidden=savedInstanceState.getBoolean("networkErrorPopup",true);
    }
    else
    {
      mErrorPopupIsHidden=true;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putBoolean("networkErrorPopup", mErrorPopupIsHidden);
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
    Bus.i().unsubscribe(mInvokable);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bozo)
  {
    mHasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

    // Clears every stored WebView geolocation permission each time the view is created.
    GeolocationPermissions.getInstance().clearAll();
    // Inflated with no parent, so layout_* attributes on the root element are not applied.
    View view = inflater.inflate(R.layout.printer_qr_scan_fragment, null);
    // Create our Preview view and set it as the content of our activity.
    preview = (FrameLayout) view.findViewById(R.id.cameraPreview);
    mStoppedOverlayText = (TextView) view.findViewById(R.id.stopped_overlay_text);
    camere_stopped_overlay = view.findViewById(R.id.camere_stopped_overlay);
    camere_stopped_overlay.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // stopCamera(false) cancels any pending fetch and stops detection before the restart.
        stopCamera(false);
        startCamera();
      }
    });
    
    overlayRect = view.findViewById(R.id.scan_preview_overlay);
    dimmer_overlay = view.findViewById(R.id.dimmer_overlay);
    FrogLoadingView mLoadingView = (FrogLoadingView) view.findViewById(R.id.loading);
    mLoadingView.setOnBlack();

    if (!mHasCamera)
    {
      camere_stopped_overlay.setVisibility(View.VISIBLE);
      mStoppedOverlayText.setText(getActivity().getString(R.string.add_printer_no_camera));
    }
    else
    {
      mPreview = new CameraPreview(getActivity(), qrDetector);
      preview.addView(mPreview);
    }
    return view;
  }

  public void startCamera()
  {
    // Runs only on a device with a camera while PrintersFragment reports page 0. Otherwise every
    // call is ignored, including calls from the bus and from onResume, and the overlays stay as
    // they were.
    if (mHasCamera && (PrintersFragment.currentPage() == 0))
    {
      Bus.i().publish(12, null);
      qrDetector.startDetection(mOnQrDetected);
      mStoppedOverlayText.setVisibility(View.INVISIBLE);
      camere_stopped_overlay.setVisibility(View.GONE);
      // If mPreview.start throws, the failure is logged and stopCamera(false) brings back the
      // stopped overlay without text, with detection stopped again.
      try
      {
        dimmer_overlay.setVisibility(View.GONE);
        overlayRect.setVisibility(View.VISIBLE);
        mPreview.start();
      }
      catch (Exception e)
      {
        log.e("Failed to start preview.", e);
        stopCamera(false);
      }
    }
  }

  /**
   * On a device without a camera this does nothing, so the no-camera text set in onCreateView
   * stays visible.
   */
  public void stopCamera(boolean showStoppedMessage)
  {
    if (mHasCamera)
    {
      showStoppedOverlay(showStoppedMessage);
      qrDetector.stopDetection();
      abortSkuFetch();
    }
  }

  /**
   * Turning loading on also hides the stopped overlay, so the dimmer shows over the preview.
   */
  private void showLoading(boolean isLoading)
  {
    dimmer_overlay.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    if (isLoading)
    {
      camere_stopped_overlay.setVisibility(View.GONE);
    }
  }

  /**
   * The text is hidden first and shown only on request. When the text is shown, the dimmer becomes
   * INVISIBLE, which also removes a loading dimmer that was still up.
   */
  private void showStoppedOverlay(boolean showText)
  {
    mStoppedOverlayText.setVisibility(View.INVISIBLE);
    camere_stopped_overlay.setVisibility(View.VISIBLE);

    if (showText)
    {
      mStoppedOverlayText.setVisibility(View.VISIBLE);
      dimmer_overlay.setVisibility(View.INVISIBLE);
    }
  }

  private void abortSkuFetch()
  {
    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no stale result
    // reaches mAfterSkuDetected. Passing false lets a running doInBackground continue until its
    // next isCancelled check.
    if (mSkuFetcherTask != null) mSkuFetcherTask.cancel(false);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The camera is not restarted while the network-error popup is up; the popup's dismissal
    // callback restarts it.
    if(mErrorPopupIsHidden)
    {
      startCamera();
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Also cancels any fetch in flight, and leaves the stopped overlay with its text visible.
    stopCamera(true);
  }

  /**
   * Being static, the task holds no reference to the fragment, only the callback. It fetches the
   * scanned text as mapped by ServiceEndpoint.of and reads a path from that page's script. It then
   * fetches that path on the landed page's protocol and authority, and takes PrinterSKU from the
   * final URL it lands on.
   */
  private static class SkuFetcher extends AsyncTask<String, Void, String>
  { // Distill ID from
    // QR.

    private final static L       log                      = new L("SkuFetcher", 2);

    private final static String URL_PARAMETER_NAME_SKU = "PrinterSKU";

    /**
     * Returns the text between the first occurrence of var url = " and the next ";, so a page
     * containing var url = "/a/b?x=1"; yields /a/b?x=1.
     */
    private String extractRedirectUrl(String lastContent)
    {
      String s = lastContent;
      int offset = s.indexOf("var url = \"");
      s = s.substring(offset + "var url = \"".length());
      offset = s.indexOf("\";");
      return s.substring(0, offset);
    }

    /**
     * Keeps every segment but the last, each followed by a slash. "/p/q/r" splits into ["", "p",
     * "q", "r"] and gives "/p/q/". Because split drops trailing empty strings, "/p/q/" gives
     * "/p/". A string with no slash gives "".
     */
    private String truncateLastPath(String strContent)
    {
      String[] content = strContent.split("/");
      content[content.length - 1] = "";
      String s = "";
      for (int i = 0; i < content.length - 1; i++)
      {
        s += content[i];
        s += "/";
      }
      return s;
    }

    private Callback<String> mCallback;
    private Exception        mError;

    private SkuFetcher(Callback<String> cb)
    {
      mCallback = cb;
    }

    @Override
    protected void onPreExecute()
    {
      // Cleared before each run. doInBackground sets it on any failure, and onPostExecute then
      // reports it instead of the result.
      mError = null;
    }

    /**
     * getURL is read after getInputStream, so it reflects any redirects HttpURLConnection
     * followed. Both timeouts are 15000 ms. The stream and the connection are closed even when
     * reading fails, and exceptions pass up to doInBackground.
     */
    private Pair<String, String> getEndURLAndContentForURL(String strUrl) throws IOException
    {
      URL url = new URL(strUrl);
      HttpURLConnection conn = HttpUrlConnector.getDefault().openConnection(url);
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; " +
          "Windows NT 6.0; ru; rv:1.9.0.11) Gecko/2009060215 " +
          "Firefox/3.0.11 (.NET CLR 3.5.30729)");
      conn.connect();
      InputStream is = null;
      try
      {
        is = conn.getInputStream();
        String endurl = conn.getURL().toString();
        String content = IOUtils.readAll(is);
        return new Pair<String, String>(endurl, content);
      }
      finally
      {
        if (is != null) is.close();
        conn.disconnect();
      }
    }

    private String buildUrlFromScanlifeURLAndContent(Pair<String, String> urlAndContent)
        throws MalformedURLException
    {
      String lastContent = urlAndContent.second;
      String path = extractRedirectUrl(lastContent);
      URL res_url = new URL(urlAndContent.first);
      String proto = res_url.getProtocol();
      String auth = res_url.getAuthority();
      String _path = res_url.getPath();
      _path = truncateLastPath(_path);
      log.d("proto: " + proto + ", auth" + auth + ", " + _path);
      return proto + "://" + auth + path;
    }

    @Override
    protected String doInBackground(String... params)
    {
      try
      {
        // Cancellation is checked before each of the two requests. Each request can take up to 15
        // s to connect and 15 s to read.
        if (isCancelled()) return null;
        Pair<String, String> urlAndContent = getEndURLAndContentForURL(ServiceEndpoint.of(params[0]));
        log.d("call to Scanlife, landed on " + urlAndContent.first);

        String hpurl = buildUrlFromScanlifeURLAndContent(urlAndContent);

        log.d("build URL " + hpurl);

        if (isCancelled()) return null;

        urlAndContent = getEndURLAndContentForURL(hpurl);
        log.d("call to HP, landed on " + urlAndContent.first);

        Uri qr = Uri.parse(urlAndContent.first);

        // If PrinterSKU is missing or empty, failedurl is parsed as a nested URL and its own
        // PrinterSKU is used. If the nested URL has none, skuId is null, toUpperCase throws, and
        // the catch below turns that into an error result.
        String skuId = qr.getQueryParameter(URL_PARAMETER_NAME_SKU);
        if (TextUtils.isEmpty(skuId))
        {
          skuId = qr.getQueryParameter("failedurl");
          if (TextUtils.isEmpty(skuId))
            throw new RuntimeException("Parameter: " + URL_PARAMETER_NAME_SKU + " not found in "
                + qr);
          else try
          {
            qr = Uri.parse(skuId);
            skuId = qr.getQueryParameter(URL_PARAMETER_NAME_SKU);
          }
          catch (Exception e)
          {
            throw new RuntimeException("Parameter: " + URL_PARAMETER_NAME_SKU + " not found in "
                + qr);
          }
        }
        // Upper-cased, so a scanned ab12 reaches printerBySku as AB12.
        return skuId.toUpperCase();
      }
      catch (Exception e)
      {
        // Every failure, including the RuntimeExceptions above, is stored rather than thrown, so
        // it reaches the UI thread through onPostExecute.
        mError = e;
        return null;
      }
    }

    @Override
    protected void onPostExecute(String result)
    {
      if (isCancelled()) return;
      if (mError != null)
      {
        log.d("onPostExecute ERROR!", mError);
        mCallback.done(null, mError);
      }
      else mCallback.done(result, null);
    }
  }

}
