package com.hp.esupplies.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hp.esupplies.express.proto.ExpError;
import com.hp.esupplies.express.proto.ResellerModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.Observer;
import stubs.WebServices;

/** The invitation-code check of the Express enrollment against the stand-in Express API. */
@RunWith(RobolectricTestRunner.class)
public class ExpressEnrollmentTest {
    private WebServices mServices;

    @Before
    public void startServices() throws Exception {
        mServices = new WebServices();
        mServices.start();
    }

    @After
    public void stopServices() {
        mServices.stop();
    }

    /** Waits for the one value the service delivers on the main looper. */
    public static <T> T await(Observable<T> obs) throws InterruptedException {
        final Object[] result = new Object[2];
        obs.subscribe(new Observer<T>() {
            @Override public void onCompleted() { result[1] = Boolean.TRUE; }
            @Override public void onError(Throwable e) { result[1] = e; }
            @Override public void onNext(T t) { result[0] = t; }
        });
        for (int i = 0; i < 500 && result[1] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (result[1] instanceof Throwable) {
            throw new AssertionError((Throwable) result[1]);
        }
        assertNotNull("no answer", result[1]);
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    @Test
    public void validCodeGivesTheResellerWithoutErrors() throws Exception {
        // Codes are typed freely: the stand-in matches them without regard to case.
        ResellerModel model = await(EnrollmentLiteService.i().verifyResellerCode("inkclub42"));
        // ValidateInvitationCodeFragment accepts exactly this: a model whose errors are null.
        assertNull(model.getErrors());
        assertEquals("DLR-1001", model.getResellerId());
        assertEquals("Ink Club", model.getResellerName());
        ExpressEnrollmentState.i().setResellerModel(model, "inkclub42");
        assertEquals("DLR-1001", ExpressEnrollmentState.i().resellerData().getResellerId());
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
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1/moved");
            WebServices.send(exchange, 302, "text/plain", "moved");
        });
        ResellerModel model = await(EnrollmentLiteService.i().verifyResellerId("DLR-1001"));
        assertEquals(1, model.getErrors().size());
        ExpError error = model.getErrors().get(0);
        assertEquals(302, error.code());
        assertEquals("http://127.0.0.1/moved", error.redirectionUrl());
        assertEquals("HTTP Response Code (Redirection)", error.description());

        mServices.host("express-services.example", exchange -> WebServices.send(exchange, 503, "text/plain", "down"));
        model = await(EnrollmentLiteService.i().verifyResellerId("DLR-1001"));
        assertEquals("Generic Error", model.getErrors().get(0).description());
    }
}
