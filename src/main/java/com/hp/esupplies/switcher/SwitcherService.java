/*
 * Background service that uploads SFSR data for curated network printers.
 * ACTION_CHECK_PRINTER_LIST, sent by the alarm, checks all of them; ACTION_CHECK_PRINTER, sent by
 * the broadcast and bus triggers, checks one printer by ID. onCreate wires the address resolver,
 * collector, web client and preferences into one SFSPrinterController that both handlers call, and
 * onDestroy disposes the resolver. Work happens only while Wi-Fi is connected, and the controller
 * keeps each printer to one upload per day.
 */
package com.hp.esupplies.switcher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dalmelia.util.L;
import com.dalmelia.util.SimpleObserver;
import com.dalmelia.util.WifiDetector;
import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.ILocalPreferenceManager;
import com.hp.esupplies.application.SureIntentService;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.switcher.client.SwitcherWebClient;
import com.hp.esupplies.switcher.data.ISFSRCollector;
import com.hp.esupplies.switcher.data.SFSRCollector;
import com.hp.esupplies.util.http.DefaultSimpleHttpClient;
import com.hp.esupplies.util.http.SimpleHttpClient;
import com.hp.esupplies.wifidiscover.NetworkPrinterAddressResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SwitcherService extends SureIntentService {

    /**
     * Upper bound on how long the list handler waits for the curated list to load: 10 × 1,000 =
     * 10,000 ms.
     */
    private static final long CURATED_LIST_LOAD_TIMEOUT = 10 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Action and extra names are prefixed with this class's fully qualified name plus a dot, which
     * keeps them unique to this service.
     */
    private static final String ACTION_PREFIX = SwitcherService.class.getName() + ".";

    public static final String ACTION_CHECK_PRINTER_LIST = ACTION_PREFIX + "ACTION_CHECK_PRINTER_LIST";
    public static final String ACTION_CHECK_PRINTER = ACTION_PREFIX + "ACTION_CHECK_PRINTER";
    public static final String ACTION_CHECK_PRINTER_EXTRA_PRINTER_ID = ACTION_PREFIX + "EXTRA_PRINTER_ID";

    private NetworkPrinterAddressResolver fAddressResolver;
    private SFSPrinterController fSFSPrinterController;

    public SwitcherService() {
        super(SwitcherService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SimpleHttpClient simpleHttpClient = new DefaultSimpleHttpClient();
        ILocalPreferenceManager preferenceManager = getServices().getLocalPreferenceManager();

        fAddressResolver = new NetworkPrinterAddressResolver(getApplicationContext());
        ISFSRCollector sfsrCollector = new SFSRCollector(getApplicationContext(), fAddressResolver);

        fSFSPrinterController = new SFSPrinterController(sfsrCollector,
                                                         new SwitcherWebClient(simpleHttpClient),
                                                         preferenceManager);
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        try {
            // Without Wi-Fi the intent is dropped rather than kept; a later alarm or trigger
            // starts a new check.
            if (!WifiDetector.getInstance(this).isConnected()) {
                L.I(this, "Wifi not available! Skip check.");

                return;
            }

            L.D(this, "onHandleIntent " + aIntent.getAction());
            if (ACTION_CHECK_PRINTER_LIST.equals(aIntent.getAction())) {
                handleCheckPrinters(aIntent.getExtras());
            } else if (ACTION_CHECK_PRINTER.equals(aIntent.getAction())) {
                handleCheckPrinter(aIntent.getExtras());
            }
        } catch (Throwable e) {
            L.E(this, "onHandleIntent", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the resolver created in onCreate.
        fAddressResolver.dispose();
    }

    // Executed in background thread
    // because of IntentService
    private void handleCheckPrinters(Bundle aExtras) {
        List<CuratedPrinter> curatedPrinters = loadCuratedPrinters();

        L.D(this, "Printers: " + curatedPrinters);

        // One timestamp is taken for the whole pass, so every printer in this run is compared with
        // the same time.
        long currentTime = System.currentTimeMillis();
        for (CuratedPrinter printer : curatedPrinters) {
            if (printer.isNetworkBacked()) {
                try {
                    fSFSPrinterController.checkPrinter(printer.getNetworkPrinter(), currentTime);
                } catch (Throwable aThrowable) {
                    L.D(this, "Error while trying to update SFSR ticket", aThrowable);
                }
            }
        }
    }

    private void handleCheckPrinter(Bundle aExtras) {
        String printerId = aExtras.getString(ACTION_CHECK_PRINTER_EXTRA_PRINTER_ID);
        if (!TextUtils.isEmpty(printerId)) {
            L.D(this, String.format("Send SFSR for curated printer: %s", printerId));

            ICuratedPrinterList curatedPrinterList = getServices().getCuratedPrinterList();
            CuratedPrinter printer = curatedPrinterList.get(printerId);

            // An ID no longer in the curated list, or a printer that is not network backed, is
            // skipped without logging.
            if (printer != null) {
                if (printer.isNetworkBacked()) {
                    fSFSPrinterController.checkPrinter(printer.getNetworkPrinter(),
                                                       System.currentTimeMillis());
                }
            }
        }
    }

    private List<CuratedPrinter> loadCuratedPrinters() {
        // Blocks until the curated list is loaded, fails or the timeout expires
        final Semaphore semaphore = new Semaphore(0);

        final ICuratedPrinterList curatedPrinterList = getServices().getCuratedPrinterList();

        final List<CuratedPrinter> result = new ArrayList<CuratedPrinter>();

        curatedPrinterList
                .load()
                .subscribe(new SimpleObserver<List<CuratedPrinter>>() {
                    @Override
                    public void onCompleted(List<CuratedPrinter> curatedPrinters) {
                        result.addAll(curatedPrinters);
                        // Either callback releases the single permit and wakes the wait below;
                        // onError leaves the list empty.
                        semaphore.release();
                    }

                    @Override
                    public void onError(Throwable e) {
                        semaphore.release();
                    }
                });

        try {
            // The result of tryAcquire is not checked. On timeout or interruption the method
            // returns whatever the list holds, which is empty if loading has not completed, and
            // the pass then checks no printers.
            semaphore.tryAcquire(CURATED_LIST_LOAD_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

        return result;
    }
}
