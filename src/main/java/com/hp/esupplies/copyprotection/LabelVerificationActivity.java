/*
 * Runs one label check against the verification server and shows the outcome, starting from one of
 * three Intents: a scan session, a manually entered code, or a camera error message. The static
 * factories store the last camera frame in ScannedImagesHolder and put only its key in the Intent,
 * and onCreate pops the bitmap back out. A running request is tracked in fVerificationTask, and
 * onSaveInstanceState records it as pending so that a recreated activity starts the check again
 * from its Intent. fVerificationCompleted is set once the outcome has been handed to another
 * activity, and onResume then closes this one. Every exit goes through finishWork, which deletes
 * the session's stored results before finishing.
 */
package com.hp.esupplies.copyprotection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalmelia.util.Callback;
import com.dalmelia.util.FrogLoadingView;
import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.copyprotection.scan.ScannedImagesHolder;
import com.hp.esupplies.copyprotection.validation.LabelImageHolder;
import com.hp.esupplies.copyprotection.validation.request.VerificationRequestResult;
import com.hp.esupplies.copyprotection.validation.request.VerificationRequestTask;

import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;

/** Handles interactions with the server-side */
public class LabelVerificationActivity extends SureActivity implements LabelVerificationDialogFragment.EventListener {


  /**
   * Key for the barcode code saved in the instance state so getBarcodeInfo can rebuild it after
   * recreation.
   */
  private static final String kBARCODE_INFO_DATA_KEY = "BarcodeInfoData";
  /**
   * Marker that getCodeIdFromURL searches for; everything after its first occurrence is taken as
   * the code id.
   */
  private static final String VERIFICATION_URL_PART = "vendor.example/go/qr?id=";

  /**
   * Intent extra keys. The session key is read again by finishWork, so it must stay in the Intent
   * for the activity's whole life.
   */
  private static final String kSESSION_KEY = "ValidationSession";
  private static final String kLABEL_CODE_KEY = "SecurityLabelCode";
  private static final String kLAST_BITMAP_KEY = "LastBitmap";
  private static final String kERROR_MESSAGE_KEY = "ErrorMessage";

  /**
   * Saved-state keys; the pending flag makes onCreate repeat the setup that starts verification.
   */
  private static final String kVERIFICATION_FINISHED_KEY = "VerificationIsFinished";
  private static final String kVERIFICATION_PENDING_KEY = "VerificationIsPending";

  private static final String kDIALOG_FRAGMENT_TAG = "Dialog";


  /**
   * Last camera frame popped from the holder; this activity owns it and recycles it in onDestroy.
   */
  private Bitmap fBitmap = null;
  /**
   * Image records for the session. Only the first element's barcode data decides the path taken,
   * but all elements are uploaded.
   */
  private Collection<? extends LabelImageHolder.LabelImageInfo> fImageInfoList = null;
  /**
   * Set once a browser or result page has been launched or the outcome is settled; the next
   * onResume then finishes the activity.
   */
  private boolean fVerificationCompleted = false;
  /**
   * Request in flight, or null. VerificationTask callbacks act only while they are still this
   * object, so a replaced or abandoned task is ignored.
   */
  private VerificationRequestTask fVerificationTask = null;

  /**
   * Code from the first image's barcode, kept across recreation for getBarcodeInfo when
   * fImageInfoList is not rebuilt.
   */
  private String fSavedBarcodeData = null;

  @SuppressWarnings("FieldCanBeLocal")
  private View mRootView;

  @SuppressWarnings("FieldCanBeLocal")
  private View mSearchingView;

