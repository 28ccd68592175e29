package com.hp.esupplies.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.dalmelia.util.BaseActivity;
import com.dalmelia.util.Callback;
import com.hp.esupplies.CatalogTestApp;
import com.hp.esupplies.CuratedPrinterList;
import com.hp.esupplies.network.CatalogPrinter;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.util.bus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.WebServices;

/** The catalog through SureService, served by the local catalog stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CatalogTestApp.class)
public class CatalogFlowTest {
    public static class Host extends BaseActivity {
        @Override
        protected TextView getTitleView() {
            return null;
        }
    }

    private WebServices mWeb;
    private SureService mService;

    @Before
    public void start() throws Exception {
        mWeb = new WebServices();
        mWeb.start();
        mService = new SureService(RuntimeEnvironment.getApplication());
        mService.clearCache();
        mService.initAsync();
        assertTrue("catalog loaded", mService.waitForReady());
    }

    @After
    public void stop() {
        mWeb.stop();
    }

    private static void idleUntil(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 250 && ref.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<CatalogSupply> call(String how, String key) throws InterruptedException {
        final AtomicReference<Object> got = new AtomicReference<>();
        Callback<List<CatalogSupply>> cb = new Callback<List<CatalogSupply>>() {
            @Override
            public void done(List<CatalogSupply> result, Exception error) {
                // suppliesForPrinter answers first from the cache (empty at first), then again
                // once the download differs from it.
                if (error != null || result == null || !result.isEmpty() || !how.equals("printer")) {
                    got.compareAndSet(null, error != null ? error : result);
                }
            }
        };
        if (how.equals("printer")) mService.suppliesForPrinter(key, cb);
        else if (how.equals("sku")) mService.suppliesForSKU(key, cb);
        else mService.suppliesForSelNo(key, cb);
        idleUntil(got);
        if (got.get() instanceof Exception) throw new AssertionError((Exception) got.get());
        @SuppressWarnings("unchecked") List<CatalogSupply> list = (List<CatalogSupply>) got.get();
        return list;
    }

    private static List<String> skus(List<CatalogSupply> list) {
        List<String> skus = new ArrayList<>();
        for (CatalogSupply cs : list) skus.add(cs.sku());
        Collections.sort(skus);
        return skus;
    }

    @Test
    public void pickingAPrinterFromTheCatalogAddsItToMyPrintersWithItsCartridges() throws Exception {
        final AtomicReference<Iterator<CatalogPrinter>> found = new AtomicReference<>();
        mService.searchPrinterBy("HP deskjet 1000").subscribe(it -> found.set(it));
        idleUntil(found);
        CatalogPrinter picked = found.get().next();
        assertEquals("CH340A", picked.sku());

        Host host = Robolectric.buildActivity(Host.class).create().get();
        CuratedPrinter curated = picked.promote(host).toBlockingObservable().single();
        CuratedPrinterList mine = new CuratedPrinterList(host, new EventBus(new Handler(Looper.getMainLooper())));
        mine.save(curated);
        assertEquals(1, mine.all().size());
        assertEquals("My HP Deskjet 1000 Printer", mine.all().get(0).friendlyName());

        List<CatalogSupply> cartridges = call("printer", mine.all().get(0).getPartNumber());
        assertEquals(List.of("CH561WN", "CH562WN", "CH563WN"), skus(cartridges));
    }
}
