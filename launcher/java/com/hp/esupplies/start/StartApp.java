package com.hp.esupplies.start;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.hp.esupplies.CuratedCandidate;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.R;
import com.hp.esupplies.SplashScreenActivity;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.wifidiscover.NetworkPrintersDiscoveryService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.AndroidUrlConnector;
import stubs.WebServices;
import stubs.printer.LedmPrinter;
import stubs.printer.MdnsPrinter;
import stubs.printer.SnmpPrinter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the program: runs the app from its launcher activity under Robolectric, with the
 * stand-in web services and printer up, moves through the screens as the app leads and writes
 * what each screen shows into the folder -Dstart.out (default target/start): NN-name.txt (visible
 * texts) and NN-name.png (where Robolectric's native graphics load: not on Linux Arm).
 *
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.out=folder
 */
@RunWith(StartApp.Runner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-port-mdpi", shadows = {RealTabHost.class, RealTabHost.Spec.class, NoWebViewGeolocation.class, StillMovie.class, NoBackendGeocoder.class})
public class StartApp {

    /** Robolectric with its native graphics where its native runtime has a library for this machine. */
    public static class Runner extends RobolectricTestRunner {
        static {
            if (nativeGraphicsAvailable()) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    static boolean nativeGraphicsAvailable() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        arch = arch.equals("amd64") ? "x86_64" : arch.equals("arm64") ? "aarch64" : arch;
        String path = os.contains("linux") ? "native/linux/" + arch + "/librobolectric-nativeruntime.so"
                : os.contains("mac") ? "native/mac/" + arch + "/librobolectric-nativeruntime.dylib"
                : "native/windows/" + arch + "/robolectric-nativeruntime.dll";
        return StartApp.class.getClassLoader().getResource(path) != null;
    }

    private final AppDriver app = new AppDriver();
    private static final List<String> log = new ArrayList<>();
    private static final List<AutoCloseable> standIns = new ArrayList<>();
    private static WebServices web;
    private File out;
    private boolean pictures;
    private int screenNumber;

    /**
     * The host's part that comes before the app: the stand-ins are up, and Android's HTTP connections
     * in place, before Robolectric creates the app's Application, whose clients take their service
     * URLs as they are built.
     */
    @BeforeClass
    public static void standIns() throws IOException {
        AndroidUrlConnector.install();
        web = new WebServices();
        log("web services stand-in at " + web.start());
        startPrinter();
    }

    @AfterClass
    public static void stopStandIns() {
        for (AutoCloseable c : standIns) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        web.stop();
        AndroidUrlConnector.uninstall();
    }

    @Test
    public void run() throws Exception {
        out = new File(System.getProperty("start.out", "target/start")).getAbsoluteFile();
        out.mkdirs();
        pictures = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));
        try {
            AppDriver.onWifi();
            app.bindable(NetworkPrintersDiscoveryService.class);

            log("first launch");
            launchAndFollow();
            drawer();
            addPrinter();

            log("next launch");
            app.closeAll();
            launchAndFollow();
        } finally {
            log(pictures ? "pictures: written" : "pictures: none (Robolectric's native graphics have no library for "
                    + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ")");
            Files.write(new File(out, "start.log").toPath(), String.join("\n", log).concat("\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void startPrinter() {
        try {
            standIns.add(LedmPrinter.standard(LedmPrinter.Behaviour.LEDM).start());
            // Its part number is not in the catalog stand-in; its name is, so Add leads through the disambiguation.
            standIns.add(new MdnsPrinter("HP Officejet 6500 E709a [5F8A10]", "HP Officejet 6500 E709a",
                    InetAddress.getByName("127.0.0.1"), LedmPrinter.LEDM_PORT).start());
            SnmpPrinter snmp = SnmpPrinter.fromResource("snmp-mib.txt");
            standIns.add(snmp);
            log("printer stand-in: LEDM on 127.0.0.1:" + LedmPrinter.LEDM_PORT + ", mDNS on loopback, SNMP on 127.0.0.1:" + snmp.start(161));
        } catch (IOException e) {
            log("printer stand-in not started: " + e);
        }
    }

    /** Launches the app from its launcher activity and moves on as a user would until the main screen. */
    private void launchAndFollow() throws IOException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        app.launch(launcher);
        app.idleOnly(700);
        screen("splash");
        app.follow(MainActivity.class, (screen, tapped) -> {
            screen(name(screen));
            if (tapped != null) {
                log("  " + name(screen) + ": tap \"" + label(tapped) + "\"");
            }
        }, TAPS);
    }

    /**
     * What a user taps on the way to the main screen: no invitation code, continue as a guest,
     * skip the tour, accept the data collection.
     */
    public static final int[] TAPS = {R.id.button_no, R.id.continue_as_guest, R.id.tour_text, R.id.accept_btn};

    /** Opens the main menu and each of its items. */
    private void drawer() throws IOException {
        Activity main = app.top();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView menu = main.findViewById(R.id.left_drawer);
        app.act(() -> drawer.openDrawer(GravityCompat.START, false));
        app.advance(1000);
        screen("main-menu");
        int items = menu.getAdapter().getCount();
        for (int i = 0; i < items; i++) {
            final int position = i;
            String label = main.getString(((com.hp.esupplies.MainMenuAdapter.MenuItem) menu.getAdapter().getItem(i)).labelRes);
            log("  menu: \"" + label + "\"");
            menuItem(main, position);
            app.advance(1500);
            screen("menu-" + label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"));
            while (app.top() != main && app.top() != null) {
                app.back();
            }
        }
    }

    /**
     * Adds a printer as a user starts to: "My Printers" in the menu opens the add-a-printer page,
     * whose Wi-Fi tab lists the printers found (a printer can be chosen once its part number is read).
     */
    private void addPrinter() throws IOException {
        Activity main = app.top();
        log("add a printer");
        log("  menu: \"" + main.getString(R.string.mainmenu_my_printers) + "\"");
        menuItem(main, 0);
        boolean listed = app.runUntil(() -> {
            ListView printers = main.findViewById(R.id.wifi_printer_list);
            return printers != null && printers.getCount() > 1 && printers.getAdapter().isEnabled(1);
        }, 60_000);
        app.advance(1500);
        screen("add-printer-wifi");
        if (!listed) {
            throw new AssertionError("the Wi-Fi tab lists no printer: " + AppDriver.visibleTexts(main));
        }
        ListView printers = main.findViewById(R.id.wifi_printer_list);
        log("  Wi-Fi tab lists \"" + ((CuratedCandidate) printers.getItemAtPosition(1)).readableName(main) + "\"");
    }

    /** Opens the main menu where it is closed and taps its item at the position. */
    private void menuItem(Activity main, int position) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView menu = main.findViewById(R.id.left_drawer);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            app.act(() -> drawer.openDrawer(GravityCompat.START, false));
            app.advance(1000);
        }
        app.act(() -> menu.performItemClick(menu.getChildAt(position - menu.getFirstVisiblePosition()), position, menu.getAdapter().getItemId(position)));
    }

    private void screen(String name) throws IOException {
        Activity top = app.top();
        String file = String.format(Locale.ROOT, "%02d-%s", ++screenNumber, name);
        AppDriver.writeScreen(top, out, file, pictures);
        log("  screen " + file + " (" + top.getClass().getSimpleName() + ")");
    }

    private static String name(Activity a) {
        return a.getClass().getSimpleName().replace("Activity", "").replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase(Locale.ROOT);
    }

    private static String label(View v) {
        return v instanceof android.widget.TextView ? String.valueOf(((android.widget.TextView) v).getText()) : String.valueOf(v.getId());
    }

    private static void log(String line) {
        log.add(line);
        System.out.println("[start] " + line);
    }
}
