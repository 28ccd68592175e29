/*
 * Checks label-code verification against the local web services that the rule starts for each
 * test. verify builds a VerificationRequestTask and calls doInBackground directly on the test
 * thread, so the result can be read synchronously. The tests cover a genuine code, a counterfeit
 * code, a stopped service and an empty code that the server answers with an error. They also cover
 * an activity that is recreated while a request is still held back.
 */
package com.hp.esupplies.copyprotection.validation.request;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dalmelia.util.BaseActivity;
import com.hp.esupplies.CatalogTestApp;
import com.hp.esupplies.R;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.copyprotection.LabelVerificationActivity;
import com.hp.esupplies.copyprotection.labelverifier.SettingsManager;
import com.hp.esupplies.copyprotection.validation.request.VerificationRequestResult.VerificationResult;
import com.hp.esupplies.start.StillMovie;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

import stubs.LabelVerificationService;

/** A typed label code sent to the verification service: discovery, then the code check. */
@RunWith(RobolectricTestRunner.class)
public class CodeVerificationRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport.Web services = new TestSupport.Web();

    /**
     * The task body runs inline rather than through execute, so no executor is involved and the
     * returned result is already final. The URL is the default verification server for this
     * context.
     */
    private VerificationRequestResult verify(String code) {
        return new VerificationRequestTask(code, context).doInBackground(SettingsManager.defaultManager.getVerificationServerURL(context));
    }

    @Test
    public void genuineCodeIsGenuineAndFakeCodeIsCounterfeit() {
        assertEquals(VerificationResult.kGenuineLabel, verify("ABC12345678").getVerificationResult());
        assertEquals(VerificationResult.kCounterfeitLabel, verify("ZZZ99999999").getVerificationResult());
    }

    @Test
    public void unreachableServiceIsReportedAsAConnectionError() {
        // The property is saved before stop and set again after it, so the task still builds its
        // URL from the same base address, which no longer answers.
        String base = System.getProperty("esupplies.services");
        services.stop();
        System.setProperty("esupplies.services", base);
        VerificationRequestResult result = verify("ABC12345678");
        assertEquals(VerificationResult.kVerificationError, result.getVerificationResult());
        // A connection failure is reported as error code -1, with the localized connection-issue
        // text as data. A server answer instead carries the server's own code and message, as the
        // next test shows.
        assertEquals(Integer.valueOf(-1), result.getErrorCode());
        assertEquals(context.getString(com.hp.esupplies.R.string.mic_eu_connection_issue), result.getErrorData());
    }

    @Test
    public void serverErrorAnswerIsAVerificationError() {
        // The empty code is still sent. The server's reply, code 2 with its message, is passed
        // through as the error code and data.
        VerificationRequestResult result = verify("");
        assertEquals(VerificationResult.kVerificationError, result.getVerificationResult());
        assertEquals(Integer.valueOf(2), result.getErrorCode());
        assertEquals("No readable label code", result.getErrorData());
    }

    @Test
    @Config(application = CatalogTestApp.class, shadows = StillMovie.class)
    public void screenTurnedWhileTheCodeIsCheckedShowsTheVerdict() throws Exception {
        // The latch blocks the handler until setup and recreate are done, so the request is surely
        // still pending while the activity is recreated.
        CountDownLatch answer = new CountDownLatch(1);
        LabelVerificationService service = new LabelVerificationService();
        services.host("www.vendor.example", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            service.handle(exchange);
        });
        ActivityController<LabelVerificationActivity> screen;
        try {
            screen = Robolectric.buildActivity(LabelVerificationActivity.class,
                    LabelVerificationActivity.newEnteredCodeStartingIntent("ABC12345678", null, context)).setup();
            screen.recreate(); // the device turns while the service has not answered yet
        } finally {
            answer.countDown();
        }

        // Polls the recreated instance until its dialog is inflated. The verdict must reach the
        // new activity, not the destroyed one.
        TextView verdict = TestSupport.waitFor(() -> {
            DialogFragment popup = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(BaseActivity.TAG_DIALOG);
            return popup != null && popup.getView() != null ? (TextView) popup.getView().findViewById(R.id.alert_title_info) : null;
        });
        assertEquals("Supply is genuine", verdict.getText().toString());
    }
}
