/*
 * Starts SwitcherService printer checks from two triggers: a curated printer being added on the
 * event bus, and a network-printer-found broadcast handled by the owned
 * PrinterFoundLocalBroadcastController. subscribe attaches both and unsubscribe detaches both, so
 * the calls should be paired, with subscribe first.
 */
package com.hp.esupplies.switcher;

import android.content.Context;
import android.content.Intent;

import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.application.busevents.CuratedPrinterListEvent;
import com.hp.esupplies.util.bus.BusListener;
import com.hp.esupplies.util.bus.EventBus;

public class SwitcherCheckEventsController {

    /**
     * The listener reads fContext only when an event arrives, after the constructor has set it,
     * even though this field is initialized before the constructor body runs.
     */
    private final BusListener<CuratedPrinterListEvent> fCuratedPrinterListListener =
            new BusListener<CuratedPrinterListEvent>(CuratedPrinterListEvent.class){
                @Override
                public void eventHappened(CuratedPrinterListEvent aEvent) {
                    // Only ADDED events trigger a check; all other actions are ignored.
                    if (aEvent.getAction().equals(CuratedPrinterListEvent.Action.ADDED)) {
                        String printerId = aEvent.getCuratedPrinter().getId();

                        final Intent intent = new Intent(fContext, SwitcherService.class);
                        intent.setAction(SwitcherService.ACTION_CHECK_PRINTER);
                        intent.putExtra(SwitcherService.ACTION_CHECK_PRINTER_EXTRA_PRINTER_ID, printerId);

                        fContext.startService(intent);
                    }
                }
            };

    private final Context fContext;

    private final EventBus fBus;

    private PrinterFoundLocalBroadcastController controller;

    public SwitcherCheckEventsController(Context aContext, EventBus aBus, ICuratedPrinterList aCuratedPrinterList) {

        fContext = aContext;
        fBus = aBus;

        controller = new PrinterFoundLocalBroadcastController(aCuratedPrinterList);
    }

    public void subscribe() {
        fBus.addListener(fCuratedPrinterListListener);

        // The broadcast receiver is registered on the same context the bus listener uses to start
        // the service.
        controller.registerController(fContext);
    }

    public void unsubscribe() {
        fBus.removeListener(fCuratedPrinterListListener);

        controller.unregisterController();
    }
}
