/*
 * Drives LabelValidationController end to end under Robolectric. The controller is given a
 * DrawerHost activity and the scan layout's SurfaceView. startScan fires the surface holder's
 * created callbacks by hand, and the tests then trigger the shadow camera's autofocus and preview
 * callbacks with an NV21 frame that labelFrame draws a QR code into. The listener stores a session
 * key or an exception in outcome. The tests cover a frame that completes a session, a frame result
 * that reaches the main thread only after pause, and a camera whose open throws.
 */
package com.hp.esupplies.copyprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalmelia.util.BaseDrawerNavigationActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.esupplies.R;
import com.hp.esupplies.copyprotection.scan.LabelScanController;
import com.hp.esupplies.copyprotection.validation.LabelImageHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/** The in-app label scan: preview frames go through validation to the listener's session or failure. */
@RunWith(RobolectricTestRunner.class)
public class LabelValidationControllerTest {

    /** A camera held by another app: opening it fails as the platform's does. */
    @Implements(Camera.class)
    public static class BusyCamera {
        /**
         * Robolectric routes Camera.open here only for tests that list BusyCamera in their Config;
         * the message is what the failure test compares.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** The drawer screen that hosts the scan, with an empty menu. */
    public static class DrawerHost extends BaseDrawerNavigationActivity {
        /**
         * DrawerHost supplies minimal answers to BaseDrawerNavigationActivity's abstract methods:
         * an empty list adapter, no action for express, empty titles and no title view.
         */
        @Override
        protected ListAdapter getDrawerListAdapter() {
            return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        }

        @Override
        protected void clickedOnExpress() {
        }

        @Override
        protected String getTitleForPosition(int aPosition) {
            return "";
        }

        @Override
        protected TextView getTitleView() {
            return null;
        }
    }

    /**
     * Slot 0 receives the completed session key and slot 1 the failure; both null means the
     * listener has not been called, and JUnit's new instance per test starts each test with both
     * empty.
     */
    private final Object[] outcome = new Object[2];

    private LabelValidationController startScan(Activity host, SurfaceView surface) {
        LabelValidationController controller = new LabelValidationController(host, new LabelValidationController.EventListener() {
            @Override
            public void validationControllerDidCompleteSession(String aSessionKey, Bitmap aLastFrameBitmap) {
                outcome[0] = aSessionKey;
            }

            @Override
            public void validationControllerDidFail(Exception anError) {
                outcome[1] = anError;
            }
        }, surface);
        // resume comes before the loop below, which reaches only callbacks already registered on
        // the holder, so the controller's callback must be there when surfaceCreated is fired.
        controller.resume();
        // The scan waits for the preview surface; it opens the camera once the surface exists.
        SurfaceHolder holder = surface.getHolder();
        // Robolectric does not create the surface by itself, so surfaceCreated is called on every
        // callback registered on the shadow holder.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }

    /** The scan screen's own layout, as LabelScanFragment inflates it, with a 480x800 preview. */
    private static SurfaceView previewSurface(Activity host) {
        // Inflated without a parent and laid out by hand to 480 by 800, so the preview has a size
        // without being attached to a window.
        View screen = LayoutInflater.from(host).inflate(R.layout.barcode_scan, null);
        SurfaceView surface = (SurfaceView) screen.findViewById(R.id.scan_preview_surface_view);
        surface.layout(0, 0, 480, 800);
        return surface;
    }

    @Test
    public void previewFrameWithTheLabelEndsTheSessionWithItsStoredSample() throws Exception {
        Activity host = Robolectric.buildActivity(DrawerHost.class).setup().get();
        SurfaceView surface = previewSurface(host);
        startScan(host, surface);
        // This second controller is used only to reach the camera and is never resumed.
        Camera camera = new LabelScanController(host, surface).getCamera(); // one camera for every scan controller
        assertNotNull(camera);

        // The first frame is taken once the camera has focused.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(labelFrame("http://vendor.example/go/qr?id=ABC12345678", 480, 640));
        // Frame decoding happens off the main thread and its result is posted back, so the loop
        // sleeps and idles the main looper up to 100 times of 50 ms, about 5 seconds, until a
        // session key arrives.
        for (int i = 0; i < 100 && outcome[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNull(outcome[1]);
        assertNotNull(outcome[0]);
        // The session holds exactly one stored image for the single frame that was sent.
        assertEquals(1, LabelImageHolder.holder.getBestImagesForDifferentFlashModes((String) outcome[0]).size());
    }

    @Test
    public void frameResultArrivingAfterThePauseEndsNoSession() throws Exception {
        Activity host = Robolectric.buildActivity(DrawerHost.class).setup().get();
        SurfaceView surface = previewSurface(host);
        LabelValidationController controller = startScan(host, surface);
        Camera camera = new LabelScanController(host, surface).getCamera();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Draining the looper after focus means the only message that can make it busy again is
        // the frame's result.
        main.idle();

        // The screen pauses once the frame's result is on its way to the main thread.
        shadowOf(camera).invokePreviewCallback(labelFrame("http://vendor.example/go/qr?id=ABC12345678", 480, 640));
        // Waits, without idling, until the frame's result is queued on the main looper (up to
        // about 5 seconds), so pause runs while that result is still pending.
        for (int i = 0; i < 100 && main.isIdle(); i++) {
            Thread.sleep(50);
        }
        controller.pause();
        // Running the queued result after pause must not complete a session, which outcome[0]
        // staying null confirms.
        main.idle();

        assertNull(outcome[0]);
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatCannotBeOpenedReachesTheListenersFailure() {
        // A plain Activity and an unsized SurfaceView are enough, since the scan fails as soon as
        // the camera is opened.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        startScan(host, new SurfaceView(host));

        // The looper is never idled, so the error is already in outcome when startScan returns.
        assertEquals("Fail to connect to camera service", ((Exception) outcome[1]).getMessage());
        assertNull(outcome[0]);
    }

    /**
     * An NV21 preview frame with the label's QR code where the scan frame expects it: top-left
     * finder centre at (180, 320), 2.5 pixels a module.
     */
    private static byte[] labelFrame(String text, int width, int height) throws Exception {
        // Margin 0 puts the top-left finder pattern at module (0,0), and a requested size of 0 by
        // 0 gives the smallest matrix, one cell per module.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        // NV21 stores width*height luma bytes followed by half as many interleaved chroma bytes;
        // for 480 by 640 that is 307,200 + 153,600 = 460,800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xF0); // light paper, then neutral chroma
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // The finder pattern is 7 modules wide, so its centre is 3.5 modules in: left = 180 -
        // 3.5*2.5 = 171.25 and top = 320 - 8.75 = 311.25 put that centre at (180, 320).
        float module = 2.5f, left = 180 - 3.5f * module, top = 320 - 3.5f * module;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each pixel centre is mapped into module coordinates; for example, x = 180 gives
                // (180.5 - 171.25) / 2.5 = 3.7, which floors to module column 3, the finder's
                // middle.
                int mx = (int) Math.floor((x + 0.5f - left) / module), my = (int) Math.floor((y + 0.5f - top) / module);
                if (mx >= 0 && my >= 0 && mx < code.getWidth() && my < code.getHeight() && code.get(mx, my)) {
                    // Only the luma plane is written: pixels inside a dark module become dark, and
                    // chroma stays neutral.
                    frame[y * width + x] = 0x10;
                }
            }
        }
        return frame;
    }
}
