/*
 * Drives the QR tab from a camera frame to its outcome. start() declares a camera, hosts
 * SelectAPrinterQRFragment in a bare activity, makes the preview's surface available so it opens a
 * camera, and keeps that camera. scan() renders a QR code into an NV21 frame the size of the
 * camera's preview, hands it to the camera's preview callback, then pumps the main looper until
 * the tab either starts an activity or shows its "dialog" popup. A known code must reach
 * ScannerPrinterVerificationActivity and, once confirmed, add the printer to the curated list; an
 * unknown code must give QRScanPopupFragment.
 */
package com.hp.esupplies.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.esupplies.CatalogTestApp;
import com.hp.esupplies.QRScanPopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.start.NoWebViewGeolocation;
import com.hp.esupplies.start.StillMovie;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The QR tab: a camera frame with a printer's code leads, through the code's pages, to that printer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CatalogTestApp.class, shadows = {NoWebViewGeolocation.class, StillMovie.class})
public class QrScanScreenTest {
    // Web rule set up with catalog(); the requests a scanned code leads to are answered through
    // it.
    @Rule
    public final TestSupport.Web mWeb = new TestSupport.Web().catalog();
    private FragmentActivity mHost;
    private Camera mCamera;

    @Before
    public void start() throws Exception {
        // Declared on the shadow package manager before the fragment exists, so anything in the
        // tab that checks for a camera finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SelectAPrinterQRFragment tab = new SelectAPrinterQRFragment();
        // commitNow runs the transaction at once, so the tab's view exists for the lookup on the
        // next line.
        mHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // The CameraPreview is the first child of the R.id.cameraPreview container.
        CameraPreview preview = (CameraPreview) ((ViewGroup) tab.getView().findViewById(R.id.cameraPreview)).getChildAt(0);
        // No real surface exists under Robolectric, so the callback is called directly with a
        // 480×640 size; after it the preview holds its camera in mCamera, which is read by
        // reflection.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        mCamera = ReflectionHelpers.getField(preview, "mCamera");
    }

    private Object scan(String code) throws Exception {
        // The frame is built at the camera's own preview size, so its length and layout match what
        // the preview callback receives.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 is a full-size luminance plane followed by a half-size chroma plane; for a 480×640
        // preview that is 307,200 + 153,600 = 460,800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                nv21[y * size.width + x] = (byte) (m.get(x, y) ? 16 : 235);
        shadowOf(mCamera).invokePreviewCallback(nv21);
        // Up to 250 rounds of 20 ms, about five seconds; each round runs the posted main-thread
        // work, then checks for a started activity and then for the popup. The result is an
        // Intent, the popup fragment, or null if neither appears in time.
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(mHost).getNextStartedActivity();
            if (next != null) return next;
            // The popup is looked up with the tag "dialog" in the child fragment manager of the
            // first fragment, the hosted tab.
            Object popup = mHost.getSupportFragmentManager().getFragments().get(0)
                    .getChildFragmentManager().findFragmentByTag("dialog");
            if (popup != null) return popup;
        }
        return null;
    }

    @Test
    public void aPrintersCodeOpensItsConfirmation() throws Exception {
        Intent next = (Intent) scan("http://qr.scanlife.example/c/LJP1102W");
        assertNotNull(next);
        assertEquals(ScannerPrinterVerificationActivity.class.getName(), next.getComponent().getClassName());
        // Reads the value under the first extra key, so this assumes the intent carries a single
        // extra, the part number.
        assertEquals("CE658A", next.getExtras().getString(next.getExtras().keySet().iterator().next()));

        // "Yes" on the confirmation adds the printer to my printers.
        ScannerPrinterVerificationActivity confirm = Robolectric.buildActivity(ScannerPrinterVerificationActivity.class, next).setup().get();
        // The confirmation shows the catalog name of the part, not the scanned code.
        assertEquals("HP LaserJet Pro P1102w Printer",
                ((TextView) confirm.findViewById(R.id.printer_name)).getText().toString());
        confirm.findViewById(R.id.confirmation_yes_button).performClick();
        // The list adds it in the background.
        CuratedPrinter added = TestSupport.waitFor(() -> AppServices.i().getCuratedPrinterList().get("CE658A"));
        // waitFor returns once the curated list has an entry under the part number.
        assertEquals("CE658A", added.getPartNumber());
    }

    @Test
    public void anUnknownCodeShowsThePopup() throws Exception {
        // A code the lookups don't know gives the popup instead of starting an activity.
        assertTrue(scan("http://qr.scanlife.example/c/NOSUCH") instanceof QRScanPopupFragment);
    }
}
