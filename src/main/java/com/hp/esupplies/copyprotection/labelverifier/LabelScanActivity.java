/*
 * Runs a camera screen that scans a label, gives live guidance while frames are checked, and
 * passes captures to LabelVerificationController, which reports back through the EventListener
 * callbacks. On the first resume an opt-in dialog and then an intro video dialog may appear, each
 * gated by a flag in the private MICPrefs preferences. The preview resumes only after they close.
 * resumePreview starts an uptime timer, and frames that stay invalid past the configured capture
 * duration raise a code-not-recognized dialog. While fMessageDialog or fMessageDialogIntro is set,
 * onResume does not restart the preview. A finished verification opens an HTML result screen or a
 * result URL, or shows an error.
 */
package com.hp.esupplies.copyprotection.labelverifier;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.hp.esupplies.copyprotection.scan.LabelScanController;
import com.hp.esupplies.copyprotection.scan.ScanPreviewOverlay;
import com.hp.esupplies.copyprotection.scan.ScanSettings;
import com.hp.esupplies.copyprotection.validation.LabelImageHolder;
import com.hp.esupplies.copyprotection.validation.LabelImageValidationResult;
import com.hp.esupplies.copyprotection.validation.request.VerificationRequestResult;
import com.hp.esupplies.debugSupport.Logger;
import com.hp.ibfs.copyprotection.utils.CopyProtectionFont;
import com.hp.ibfs.copyprotection.utils.CopyProtectionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Activity with the camera view for label scanning, label picture processing and verification progress views
 */
