/*
 * Tests the reseller lookup of the Express enrollment against the local web services. Each
 * EnrollmentLiteService call yields a pending result that await blocks on, giving a ResellerModel
 * whose error list is null on success. In the failure cases shown, the model holds one ExpError
 * built from the HTTP status. An OK reply without a reseller body surfaces as an exception instead
 * of a model.
 */
package com.hp.esupplies.express;

import static com.hp.esupplies.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.esupplies.TestSupport;
import com.hp.esupplies.express.proto.ExpError;
import com.hp.esupplies.express.proto.ResellerModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebServices;

/** The invitation-code check of the Express enrollment against the stand-in Express API. */
@RunWith(RobolectricTestRunner.class)
public class ExpressEnrollmentTest {
    /**
     * The rule runs the local services, and host replaces the handler for one host name for the
     * rest of the test.
     */
    @Rule
    public final TestSupport.Web mServices = new TestSupport.Web();

    @Test
    public void validCodeGivesTheResellerWithoutErrors() throws Exception {
        // Codes are typed freely: the stand-in matches them without regard to case.
        ResellerModel model = await(EnrollmentLiteService.i().verifyResellerCode("inkclub42"));
        // ValidateInvitationCodeFragment accepts exactly this: a model whose errors are null.
        assertNull(model.getErrors());
        assertEquals("R100", model.getResellerId());
        assertEquals("Inkwell Supply", model.getResellerName());
        // Stores the model and its code in the shared enrollment state singleton. The state is
        // reset to null afterwards so other tests start without a reseller.
        ExpressEnrollmentState.i().setResellerModel(model, "inkclub42");
        assertEquals("R100", ExpressEnrollmentState.i().resellerData().getResellerId());
        ExpressEnrollmentState.i().setResellerModel(null, null);
    }

    @Test
    public void wrongCodeGivesTheNotFoundErrorThatErrorsMaps() throws Exception {
        // The 404 reply names no dealer, which ResellerModel requires, so its body doesn't parse
        // and the status becomes the one error.
        ResellerModel model = await(EnrollmentLiteService.i().verifyResellerCode("NOSUCHCODE"));
        assertTrue(model.isError());
        assertEquals(1, model.getErrors().size());
        ExpError error = model.getErrors().get(0);
        assertEquals(404, error.code());
        assertEquals("HTTP Response Code (Not found)", error.description());
    }

    @Test
    public void failureWithoutAnErrorBodyBecomesTheStatusError() throws Exception {
        mServices.host("express-services.example", exchange -> {
            // The Location header of this 302 is kept on the error as its redirection URL, next to
            // the redirection description.
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1/moved");
            WebServices.send(exchange, 302, "text/plain", "moved");
        });
        ResellerModel model = await(EnrollmentLiteService.i().verifyResellerId("DLR-1001"));
        assertEquals(1, model.getErrors().size());
        ExpError error = model.getErrors().get(0);
        assertEquals(302, error.code());
        assertEquals("http://127.0.0.1/moved", error.redirectionUrl());
        assertEquals("HTTP Response Code (Redirection)", error.description());

        // A 503 gets no specific description and falls back to the generic one.
        mServices.host("express-services.example", exchange -> WebServices.send(exchange, 503, "text/plain", "down"));
        model = await(EnrollmentLiteService.i().verifyResellerId("DLR-1001"));
        assertEquals("Generic Error", model.getErrors().get(0).description());
    }

    @Test
    public void okReplyThatHoldsNoResellerIsNoValidCode() throws Exception {
        mServices.host("express-services.example",
                exchange -> WebServices.send(exchange, 200, "text/html", "<html><body>Down for maintenance</body></html>"));
        // await reports a failed call by throwing AssertionError with the original exception as
        // cause. The test therefore catches it rather than expecting a model.
        AssertionError refused = null;
        try {
            await(EnrollmentLiteService.i().verifyResellerCode("inkclub42"));
        } catch (AssertionError e) {
            refused = e;
        }
        // An error, not a model without errors, which ValidateInvitationCodeFragment would accept.
        assertNotNull(refused);
        assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof java.io.IOException);
    }
}
