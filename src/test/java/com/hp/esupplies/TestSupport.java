package com.hp.esupplies;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.settings.fragments.SelectPreferredReSellerPopupFragment;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.sun.net.httpserver.HttpHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Observer;
import stubs.WebServices;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What several tests share: the stand-in web services as a rule, and waits on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The stand-in web services (stubs.WebServices) on 127.0.0.1, up for each test, after the app's start. */
    public static class Web extends ExternalResource {
        private final Map<String, HttpHandler> hosts = new LinkedHashMap<>();
        private boolean catalog;
        private WebServices web;
        private String base;

        /** Answers this host with the given handler in place of the usual one (from now on, once up). */
        public Web host(String host, HttpHandler handler) {
            hosts.put(host, handler);
            if (web != null) web.host(host, handler);
            return this;
        }

        /** Once up, loads the printer catalog and waits until it is ready. */
        public Web catalog() {
            catalog = true;
            return this;
        }

        public String base() {
            return base;
        }

        @Override
        protected void before() throws Throwable {
            start();
            try {
                if (catalog) {
                    AppServices.i().getSureService().initAsync();
                    assertTrue(AppServices.i().getSureService().waitForReady());
                }
            } catch (Throwable t) {
                stop(); // after() runs only when before() succeeds
                throw t;
            }
        }

        /** Puts up a fresh set of services (also after {@link #stop()}); returns the base URL. */
        public String start() throws IOException {
            web = new WebServices();
            hosts.forEach(web::host);
            return base = web.start();
        }

        public void stop() {
            web.stop();
        }

        @Override
        protected void after() {
            stop();
        }
    }

    /**
     * For tests of the whole app: the stand-in web services come up before the app starts (its
     * clients form their service URLs when they are made) and stay up for the test class.
     */
    public abstract static class WebBeforeApp {
        protected static WebServices sWeb;

        @BeforeClass
        public static void startServices() throws Exception {
            sWeb = new WebServices();
            sWeb.start();
        }

        @AfterClass
        public static void stopServices() {
            sWeb.stop();
        }
    }

    /** Runs the main looper until what gives a value other than null or FALSE; fails after 5 s. */
    public static <T> T waitFor(Callable<T> what) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = what.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** In the preferred-reseller popup that the screen (or one of its fragments) shows, picks the named reseller once listed, then Done. */
    public static void pickReseller(FragmentActivity screen, String name) throws Exception {
        Fragment popup = waitFor(() -> {
            List<Fragment> all = new ArrayList<Fragment>(screen.getSupportFragmentManager().getFragments());
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                all.addAll(f.getChildFragmentManager().getFragments());
            }
            for (Fragment f : all) {
                if (f instanceof SelectPreferredReSellerPopupFragment && f.getView() != null
                        && ((ListView) f.getView().findViewById(R.id.store_list)).getCount() > 1) {
                    return f;
                }
            }
            return null;
        });
        ListView list = popup.getView().findViewById(R.id.store_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((CIDealer) list.getItemAtPosition(i)).getDealerName())) {
                list.performItemClick(null, i, 0);
            }
        }
        popup.getView().findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
}
