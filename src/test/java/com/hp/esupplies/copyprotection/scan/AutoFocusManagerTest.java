/*
 * Tests AutoFocusManager against a Robolectric camera whose autoFocus goes through CountingCamera,
 * which counts each request in a static field. The manager is an anonymous subclass whose start
 * and finish hooks do nothing, so only what reaches the camera is checked. One test disables the
 * manager while it focuses and expects a later startAutofocus to still request focus. The other
 * starts the manager in timed mode and expects a touch followed by release to ask the camera to
 * focus exactly once.
 */
package com.hp.esupplies.copyprotection.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The scan screen's autofocus across a pause and a touch, in sensor and timed mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoFocusManagerTest.CountingCamera.class)
public class AutoFocusManagerTest {

    /** The camera, counting the focus requests that reach it. */
    @Implements(Camera.class)
    public static class CountingCamera extends ShadowCamera {
        /**
         * Static and shared by every camera in the process, so a test resets it before the calls
         * it counts.
         */
        static int sRequests;

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            sRequests++;
            // Calling super keeps ShadowCamera's own handling, which hasRequestedAutoFocus and
            // invokeAutoFocusCallback depend on.
            super.autoFocus(callback);
        }
    }

    private static AutoFocusManager manager(Camera camera, boolean timed) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The hooks are package-private and can be overridden here because the test is in the same
        // package; leaving them empty stops the manager from touching the activity's views.
        return new AutoFocusManager(camera, activity, timed) {
            @Override
            void handleFinishFocus(boolean success) {
            }

            @Override
            void handleStartFocus() {
            }
        };
    }

    @Test
    public void focusCancelledByAPauseLetsTheNextFocusStart() {
        Camera camera = Camera.open();
        AutoFocusManager manager = manager(camera, false); // focuses at once
        manager.setEnabled(false); // the screen pauses while it focuses
        manager.startAutofocus(); // back, the user touches the preview
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void touchInTimedModeAsksTheCameraToFocusOnce() {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The focus mode is set to auto on the camera before the manager is built, so the manager
        // sees it from construction on.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        AutoFocusManager manager = manager(camera, true);
        shadowOf(camera).invokeAutoFocusCallback(true, camera); // the first focus is done
        // Resetting after the first focus has finished means the count covers only the touch and
        // the release.
        CountingCamera.sRequests = 0;
        manager.startAutofocus();
        // release falls inside the counted window, so a count of 1 also shows that release
        // requests no further focus.
        manager.release();
        assertEquals(1, CountingCamera.sRequests);
    }
}
