/*
 * Runs the scan-and-validate loop. Preview frames are taken through a LabelScanController and
 * handed to a single-thread executor as PreviewFrameValidationTasks; onLabelImageValidated then
 * decides whether to take another frame, toggle the flash, or finish. A session starts with the
 * first valid result, which gets a key from LabelImageHolder where matching results are stored. It
 * ends when enough valid samples arrive, its time runs out, or a QR-only result comes in. Ending
 * calls pause, merges the intermediate results and passes the key and last frame to the
 * EventListener. resume creates the executor and pause shuts it down; a null executor marks the
 * controller as paused.
 */
package com.hp.esupplies.copyprotection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.dalmelia.util.BaseDrawerNavigationActivity;
import com.dalmelia.util.L;
import com.hp.esupplies.copyprotection.scan.LabelScanController;
import com.hp.esupplies.copyprotection.scan.ScanSettings;
import com.hp.esupplies.copyprotection.validation.LabelImageHolder;
import com.hp.esupplies.copyprotection.validation.LabelImageValidationResult;
import com.hp.esupplies.copyprotection.validation.LabelImageValidationTask;
import com.hp.esupplies.copyprotection.validation.PreviewFrameValidationTask;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LabelValidationController implements LabelScanController.EventListener, LabelImageValidationTask.EventListerer {

    /**
     * Delay in ms before the next preview after a flash toggle or while the drawer is open. The
     * same amount is added to the session deadline, so the wait does not count against the
     * session.
     */
    private static final int kFLASH_TURN_TIMEOUT = 5000;
    /**
     * Minimum time in ms between two autofocus requests.
     */
    private static final int kAUTOFOCUS_TIMEOUT  = 2000;

    private ExecutorService fValidationTaskExecutor = null;

    private String fStoreSessionKey = null;
    private int    fValidSamplesCount = 0;
    /**
     * Stays 1 until initializeSession loads the configured count. resetSession does not clear it;
     * only values above 1 allow the flash toggle.
     */
    private int    fRequiredSamplesCount = 1;
    private long fSessionStartTime = 0;
    /**
     * Absolute deadline on the SystemClock.uptimeMillis clock; 0 while no session has started.
     */
    private long fSessionTimeout = 0;
    /**
     * Limits the flash toggle to one per session; resetSession clears it.
     */
    private boolean fFlashWasToggled = false;

    /**
     * Wall-clock deadline (System.currentTimeMillis) after which an invalid result ends scanning,
     * but only while no session has started; 0 disables it.
     */
    private long fOverallValidationTimeout = 0;
    /**
     * Wall-clock time after which the next autofocus request is due; 0 disables the requests.
     */
    private long fRequestAutofocusTimeout = 0;

    private final View fView;

    private final Context fContext;
    private final EventListener fListener;
    private final LabelScanController fScanController;
    private final Handler fHandler;

    private final LabelScanController.LabelScanPictureCallback fPreviewCallback = new LabelScanController.LabelScanPictureCallback() {
        @Override
        public void onLabelScanPictureTaken(final byte[] aData, final ScanSettings aSettings) {
            processPreviewFrame(aData, aSettings);
        }
    };

    /**
     * Posted through fHandler for a delayed preview; pause removes it, so no frame is requested
     * after pausing.
     */
    private final Runnable fTakePreviewRunnable = new Runnable() {
        @Override
        public void run() {
            fScanController.scheduleTakePreview(fPreviewCallback);
        }
    };


    public LabelValidationController(final Activity aParentActivity,
            final EventListener aListener,
            View view) {
        fView = view;
        fContext = aParentActivity;
        fListener = aListener;
        fScanController = new LabelScanController(aParentActivity, view);
        fScanController.setEventListener(this);
        // new Handler() binds to the looper of the constructing thread, so the delayed previews
        // run on that thread.
        fHandler = new Handler();
        LabelImageHolder.holder.initialize(aParentActivity.getApplicationContext());
    }

    public void stopCamera() {
        if (fScanController!=null)
        fScanController.forceStopCamera();
    }

    /**
     * Removes the posted runnable and cancels scheduled camera operations before stopping the
     * scan, so no new frame gets queued. shutdownNow interrupts any running task, and clearing the
     * executor makes late results drop out in onLabelImageValidated.
     */
    public void pause() {
        fHandler.removeCallbacks(fTakePreviewRunnable);
        fScanController.cancelScheduledOperations();
        fScanController.stopScan();

        if (fValidationTaskExecutor != null) {
            fValidationTaskExecutor.shutdownNow();
            try {
                fValidationTaskExecutor.awaitTermination(1000, TimeUnit.MICROSECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            fValidationTaskExecutor = null;
        }

        fOverallValidationTimeout = 0;
        fRequestAutofocusTimeout = 0;
    }

    /**
     * Every resume opens a fresh session. In alternate flash mode the flash button is hidden and
     * the flash starts on only if the settings say so: with kFLASH_ALTERNATE and
     * startAlternameModeWithFlashOn true, the flash starts on with no button; with kFLASH_OFF, it
     * starts off with the button shown.
     */
    public void resume() {
        if (fValidationTaskExecutor == null) {
            fValidationTaskExecutor = Executors.newSingleThreadExecutor();
        }

        resetSession();

        final boolean theFlashButtonVisibilityFlag;
        final boolean theFlashOnAtStart;

        final CopyProtectionSettingsManager theSettingsManager =
                CopyProtectionSettingsManager.defaultManager;

        final CopyProtectionSettingsManager.FlashMode  theFlashMode = theSettingsManager.getFlashMode(fContext);

        if (theFlashMode.equals(CopyProtectionSettingsManager.FlashMode.kFLASH_ON) ||
                (theFlashMode.equals(CopyProtectionSettingsManager.FlashMode.kFLASH_ALTERNATE) &&
                        theSettingsManager.startAlternameModeWithFlashOn(fContext))) {
            theFlashOnAtStart = true;
        } else {
            theFlashOnAtStart = false;
        }

        if (theFlashMode.equals(CopyProtectionSettingsManager.FlashMode.kFLASH_ALTERNATE)) {
            theFlashButtonVisibilityFlag = false;
        } else {
            theFlashButtonVisibilityFlag = true;
        }

        // If the camera is already scanning, the frame loop restarts directly; otherwise startScan
        // runs and onLabelScanStarted requests the first frame.
        if (!fScanController.isScanning()) {
            fScanController.startScan(theFlashButtonVisibilityFlag, theFlashOnAtStart);
        } else {
            fScanController.scheduleTakePreview(fPreviewCallback);
        }

        final long theTime = System.currentTimeMillis();
        // Settings give the duration in seconds: an overall capture duration of 10 puts the
        // deadline at now + 10000 ms, and autofocus first becomes due at now + 2000 ms.
        fOverallValidationTimeout = theTime + 1000 * theSettingsManager.getOverallCaptureDuration(fContext);
        fRequestAutofocusTimeout = theTime + kAUTOFOCUS_TIMEOUT;
    }

    // =========================================================================
    // LabelScanController.EventListener methods

    @Override
    public void onLabelScanStarted(final ScanSettings aSettings) {
        // Requests the first preview frame once the camera has started.
        fScanController.scheduleTakePreview(fPreviewCallback);
    }

    @Override
    public void onLabelScanFocusStateChanged(final boolean aFocusOperationCompleted) {
    }

    @Override
    public void onImageCaptured(final byte[] aImageData, final ScanSettings aScanSettings) {
        // Only preview frames are validated here; no full picture is taken.
    }

    @Override
    public void onTouch(final boolean anAutofocusingFlag) {
        // Any touch triggers touch focus, whatever the flag says.
        fScanController.touchFocus();
    }

    @Override
    public void onLabelScanError(final Exception anError) {
        if (fListener != null) {
            fListener.validationControllerDidFail(anError);
        }
    }

    @Override
    public void onLabelScanFlashModeChanged(final boolean aFlashIsOn) {
        final CopyProtectionSettingsManager theSettingsManager =
                CopyProtectionSettingsManager.defaultManager;

        final CopyProtectionSettingsManager.FlashMode theCurrentFlashMode = theSettingsManager.getFlashMode(fContext);

        // In alternate mode the controller toggles the flash itself, so the saved mode is left
        // alone. Otherwise the user's choice is saved, and the next resume starts with that flash
        // state.
        if (!theCurrentFlashMode.equals(CopyProtectionSettingsManager.FlashMode.kFLASH_ALTERNATE)) {
            final CopyProtectionSettingsManager.FlashMode theNewFlashMode;
            if (aFlashIsOn) {
                theNewFlashMode = CopyProtectionSettingsManager.FlashMode.kFLASH_ON;
            } else {
                theNewFlashMode = CopyProtectionSettingsManager.FlashMode.kFLASH_OFF;
            }
            theSettingsManager.setFlashMode(fContext, theNewFlashMode);
        }
    }

    @Override
    public void onLabelScanZoomChanged(final int aZoom) {
        final CopyProtectionSettingsManager theSettingsManager = CopyProtectionSettingsManager.defaultManager;
    }

    // =========================================================================
    // LabelImageValidationTask.EventListerer methods

    @Override
    public void onLabelImageValidated(final LabelImageValidationResult aResult) {
        // A result posted before pause() arrives after it; a paused controller drops it.
        if (fValidationTaskExecutor == null) {
            return;
        }

        // Requires the context to be a BaseDrawerNavigationActivity. While its drawer is open, no
        // decision is made: the frame is retried after 5000 ms and the session deadline moves by
        // the same amount.
        if (((BaseDrawerNavigationActivity)fContext).isDrawerOpen()) {
            // wait 5 sec and check again if we should take preview or bail out
            fSessionTimeout += kFLASH_TURN_TIMEOUT;
            fHandler.postDelayed(fTakePreviewRunnable,kFLASH_TURN_TIMEOUT);
        } else {

            boolean theContinueFlag;
            boolean theDelayFlag = false;
            boolean theValidFlag = LabelImageValidationResult.isValid(aResult);

            // Once a sample has been stored, a later QR-only result counts as invalid, so it
            // cannot end the session early.
            if (theValidFlag && (fValidSamplesCount > 0) && aResult.validateQROnly()) {
                L.D(this, "Copy protection: result is for QR validation. Skip it as we have valid sample");
                theValidFlag = false;
            }

            if (theValidFlag) {
                // The first valid result opens the session. Later calls keep the existing key and
                // deadline.
                initializeSession();

                // Only full-metric or QR-only results count as samples. If storing one fails, an
                // IOException is reported and the method returns without scheduling another frame.
                if (aResult.isMatchAllMetrics() || aResult.validateQROnly()) {
                    final boolean theSuccessFlag = LabelImageHolder.holder.putValidationResult(fContext, fStoreSessionKey, aResult);
                    if (!theSuccessFlag) {
                        reportError(new IOException());
                        L.D(this, "Copy protection: LabelImageHolder.holder.putValidationResult failed");
                        return;
                    }
                    fValidSamplesCount++;
                    L.D(this, "Copy protection: Got a valid image, samples: " + fValidSamplesCount);
                } else {
                    L.D(this, "Copy protection: image is valid but not all metrics are matched");
                    // A partial match is kept as an intermediate result and not counted;
                    // startVerification merges these into the session.
                    LabelImageHolder.holder.putIntermediateResult(fContext, fStoreSessionKey, aResult);
                }

                // A QR-only result ends scanning at once, and so does a full match after the flash
                // has been toggled. Otherwise scanning continues until the sample count or the
                // session deadline is reached.
                if (aResult.validateQROnly()) {
                    theContinueFlag = false;
                } else if (fFlashWasToggled && aResult.isMatchAllMetrics()) {
                    theContinueFlag = false;
                } else {
                    theContinueFlag = !isSessionFinished();
                }
            } else {
                L.D("Image is invalid");
                // isSessionFinished is false while no session exists, so without a session only
                // the overall capture deadline stops the loop. With the deadline passed and no
                // key, the verification starts with a null session key.
                if (fOverallValidationTimeout > 0 &&
                        fOverallValidationTimeout < System.currentTimeMillis() &&
                        fStoreSessionKey == null) {
                    theContinueFlag = false;
                } else {
                    theContinueFlag = !isSessionFinished();
                }
            }

            L.D(this, "Copy protection: should continue: " + ((theContinueFlag) ? "true" : "false"));

            // The flash toggle happens only in multi-sample sessions, once each, and in alternate
            // mode. It needs the current result to fully match, or half the session to have passed
            // with no valid sample. aResult is null when the frame was empty.
            if (theContinueFlag && fRequiredSamplesCount > 1 && !fFlashWasToggled) {

                boolean theToggleFlashFlag = CopyProtectionSettingsManager.defaultManager.
                        getFlashMode(fContext).equals(CopyProtectionSettingsManager.FlashMode.kFLASH_ALTERNATE);

                if (theToggleFlashFlag) {
                    theToggleFlashFlag = (aResult != null && aResult.isMatchAllMetrics()) || shouldToggleFlashOnHalfOfSession();
                }

                if (theToggleFlashFlag) {
                    fScanController.toggleFlash();
                    L.D(this, "Copy protection: toggle flash");
                    fFlashWasToggled = true;
                    theDelayFlag = true;//delay to let camera to toggle flash.
                }
            }

            if (theContinueFlag) {
                // While scanning continues, autofocus is requested at most once every 2000 ms;
                // after each request, the next is due 2000 ms later.
                if (fRequestAutofocusTimeout > 0) {
                    final long theTime = System.currentTimeMillis();
                    if (theTime > fRequestAutofocusTimeout) {
                        fRequestAutofocusTimeout = theTime + kAUTOFOCUS_TIMEOUT;
                        fScanController.requestAutofocus();
                    }
                }

                if (!theDelayFlag) {
                    L.D("fScanController.scheduleTakePreview");
                    fScanController.scheduleTakePreview(fPreviewCallback);
                } else {
                    L.D("Delaying take preview");
                    // The flash-change wait is added to the session deadline, so the session does
                    // not lose that time.
                    fSessionTimeout += kFLASH_TURN_TIMEOUT;
                    fHandler.postDelayed(fTakePreviewRunnable, kFLASH_TURN_TIMEOUT);
                }

            } else {
                L.D("pause");
                // Clearing the autofocus deadline before pause leaves no autofocus pending once
                // verification starts.
                fRequestAutofocusTimeout = 0;
                pause();
                startVerification(aResult);
            }
        }

    }

    // =========================================================================


    private void processPreviewFrame(final byte[] aData, final ScanSettings aSettings) {

        // An empty or missing frame counts as an invalid result and goes straight to the decision
        // logic. A JPEG quality outside 1..100 falls back to 100, so 0 or 150 both become 100.
        if ((aData != null) && (aData.length != 0) && (aSettings != null)) {
            final CopyProtectionSettingsManager theSettingsManager = CopyProtectionSettingsManager.defaultManager;
            final ScanSettings theSettings = new ScanSettings(aSettings, fContext);
            int theJPEGQuality = theSettingsManager.getJPEGQuality(fContext);
            if ((theJPEGQuality < 1) || (theJPEGQuality > 100)) {
                theJPEGQuality = 100;
            }

            fValidationTaskExecutor.execute(new PreviewFrameValidationTask(aData,
                    theSettings,
                    theSettingsManager.getAcceptableMetricValues(fContext),
                    theJPEGQuality,
                    this, null));
        } else {
            // the produced image is empty, try again
            onLabelImageValidated(null);
        }
    }

    /**
     * Does nothing once a key exists. Settings give the maximum duration in seconds: with 8, the
     * deadline is the start uptime + 8000 ms.
     */
    private void initializeSession() {
        if (fStoreSessionKey == null) {
            fStoreSessionKey = LabelImageHolder.holder.startSession();
            fValidSamplesCount = 0;
            fRequiredSamplesCount = CopyProtectionSettingsManager.defaultManager.getCaptureSamplesCount(fContext);
            fSessionStartTime = SystemClock.uptimeMillis();
            fSessionTimeout = fSessionStartTime + 1000 * CopyProtectionSettingsManager.defaultManager.getMaxSessionDuration(fContext);
        }
    }

    private void resetSession() {
        fStoreSessionKey = null;
        fValidSamplesCount = 0;
        fSessionTimeout = 0;
        fSessionStartTime = 0;
        fFlashWasToggled = false;
    }

    /**
     * False when no session has started. True once the required samples are collected or the
     * uptime deadline has passed: with 3 required and 3 collected it ends, and with 1 collected
     * past the deadline it also ends.
     */
    private boolean isSessionFinished() {

        boolean theResult = false;

        if (fStoreSessionKey != null) {
            if (fValidSamplesCount >= fRequiredSamplesCount) {
                L.D("We got all required samples, starting the verification");
                theResult = true;
            } else {
                final long theTime = SystemClock.uptimeMillis();
                if (theTime > fSessionTimeout) {
                    L.D(this, "Got " + fValidSamplesCount +
                            " samles, but session timeout expired. Starting the verification");
                    theResult = true;
                } else {
                    L.D(this, "Continuing the session, samples " + fValidSamplesCount +
                            " time left " + ((int)(fSessionTimeout - theTime)));
                }
            }
        }

        return theResult;
    }

    /**
     * True only while a session has no valid sample yet and more time has passed than remains.
     * Started at 0 with a deadline of 10000, at 6000 it has used 6000 ms with 4000 ms left, so the
     * flash toggles.
     */
    private boolean shouldToggleFlashOnHalfOfSession() {
        boolean theResult = false;

        if ((fStoreSessionKey != null) &&
                (fSessionStartTime != 0) &&
                (fValidSamplesCount <= 0)) {
            final long theTime = SystemClock.uptimeMillis();

            final long theTimeForSession = theTime - fSessionStartTime;
            final long theTimeLeft = fSessionTimeout - theTime;
            theResult = theTimeForSession > theTimeLeft;
        }

        return theResult;
    }

    private void reportError(final Exception anError) {
        if (fListener != null) {
            fListener.validationControllerDidFail(anError);
        }
    }

    private void startVerification(final LabelImageValidationResult aResult) {
        // The key is read before resetSession clears it. It is null when scanning ended without a
        // session, and the last frame is null when the final result was null.
        final String theSessionKey = fStoreSessionKey;

        resetSession();

        LabelImageHolder.holder.mergeIntermediateResult(fContext, theSessionKey);


        if (fListener != null) {

            final Bitmap theLastFrameBitmap;
            if (aResult != null) {
                theLastFrameBitmap = aResult.makeImageBitmap();
            } else {
                theLastFrameBitmap = null;
            }

            fListener.validationControllerDidCompleteSession(theSessionKey, theLastFrameBitmap);
        }
    }

    /**
     * Callbacks to the fragment: one for a finished session with its key and last frame, one for a
     * scan or storage failure.
     */
    public interface EventListener {
        public void validationControllerDidCompleteSession(String aSessionKey,
                Bitmap aLastFrameBitmap);
        public void validationControllerDidFail(Exception anError);
    }
}