  /**
   * Instantiate new starting Intent, ensuring that all necessary values are specified.
   *
   * @param aSessionKey          session in the context of which scan results were obtained
   * @param aLastFrameBitmap     bitmap representing the last camera frame that was scanned
   * @param aParentContext       context initiating the action
   * @return the starting Intent
   */
  public static Intent newStartingIntent(String aSessionKey, Bitmap aLastFrameBitmap, Context aParentContext) {
    Intent theIntent = new Intent();
    theIntent.setClass(aParentContext, LabelVerificationActivity.class);
    if (aSessionKey != null) {
      theIntent.putExtra(kSESSION_KEY, aSessionKey);
    }
    // The bitmap does not go into the Intent; it is parked in the shared holder and only the
    // returned key travels. When no key comes back, the extra is left out.
    String theBitmapKey = ScannedImagesHolder.defaultHolder.pushBitmap(aLastFrameBitmap);
    if (theBitmapKey != null) {
      theIntent.putExtra(kLAST_BITMAP_KEY, theBitmapKey);
    }
    return theIntent;
  }

  /**
   * Instantiate new starting Intent in the context of manually-entered code.
   *
   * @param aLabelCode           manually-entered security label code
   * @param aLastFrameBitmap     bitmap representing the last camera frame that was scanned
   * @param aParentContext       context initiating the action
   * @return the starting Intent
   */
  public static Intent newEnteredCodeStartingIntent(String aLabelCode, Bitmap aLastFrameBitmap, Context aParentContext) {
    Intent theIntent = new Intent();
    theIntent.setClass(aParentContext, LabelVerificationActivity.class);
    if (aLabelCode != null) {
      theIntent.putExtra(kLABEL_CODE_KEY, aLabelCode);
    }
    String theBitmapKey = ScannedImagesHolder.defaultHolder.pushBitmap(aLastFrameBitmap);
    if (theBitmapKey != null) {
      theIntent.putExtra(kLAST_BITMAP_KEY, theBitmapKey);
    }
    return theIntent;
  }

  /**
   * Instantiate new starting Intent in the context of camera initialisation problems.
   *
   * @param anErrorMessage error message to be displayed
   * @param aLastFrameBitmap     bitmap representing the last camera frame that was scanned
   * @param aParentContext       context initiating the action
   * @return the starting Intent
   */
  public static Intent newErrorDisplayingIntent(String anErrorMessage, Bitmap aLastFrameBitmap, Context aParentContext) {
    Intent theIntent = new Intent();
    theIntent.setClass(aParentContext, LabelVerificationActivity.class);
    // A null or empty message is replaced by a fixed text, so onCreate always finds a non-null
    // error and takes the error branch.
    theIntent.putExtra(kERROR_MESSAGE_KEY,
        (anErrorMessage != null && anErrorMessage.length() > 0) ? anErrorMessage : "Error in initialising the camera.");
    String theBitmapKey = ScannedImagesHolder.defaultHolder.pushBitmap(aLastFrameBitmap);
    if (theBitmapKey != null) {
      theIntent.putExtra(kLAST_BITMAP_KEY, theBitmapKey);
    }
    return theIntent;
  }


  /** C'tor. */
  public LabelVerificationActivity() {
  }