public class LabelScanActivity extends Activity
        implements LabelVerificationController.EventListener, ScaleGestureDetector
        .OnScaleGestureListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    /**
     * Overlay touches tell the controller a touch happened; returning false lets the overlay's own
     * touch handling continue.
     */
    private View.OnTouchListener fTouchListnr = new View.OnTouchListener() {
        public boolean onTouch(View aView, MotionEvent anEvent) {
            fVerificationController.onTouch(true);
            return false;
        }
    };
    /**
     * Created in onCreate and used by nearly every callback, so all handlers assume onCreate has
     * already run.
     */
    private LabelVerificationController fVerificationController = null;
    private View fFocusIndicator = null;
    private View fProcessIndicator = null;
    private View fValidationProgressPane = null;
    private TextView fValidationProgressText = null;
    private TextView fPassDoneIndicatorPane = null;
    private TextView fHints = null;
    private View fSessionInfoPane = null;
    private TextView fSessionTime = null;
    private View fImageSessionInfoPane = null;
    private TextView fSessionSamples = null;
    private View fPrgPane = null;
    private TextView fPrgTxt = null;
    private ProgressBar fPrgBr;
    private ScanPreviewOverlay fOverlay = null;
    private Animation fHideAnimation = null;
    private Animation fShowAnimation = null;
    /**
     * Runs the delayed hide animations of hint views; they are posted with kHINT_DISPLAY_TAG so a
     * new hint can cancel pending ones.
     */
    private final Handler fHandler = new Handler();
    private final String kHINT_DISPLAY_TAG = "labelverifier.display.hint";
    private Button fScanSettingsButton = null;
    private Button fScanHelpButton = null;
    /**
     * Uptime in milliseconds at which the current scan began, or 0 when the not-recognized timeout
     * is off; resumePreview sets it, and showSettings, showVideo, showManualEntry and the timeout
     * branch itself clear it.
     */
    private long fStartScanTime = 0;
    /**
     * Timeout in milliseconds, derived in resumePreview from the capture duration setting in
     * seconds; for example, 20 seconds gives 20000.
     */
    private long fDisplayDialogTimeout = 0;
    /**
     * Error or not-recognized dialog currently shown; while non-null, resumePreview does nothing
     * and displayErrorMessage drops new messages.
     */
    private Dialog fMessageDialog = null;
    /**
     * Cached suffix from getNetworkType; resumePreview resets it to null so each scan queries the
     * network once.
     */
    private String fNetworkType = null;
    SeekBar theZoomBar = null;
    /**
     * Resource id of the zoom seek bar, resolved once in onCreate and used to find the bar again
     * in later callbacks.
     */
    int fIdZmBr = 0;
    /**
     * Opt-in or intro dialog currently shown; onResume skips resuming the preview while it is set.
     */
    private Dialog fMessageDialogIntro = null;
    private ScanSettings fScanSettings = null;
    private VideoView fIntroVideo = null;
    private String fLanguage = "";
    private String fLocation = "";
    public Typeface fHPFont;
    /**
     * True until the first onResume has run the opt-in/intro sequence; set again in micOptIn when
     * it is built and when the user declines.
     */
    private Boolean fShowIntro;
    private CopyProtectionUtils fCPU;
    private Resources fRes;
    private String fPkgNm;

    /**
     * Builds the intro video dialog
     **/
    public Dialog micIntro() {
        int resLyIntro = fRes.getIdentifier("mic_intro", "layout", fPkgNm);
        View checkBoxView = View.inflate(this, resLyIntro, null);
        int chkBoxIdHdIntro = fRes.getIdentifier("mic_checkBoxHideIntro", "id", fPkgNm);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(chkBoxIdHdIntro);

        int videoRawId = fRes.getIdentifier("capture_training", "raw", fPkgNm);
        // Builds an android.resource URI from the package name and the raw resource id, which
        // VideoView can play directly.
        Uri uriPath = Uri.parse("android.resource://" + this.getPackageName() + "/" + videoRawId);
        int vdLyId = fRes.getIdentifier("mic_videoView1", "id", fPkgNm);
        fIntroVideo = (VideoView) checkBoxView.findViewById(vdLyId);
        fIntroVideo.setVideoURI(uriPath);
        // Draws the video surface above the dialog window; a SurfaceView behind its window would
        // otherwise not be visible.
        fIntroVideo.setZOrderOnTop(true);
        fIntroVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set here because the MediaPlayer exists only once the video is
                // prepared.
                mp.setLooping(true);
            }
        });
        fIntroVideo.requestFitSystemWindows();
        fIntroVideo.start();

        fIntroVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                fIntroVideo.stopPlayback();
                // fMessageDialogIntro is read inside this callback, so it must already hold this
                // dialog, which onShowIntro assigns right after building it.
                fMessageDialogIntro.cancel();
                fMessageDialogIntro = null;
                fIntroVideo = null;
                // Checking the box and storing true keeps a video that cannot play from being
                // offered again.
                checkBox.setChecked(true);
                setIntroCheckbox(true);
                resumePreview(); // start resume preview
                return false;
            }
        });

        TextView titleTextView = new TextView(getApplicationContext());
        int introTitle = fRes.getIdentifier("mic_eu_intro_title", "string", fPkgNm);
        titleTextView.setText(introTitle);
        int hpBlue = fRes.getIdentifier("mic_hp_blue", "color", fPkgNm);
        titleTextView.setTextColor(fRes.getColor(hpBlue));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleTextView.setPadding(25, 25, 25, 25);
        titleTextView.setTypeface(fHPFont);
        checkBox.setTypeface(fHPFont);


        AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);

        // setCancelable(false) means OK is the only way out, so the preview always resumes through
        // its click handler.
        AlertDialog introDialog = theBuilder.setCustomTitle(titleTextView).setView(checkBoxView).setCancelable(false).setNeutralButton(fRes.getString
                (fRes.getIdentifier("mic_eu_okBtn", "string", fPkgNm)), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface aDialog, int anId) {
                aDialog.cancel();
                fMessageDialogIntro = null;
                resumePreview(); // resumePreview after ok
            }
        }).create();

        return introDialog;
    }

    /**
     * Opt-in gate shown before the intro. Accept stores the opt-in flag and moves on to the intro,
     * while decline opens manual code entry. Either button clears fMessageDialogIntro so onResume
     * can restart the preview later.
     */
    public Dialog micOptIn() {
        int resLyOptin = fRes.getIdentifier("mic_opt_in", "layout", fPkgNm);
        View optInView = View.inflate(this, resLyOptin, null);
        AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);
        final AlertDialog optInDialog = theBuilder.setView(optInView).setCancelable
                (false).create();
        fShowIntro = true;
        int msgView = fRes.getIdentifier("mic_opt_in_text", "id", fPkgNm);
        TextView optInMsg = (TextView) optInView.findViewById(msgView);
        // A scrolling movement method lets a long consent text scroll inside its TextView.
        optInMsg.setMovementMethod(new ScrollingMovementMethod()); // make the message scrollable
        int okbtn = fRes.getIdentifier("mic_opt_in_accept", "id", fPkgNm);
        Button accept = (Button) optInView.findViewById(okbtn);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fShowIntro = false;
                // optInView is captured by this listener, which Java allows because it is never
                // reassigned.
                onOptInSelected(optInView);
                optInDialog.cancel();
                fMessageDialogIntro = null;
                // onShowIntro either shows the intro dialog or, if it was already dismissed for
                // good, resumes the preview.
                onShowIntro(); // start intro after optin dismiss
            }
        });
        int nobtn = fRes.getIdentifier("mic_opt_in_decline", "id", fPkgNm);
        Button decline = (Button) optInView.findViewById(nobtn);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optInDialog.cancel();
                fMessageDialogIntro = null;
                // Leaving fShowIntro true makes the next onResume, after returning from code
                // entry, show the opt-in dialog again.
                fShowIntro = true;
                showManualEntry(); // open code activity
            }
        });
        return optInDialog;
    }

    /**
     * Reads a boolean from the private MICPrefs file, returning dflt when the key was never
     * written.
     */
    public boolean getBooleanSharedPreferences(String key, boolean dflt) {
        Context mContext = getApplicationContext();
        SharedPreferences pref = mContext.getSharedPreferences("MICPrefs", MODE_PRIVATE);
        boolean showIntro = pref.getBoolean(key, dflt);
        return showIntro;
    }

    /**
     * Click handler for the intro checkbox, which the layout presumably binds; the stored value
     * tracks each toggle.
     */
    public void onIntroCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        setIntroCheckbox(checked);
    }


    /**
     * Stores the intro's hide-again flag synchronously with commit, so a read right after sees the
     * new value.
     */
    public void setIntroCheckbox(boolean checked) {
        SharedPreferences.Editor pref = getApplicationContext().getSharedPreferences("MICPrefs", MODE_PRIVATE).edit();
        // Set No show again
        if (checked) {
            pref.putBoolean("mic_introChkbx", true);
        } else {
            pref.putBoolean("mic_introChkbx", false);
        }

        pref.commit();

    }

    /**
     * Records that the user accepted the opt-in under the fixed key mic_optIn_Chkbx.
     */
    public void onOptInSelected(View view) {
        SharedPreferences.Editor pref = getApplicationContext().getSharedPreferences("MICPrefs", MODE_PRIVATE).edit();
        pref.putBoolean("mic_optIn_Chkbx", true);
        pref.commit();
    }

    /**
     * Shows the intro dialog unless its hide-again flag is stored, in which case the preview
     * resumes at once. The return value is true only when the dialog was shown.
     */
    public boolean onShowIntro() {
        boolean showIntro = false;
        String introChkBxKy = "mic_introChkbx";
        boolean dflt = false;
        boolean hasBeenChecked = getBooleanSharedPreferences(introChkBxKy, dflt);
        // Checkbox click stored, no need to show intro again

        if (!hasBeenChecked) {
            fMessageDialogIntro = micIntro();
            showIntro = setDialog();
            // button3 is the platform id of an AlertDialog's neutral button; it exists only after
            // show(), which setDialog has already called.
            TextView neutralBtn = (TextView) fMessageDialogIntro.findViewById(getResources().getIdentifier("button3", "id", "android"));
            if (neutralBtn != null) {
                neutralBtn.setTypeface(fHPFont);
            }
        } else {
            resumePreview();
        }
        return showIntro;
    }


    /**
     * Entry point of the first-run sequence, called from onResume. The key name comes from a
     * string resource. When that key is unset, the opt-in dialog is shown; otherwise the flow goes
     * straight to onShowIntro.
     */
    public boolean onShowOptIn() {
        boolean showOptIn = false;
        String optInChkBxKy = getString(fRes.getIdentifier("mic_opt_in_ky", "string", fPkgNm));
        boolean dflt = false;
        boolean acceptClicked = getBooleanSharedPreferences(optInChkBxKy, dflt);
        if (!acceptClicked) {
            fMessageDialogIntro = micOptIn();
            showOptIn = setDialog();
        } else {
            onShowIntro();
        }
        return showOptIn;
    }


    /**
     * Sizes fMessageDialogIntro to 90% of the display in each direction, so a 1080x1920 screen
     * gives 972x1728, then shows it. It then runs onPause's teardown so scanning, panes and the
     * intro video stop while the dialog is up. Always returns true.
     */
    private boolean setDialog() {
        WindowManager wndwMgr = getWindowManager();
        Display display = wndwMgr.getDefaultDisplay();
        Point dispSize = new Point();
        display.getSize(dispSize);
        fMessageDialogIntro.getWindow().setLayout((int) (dispSize.x * .9), (int) (dispSize.y * .9));
        fMessageDialogIntro.show();
        onPause();
        return true;
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        fRes = this.getResources();
        fPkgNm = getPackageName();

        {   // get language and location parameters from invoking activity
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("language")) {
                    fLanguage = intent.getStringExtra("language");
                }
                if (extras.containsKey("location")) {
                    // The location extra is upper-cased before it is handed to setLocale with the
                    // language.
                    fLocation = intent.getStringExtra("location").toUpperCase();
                }
            }

            fCPU = new CopyProtectionUtils();
            fCPU.setLocale(fLanguage, fLocation, fRes);
            CopyProtectionFont cpf = new CopyProtectionFont();
            fHPFont = cpf.getFontReg(getAssets());
        }

        setActionBarTitlePadding(getString(fRes.getIdentifier("mic_eu_validate_title", "string", fPkgNm)));

        setContentView(fRes.getIdentifier("mic_activity_label_scan", "layout", fPkgNm));
        // Sets the image path from the flag as currently stored; setEndUserMode below stores true
        // and sets the path again.
        LabelImageHolder.holder.setPath(this, readUserModeFlag());

        fOverlay = (ScanPreviewOverlay) findViewById(fRes.getIdentifier("mic_scan_preview_overlay", "id", fPkgNm));
        fOverlay.setOnTouchListener(fTouchListnr);

        // The controller gets the preview surface and the overlay; its scanner is then shared with
        // the overlay so both work on the same scan.
        fVerificationController = new LabelVerificationController(this, findViewById(fRes.getIdentifier("mic_scan_preview_surface_view", "id", fPkgNm)), fOverlay);
        LabelScanController scanner = fVerificationController.getScanner();
        fOverlay.setScanner(scanner);
        fVerificationController.setEventListener(this);

        fFocusIndicator = findViewById(fRes.getIdentifier("mic_focus_indicator", "id", fPkgNm));
        fProcessIndicator = findViewById(fRes.getIdentifier("mic_process_indicator", "id", fPkgNm));
        fValidationProgressPane = findViewById(fRes.getIdentifier("mic_validation_progress_pane", "id", fPkgNm));
        fValidationProgressText = (TextView) fValidationProgressPane.findViewById(fRes.getIdentifier("mic_validation_progress_text", "id", fPkgNm));
        fPassDoneIndicatorPane = (TextView) findViewById(fRes.getIdentifier("mic_pass_done_indicator_txt", "id", fPkgNm));

        setHints();

        fHideAnimation = AnimationTools.newHideAnumation(fValidationProgressPane);
        fShowAnimation = AnimationTools.newShowViewAnumation(fValidationProgressPane);
        fScanSettingsButton = (Button) findViewById(fRes.getIdentifier("mic_settings_button", "id", fPkgNm));
        fScanSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                showSettings();
            }
        });
        fScanHelpButton = (Button) findViewById(fRes.getIdentifier("mic_help_button", "id", fPkgNm));
        fScanHelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                showVideo();
            }
        });
        // Pinch gestures reach the detector through onTouchEvent, and onScale turns them into zoom
        // steps.
        fScaleDetector = new ScaleGestureDetector(this, this);
        fIdZmBr = fRes.getIdentifier("mic_zoom_bar", "id", fPkgNm);
        // This local bar gets the listener; later code looks the bar up by fIdZmBr rather than
        // through the field of the same name.
        SeekBar theZoomBar = (SeekBar) findViewById(fIdZmBr);
        theZoomBar.setOnSeekBarChangeListener(this);
        fSessionInfoPane = findViewById(fRes.getIdentifier("mic_session_info_pane", "id", fPkgNm));
        fImageSessionInfoPane = findViewById(fRes.getIdentifier("mic_images_captured_info_pane", "id", fPkgNm));
        fSessionTime = (TextView) findViewById(fRes.getIdentifier("mic_session_time_left", "id", fPkgNm));
        fSessionSamples = (TextView) findViewById(fRes.getIdentifier("mic_session_samples_info", "id", fPkgNm));
        fPrgPane = findViewById(fRes.getIdentifier("mic_prog_pane", "id", fPkgNm));
        fPrgBr = (ProgressBar) findViewById(fRes.getIdentifier("mic_progress_indicator", "id", fPkgNm));
        fPrgBr.setProgress(0);
        fPrgBr.setMax(100);
        fPrgBr.setVisibility(View.VISIBLE);
        fPrgTxt = (TextView) findViewById(fRes.getIdentifier("mic_prog_pane_txt", "id", fPkgNm));
        fPrgTxt.setText(fRes.getIdentifier("mic_eu_scanning", "string", fPkgNm));
        // From here the stored user mode is true, so the branches below that test
        // !readUserModeFlag() run only if the stored value is changed elsewhere.
        setEndUserMode();
        setActionBarFont();

        // Makes the first onResume start the opt-in/intro sequence.
        fShowIntro = true;

    }

    /**
     * Looks up the platform action bar title view by its internal id to apply the custom font.
     */
    private void setActionBarFont() {
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actBrTtl = (TextView) findViewById(titleId);
        // Since Android 5 the action bar title has no such id; the font is then left as it is.
        if (actBrTtl != null) actBrTtl.setTypeface(fHPFont);
    }

    /**
     * Shows the hints text with its first line, up to the first newline, colored as a title; the
     * string resource must contain a newline.
     */
    private void setHints() {
        fHints = (TextView) findViewById(fRes.getIdentifier("mic_hint_txt", "id", fPkgNm));
        String hints = getString(fRes.getIdentifier("mic_eu_hints", "string", fPkgNm));
        Spannable spanStrg = new SpannableString(hints);
        int titleLngth = hints.indexOf("\n");
        spanStrg.setSpan(new ForegroundColorSpan(getResources().getColor(fRes.getIdentifier("mic_hp_blue", "color", fPkgNm))), 0, titleLngth, Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        fHints.setText(spanStrg);
    }


    /**
     * Formats the title through CopyProtectionUtils before setting it on the action bar;
     * getActionBar must be non-null, which requires a theme with an action bar.
     */
    private void setActionBarTitlePadding(String title) {
        ActionBar actionBar = getActionBar();
        fCPU = new CopyProtectionUtils();
        actionBar.setTitle(fCPU.formatActionBarTitle(title));
    }


    @Override
    protected void onResume() {
        super.onResume();
        System.gc();
        fCPU.setLocale(fLanguage, fLocation, fRes);
        fSessionInfoPane.setVisibility(View.INVISIBLE);
        if ((!fVerificationController.isVerificationInProgress()) && (fMessageDialog == null) && (fMessageDialogIntro == null)) {
            displayValidationProgress(false, 100);
            resumePreview();
        }

        // show opt-in / intro the first time
        if (fShowIntro) {
            onShowOptIn();
            fShowIntro = false;
        } else if (fMessageDialogIntro != null && fIntroVideo != null) // restart intro video on resume
        {
            fIntroVideo.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        toggleTextView(false, fHints);
        toggleView(false, fImageSessionInfoPane);
        toggleView(false, fSessionInfoPane);
        toggleView(false, fPrgPane);
        fVerificationController.pause();
        fPrgTxt.setText("");
        if (fIntroVideo != null && fIntroVideo.isPlaying()) // stop intro video on pause
        {
            fIntroVideo.stopPlayback();
        }

        if (fVerificationController.isVerificationInProgress()) {
            fVerificationController.cancelVerification();
        }
        fOverlay.stopUpdate();
        boolean euFileSavePrivate = SettingsManager.defaultManager.getEUFileSaveMode(getApplicationContext()).equals(SettingsManager.EUFileSaveMode.kPRIVATE);
        // In end-user mode with private file saving, captured results are deleted whenever the
        // screen pauses.
        if (readUserModeFlag() && euFileSavePrivate) {

            LabelImageHolder.holder.deleteAllResults();
        }
        System.gc();
    }


    @Override
    public void onBackPressed() {
        if (fVerificationController.isVerificationInProgress()) {
            stopValidation();
            resumePreview();
        }
        if (this.getApplication().getPackageName().contains("mobileimagecaptor")) {
            super.onBackPressed();
        } else {
            finish();
        }

    }

    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        if (aRequestCode == 1) {
            resumePreview();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent anEvent) {
        fScaleDetector.onTouchEvent(anEvent);
        return true;
    }

    // Zoom related methods
    private ScaleGestureDetector fScaleDetector;

    @Override
    public boolean onScale(ScaleGestureDetector aDetector) {
        boolean consumed = true;
        if (!readUserModeFlag()) {
            float theFactor = aDetector.getScaleFactor();
            // Returning false for small factors leaves the gesture's scale factor accumulating, so
            // slow pinches still reach the threshold.
            if (Math.abs(theFactor - 1) < 0.1) {
                consumed = false;
            } else {

                Logger.traceFormat("Scale requested: %f", theFactor);

                if (fVerificationController != null && fVerificationController.zoom(theFactor)) {
                    SeekBar theZoomBar = (SeekBar) findViewById(fIdZmBr);
                    theZoomBar.setProgress(fVerificationController.getZoom());
                }
            }
        }
        return consumed;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector aDetector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector aDetector) {
    }

    @Override
    public void onProgressChanged(SeekBar aSeekBar, int aProgress, boolean aFromUserFlag) {
        if (aFromUserFlag && fVerificationController != null) {
            fVerificationController.setZoom(aProgress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar aSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar aSeekBar) {
    }

    // LabelVerificationController.EventListener
    @Override
    public void onScanStarted(ScanSettings aSettings) {
        stopValidation();
        fScanSettings = aSettings;
        fPrgTxt.setText(fRes.getIdentifier("mic_eu_scanning", "string", fPkgNm));
        if (aSettings == null) {
            String preVwErrMsg = getString(fRes.getIdentifier("mic_eu_preview_error", "string", fPkgNm));
            displayErrorMessage(preVwErrMsg);
        } else {
            fOverlay.applyScanSettings(aSettings);
            fOverlay.startUpdate();
            if (readUserModeFlag()) {
                fScanSettingsButton.setVisibility(View.GONE);
            }
            SeekBar theZoomBar = (SeekBar) findViewById(fIdZmBr);
            int theMaxZoom = aSettings.getMaxZoom();
            if (theMaxZoom > 0 && !readUserModeFlag()) {
                theZoomBar.setVisibility(View.VISIBLE);
                theZoomBar.setMax(theMaxZoom);
                theZoomBar.setProgress(aSettings.getZoom());
            } else {
                theZoomBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets the view's bottom margin to the display width divided by placementDiv; for example, a
     * width of 1080 with 2.4 gives 450 pixels. The params are changed in place and take effect on
     * the next layout pass.
     */
    private void setLayoutLinear(View view, float placementDiv) {
        int[] displayDims = getDisplayDim();
        int displayWdth = displayDims[0];

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(0, 0, 0, (int) (displayWdth / placementDiv));
    }

    /**
     * Returns {width, height} of the default display in pixels.
     */
    private int[] getDisplayDim() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayWdth = size.x;
        int displayHt = size.y;
        int[] displayDim = new int[]{displayWdth, displayHt};
        return displayDim;
    }


    /**
     * Showing clears any attached animation so a running hide animation cannot hide the view
     * again. Hiding clears only an animation that has not yet started.
     */
    private void toggleTextView(boolean toggleOn, TextView view) {
        view.requestLayout();
        if (toggleOn) {
            if (view.getAnimation() != null)
                view.clearAnimation();
            view.setVisibility(View.VISIBLE);
        } else {
            if (view.getAnimation() != null && !view.getAnimation().hasStarted())
                view.clearAnimation();
            view.setVisibility(View.INVISIBLE);
        }
        view.requestLayout();
    }

    /**
     * Unlike toggleTextView, this clears only animations that have already started, in both
     * directions.
     */
    private void toggleView(boolean toggleOn, View view) {
        view.requestLayout();
        if (toggleOn) {
            if (view.getAnimation() != null && view.getAnimation().hasStarted()) {
                view.clearAnimation();
            }
            view.setVisibility(View.VISIBLE);

        } else {
            if (view.getAnimation() != null && view.getAnimation().hasStarted()) {
                view.clearAnimation();
            }
            view.setVisibility(View.INVISIBLE);

        }
        view.requestLayout();
    }

    @Override
    public void onFocusStateChanged(boolean aFocusFlag) {
        if (!readUserModeFlag()) {
            fFocusIndicator.setVisibility(aFocusFlag ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onFrameProcessingStarted() {
        if (!readUserModeFlag()) {
            fProcessIndicator.setVisibility(View.VISIBLE);
            fOverlay.setAnimatingRecognition(true);
        }
    }

    @Override
    public void onFrameProcessingFinished(LabelImageValidationResult aResult, boolean validResult, boolean tryAgain) {


        fProcessIndicator.setVisibility(View.INVISIBLE);
        fOverlay.applyValidationResult(aResult);

        // fStartScanTime is taken from SystemClock.uptimeMillis()
        if (fMessageDialog == null && fStartScanTime != 0 && fDisplayDialogTimeout != 0 && !validResult && (SystemClock.uptimeMillis() - fStartScanTime) > fDisplayDialogTimeout && !tryAgain) {
            fOverlay.stopUpdate();
            // Clearing the start time keeps later frames from raising the dialog again until
            // resumePreview restarts the timer.
            fStartScanTime = 0;
            fVerificationController.pause();
            toggleTextView(false, fHints);
            toggleView(false, fImageSessionInfoPane);
            toggleView(false, fSessionInfoPane);
            toggleView(false, fPrgPane);
            onDisplayDoneIndicator(false);
            stopValidation();
            findViewById(fIdZmBr).setVisibility(View.INVISIBLE);
            // The first callback only clears the field; the second also resumes the preview. Both
            // must clear fMessageDialog, or resumePreview would keep doing nothing.
            fMessageDialog = CodeInputActivity.newCodeNotRecognizedDialog(this, new Runnable() {
                @Override
                public void run() {
                    fMessageDialog = null;
                }
            }, new Runnable() {
                @Override
                public void run() {
                    fMessageDialog = null;
                    resumePreview();
                }
            });
            toggleView(false, fPrgPane);
            fMessageDialog.show();
            // button1, button2 and message are the platform ids of an AlertDialog's positive
            // button, negative button and message; they resolve only after show().
            TextView enterCdBtn = (TextView) fMessageDialog.findViewById(getResources().getIdentifier("button1", "id", "android"));
            enterCdBtn.setTypeface(fHPFont);
            TextView tryAgainBtn = (TextView) fMessageDialog.findViewById(getResources().getIdentifier("button2", "id", "android"));
            tryAgainBtn.setTypeface(fHPFont);
            TextView msg = (TextView) fMessageDialog.findViewById(getResources().getIdentifier("message", "id", "android"));
            msg.setTypeface(fHPFont);
        } else {
            if (aResult != null && !aResult.isValid()) {
                toggleTextView(true, fHints);
            }

            if (!readUserModeFlag()) {
                int idMvUp = fRes.getIdentifier("mic_move_up_hint_image", "id", fPkgNm);
                int idMvDn = fRes.getIdentifier("mic_move_down_hint_image", "id", fPkgNm);
                int idMvLft = fRes.getIdentifier("mic_move_left_hint_image", "id", fPkgNm);
                int idMvRt = fRes.getIdentifier("mic_move_right_hint_image", "id", fPkgNm);

                // Hint bits are read only from an invalid result; a null or valid result gives 0
                // and no hint views.
                int theValidationHint = aResult != null && !aResult.isValid() ? aResult.getValidationHint() : 0;
                if (theValidationHint != 0) {
                    Set<Integer> theIds = new HashSet<Integer>();
                    // MOVE_UP shows the up arrow and wins over MOVE_DOWN. Likewise MOVE_LEFT wins
                    // over MOVE_RIGHT. BRING_CLOSER shows all four arrows.
                    if ((theValidationHint & LabelImageValidationResult.kVALIDATION_HINT_MOVE_UP) != 0) theIds.add(idMvUp);
                    else if ((theValidationHint & LabelImageValidationResult.kVALIDATION_HINT_MOVE_DOWN) != 0) theIds.add
                            (idMvDn);

                    if ((theValidationHint & LabelImageValidationResult.kVALIDATION_HINT_MOVE_LEFT) != 0) theIds.add
                            (idMvLft);
                    else if ((theValidationHint & LabelImageValidationResult.kVALIDATION_HINT_MOVE_RIGHT) != 0) theIds.add
                            (idMvRt);

                    if ((theValidationHint & LabelImageValidationResult.kVALIDATION_HINT_BRING_CLOSER) != 0) {
                        theIds.add(idMvUp);
                        theIds.add(idMvDn);
                        theIds.add(idMvLft);
                        theIds.add(idMvRt);
                    }
                    // LOW_SHARPNESS, HIGH_LUMINANCE and HIGH_ECC add metric text joined by "; ". For
                    // example, MOVE_UP|MOVE_RIGHT|LOW_SHARPNESS shows the up and right arrows plus
                    // "Low Sharpness: 0.42".
                    StringBuilder theHintMessage = new StringBuilder();
                    if ((theValidationHint & LabelImageValidationResult.kVALIDATION_HINT_LOW_SHARPNESS) != 0)
                        theHintMessage.append(String.format("Low Sharpness: %.2f", aResult.getSharpnessMetric()));
                    if ((theValidationHint & LabelImageValidationResult.kVALIDATION_HINT_HIGH_LUMINANCE) != 0) {
                        if (theHintMessage.length() > 0) theHintMessage.append("; ");
                        theHintMessage.append(String.format("High Luminace Uniformity: %.2f", aResult.getLuminanceUniformity()));
                    }
                    if ((theValidationHint & LabelImageValidationResult.kVALIDATION_HINT_HIGH_ECC) != 0) {
                        if (theHintMessage.length() > 0) theHintMessage.append("; ");
                        theHintMessage.append(String.format("High ECC value: %d", aResult.getErrorCorrectionValue()));
                    }


                    // The metric text view is added to the shown ids only when at least one metric
                    // flag was set.
                    if (theHintMessage.length() > 0) {
                        int idValHint = fRes.getIdentifier("mic_validation_hint_message", "id", fPkgNm);
                        TextView theText = (TextView) findViewById(idValHint);
                        theText.setText(theHintMessage.toString());
                        theIds.add(idValHint);
                    }
                    displayHintViews(theIds);
                }
            }
        }
    }

    @Override
    public void onVerificationError(Exception anException) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        displayErrorMessage(anException.getMessage());
    }

    @Override
    public void onVerificationStarted(LabelImageValidationResult aLastResult) {
        toggleView(false, fPrgPane);
        fPassDoneIndicatorPane.setVisibility(View.INVISIBLE);

        Logger.trace("Verification started" + aLastResult.getSavedImagePath());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fOverlay.setAnimatingRecognition(false);
        fOverlay.displayPicture(aLastResult);
        findViewById(fIdZmBr).setVisibility(View.INVISIBLE);
        displayValidationProgress(true, fRes.getIdentifier("mic_eu_verifying", "string", fPkgNm));
    }

    @Override
    public void onVerificationProgress(String aMessage) {
        Logger.trace("Verification progress");
        if (fValidationProgressText != null && aMessage != null) {
            if (!readUserModeFlag()) {
                fValidationProgressText.setText(aMessage + getNetworkType());
            } else {
                fValidationProgressText.setText(fRes.getIdentifier("mic_eu_verifying", "string", fPkgNm));
            }
        }
    }


    /**
     * Cancels only a verification that is running and then hides the progress pane; otherwise it
     * does nothing.
     */
    public void stopValidation() {
        if (fVerificationController.isVerificationInProgress()) {
            fVerificationController.cancelVerification();
            displayValidationProgress(false, 0);
        }
    }

    @Override
    public void onVerificationFinished(VerificationRequestResult aResult) {
        processVerificationResult(aResult);
    }

    @Override
    public void onSessionUpdated(int aTakenSamples, int aRequiredSamplesCount, long aTimeLeft) {
        if (SettingsManager.defaultManager.getHighResMode(this).equals(SettingsManager.HighResMode.kHIGHRES_ON)) {
            aRequiredSamplesCount++;
        }
        toggleView(true, fPrgPane);
        if (!readUserModeFlag()) {
            fSessionInfoPane.setVisibility(View.VISIBLE);

            if (aTakenSamples == 1) fStartScanTime = 0;
            fSessionTime.setVisibility(View.VISIBLE);
            // aTimeLeft is in milliseconds, so 4500 shows as "4.50 sec".
            fSessionTime.setText(String.format("%.2f sec", aTimeLeft / 1000.0));

            toggleView(true, fImageSessionInfoPane);
            toggleView(true, fSessionInfoPane);

            fSessionSamples.setText(String.format("%d of %d", aTakenSamples, aRequiredSamplesCount));
        } else {
            toggleView(false, fImageSessionInfoPane);
        }
        double prg = (double) aTakenSamples / (double) aRequiredSamplesCount * 100;
        fPrgBr.setProgress((int) prg);
    }

    /**
     * Builds the suffix once per scan and caches it. Known types map to fixed names, and other
     * types, such as mobile, use the platform subtype name. Any failure, or no connected network,
     * yields an empty suffix.
     */
    private String getNetworkType() {
        if (fNetworkType == null) {
            String theNetworkType = "";
            try {
                ConnectivityManager theManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo theActiveNetwork = theManager.getActiveNetworkInfo();
                if (theActiveNetwork != null && theActiveNetwork.isConnectedOrConnecting()) {
                    int theType = theActiveNetwork.getType();
                    switch (theType) {
                        case ConnectivityManager.TYPE_BLUETOOTH:
                            theNetworkType = "BLUETOOTH";
                            break;

                        case ConnectivityManager.TYPE_ETHERNET:
                            theNetworkType = "ETHERNET";
                            break;

                        case ConnectivityManager.TYPE_WIFI:
                            theNetworkType = "WIFI";
                            break;

                        case ConnectivityManager.TYPE_WIMAX:
                            theNetworkType = "WIMAX";
                            break;

                        default:
                            theNetworkType = theActiveNetwork.getSubtypeName();
                            break;
                    }
                }
            } catch (Exception anEx) {
            }
            if (theNetworkType != null && theNetworkType.length() > 0) {
                fNetworkType = String.format(", connected to %s", theNetworkType);
            } else {
                fNetworkType = "";
            }
            Logger.traceFormat("Active network: %s!", fNetworkType);
        }
        return fNetworkType;
    }

    /**
     * Hides progress, optionally appends server timings, then routes the result. An HTML response
     * opens the web view screen and returns. Any other non-error result is parsed as a URL and
     * opened with ACTION_VIEW. An error result shows its error data, and a null result shows an
     * error dialog with no message.
     */
    private void processVerificationResult(VerificationRequestResult aResult) {
        displayValidationProgress(false, 0);
        Logger.trace("Verification completed");
        boolean euFileSavePrivate = SettingsManager.defaultManager.getEUFileSaveMode(getApplicationContext()).equals(SettingsManager.EUFileSaveMode.kPRIVATE);
        boolean serverFileSave = SettingsManager.defaultManager.getServerFileMode(getApplicationContext()).equals(SettingsManager.ServerTimingsFileMode.kServerFile_ON);
        // Timings are written only when end-user files are not private and the server-file setting
        // is on.
        if (!euFileSavePrivate && serverFileSave && aResult != null) {
            saveServerTimingsFile(aResult);
        }
        Uri theURi = null;
        String theErrorMessage = null;
        if (aResult != null && aResult.getVerificationResult() != VerificationRequestResult.VerificationResult.kVerificationError) {
            if (aResult.getVerificationResult().equals(VerificationRequestResult.VerificationResult.kHTMLResponse)) {
                Logger.trace("Displaying response HTML");
                String theHTML = aResult.getResultPage();
                String theBaseURL = aResult.getResultPageBaseURL();
                displayResultHTML(theHTML, theBaseURL);
                return;
            }
            try {
                theURi = Uri.parse(aResult.getResultPage());
                Logger.traceFormat("Navigating to %s", theURi.toString());
            } catch (Exception anEx) {
                theErrorMessage = "Incorrect result page URL";
            }
        } else if (aResult != null) {
            theErrorMessage = aResult.getErrorData();
        }
        if (theURi != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, theURi));
        } else {
            displayErrorMessage(theErrorMessage);
        }
    }

    /**
     * Appends one line in the form "\r\n<yyyyMMdd_HHmmss> - Time Taken:<seconds> s" to
     * IBFS_MIC/MIC_Server_Timings.txt under external storage. The folder and file are created when
     * absent, and the stream is opened in append mode. I/O errors are only printed.
     */
    private void saveServerTimingsFile(VerificationRequestResult aResult) {

        try {
            File newFolder = new File(Environment.getExternalStorageDirectory(), "IBFS_MIC");
            if (!newFolder.exists()) {
                newFolder.mkdir();
            }

            File file = new File(newFolder, "MIC_Server_Timings.txt");
            file.createNewFile();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String currentDateandTime = sdf.format(new Date());

            byte[] data = ("\r\n" + currentDateandTime + " - Time Taken:" + String.valueOf(aResult.getnTimeSpent()) + " s").getBytes();
            FileOutputStream fos = new FileOutputStream(file, true);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                // Closing in finally releases the stream even when write or flush throws.
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void displayResultHTML(String anHTML, String aBaseURL) {
        Intent theIntent = WebViewVerificationResultActivity.newIntent(anHTML, aBaseURL, this);
        startActivity(theIntent);
    }

    /**
     * aMsg is a string resource id, read only when showing. The pane animates in only when not
     * already visible and animates out only when visible, so repeated calls do not restart
     * animations. The settings button is disabled while the pane is shown.
     */
    private void displayValidationProgress(boolean aDisplayFlag, int aMsg) {
        if (aDisplayFlag) {
            if (fValidationProgressPane.getVisibility() != View.VISIBLE) {
                fScanHelpButton.setVisibility(View.INVISIBLE);
                fValidationProgressText.setText(aMsg);
                fValidationProgressPane.startAnimation(fShowAnimation);
            }
        } else {
            if (fValidationProgressPane.getVisibility() == View.VISIBLE) {
                fValidationProgressPane.startAnimation(fHideAnimation);
            }
            fScanHelpButton.setVisibility(View.VISIBLE);
        }
        fScanSettingsButton.setEnabled(!aDisplayFlag);
    }


    @Override

    public void onDisplayDoneIndicator(boolean pass) {
        if (pass) {
            fHints.setVisibility(View.INVISIBLE);
            displayValidationProgress(true, fRes.getIdentifier("mic_eu_processing", "string", fPkgNm));
            fPrgTxt.setText(fRes.getIdentifier("mic_eu_scan_complete", "string", fPkgNm));
        } else {
            fPassDoneIndicatorPane.setVisibility(View.INVISIBLE);
            fHints.setVisibility(View.VISIBLE);

        }
        fPrgBr.setProgress(100);
    }


    /**
     * Shows each hint view at once and schedules its hide animation 1500 ms later. Removing
     * callbacks by the shared token first means a new hint restarts the delay for every view
     * instead of leaving an older hide due sooner.
     */
    private void displayHintViews(Collection<? extends Integer> aViews) {
        if (aViews != null && !aViews.isEmpty()) {
            fHandler.removeCallbacksAndMessages(kHINT_DISPLAY_TAG);
            long theTime = SystemClock.uptimeMillis() + 1500;
            for (Integer theViewId : aViews) {
                View theView = findViewById(theViewId);
                if (theView != null) {
                    final Animation theHideAnimation = AnimationTools.newHideAnumation(theView);
                    theView.setVisibility(View.VISIBLE);
                    fHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            theView.startAnimation(theHideAnimation);
                        }
                    }, kHINT_DISPLAY_TAG, theTime);
                }
            }
        }
    }

    /**
     * Only one message dialog exists at a time; when one is already open the new message is
     * dropped. OK hides the progress pane, clears the field and resumes the preview.
     */
    private void displayErrorMessage(String aMessage) {

        if (fMessageDialog == null) {
            String s = aMessage != null ? aMessage : null;
            fMessageDialog = new AlertDialog
                    .Builder(this)
                    .setMessage(s)
                    .setCancelable(false)
                    .setPositiveButton(getString(fRes.getIdentifier("mic_eu_okBtn", "string", fPkgNm)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface aDialog, int anId) {
                            displayValidationProgress(false, 0);
                            fMessageDialog = null;
                            resumePreview();
                        }
                    })
                    .create();
            fMessageDialog.show();
            TextView tv = (TextView) fMessageDialog.findViewById(getResources().getIdentifier("message", "id", "android"));
            tv.setTypeface(fHPFont);
            Button btn1 = (Button) fMessageDialog.findViewById(getResources().getIdentifier("button1", "id", "android"));
            btn1.setTypeface(fHPFont);
        }


    }

    /**
     * Zeroing the start time keeps the not-recognized timeout from firing while another screen is
     * in front; request code 1 resumes the preview on return.
     */
    private void showSettings() {
        fStartScanTime = 0;
        Intent theIntent = new Intent();
        theIntent.setClass(this, SettingsActivity.class);
        startActivityForResult(theIntent, 1);
    }

    private void showVideo() {
        fStartScanTime = 0;
        Intent theIntent = new Intent();
        theIntent.setClass(this, HelpVideoActivity.class);
        startActivityForResult(theIntent, 1);
    }

    private void showManualEntry() {
        fStartScanTime = 0;
        Intent theIntent = new Intent();
        theIntent.setClass(this, CodeInputActivity.class);
        startActivityForResult(theIntent, 1);
    }

    /**
     * Does nothing but reset the done indicator while a message dialog is open. Otherwise it
     * restarts capture: keep-screen-on, cleared overlay, controller resumed, a fresh timer base
     * shared with the controller, a timeout in milliseconds, a network cache reset, and panes
     * placed at width/2.4, width/3.1 and width/6 from the bottom.
     */
    private void resumePreview() {
        onDisplayDoneIndicator(false);
        if (fMessageDialog == null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            fOverlay.applyValidationResult(null);
            fScanSettingsButton.setEnabled(true);
            fVerificationController.resume();
            fOverlay.displayPicture(null);
            fStartScanTime = SystemClock.uptimeMillis();
            fVerificationController.setOverallScanTime(fStartScanTime);
            fDisplayDialogTimeout = SettingsManager.defaultManager.getOverallCaptureDuration(this) * 1000;
            fNetworkType = null;
            // position and show the progress and session panes
            setLayoutLinear(fPrgPane, 2.4f);
            toggleView(true, fPrgPane);
            fPrgPane.requestLayout();
            setLayoutLinear(fImageSessionInfoPane, 3.1f);
            if (!readUserModeFlag()) {
                toggleView(true, fImageSessionInfoPane);
            }
            fImageSessionInfoPane.requestLayout();
            setLayoutLinear(fSessionInfoPane, 6);
            if (!readUserModeFlag()) {
                toggleView(true, fSessionInfoPane);
            }
            fSessionInfoPane.requestLayout();
        }
    }

    @Override
    public boolean onKeyLongPress(int aKeyCode, KeyEvent anEvent) {
        return super.onKeyLongPress(aKeyCode, anEvent);
    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent anEvent) {
        boolean handled = true;

        if (aKeyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            anEvent.startTracking();
        } else if (aKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            anEvent.startTracking();
        } else {
            handled = super.onKeyDown(aKeyCode, anEvent);
        }
        return handled;
    }

    /**
     * Commits the user-mode flag, then points LabelImageHolder at the path for that mode so stored
     * results follow the mode.
     */
    private void writeUserModeFlag(boolean value) {
        Context mContext = getApplicationContext();
        SharedPreferences mPrefs = mContext.getSharedPreferences("MICPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putBoolean("userModeKey", value);
        editor.commit();
        LabelImageHolder.holder.setPath(mContext, value);
    }

    /**
     * Defaults to false when the flag was never written; callers read it on every check instead of
     * caching it.
     */
    private boolean readUserModeFlag() {
        SharedPreferences mPrefs = getSharedPreferences("MICPrefs", MODE_PRIVATE);
        boolean value = mPrefs.getBoolean("userModeKey", false);  // false default value

        return value;
    }

    /**
     * Stores end-user mode and hides the settings button and zoom bar for good; onScanStarted also
     * leaves them hidden in this mode.
     */
    private void setEndUserMode() {
        writeUserModeFlag(true);
        fScanSettingsButton.setVisibility(View.GONE);
        SeekBar theZoomBar = (SeekBar) findViewById(fIdZmBr);
        theZoomBar.setVisibility(View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (this.getApplication().getPackageName().contains("mobileimagecaptor")) {
                    finish();
                } else {
                    super.onBackPressed();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


}
