/*
 * Hosts the camera preview for label scanning. On view creation it checks for a camera, stretches
 * the preview surface to the display height, and builds one LabelValidationController on that
 * surface, which starts right away. The lifecycle callbacks pause and resume the controller and
 * swap the scan overlay for the dimmer overlay. Two Bus subscriptions, held from attach to detach,
 * let topic 12 stop the camera and topic 28 resume scanning. A completed session either brings up
 * a network error popup with scanning paused, or publishes topic 12 and opens the verification
 * activity; a failure opens that activity in its error mode.
 */
package com.hp.esupplies.copyprotection;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Callback;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;

public class LabelScanFragment extends SureFragment implements LabelValidationController.EventListener {

    private View mOverlay;
    private View mDimmerOverlay;
    /**
     * Kept so onResume can tell whether the network error popup is still showing, and keep
     * scanning paused under it.
     */
    private PopupFragment dialogFragment;
    private LabelValidationController fValidationController;

    /**
     * Set in onCreateView, and every camera path checks it, so a device without a camera never
     * creates or touches the controller.
     */
    private boolean mHasCamera;

    /**
     * Subscribed to topic 12. The null check covers a message that arrives before onCreateView has
     * built the controller, or one on a device with no camera.
     */
    Invokable stopCameraInvokable = new Invokable() {
        @Override
        public void invoke(int id, Object param) {
            if (mHasCamera && fValidationController != null) {
                fValidationController.stopCamera();
            }
        };
    };
    /**
     * Subscribed to topic 28. The controller's resume clears the session state, so this starts a
     * fresh session rather than continuing the old one.
     */
    Invokable startCameraInvokable = new Invokable() {
        @Override
        public void invoke(int id, Object param) {
            if (mHasCamera && fValidationController != null) {
                fValidationController.resume();
            }
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = inflater.inflate(R.layout.barcode_scan, null);
        View surface = view.findViewById(R.id.scan_preview_surface_view);
        mOverlay = view.findViewById(R.id.scan_preview_overlay);
        mDimmerOverlay = view.findViewById(R.id.dimmer_overlay);

        if (!mHasCamera) {
            view.findViewById(R.id.no_camera_overlay).setVisibility(View.VISIBLE);
        } else {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int displayHeight  = displaymetrics.heightPixels;
            // Sets the preview surface to the full display height in pixels, whatever the layout
            // says; a 1920-pixel-high display gives a 1920-pixel surface.
            surface.getLayoutParams().height = displayHeight;

            // Created and started only when no controller exists yet; after that, onResume is what
            // restarts the existing one.
            if (fValidationController == null) {
                fValidationController = new LabelValidationController(getActivity(), this, surface);
                fValidationController.resume();
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // On pause the frame loop stops, and the dimmer overlay replaces the scan overlay until
        // onResume swaps them back.
        if (mHasCamera) {
            if (fValidationController != null) {
                fValidationController.pause();
            }
            if (mOverlay != null) {
                mOverlay.setVisibility(View.GONE);
            }
            if (mDimmerOverlay != null) {
                mDimmerOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mHasCamera) {
            if (fValidationController != null) {
                // While the network error popup is visible, scanning stays paused; the popup's
                // callback resumes it once the popup is done.
                if (dialogFragment != null && dialogFragment.isVisible()) {
                    L.D(this,"network error visible");
                    fValidationController.pause();
                } else {
                    fValidationController.resume();
                }
            }
            if (mOverlay != null) {
                mOverlay.setVisibility(View.VISIBLE);
            }
            if (mDimmerOverlay != null) {
                mDimmerOverlay.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both subscriptions are paired with the unsubscribes in onDetach, so the invokables only
        // receive messages while the fragment is attached.
        Bus.i().subscribe(stopCameraInvokable,12);
        Bus.i().subscribe(startCameraInvokable,28);
    }

    @Override
    public void onDetach() {
    	// Forces the camera to stop before the fragment leaves its activity, so the camera is not
    	// held after detach.
    	if (fValidationController != null) {
    		fValidationController.stopCamera();
    	}
        super.onDetach();
        Bus.i().unsubscribe(stopCameraInvokable,12);
        Bus.i().unsubscribe(startCameraInvokable,28);
    }

    @Override
    public void validationControllerDidCompleteSession(final String aSessionKey, final Bitmap aLastFrameBitmap) {
        // Callbacks that arrive after the fragment has detached find no activity, and their result
        // is dropped.
        if (getActivity() != null) {

            if (!ViewUtils.isConnectionAvailable(getActivity())) {

                // Pauses before the popup so no new session starts behind it. The popup callback
                // resumes, which opens a new session; the completed session's key is not used.
                fValidationController.pause();

                dialogFragment = ViewUtils.getNetworkErrorPopUp(getActivity(), new Callback<PopupFragment>() {
                    @Override
                    public void done(PopupFragment result, Exception error) {
                        // just resume scanning
                        fValidationController.resume();
                    }
                });

                showDialogFragment(dialogFragment);

            } else {
                // This fragment's own stopCameraInvokable is subscribed to topic 12, so publishing
                // it releases the camera before the verification activity starts.
                Bus.i().publish(12,null);
                final Intent theIntent = LabelVerificationActivity.newStartingIntent(aSessionKey, aLastFrameBitmap, getActivity());
                startActivity(theIntent);
            }

        }
    }

    @Override
    public void validationControllerDidFail(final Exception anError) {
        if (getActivity() != null) {
            // Opens the verification activity in its error mode, passing no session key and no
            // bitmap.
            final Intent theIntent = LabelVerificationActivity.newErrorDisplayingIntent(null, null, getActivity());
            startActivity(theIntent);
        }
    }

    @Override
    public void onActivityCreated(Bundle aSavedInstanceState) {
        super.onActivityCreated(aSavedInstanceState);
        // Logs one capture event each time the hosting activity is created.
        getServices().getUsageTracker().logVerifyCartridgeImageCapture();
    }

}