  /** @see android.app.Activity#onCreate(android.os.Bundle) */
  @Override
  protected void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);
    setContentView(R.layout.label_verification_activity);

    mRootView = findViewById(R.id.root_view);
    mSearchingView = findViewById(R.id.text);
    FrogLoadingView pearlSpinner = ((FrogLoadingView) findViewById(R.id.loading));
    pearlSpinner.setOnBlack();
    // Setup runs on first creation, and again after recreation while a verification was still
    // running. Otherwise state comes from onRestoreInstanceState.
    if (aSavedInstanceState == null || aSavedInstanceState.getBoolean(kVERIFICATION_PENDING_KEY, false)) {


      // The Intent is read again on recreation, so a pending check restarts with the same session
      // key or code.
      Intent theIntent = getIntent();
      String theFrameBitmapKey = theIntent.getStringExtra(kLAST_BITMAP_KEY);
      Bitmap theFrameBitmap = ScannedImagesHolder.defaultHolder.popBitmap(theFrameBitmapKey);
      if (theFrameBitmap != null) {
        fBitmap = theFrameBitmap;
      }
      String theErrorMessage = theIntent.getStringExtra(kERROR_MESSAGE_KEY);
      // An error message takes precedence over any label code or session key in the same Intent.
      if (theErrorMessage != null) {
        // There's an error message: show it
        showDialogFragment(LabelVerificationDialogFragment.kVERIFICATION_ERROR_DIALOG, theErrorMessage, null);
      } else {
        String theLabelCode = theIntent.getStringExtra(kLABEL_CODE_KEY);
        if (theLabelCode != null) {
          // Single QR code verification: no image information available
          performCodeVerification(theLabelCode);
        } else {
          // QR code plus captured images verification. Optionally show it in a WebView
          String theSessionKey = theIntent.getStringExtra(kSESSION_KEY);
          // Must be assigned before performSecurityLabelVerification, which reads the field rather
          // than taking the list as an argument.
          fImageInfoList = LabelImageHolder.holder.getBestImagesForDifferentFlashModes(theSessionKey);
          performSecurityLabelVerification(theSessionKey);
        }
      }
    }
  }


  /** @see android.app.Activity#onRestoreInstanceState(android.os.Bundle) */
  @Override
  protected void onRestoreInstanceState(Bundle aSavedInstanceState) {
    super.onRestoreInstanceState(aSavedInstanceState);
    // This callback runs after onCreate, so these values overwrite anything set during setup.
    fSavedBarcodeData = aSavedInstanceState.getString(kBARCODE_INFO_DATA_KEY);
    fVerificationCompleted = aSavedInstanceState.getBoolean(kVERIFICATION_FINISHED_KEY, false);
  }

  /** @see android.app.Activity#onSaveInstanceState(android.os.Bundle) */
  @Override
  protected void onSaveInstanceState(Bundle aOutState) {
    super.onSaveInstanceState(aOutState);
    aOutState.putString(kBARCODE_INFO_DATA_KEY, fSavedBarcodeData);
    aOutState.putBoolean(kVERIFICATION_FINISHED_KEY, fVerificationCompleted);
    // True while a task is still running; onCreate then reruns the verification instead of relying
    // on restored state.
    aOutState.putBoolean(kVERIFICATION_PENDING_KEY, fVerificationTask != null);
  }


  /** @see android.app.Activity#onResume() */
  @Override
  protected void onResume() {
    super.onResume();
    // Returning from a launched browser or result page lands here and closes the activity.
    if (fVerificationCompleted) {
      finishWork();
    }
  }


  /** @see android.app.Activity#onDestroy() */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing the field makes the running task fail its identity check, so no result is processed
    // on a destroyed activity.
    fVerificationTask = null;
    if (fBitmap != null) {
      L.D(this, "ImageHolder: killing bitmap");
      fBitmap.recycle();
    }
  }


  @Override
  public void labelVerificationDialogDidReturnPositiveResult(int aDialogID) {
    // Positive answers from LabelVerificationDialogFragment arrive here with the id of the dialog
    // that produced them.
    if (aDialogID == LabelVerificationDialogFragment.kNON_URL_CODE_DIALOG) {
      // Try to open the stored URL
      boolean theFinishFlag = false;
      try {
        // A null BarcodeInfo or a null URL makes the next line throw; the catch then finishes the
        // activity.
        BarcodeInfo theBarcodeInfo = getBarcodeInfo();
        String theURL = theBarcodeInfo.getURLRepresentation().toExternalForm();
        if (theURL != null) {
          // Encode '|' manually before handing the URL over
          theURL = theURL.replace("|", "%7C");
          Intent theIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theURL));
          startActivity(theIntent);
          // The activity is not finished here; onResume finishes it once the user comes back from
          // the viewer.
          fVerificationCompleted = true;
        }
      }
      catch (Exception e) {
        theFinishFlag = true; // To finish the thing no matter what
      }
      if (theFinishFlag) {
        finishWork();
      }
    }
    else if (aDialogID == LabelVerificationDialogFragment.kCODE_NOT_RECOGNIZED_DIALOG) {
      // The activity stays open for now and is finished on the next onResume.
      fVerificationCompleted = true;
    }
    else {
      finishWork();
    }
  }

  @Override
  public void labelVerificationDialogDidReturnNegativeResult(int aDialogID) {
    finishWork();
  }


  @Override
  public void onBackPressed() {
    finishWork();
  }


  /**
   * Every exit path comes here, so session results are cleaned up whichever way the user leaves.
   */
  private void finishWork() {
    String theSessionKey = getIntent().getStringExtra(kSESSION_KEY);
    LabelImageHolder.holder.deleteSessionResults(theSessionKey);
    finish();
  }


  /**
   * Picks the path from the first image's barcode. No images: finish. Barcode is not a URL: show
   * the raw data. URL is not a verification URL: try-again popup. validateQROnly: verify only the
   * id from the URL. Otherwise: upload the image files.
   */
  private void performSecurityLabelVerification(String aSessionKey) {
    if (fImageInfoList == null || fImageInfoList.isEmpty()) {
      finishWork();
      return;
    }
    LabelImageHolder.LabelImageInfo theLabelInfo = fImageInfoList.iterator().next();
    BarcodeInfo theBarcodeInfo = new BarcodeInfo(theLabelInfo.barcodeData);
    // Saved for getBarcodeInfo, which may need it after recreation when fImageInfoList is null.
    fSavedBarcodeData = theBarcodeInfo.getCode();
    URL theURL = theBarcodeInfo.getURLRepresentation();
    if (theURL == null) {
      showDialogFragment(LabelVerificationDialogFragment.kNON_URL_CODE_DIALOG, theLabelInfo.barcodeData, null);
    } else {
      // The value isn't null, let's find out whether it is a verification URL
      if (!BarcodeInfo.isValidVerificationURL(theURL)) {
        showTryAgainPopup();
      }
      else if (theLabelInfo.validateQROnly) {
        String theCode = getCodeIdFromURL(theURL);
        if (theCode != null) {
          performCodeVerification(theCode);
        } else {
          // No popup is shown; the activity closes on its next onResume.
          fVerificationCompleted = true;
        }
      } else {
        startSecurityLabelVerification(fImageInfoList, aSessionKey);
      }
    }
  }

  /**
   * Returns null for a null URL or when the marker is missing. The result is the lowercased rest
   * of the URL after the marker, including any later query parameters.
   */
  private static String getCodeIdFromURL(URL anURL) {
    String theCodeId = null;

    String theURLString = (anURL != null) ? anURL.toExternalForm().toLowerCase() : null;
    if (theURLString != null) {
      int thePos = theURLString.indexOf(VERIFICATION_URL_PART);
      if (thePos >= 0) {
        theCodeId = theURLString.substring(thePos + VERIFICATION_URL_PART.length());
      }
    }

    return theCodeId;
  }

  /**
   * Any failure, such as a malformed or missing server URL, is reported as a verification error.
   * No session key is passed because code-only checks have none.
   */
  private void performCodeVerification(String aLabelCode) {
    try {
      @SuppressWarnings({"ConstantConditions"})
      URL theServerURL = new URL(CopyProtectionSettingsManager.defaultManager.getVerificationServerURL(this));
      // Assigned before execute so the task's onPostExecute passes its identity check.
      fVerificationTask = new VerificationTask(aLabelCode);
      fVerificationTask.execute(theServerURL.toExternalForm());
    }
    catch (Exception e) {
      processVerificationResult(null, null);
    }
  }


  /**
   * Info and data paths are added only as a pair, so both lists stay aligned by index; an image
   * with either path missing is skipped.
   */
  private void startSecurityLabelVerification(Collection<? extends LabelImageHolder.LabelImageInfo> anImageInfo, String aSessionKey) {
    LinkedList<String> theInfoFiles = new LinkedList<String>();
    LinkedList<String> theDataFiles = new LinkedList<String>();
    for (LabelImageHolder.LabelImageInfo theInfo : anImageInfo) {
      String theImagePath = LabelImageHolder.holder.getFilePath(theInfo.imageInfoFile);
      String theDataPath = LabelImageHolder.holder.getFilePath(theInfo.imageDataFile);
      if (theImagePath != null && theDataPath != null) {
        theInfoFiles.add(theImagePath);
        theDataFiles.add(theDataPath);
      }
    }
    // The two lists always have equal length, so this is true only when no complete pair was
    // found.
    if (theInfoFiles.isEmpty() || theDataFiles.isEmpty()) {
      // Nothing to send for verification
      showTryAgainPopup();
    } else {
      try {
        //noinspection ConstantConditions
        URL theServerURL = new URL(CopyProtectionSettingsManager.defaultManager.getVerificationServerURL(this));
        fVerificationTask = new VerificationTask(theInfoFiles, theDataFiles, aSessionKey);
        fVerificationTask.execute(theServerURL.toExternalForm());
      }
      catch (Exception e) {
        // The session key is passed so the stored results are deleted even though the request
        // never started.
        processVerificationResult(null, aSessionKey);
      }
    }
  }


  /**
   * Only the message and title reach the popup; the dialog id does not change what is shown.
   * Hiding the root view leaves the popup alone on screen.
   */
  private void showDialogFragment(int aDialogID, String aMessageData, String aMessageTitle) {
    mRootView.setVisibility(View.GONE);
    PopupFragment popupFragment = new PopupFragment(false, true);
    popupFragment.setDontShowYesButton();
    popupFragment.setTitle(aMessageTitle);
    popupFragment.setInfo(aMessageData);
    setPopUpData(popupFragment);
  }


  /**
   * A null result counts as a verification error. An HTML response with a page opens the browser
   * activity. An HTML response without a page is also an error. Genuine and counterfeit get a
   * message; every other result gets only the network-problem title.
   */
  private void processVerificationResult(VerificationRequestResult aResult, String aSessionKey) {
    if (aSessionKey != null) {
      LabelImageHolder.holder.deleteSessionResults(aSessionKey);
    }
    VerificationRequestResult.VerificationResult theResult;
    if (aResult != null) {
      theResult = aResult.getVerificationResult();
    } else {
      theResult = VerificationRequestResult.VerificationResult.kVerificationError;
    }
    // Web page result should be processed first, so analyze if result page
    // was provided by the server
    if (theResult == VerificationRequestResult.VerificationResult.kHTMLResponse) {
      // Reported result is OK, but let's see if result page is available
      String theResultPage = aResult.getResultPage();
      if (theResultPage != null) {
        String theBaseURL = aResult.getResultPageBaseURL();
        // The page and base URL are handed over, and onResume closes this activity when the
        // browser activity returns.
        Intent theIntent = WebBrowserCodeVerificationActivity.newStartingIntent(theResultPage, theBaseURL, this);
        startActivity(theIntent);
        fVerificationCompleted = true;
        return;
      } else {
        // No result page: treat it as a verification error
        theResult = VerificationRequestResult.VerificationResult.kVerificationError;
      }
    }
    // Select applicable message using resolved verification result
    String theResultMessage = null;
    int theDialogID = LabelVerificationDialogFragment.kVERIFICATION_ERROR_DIALOG;
    String theResultTitle = null;
    if (theResult == VerificationRequestResult.VerificationResult.kGenuineLabel) {
      theResultMessage = "Supply is genuine";
      theDialogID = LabelVerificationDialogFragment.kVERIFICATION_RESULT_DIALOG;
    } else if (theResult == VerificationRequestResult.VerificationResult.kCounterfeitLabel) {
      theResultMessage = "Supply is counterfeit";
      theDialogID = LabelVerificationDialogFragment.kVERIFICATION_RESULT_DIALOG;
    } else {
      // Errors and unrecognised results show a title with no message text.
      theResultTitle = getApplicationContext().getString(R.string.network_problem_error);
    }
    showDialogFragment(theDialogID, theResultMessage, theResultTitle);
  }


  private void updateVerificationProgress(String aProgress) {
    //TODO: implement some nice progress bar or something...,
  }


  /**
   * Prefers the first image record and falls back to the code saved across recreation. Returns
   * null if neither exists or the saved code is empty.
   */
  private BarcodeInfo getBarcodeInfo() {
    BarcodeInfo theResult = null;
    if (fImageInfoList != null && !fImageInfoList.isEmpty()) {
      LabelImageHolder.LabelImageInfo theLabelInfo = fImageInfoList.iterator().next();
      theResult = new BarcodeInfo(theLabelInfo.barcodeData);
    }
    if (theResult == null) {
      if (fSavedBarcodeData != null && fSavedBarcodeData.length() > 0) {
        theResult = new BarcodeInfo(fSavedBarcodeData);
      }
    }
    return theResult;
  }

  /**
   * The title depends on connectivity: with a connection the URL is reported as invalid, and
   * without one a network problem is shown.
   */
  private void showTryAgainPopup() {
    mSearchingView.setVisibility(View.GONE);

    PopupFragment popupFragment = new PopupFragment(false, true);
    popupFragment.setDontShowYesButton();
    if (ViewUtils.isConnectionAvailable(getApplicationContext())) {
      popupFragment.setTitle(getString(R.string.verify_cartridge_invalid_url));
    } else {
      popupFragment.setTitle(getString(R.string.network_problem_error));
    }

    setPopUpData(popupFragment);
  }

  /**
   * Both the "try again" button and cancelling end the activity, so trying again means returning
   * to the caller.
   */
  private void setPopUpData(PopupFragment popupFragment) {
    // setting the listeners
    popupFragment.setNo(getString(R.string.verify_cartridge_error_try_again), new Callback<PopupFragment>()
    {
      @Override
      public void done(PopupFragment result, Exception e) {
        finishWork();
        result.dismiss();
      }
    });

    popupFragment.setCancel(new Callback<PopupFragment>()
    {
      @Override
      public void done(PopupFragment result, Exception e) {
        finishWork();
        result.dismiss();
      }
    });

    showDialogFragment(popupFragment);
  }

  /**
   * Ties the session key to the request so cleanup on completion or cancellation can delete the
   * right results; code-only requests carry null.
   */
  private class VerificationTask extends VerificationRequestTask {

    private final String fSessionKey;


    VerificationTask(Iterable<? extends String> anImageInfoFiles, Iterable<? extends String> anImageDataFiles, String aSessionKey) {
      super(anImageInfoFiles, anImageDataFiles, LabelVerificationActivity.this);
      fSessionKey = aSessionKey;
    }

    VerificationTask(String aLabelCode) {
      super(aLabelCode, LabelVerificationActivity.this);
      fSessionKey = null;
    }


    @Override
    protected void onPostExecute(VerificationRequestResult aResult) {
      // Results are dropped if this task was replaced or the activity was destroyed, since both
      // clear the field.
      if (fVerificationTask == this) {
        fVerificationTask = null;
        processVerificationResult(aResult, fSessionKey);
      }
    }


    @Override
    protected void onCancelled() {
      if (fVerificationTask == this) {
        fVerificationTask = null;
      }
      // Runs even for a replaced task, so a cancelled upload still removes its session's files.
      LabelImageHolder.holder.deleteSessionResults(fSessionKey);
    }


    @Override
    protected void onProgressUpdate(String... aProgress) {
      // Only the first progress string is forwarded; null or empty updates are ignored.
      if (aProgress != null && aProgress.length > 0) {
        String theProgress = aProgress[0];
        if (theProgress != null) {
          updateVerificationProgress(theProgress);
        }
      }
    }
  }
}
