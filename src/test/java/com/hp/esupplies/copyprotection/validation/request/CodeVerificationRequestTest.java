package com.hp.esupplies.copyprotection.validation.request;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.hp.esupplies.TestSupport;
import com.hp.esupplies.copyprotection.labelverifier.SettingsManager;
import com.hp.esupplies.copyprotection.validation.request.VerificationRequestResult.VerificationResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A typed label code sent to the verification service: discovery, then the code check. */
@RunWith(RobolectricTestRunner.class)
public class CodeVerificationRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport.Web services = new TestSupport.Web();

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
        String base = System.getProperty("esupplies.services");
        services.stop();
        System.setProperty("esupplies.services", base);
        VerificationRequestResult result = verify("ABC12345678");
        assertEquals(VerificationResult.kVerificationError, result.getVerificationResult());
        assertEquals(Integer.valueOf(-1), result.getErrorCode());
        assertEquals(context.getString(com.hp.esupplies.R.string.mic_eu_connection_issue), result.getErrorData());
    }

    @Test
    public void serverErrorAnswerIsAVerificationError() {
        VerificationRequestResult result = verify("");
        assertEquals(VerificationResult.kVerificationError, result.getVerificationResult());
        assertEquals(Integer.valueOf(2), result.getErrorCode());
        assertEquals("No readable label code", result.getErrorData());
    }
}
