package com.hp.esupplies.copyprotection.labelverifier;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.hp.esupplies.copyprotection.scan.LabelScanController;
import com.hp.esupplies.copyprotection.scan.ScanSettings;
import com.hp.esupplies.copyprotection.validation.LabelImageHolder;
import com.hp.esupplies.copyprotection.validation.LabelImageValidationResult;
import com.hp.esupplies.copyprotection.validation.LabelImageValidationTask;
import com.hp.esupplies.copyprotection.validation.PictureValidationTask;
import com.hp.esupplies.copyprotection.validation.PreviewFrameValidationTask;
import com.hp.esupplies.copyprotection.validation.request.VerificationRequestResult;
import com.hp.esupplies.copyprotection.validation.request.VerificationRequestTask;
import com.hp.esupplies.debugSupport.Logger;

import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LabelVerificationController implements LabelScanController.EventListener {

  // Time in milliseconds to wait before taking the next preview frame after the flash has been
  // toggled in alternate flash mode, giving the flash and the camera hardware time to settle.
  private static final int kFLASH_TURN_TIMEOUT = 1000;

  //
  // Public interface
  //
  public interface EventListener {
    void onScanStarted(ScanSettings aSettings);
    void onFocusStateChanged(boolean aFocusSetFlag);

    void onFrameProcessingStarted();
    void onFrameProcessingFinished(LabelImageValidationResult aLabelImageValidationResult, boolean aValidSampleFlag, boolean aContinuingSessionFlag);

    void onVerificationStarted(LabelImageValidationResult aLabelImageValidationResult);
    void onVerificationFinished(VerificationRequestResult aVerificationRequestResult);
    void onVerificationProgress(String aMessage);
    void onVerificationError(Exception anException);

    void onSessionUpdated(int aValidSamplesCount, int aRequiredSamplesCount, long aSessionTimeRemainingMsec);
    void onDisplayDoneIndicator(boolean aDisplayFlag);

  }

  public LabelVerificationController(Activity aParentActivity,
                                     View aSurfaceView,
                                     View anOverlayView) {
    fContext = aParentActivity;
    fScanController = new LabelScanController(aParentActivity, aSurfaceView);
    fOverlay = anOverlayView;
    fScanController.setEventListener(this);
    fHandler = new Handler();
  }

  //
  // Public API
  //
  public void setEventListener(EventListener aListener) {
    this.fListener = aListener;
  }

  public void setOverallScanTime(long startScanTime)
  {
    // The result is compared with SystemClock.uptimeMillis(), so startScanTime must be on that
    // clock. For example, a start of 5000 with a 30 s overall duration gives 35000.
    this.fOverallScanTime = startScanTime + (SettingsManager.defaultManager.getOverallCaptureDuration(this.fContext)*1000);
  }

  public void pause() {

    // Remove any pending preview callback and attempt to turn off the flash.
    this.fHandler.removeCallbacks(this.fTakePreviewRunnable);
    this.fScanController.turnFlash(false);

    // Read the zoom before we stop scanning, and only while the camera is active, so the value
    // can be stored for the next resume.
    if (this.fScanController.isScanning())
    {
      int theZoom = this.fScanController.getZoom();
      SettingsManager.defaultManager.setZoom(this.fContext, theZoom);
    }

    this.fScanController.stopScan();
    // With the timeout at 0, the time left falls back to the overall scan time until the session
    // timer is restarted.
    this.fSessionTimeout = 0;
    if (this.fExecutor != null) {
      this.fExecutor.shutdownNow();
      // Don't wait long if canceled so that we can resume a capture more quickly
      try {
        this.fExecutor.awaitTermination(1000L, TimeUnit.MICROSECONDS);
      } catch (InterruptedException e) {
        // do nothing
      }
      // A null executor tells resume and processPicture to start a new session.
      this.fExecutor = null;
    }

    // As we leave the camera, stop updating the location.
    LabelImageHolder.holder.stopUpdateLocation(this.fContext);
  }

  public boolean isVerificationInProgress() {
    return this.fVerificationTask != null;
  }

  public void resume() {

    // We're attempting to start our capture, so go ahead and start location monitoring.
    LabelImageHolder.holder.startUpdateLocation(this.fContext);

    // pause discards the executor, so creating a new one here also starts a fresh session; a
    // resume without a pause in between keeps the current session.
    if (this.fExecutor == null) {
      this.fExecutor = Executors.newSingleThreadExecutor();
      resetSession();
    }
    // Alternate mode also starts with the flash on; the flash is then toggled after each decoded
    // sample.
    boolean theFlashFlag = SettingsManager.defaultManager.getFlashMode(this.fContext).equals(SettingsManager.FlashMode.kFLASH_ON) ||
                           SettingsManager.defaultManager.getFlashMode(this.fContext).equals(SettingsManager.FlashMode.kFLASH_ALTERNATE);
    int theZoom = SettingsManager.defaultManager.getZoom(this.fContext);
    boolean theAutofocusMode =
      SettingsManager.defaultManager.getAutofocusMode(this.fContext).equals(SettingsManager.AutofocusMode.kTIMED);

    // When the camera is not running, startScan leads to onLabelScanStarted, which requests the
    // first preview; otherwise the settings are reapplied and a preview is requested here.
    if (!this.fScanController.isScanning()) {
      this.fScanController.startScan(theFlashFlag, theZoom, theAutofocusMode);
    }
    else {
      this.fScanController.setZoom(theZoom);
      this.fScanController.turnFlash(theFlashFlag);
      this.fScanController.scheduleTakePreview(this.fPreviewCallback);
    }
  }

  public void cancelVerification() {
    if (this.fVerificationTask != null) {
      this.fVerificationTask.cancel(true);
    }
  }

  public LabelScanController getScanner() {
    return fScanController;
  }

  public int getRequiredSamplesCount() {
    return fRequiredSamplesCount;
  }

  public int getValidSamplesCount() {
    return fValidSamplesCount;
  }

  public int getZoom(){
      return (fScanController != null) ? fScanController.getZoom() : 0;
  }

  public int getMaxZoom(){
      return (fScanController != null) ? fScanController.getMaxZoom(): 0;
  }

  public boolean setZoom(int aZoom){
      return (fScanController != null) ? fScanController.setZoom(aZoom) : false;
  }

  public boolean zoom(float aFactor){
      return (fScanController != null) ? fScanController.zoom(aFactor) : false;
  }

  //
  // LabelScanController.EventListener
  //
  @Override
  public void onLabelScanStarted(ScanSettings aSettings) {

    // Without settings no preview is requested, but the listener is still told the scan started.
    if (aSettings != null) {
      fScanController.adjustFullScreenViewLayout(this.fOverlay, aSettings);
      fScanController.scheduleTakePreview(fPreviewCallback);
    }

    if (this.fListener != null) {
      this.fListener.onScanStarted(aSettings);

      // With no valid samples yet the full overall duration is shown, otherwise the full session
      // duration. For example, 30 s becomes 30000 ms. The sample count shown is always 0 here.
      long theTimeLeft = 1;
      //Resume, set the timer
      if (this.fValidSamplesCount == 0){
       theTimeLeft = SettingsManager.defaultManager.getOverallCaptureDuration(this.fContext)*1000;
      }else{
       theTimeLeft = SettingsManager.defaultManager.getMaxSessionDuration(this.fContext)*1000;
      }

      this.fListener.onSessionUpdated(0, this.fRequiredSamplesCount, theTimeLeft);

    }
  }

  @Override
  public void onLabelScanFocusStateChanged(boolean aFocusSetFlag) {
    if (this.fListener != null) {
      this.fListener.onFocusStateChanged(aFocusSetFlag);
    }
  }
  @Override
  public void onTouch(boolean aFocusSetFlag){
	  // Touch focus is ignored while a verification request is running.
	  if(fScanController != null && !isVerificationInProgress()){
		  fScanController.touchFocus();
	  }
  }
  @Override
  public void onImageCaptured(byte[] aData, ScanSettings aSettings) {
    this.processPicture(aData, aSettings);
  }

  //
  // Private
  //

  private class VerificationTask extends VerificationRequestTask {
    VerificationTask(Iterable<? extends String> anImageInfoFiles, Iterable<? extends String> anImageDataFiles, Context fContext) {
      super(anImageInfoFiles, anImageDataFiles, fContext);
    }

    VerificationTask(Iterable<? extends String> anImageInfoFilePath, Iterable<? extends String> anImageDataFilePath) {
      super(anImageInfoFilePath, anImageDataFilePath, fContext);
    }

    @Override
    protected void onPostExecute(VerificationRequestResult aResult) {
      Logger.traceFormat("post execute");
      // Only report results of the task that is still current
      if (LabelVerificationController.this.fVerificationTask == this) {
        LabelVerificationController.this.fVerificationTask = null;
        LabelVerificationController.this.processVerificationResult(aResult);
      }
    }

    @Override
    protected void onCancelled() {
      if (LabelVerificationController.this.fVerificationTask == this) {
        LabelVerificationController.this.fVerificationTask = null;
      }
    }

    @Override
    protected void onProgressUpdate(String... aMessage) {
      Logger.traceFormat("progress update called");
      if (LabelVerificationController.this.fListener!= null)
      {
        // Only the first progress message is forwarded, so at least one must be passed.
        LabelVerificationController.this.fListener.onVerificationProgress(aMessage[0]);
      }
    }
  }

  private void processPreviewFrame(byte [] aData,
                                   ScanSettings aSettings) {

    // An empty or missing frame goes through the same result handling as a failed validation, so
    // the session timers and tries still advance.
    if (aData == null || aData.length == 0 || aSettings == null) {
      // Well... something went wrong in the camera.
      this.processPreviewFrameValidationResult(null);
      return;
    }

    // A copy of the settings is kept so later camera changes do not alter the ones used for this
    // frame.
    this.fSettings = new ScanSettings(aSettings, this.fContext);

    int theJPEGQuality = SettingsManager.defaultManager.getJPEGQuality(this.fContext);
    // Fall back to full quality when the configured value is out of range.
    if (theJPEGQuality < 1 || theJPEGQuality > 100) {
      theJPEGQuality = 100;
    }

    // The barcode decoded so far in this session, null until the first decode, goes with each
    // preview frame.
    this.fExecutor.execute(new PreviewFrameValidationTask(aData,
                                                    this.fSettings,
                                                    SettingsManager.defaultManager.getAcceptableMetricValues(this.fContext),
                                                    theJPEGQuality,
                                                    fPreviewFrameValidationListener,barcodeDecode));
  }

    /**
     * This is the entry point for taking hires picture.
     * <p>
     * The captured picture is validated on the executor thread and the result is handed to
     * the picture validation listener, which stores it for the current session.
     *
     * @param aData jpeg image captured by the camera
     * @param aSettings settings object reflecting the state of the camera when the picture was taken,
     *                  immutible since the camera could shut down.
     */
  public void processPicture(byte[] aData, ScanSettings aSettings) {

    // If anyone is watching, let them know that we're processing the picture.
    if (this.fListener != null) {
      this.fListener.onFrameProcessingStarted();
    }

    if (aData == null || (aData.length == 0) || aSettings == null) {
      // Well... something went wrong in the camera.
      this.processPictureValidationResult(null);
    }
    else {
      // before we start processing the frame, show the done indicator.
      if (this.fListener != null)
        this.fListener.onDisplayDoneIndicator(true);

      // To prevent this from changing underneath us, stash away the scan settings that existed
      // when the image was taken.
      this.fSettings = new ScanSettings(aSettings, this.fContext);

      // Values outside 1..100, such as 0 or 150, fall back to 100.
      int theJPEGQuality = SettingsManager.defaultManager.getJPEGQualityHiRes(this.fContext);
      if (theJPEGQuality < 1 || theJPEGQuality > 100) {
        theJPEGQuality = 100;
      }

      // All processing is done on a single background thread so that the UI is not blocked and
      // results come back in order.
      if (this.fExecutor == null) {
        this.fExecutor = Executors.newSingleThreadExecutor();
        resetSession();
      }

      this.fExecutor.execute(new PictureValidationTask(aData,
                                                       this.fSettings,
                                                       SettingsManager.defaultManager.getAcceptableMetricValues(this.fContext),
                                                       theJPEGQuality,
                                                       this.fPictureValidationListener));
      // Let the queued picture task run to completion; pause below then leaves it alone.
      this.fExecutor.shutdown();
      this.fExecutor = null;
    }
    this.pause();
  }
  private void processPreviewFrameValidationResult(LabelImageValidationResult aResult) {

    boolean theDelayFlag = false;
    boolean theContinueFlag;
    boolean theValidSampleFlag = LabelImageValidationResult.isValid(aResult);

    // For multi-sample capture any non-null result, valid or not, opens the storage session, which
    // switches isSessionFinished to its sample and tries checks. initializeSession does nothing
    // once a key exists.
    if (this.fRequiredSamplesCount > 1 && aResult != null)
        initializeSession();

    if (theValidSampleFlag)
    {
        this.initializeSession();

        // A valid result without barcode data is only kept as a detect-only result and is not
        // written to disk here.
        if (aResult.getBarcodeData() == null)
        {
            // detectOnlyResult holds the first valid but undecoded result since the last decode.
            // detectOnlyResult1 is also set only when this is the very first attempt of the
            // session: no stored samples, no tries.
            if (detectOnlyResult == null)
            {
                detectOnlyResult = aResult;
                detectOnlyResultBool = theValidSampleFlag;
                if(fValidSamplesCount == 0 && numTries == 0 && detectOnlyResult1 == null)
                {
                    detectOnlyResult1 = aResult;
                    detectOnlyResultBool1 = theValidSampleFlag;
                }
            }
            theContinueFlag = !this.isSessionFinished();
        }
        else
        {
            this.fLastValidationResult = aResult;
            barcodeDecode = aResult.getBarcodeData();
            qrVersion = aResult.getQRVersion();
            // A decode that follows an earlier first detect-only result stores both images: the
            // earlier one gets the new barcode and QR version first.
            if(detectOnlyResult1 != null && numTries > 0)
            {
                // An earlier detect-only result gets the decoded barcode and is stored as well.
                detectOnlyResult1.setBarcodeData(barcodeDecode);
                detectOnlyResult1.setQRVersion(qrVersion);
                if (!LabelImageHolder.holder.putValidationResult(this.fContext,this.fStoreSessionKey,detectOnlyResult1,false))
                {
                    this.handleFailedValidationResultPut("Cannot store data on SD card");
                }
                detectOnlyResult1 = null;
                detectOnlyResultBool1 = false;
                numTries = numTries + 1;
                this.fValidSamplesCount += 1;
                // and save the winning result
                if (!LabelImageHolder.holder.putValidationResult(this.fContext,this.fStoreSessionKey,aResult,false))
                {
                    this.handleFailedValidationResultPut("Cannot store data on SD card");
                }
            }
            else
            {
                if (!LabelImageHolder.holder.putValidationResult(this.fContext,this.fStoreSessionKey,aResult,false))
                {
                    this.handleFailedValidationResultPut("Cannot store data on SD card");
                }
                detectOnlyResult1 = null;
                numTries = numTries + 1;
            }
            detectOnlyResult = null;
            this.fValidSamplesCount += 1;
            theContinueFlag = !this.isSessionFinished();
            if (theContinueFlag) {
              this.resetMidSession();
              // In alternate flash mode, toggle the flash and wait for it before capturing the
              // next image.
              if (SettingsManager.defaultManager.getFlashMode(this.fContext).equals(SettingsManager.FlashMode.kFLASH_ALTERNATE)) {
                // A delay is needed only when the flash state actually changed.
                if  (this.fScanController.toggleFlash())
                {
                  theDelayFlag = true;
                }
              }
            }
        }
    }
    else {
      theContinueFlag = !this.isSessionFinished();
    }
    if (theContinueFlag) {

      this.processFinishedFrame(aResult,theValidSampleFlag,true);
      // If the flash was toggled above, wait for the flash timeout before taking the next
      // preview, otherwise take it immediately.
      if (!theDelayFlag) {
        this.fScanController.scheduleTakePreview(this.fPreviewCallback);
      }

      // The delayed preview also extends the session timeout by the same amount.
      else {
        // The session timeout is pushed out by the same 1000 ms so the time spent waiting for the
        // flash does not shorten the session.
        this.fSessionTimeout += kFLASH_TURN_TIMEOUT;
        this.fHandler.postDelayed(this.fTakePreviewRunnable, kFLASH_TURN_TIMEOUT);
      }
    }
    else {
      // Nothing found on the first try of a multi-sample session: try once more.
      if(numTries == 0 && this.fValidSamplesCount == 0 && detectOnlyResult == null && SettingsManager.defaultManager.getCaptureSamplesCount(this.fContext) > 1)
      {
          numTries = numTries + 1;
          this.resetMidSession();
          this.processFinishedFrame(aResult, false, true);
          if (SettingsManager.defaultManager.getFlashMode(this.fContext).equals(SettingsManager.FlashMode.kFLASH_ALTERNATE)) {
              this.fScanController.toggleFlash();
              this.fSessionTimeout += kFLASH_TURN_TIMEOUT;
              this.fHandler.postDelayed(this.fTakePreviewRunnable, kFLASH_TURN_TIMEOUT);
          }
          else
          {
              this.fScanController.scheduleTakePreview(this.fPreviewCallback);
          }
      }
      else if(numTries <= (fRequiredSamplesCount-1) && SettingsManager.defaultManager.getCaptureSamplesCount(this.fContext) > 1 && detectOnlyResult != null)
      {
          // Two or more samples are expected and a sample was detected but not decoded, so fall
          // back to the detect-only result using the barcode decoded earlier.
          if (this.barcodeDecode != null)
          {
              detectOnlyResult.setBarcodeData(barcodeDecode);
              detectOnlyResult.setQRVersion(qrVersion);
          }
          // The detect-only result is stored as a sample only when it received a barcode and no
          // first-attempt result is pending.
          if(detectOnlyResult1 == null && numTries != fRequiredSamplesCount && this.barcodeDecode != null){
              if (!LabelImageHolder.holder.putValidationResult(this.fContext,this.fStoreSessionKey,detectOnlyResult,false))
              {
                  this.handleFailedValidationResultPut("Cannot store data on SD card");
              }
              this.fLastValidationResult = detectOnlyResult;
              this.fValidSamplesCount += 1;
          }
          numTries = numTries + 1;

          // More tries remain, so capture another preview, after the flash delay in alternate
          // mode.
          if (this.fValidSamplesCount < fRequiredSamplesCount && numTries < fRequiredSamplesCount)
          {
              this.processFinishedFrame(detectOnlyResult,detectOnlyResultBool,true);
              this.resetMidSession();
              if (SettingsManager.defaultManager.getFlashMode(this.fContext).equals(SettingsManager.FlashMode.kFLASH_ALTERNATE)) {
                  this.fScanController.toggleFlash();
                  this.fSessionTimeout += kFLASH_TURN_TIMEOUT;
                  this.fHandler.postDelayed(this.fTakePreviewRunnable, kFLASH_TURN_TIMEOUT);
              }
              else
              {
                  this.fScanController.scheduleTakePreview(this.fPreviewCallback);
              }
          }
          else if (detectOnlyResult1 == null && this.barcodeDecode != null) {
              // if we have a decode but not the mandatory # of images, try for hi res
              if(SettingsManager.defaultManager.getHighResMode(this.fContext).equals(SettingsManager.HighResMode.kHIGHRES_ON))
              {
                  // processFinishedFrame must run before captImg, because notifySessionUpdate
                  // refreshes fLastSessionTimeoutChk, the time left that the hi res capture
                  // receives.
                  this.processFinishedFrame(aResult, true, false);
                  this.fScanController.captImg(fLastSessionTimeoutChk);
                  this.fListener.onSessionUpdated(this.fValidSamplesCount + 1, this.fRequiredSamplesCount, 0);
              }
          }
          else if (this.fValidSamplesCount > 0 && this.barcodeDecode != null) {
              // At least one sample was stored, so go on to the verification server.
              this.pause();
              this.startVerification();
          }
          else {
              // Nothing usable: report an invalid frame, stop the camera and clear the session so
              // the next resume starts from scratch.
              this.processFinishedFrame(detectOnlyResult, false, false);
              this.pause();
              this.resetSession();
          }
      }
      else {
        // On the final frame, try a hi res picture if there is something to go with it.  The
        // low res images already stored are kept in case hi res fails.
        if(SettingsManager.defaultManager.getHighResMode(this.fContext).equals(SettingsManager.HighResMode.kHIGHRES_ON) && ((theValidSampleFlag && this.barcodeDecode != null) || this.fValidSamplesCount > 0)){
          // If we have a bar code, report the frame as valid
          if(this.barcodeDecode != null){
            this.processFinishedFrame(aResult, true, false);
          }
          else{
            this.processFinishedFrame(aResult, theValidSampleFlag, false);
          }


          this.fScanController.captImg(fLastSessionTimeoutChk);
          // Count the coming hi res picture so the full sample count is shown
          this.fListener.onSessionUpdated(this.fValidSamplesCount + 1, this.fRequiredSamplesCount, 0);
        }
        else if (this.fValidSamplesCount > 0) {
          // At least one sample was stored earlier, so go on to the verification server.
          this.processFinishedFrame(aResult, theValidSampleFlag, false);
          this.pause();
          this.startVerification();
        }
        else {
          this.processFinishedFrame(aResult, false, false);
          this.pause();
          this.resetSession();
        }
      }
    }
  }

  private void processPictureValidationResult(LabelImageValidationResult aResult) {

    // Marks this result as the hi res picture when it is stored.
    boolean theHiResFlag = true;

    // If the hi res picture could not be decoded, use the barcode decoded from the preview frames.
    if (aResult != null && aResult.getBarcodeData() == null)
    {
        // The barcode from the preview frames is copied in only when the picture itself had none.
        aResult.setBarcodeData(barcodeDecode);
        aResult.setQRVersion(qrVersion);
    }

    // Store the file to the filesystem for future consumption
    if (!LabelImageHolder.holder.putValidationResult(this.fContext, this.fStoreSessionKey,aResult, theHiResFlag)) {
      this.handleFailedValidationResultPut("Cannot store data on SD card hi res picture");
    }
    this.fLastValidationResult = aResult;

    this.pause();
    this.startVerification();
  }

  /**
   * The error is reported and the session dropped only when a listener is set; without one,
   * scanning goes on.
   */
  private void handleFailedValidationResultPut(String msg){
      if (this.fListener != null) {
        // Most likely the SD card was removed while taking images.  Report the error and stop
        // the current session.
        this.fListener.onVerificationError(new Exception(msg));
        this.resetSession();
        this.pause();
      }
  }

  /**
   * Updates the time left, and fLastSessionTimeoutChk with it, before the listener sees the frame.
   */
  private void processFinishedFrame(LabelImageValidationResult aResult, boolean aValidSampleFlag, boolean aContinuingSessionFlag) {
    this.notifySessionUpdate();
    if (this.fListener != null) {
      this.fListener.onFrameProcessingFinished(aResult, aValidSampleFlag, aContinuingSessionFlag);
    }
  }

  /**
   * The session timeout is used only after isSessionFinished has run at least once (fScanNum > 0),
   * more than one sample is required and a timeout is set; pause sets it to 0, which falls back to
   * the overall scan time. For example, with fSessionTimeout 120000 and an uptime of 105000, 15000
   * ms is reported; a negative difference is reported as 0.
   */
  private void notifySessionUpdate() {
    long theTimeLeft = 0;

    // Once a multi-sample session is under way the time left is measured against the session
    // timeout, otherwise against the overall scan time.
    if (this.fScanNum > 0 && this.fRequiredSamplesCount > 1 && this.fSessionTimeout != 0) {
      theTimeLeft = this.fSessionTimeout - SystemClock.uptimeMillis();
    }
    else {
      theTimeLeft = this.fOverallScanTime - SystemClock.uptimeMillis();
    }

    if (theTimeLeft < 0) {
      theTimeLeft = 0;
    }

    this.fLastSessionTimeoutChk = theTimeLeft;

    this.fListener.onSessionUpdated(this.fValidSamplesCount, this.fRequiredSamplesCount, theTimeLeft);
  }

  /**
   * Opens a storage session and clears the per-session counters only when none is open; later
   * calls do nothing.
   */
  private void initializeSession() {
    if (this.fStoreSessionKey == null) {
      this.fStoreSessionKey = LabelImageHolder.holder.startSession();
      this.fLastValidationResult = null;
      this.fValidSamplesCount = 0;
      this.fScanNum = 0;
      this.fRequiredSamplesCount = SettingsManager.defaultManager.getCaptureSamplesCount(this.fContext);
      this.fSessionTimeout = 0;
      resetDetectOnlyValues();
    }
  }

  /**
   * Clears the storage key so the next initializeSession opens a new one. fScanNum is left
   * unchanged.
   */
  private void resetSession() {
    this.fStoreSessionKey = null;
    this.fLastValidationResult = null;
    this.fValidSamplesCount = 0;
    this.fRequiredSamplesCount = SettingsManager.defaultManager.getCaptureSamplesCount(this.fContext);
    resetDetectOnlyValues();
    // For example, with a 20 s maximum session and an uptime of 100000, the timeout becomes
    // 120000.
    this.fSessionTimeout = SystemClock.uptimeMillis() + (SettingsManager.defaultManager.getMaxSessionDuration(this.fContext)*1000);
    this.numTries = 0;
    this.barcodeDecode = null;
    this.qrVersion = 0;
  }

  private void resetDetectOnlyValues(){
      detectOnlyResult = null;
      detectOnlyResult1 = null;
      detectOnlyResultBool = false;
      detectOnlyResultBool1 = false;
  }

  /**
   * Keeps the storage key, sample count, tries and decoded barcode, but restarts the session timer
   * from now. Setting fOverallScanTime to 0 means every later check against the overall scan time
   * counts as expired, so from here on only the session timeout governs the time left.
   */
  private void resetMidSession() {
    this.fSessionTimeout = SystemClock.uptimeMillis() + (SettingsManager.defaultManager.getMaxSessionDuration(this.fContext)*1000);
    // values not to be retained are set to null.
    this.detectOnlyResult = null;
    this.detectOnlyResultBool = false;
    this.fOverallScanTime=0;
  }
  /**
   * Calling this has side effects: every call that gets past the two early returns increments
   * fScanNum, so call it once per processed frame. The early returns apply only while no storage
   * session is open (fStoreSessionKey null); once a sample is stored, only the sample count, the
   * tries and the session timeout decide.
   */
  private boolean isSessionFinished() {
    boolean theSessionFinishedFlag = false;
    long theTime = SystemClock.uptimeMillis();

    // Without a stored session, keep scanning while the applicable time limit has not run out:
    // the session timeout for multi-sample sessions, the overall scan time for single samples.
    if (this.fStoreSessionKey == null) {
      if (theTime < this.fSessionTimeout && this.fRequiredSamplesCount > 1) {
        return false;
      }
      if (theTime < this.fOverallScanTime && this.fRequiredSamplesCount == 1){
       return false;
      }
    }


    if (this.fValidSamplesCount >= this.fRequiredSamplesCount) {
      Logger.trace("We got all required samples, starting the verification");
      theSessionFinishedFlag = true;
      this.fScanNum++;
    }
    // If we're capturing multiple samples and have used up all the tries, stop the scan and
    // move to the next step.
    else if ((numTries >= this.fRequiredSamplesCount)){
      Logger.trace("We tried all required samples, stopping capture");
      theSessionFinishedFlag = true;
      this.fScanNum++;
    }
    else if(this.fValidSamplesCount > 0) {
      // Have some images but not enough. Let's see where we are at.
      theTime = SystemClock.uptimeMillis();
      // Without enough samples, the session timeout ends the session only once a multi-sample scan
      // has been checked at least once.
      if (theTime > this.fSessionTimeout && this.fRequiredSamplesCount>1 && this.fScanNum > 0 ) {
        Logger.traceFormat("Got %d samples, but session timeout expired. Starting the verification", this.fValidSamplesCount);
        theSessionFinishedFlag = true;

        this.fScanNum ++;
      }
      else{
        // At the beginning of the session the overall scan time applies.
        long time = this.fSessionTimeout;
        // On the first check the overall scan time is still the limit that applies.
        if (this.fScanNum == 0){
          time = this.fOverallScanTime;
        }
        Logger.traceFormat("Continuing the session, samples %d, time left %d", this.fValidSamplesCount, (int)(time-theTime));

        this.fScanNum ++;
      }
    }
    else if (theTime > this.fSessionTimeout && this.fRequiredSamplesCount>1 && this.fScanNum > 0){
      Logger.traceFormat("Did not capture any samples do to timeout.");
      theSessionFinishedFlag = true;
      this.fScanNum ++;
    }
    else if (theTime > this.fOverallScanTime && (this.fScanNum == 0 || this.fRequiredSamplesCount == 1)){
      Logger.traceFormat("Did not capture any samples do to timeout.");
      theSessionFinishedFlag = true;
      this.fScanNum++;

    }

    return theSessionFinishedFlag;
  }

  private void startVerification() {
      // Let people know that we're starting to verify the image now.
      if (this.fListener != null) {
        this.fListener.onVerificationStarted(this.fLastValidationResult);
      }

      // All stored images of the current session are collected and handed to a background
      // verification task that uploads them and reports progress and completion.
      URL theServerURL = null;

      try {
        theServerURL = new URL(SettingsManager.defaultManager.getVerificationServerURL(this.fContext));
      }
      catch (Exception e) {
        // Most likely the verification server url is messed up; reported below.
      }

      if(theServerURL==null)
      {
        if (this.fListener != null) {
          // The message is looked up by resource name at runtime; if the name is missing,
          // getIdentifier returns 0 and getString throws Resources.NotFoundException.
          String verErrMsg = fContext.getString(fContext.getResources().getIdentifier("mic_eu_verification_error", "string", fContext.getPackageName()));
          this.fListener.onVerificationError(new Exception("" + verErrMsg));
        }
      }else{
        // The images must be fetched while fStoreSessionKey is still set; resetSession on the next
        // line clears the key, so swapping these two steps would lose the session's images.
        Collection<? extends LabelImageHolder.LabelImageInfo> theInfoList =
          LabelImageHolder.holder.getBestImagesForDifferentFlashModes(this.fStoreSessionKey);


        this.resetSession();

        // An empty list means no file was written to disk.
        if ((theInfoList == null || theInfoList.isEmpty()) && this.fListener != null) {
          this.fListener.onVerificationError(new Exception("Verification error"));
        }
        else {
          LinkedList<String> theInfoFiles = new LinkedList<String>();
          LinkedList<String> theDataFiles = new LinkedList<String>();
          for (LabelImageHolder.LabelImageInfo theInfo: theInfoList)
          {
            theInfoFiles.add(LabelImageHolder.holder.getFilePath(theInfo.imageInfoFile));
            theDataFiles.add(LabelImageHolder.holder.getFilePath(theInfo.imageDataFile));
            this.fVerificationTask =
              new VerificationTask(theInfoFiles,theDataFiles,this.fContext);
          }
          this.fVerificationTask.execute(theServerURL.toExternalForm());
        }

      }
    }

  private void processVerificationResult(VerificationRequestResult aResult) {
    if (this.fListener != null) {
      this.fListener.onVerificationFinished(aResult);
    }
  }

  private final Context fContext;
  private final View fOverlay;
  private final Handler fHandler;
  private final LabelScanController fScanController;
  private EventListener fListener = null;
  private ExecutorService fExecutor = null;
  private String fStoreSessionKey = null;
  private int fValidSamplesCount = 0;
  /**
   * Starts at 1 until a session reads the configured sample count.
   */
  private int fRequiredSamplesCount = 1;
  private long fSessionTimeout = 0;
  private VerificationRequestTask fVerificationTask = null;
  private LabelImageValidationResult fLastValidationResult;

  private String barcodeDecode = null;
  private int qrVersion = 0;
  /**
   * Counts capture attempts in the session; isSessionFinished ends the session once it reaches the
   * required sample count.
   */
  private int numTries = 0;
  // The first detected result without barcode data; not written to disk directly
  private LabelImageValidationResult detectOnlyResult;
  // The first detected result of the session, kept until a barcode is decoded
  private LabelImageValidationResult detectOnlyResult1;
  // Validity flags set together with the results above
  private boolean detectOnlyResultBool;
  private boolean detectOnlyResultBool1;

  // These are things that are shared during a scan session and / or pass along state to other components
  private int fScanNum = 0;
  private long fOverallScanTime = 0;
  private long fStartScanTime = 0;
  /**
   * Time left from the last notifySessionUpdate, handed to the hi res capture.
   */
  private long fLastSessionTimeoutChk = 0;

  ScanSettings fSettings = null;

  // Schedules the next preview frame; posted with a delay after the flash was toggled.
  private final Runnable fTakePreviewRunnable = new Runnable() {
    @Override
    public void run() {
      fScanController.scheduleTakePreview(fPreviewCallback);
    }
  };

  private final LabelScanController.LabelScanPictureCallback fPreviewCallback = new LabelScanController.LabelScanPictureCallback() {
    @Override
    public void onLabelScanPictureTaken(byte[] aData, ScanSettings aSettings) {
      LabelVerificationController.this.processPreviewFrame(aData, aSettings);
    }
  };

  private final LabelImageValidationTask.EventListerer fPreviewFrameValidationListener = new LabelImageValidationTask.EventListerer() {
    @Override
    public void onLabelImageValidated(LabelImageValidationResult aLabelImageValidationResult) {
      // A result posted before pause() arrives after it; a paused controller drops it.
      if (LabelVerificationController.this.fExecutor != null) {
        LabelVerificationController.this.processPreviewFrameValidationResult(aLabelImageValidationResult);
      }
    }
  };

  private final LabelImageValidationTask.EventListerer fPictureValidationListener = new LabelImageValidationTask.EventListerer() {
    @Override
    public void onLabelImageValidated(LabelImageValidationResult aLabelImageValidationResult) {
      LabelVerificationController.this.processPictureValidationResult(aLabelImageValidationResult);
    }
  };

}
