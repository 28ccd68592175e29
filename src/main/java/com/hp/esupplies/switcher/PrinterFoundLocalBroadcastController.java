/*
 * Reacts to local broadcasts announcing that a network printer was found, and asks SwitcherService
 * to check that printer only when its ID is in the curated list. The base LocalBroadcastController
 * registers this receiver with the filter from getIntentFilter, and onReceive then filters by ID
 * and starts the service.
 */
package com.hp.esupplies.switcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dalmelia.util.L;
import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.application.LocalBroadcastController;
import com.hp.esupplies.wifidiscover.NetworkPrintersDiscovery;

class PrinterFoundLocalBroadcastController extends LocalBroadcastController {

    private final ICuratedPrinterList fCuratedPrinterList;

    public PrinterFoundLocalBroadcastController(ICuratedPrinterList aCuratedPrinterList) {
        super();

        fCuratedPrinterList = aCuratedPrinterList;
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(NetworkPrintersDiscovery.ACTION_NETWORK_PRINTER_FOUND);
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        String printerId = aIntent.getStringExtra(NetworkPrintersDiscovery.ACTION_NETWORK_PRINTED_FOUND_EXTRA_ID);

        L.D(this, "Receive broadcast NetworkPrinter found: " + printerId);

        // An absent or empty ID extra is dropped before the curated-list lookup, so only known
        // printers cause a service start.
        if (!TextUtils.isEmpty(printerId) && containsInCuratedList(printerId)) {
            final Intent intent = new Intent(aContext, SwitcherService.class);
            intent.setAction(SwitcherService.ACTION_CHECK_PRINTER);
            intent.putExtra(SwitcherService.ACTION_CHECK_PRINTER_EXTRA_PRINTER_ID, printerId);

            aContext.startService(intent);
        }
    }

    private boolean containsInCuratedList(String aPrinterId) {
        // A printer counts as curated whenever the list returns a non-null entry for its ID.
        return fCuratedPrinterList.get(aPrinterId) != null;
    }
}
