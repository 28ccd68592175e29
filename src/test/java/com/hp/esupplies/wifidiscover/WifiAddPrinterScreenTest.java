package com.hp.esupplies.wifidiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.util.Bus;
import com.dalmelia.util.WifiDetector;
import com.hp.esupplies.CatalogTestApp;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.Printers;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.start.AppDriver;
import com.hp.esupplies.start.RealTabHost;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.printers.PrintersDisambiguationPopupFragment;
import com.hp.esupplies.printers.SupplyStateBar;
import com.hp.esupplies.supplyState.SNMP.SNMPRequestProcessor;
import com.hp.esupplies.util.ObjectPersister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.WebServices;
import stubs.printer.MdnsPrinter;
import stubs.printer.SnmpPrinter;

/**
 * Add a printer found on Wi-Fi: the discovery service browses mDNS on loopback, the Wi-Fi tab lists
 * the stand-in printer, "Add" leads through disambiguation (its SNMP part number is not in the
 * catalog), and its page shows the cartridges' levels read over SNMP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CatalogTestApp.class, qualifiers = "w360dp-h800dp", shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class WifiAddPrinterScreenTest {
    private WebServices mWeb;
    private MdnsPrinter mMdns;
    private SnmpPrinter mSnmp;
    private ServiceController<NetworkPrintersDiscoveryService> mService;
    private MainActivity mMain;

    @Before
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        mWeb = new WebServices();
        mWeb.start();
        AppServices.i().getSureService().initAsync();
        assertTrue(AppServices.i().getSureService().waitForReady());
        Application.sMessagePersister = new ObjectPersister<Message>(app, "message", Message.class);

        mSnmp = SnmpPrinter.fromResource("snmp-mib.txt");
        System.setProperty(SNMPRequestProcessor.kPORT_PROPERTY, Integer.toString(mSnmp.start(0)));
        mMdns = new MdnsPrinter("HP Officejet 6500 E709a [5F8A10]", "HP Officejet 6500 E709a",
                InetAddress.getByName("127.0.0.1"), 8080).start();

        // As a new process: these keep the first context given, and the bus the screens of tests before.
        ReflectionHelpers.setStaticField(WifiDetector.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Printers.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getField(Bus.i(), "mSubscribers")).clear();
        AppDriver.onWifi();
        // As the system would: the service is created once, and its binder handed to whoever binds.
        Intent intent = new Intent(app, NetworkPrintersDiscoveryService.class);
        mService = Robolectric.buildService(NetworkPrintersDiscoveryService.class, intent).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetworkPrintersDiscoveryService.class), mService.get().onBind(intent));

        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        mService.destroy();
        mMdns.close();
        mSnmp.close();
        System.clearProperty(SNMPRequestProcessor.kPORT_PROPERTY);
        mWeb.stop();
    }

    /** Runs the app's clock and draws its window, as frames on a device do (a pager settles only while drawn). */
    private <T> T waitFor(Callable<T> what) throws Exception {
        View decor = mMain.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(new Canvas(frame));
            T t = what.call();
            if (t != null) return t;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void printerFoundOnWifiIsAddedAndItsPageShowsInkLevels() throws Exception {
        ListView list = waitFor(() -> (ListView) mMain.findViewById(R.id.wifi_printer_list));
        // Listed once its part number is read over SNMP (a row without one can't be chosen).
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getAdapter().isEnabled(1) ? true : null);
        // Row 0 is the list's header. Tapping the printer's row opens it on its "Add" button.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        View add = waitFor(() -> {
            View b = list.getChildAt(1).findViewById(R.id.bn_add_to_list);
            return b.isShown() ? b : null;
        });
        assertEquals("HP Officejet 6500 E709a", ((TextView) list.getChildAt(1).findViewById(R.id.printer_name)).getText().toString());
        add.performClick();

        // A7F64A is no catalog SKU: the user picks the model among the catalog's near names.
        PrintersDisambiguationPopupFragment popup = waitFor(() -> {
            for (Fragment f : mMain.getSupportFragmentManager().getFragments())
                if (f instanceof PrintersDisambiguationPopupFragment && f.getView() != null) return (PrintersDisambiguationPopupFragment) f;
            return null;
        });
        ListView choices = popup.getView().findViewById(R.id.listview);
        assertEquals("HP Officejet 6500 e-All-in-One Printer", choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);

        CuratedPrinter added = waitFor(() -> AppServices.i().getCuratedPrinterList().get("HP Officejet 6500 E709a [5F8A10]"));
        assertEquals("CN555A", added.getPartNumber());
        ViewPager pager = mMain.findViewById(R.id.printers_pager);
        waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1 ? true : null);

        // The printer's SNMP levels: black 62, cyan 35, magenta 8, yellow 91 (its waste ink unit is no cartridge).
        List<Integer> levels = waitFor(() -> {
            List<Integer> l = new ArrayList<>();
            collectBars(mMain.findViewById(R.id.ink_levels), l);
            return l.isEmpty() ? null : l;
        });
        Collections.sort(levels);
        assertEquals(List.of(8, 35, 62, 91), levels);
    }

    private static void collectBars(View v, List<Integer> levels) {
        if (v instanceof SupplyStateBar) {
            SupplyStateBar bar = (SupplyStateBar) v;
            if (bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0) levels.add(bar.getProgress() - 10);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectBars(((ViewGroup) v).getChildAt(i), levels);
        }
    }
}
