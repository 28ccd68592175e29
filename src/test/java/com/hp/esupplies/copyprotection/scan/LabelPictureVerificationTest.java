/*
 * Draws a label's QR code into a JPEG of the camera's picture size and runs it through
 * PictureValidationTask. Each test checks the decoded data, QR version, validity and hint bits,
 * after changing settings through SettingsManager and CopyProtectionSettingsManager: minimum
 * sharpness, maximum ECC error, QR-only validation, high-res mode off, and a scan frame moved away
 * from the code. In the genuine case the result is stored in a LabelImageHolder session, and its
 * files are sent by a VerificationRequestTask subclass to the verification server URL, which the
 * TestSupport.Web rule serves. setUp builds a new activity, opened camera and ScanSettings before
 * each test.
 */
package com.hp.esupplies.copyprotection.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.copyprotection.CopyProtectionSettingsManager;
import com.hp.esupplies.copyprotection.labelverifier.SettingsManager;
import com.hp.esupplies.copyprotection.validation.AcceptableMetricValues;
import com.hp.esupplies.copyprotection.validation.LabelImageHolder;
import com.hp.esupplies.copyprotection.validation.LabelImageValidationResult;
import com.hp.esupplies.copyprotection.validation.PictureValidationTask;
import com.hp.esupplies.copyprotection.validation.request.VerificationRequestResult;
import com.hp.esupplies.copyprotection.validation.request.VerificationRequestTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** A label picture with a QR code drawn in it goes through the QR step, validation and the verification request. */
@RunWith(RobolectricTestRunner.class)
public class LabelPictureVerificationTest {
    @Rule
    public final TestSupport.Web services = new TestSupport.Web();
    private Activity activity;
    private ScanSettings settings;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setupCamera has to run before any labelPicture call, which reads the picture size from
        // these settings.
        settings = new ScanSettings(480, 800, activity);
        settings.setupCamera(Camera.open(), false, 0, new LabelScanController(activity, new SurfaceView(activity)));
    }

    /**
     * A picture of the camera's picture size with the label's QR code where the scan frame expects
     * it: top-left finder centre at (180, 320), 2.5 pixels a module.
     */
    private byte[] labelPicture(String text) throws Exception {
        // Defaults to no damaged modules.
        return labelPicture(text, 0);
    }

    /** The same, with the given number of data modules flipped (errors the QR decoder must correct). */
    private byte[] labelPicture(String text, int damagedModules) throws Exception {
        // Defaults to square modules 2.5 pixels high.
        return labelPicture(text, damagedModules, 2.5f);
    }

    /** The same, with modules of the given height, to show the code in perspective. */
    private byte[] labelPicture(String text, int damagedModules, float moduleHeight) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        for (int i = 0; i < damagedModules; i++) {
            // Flipping six modules touches (9,12), (11,15), (13,18), (15,12), (17,15) and (19,18);
            // in the 29-module version 3 code these lie away from the finders, the timing row and
            // column 6, and the alignment pattern at (22,22).
            code.flip(9 + 2 * i, 12 + (i % 3) * 3); // modules in the data area, clear of the finder patterns
        }
        // top keeps the finder centre row at 320 whatever the height; with 3.2 the code is drawn
        // 3.2/2.5 = 1.28 times taller than wide, a stretch of 28%.
        float module = 2.5f, left = 180 - 3.5f * module, top = 320 - 3.5f * moduleHeight;
        BufferedImage picture = new BufferedImage(settings.getPictureSize().x, settings.getPictureSize().y, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = picture.createGraphics();
        canvas.setColor(java.awt.Color.WHITE);
        canvas.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        canvas.setColor(java.awt.Color.BLACK);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Each dark module is filled as a rectangle at fractional coordinates, so
                    // module edges need not fall on whole pixels.
                    canvas.fill(new Rectangle2D.Float(left + x * module, top + y * moduleHeight, module, moduleHeight));
                }
            }
        }
        canvas.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam quality = writer.getDefaultWriteParam();
        quality.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality 1 is the highest JPEG setting, keeping compression artefacts around module edges
        // low.
        quality.setCompressionQuality(1f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(jpeg)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(picture, null, null), quality);
        }
        return jpeg.toByteArray();
    }

    private LabelImageValidationResult validate(byte[] picture) {
        // The metric values are read on every call, so settings a test changes beforehand apply to
        // that validation.
        return validate(picture, SettingsManager.defaultManager.getAcceptableMetricValues(activity));
    }

    private LabelImageValidationResult validate(byte[] picture, AcceptableMetricValues metrics) {
        AtomicReference<LabelImageValidationResult> result = new AtomicReference<>();
        // run is called directly on the test thread, and idling the main looper delivers any
        // result posted there; result.get is null if the task delivered nothing.
        new PictureValidationTask(picture, settings, metrics, 100, result::set).run();
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    @Test
    public void labelPicturePassesTheQRStepAndIsVerifiedAsGenuine() throws Exception {
        String label = "http://vendor.example/go/qr?id=ABC12345678";
        LabelImageValidationResult result = validate(labelPicture(label));
        assertNotNull(result);
        assertEquals(label, result.getBarcodeData());
        assertTrue(result.isValid());
        // A hint of 0 means no hint bits are set; the encoder chose version 3 for this text.
        assertEquals(0, result.getValidationHint());
        assertEquals(3, result.getQRVersion());

        // The picture is sent as taken (no crop and rotation of the label).
        SettingsManager.defaultManager.setCropToSecurityLabel(activity, false);
        String session = LabelImageHolder.holder.startSession();
        // true means the holder accepted the result into the new session.
        assertTrue(LabelImageHolder.holder.putValidationResult(activity, session, result, false));
        Collection<? extends LabelImageHolder.LabelImageInfo> images = LabelImageHolder.holder.getBestImagesForDifferentFlashModes(session);
        LinkedList<String> info = new LinkedList<>(), data = new LinkedList<>();
        for (LabelImageHolder.LabelImageInfo image : images) {
            // For each best image, one per flash mode, the paths of its info file and data file
            // are collected in matching order.
            info.add(LabelImageHolder.holder.getFilePath(image.imageInfoFile));
            data.add(LabelImageHolder.holder.getFilePath(image.imageDataFile));
        }
        // send runs the request synchronously on the test thread rather than as a background task.
        VerificationRequestResult verdict = new Request(info, data).send();
        assertEquals(VerificationRequestResult.VerificationResult.kGenuineLabel, verdict.getVerificationResult());
    }

    @Test
    public void labelLessSharpThanTheMinimumIsRefused() throws Exception {
        // The minimum is set above the sharpness the drawn picture reaches, which the first
        // assertion confirms, so only the low-sharpness hint is set.
        SettingsManager.defaultManager.setMinSharpness(activity, 1000f);
        LabelImageValidationResult result = validate(labelPicture("http://vendor.example/go/qr?id=ABC12345678"));
        assertTrue(result.getSharpnessMetric() < 1000f);
        assertFalse(result.isValid());
        assertEquals(LabelImageValidationResult.kVALIDATION_HINT_LOW_SHARPNESS, result.getValidationHint());
    }

    @Test
    public void labelNeedingTooManyCorrectionsIsRefusedForHighECC() throws Exception {
        String label = "http://vendor.example/go/qr?id=ABC12345678";
        // With six flipped modules the decoder still reads the data but needs more than 2
        // corrections, so the result is invalid and the HIGH_ECC bit is set in the hint bit mask;
        // with a limit of 20 the same picture passes.
        SettingsManager.defaultManager.setMaxECCError(activity, 2);
        LabelImageValidationResult damaged = validate(labelPicture(label, 6));
        assertEquals(label, damaged.getBarcodeData());
        assertTrue(damaged.getErrorCorrectionValue() > 2);
        assertFalse(damaged.isValid());
        assertTrue((damaged.getValidationHint() & LabelImageValidationResult.kVALIDATION_HINT_HIGH_ECC) != 0);

        SettingsManager.defaultManager.setMaxECCError(activity, 20);
        assertTrue(validate(labelPicture(label, 6)).isValid());
    }

    @Test
    public void qrOnlyCheckAcceptsWhatTheFullLabelCheckRefuses() throws Exception {
        String label = "http://vendor.example/go/qr?id=ABC12345678";
        // With this manager's current values, validation is QR-only, so the picture with six
        // damaged modules still passes.
        CopyProtectionSettingsManager manager = CopyProtectionSettingsManager.defaultManager;
        byte[] damaged = labelPicture(label, 6);
        LabelImageValidationResult qrOnly = validate(damaged, manager.getAcceptableMetricValues(activity));
        assertTrue(qrOnly.isValid());
        assertTrue(qrOnly.validateQROnly());

        // Turning QR-only off applies the ECC limit, and the same damaged picture then fails with
        // the HIGH_ECC bit set.
        manager.setValidateQROnly(activity, false);
        LabelImageValidationResult full = validate(damaged, manager.getAcceptableMetricValues(activity));
        assertFalse(full.validateQROnly());
        assertFalse(full.isValid());
        assertTrue((full.getValidationHint() & LabelImageValidationResult.kVALIDATION_HINT_HIGH_ECC) != 0);

        // A code seen stretched by more than 20% is valid but does not match every metric.
        LabelImageValidationResult stretched = validate(labelPicture(label, 0, 3.2f), manager.getAcceptableMetricValues(activity));
        assertTrue(stretched.isValid());
        assertFalse(stretched.isMatchAllMetrics());
        assertTrue(validate(labelPicture(label), manager.getAcceptableMetricValues(activity)).isMatchAllMetrics());
    }

    @Test
    public void smallLabelOutsideHiResModeAsksToBringItCloser() throws Exception {
        SettingsManager.defaultManager.setHighResMode(activity, SettingsManager.HighResMode.kHIGHRES_OFF);
        // settings is rebuilt from the previous instance after the mode change, and validate uses
        // the new one.
        settings = new ScanSettings(settings, activity);
        LabelImageValidationResult result = validate(labelPicture("http://vendor.example/go/qr?id=ABC12345678"));
        assertFalse(result.isValid());
        // At 2.5 pixels a module the 29-module code is only 72.5 pixels wide, and with high-res
        // off that gives the bring-closer hint alone.
        assertEquals(LabelImageValidationResult.kVALIDATION_HINT_BRING_CLOSER, result.getValidationHint());
    }

    @Test
    public void codeOutsideTheScanFrameIsNotRecognized() throws Exception {
        // Moving the scan rectangle 60 units right means the code is no longer where the scan
        // frame expects it, so no barcode data is decoded.
        settings.fPrvwRect.offset(60, 0);
        LabelImageValidationResult result = validate(labelPicture("http://vendor.example/go/qr?id=ABC12345678"));
        assertNull(result.getBarcodeData());
        assertFalse(result.isValid());
    }

    /**
     * Exposes the protected doInBackground through send, so a request can run synchronously with
     * the collected info and data paths.
     */
    private class Request extends VerificationRequestTask {
        Request(Iterable<String> info, Iterable<String> data) {
            super(info, data, activity);
        }

        VerificationRequestResult send() {
            // The server URL comes from the settings for this activity.
            return doInBackground(SettingsManager.defaultManager.getVerificationServerURL(activity));
        }
    }
}
