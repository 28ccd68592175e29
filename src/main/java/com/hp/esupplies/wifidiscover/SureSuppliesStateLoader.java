/*
 * Refreshes a printer's supply state in two phases. The discovery service first resolves the
 * printer's addresses, then the inherited loading logic is started with the host, queue, addresses
 * and the protocol of the last known state. mUpdating keeps a second refresh from starting until
 * loadingDidFinish runs. On success the new state is saved on the printer and stored persistently
 * on a background executor. Every outcome reaches the callback with either the state or an
 * exception.
 */
package com.hp.esupplies.wifidiscover;

import android.content.Context;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrintersStorage;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SuppliesStateLoader;

import java.net.InetAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This class encapsulates logic to load {@link SuppliesState}
 * of a certain {@link NetworkPrinter} instance.
 */
class SureSuppliesStateLoader extends SuppliesStateLoader {
    private static final boolean DEBUG = true;

    private Context             mCtx;
    private Callback<SuppliesState> mCallback;
    /**
     * Static and single-threaded, so stores from all loader instances run one at a time, in the
     * order they were submitted.
     */
    private static Executor     sExecutor   = Executors.newSingleThreadExecutor();
    /**
     * True from the start of a refresh until loadingDidFinish; a refresh requested meanwhile is
     * ignored.
     */
    private boolean             mUpdating   = false;
    private final INetworkPrinter mPrinter;

    SureSuppliesStateLoader(Context ctx,INetworkPrinter aPrinter) {
        mCtx = ctx;
        mPrinter = aPrinter;
    }

    SureSuppliesStateLoader setCallback(Callback<SuppliesState> aCallback) {
        mCallback = aCallback;
        return this;
    }

    private void trace(String aMessage) {
        if (DEBUG) {
            L.D(this, aMessage);
        }
    }

    /**
     * Updates supply state for the printer.
     */
    void updateSuppliesState(final NetworkPrintersDiscoveryService theManager) {
        // Set before scheduling, so a resolve callback that arrives synchronously still finds a
        // load in progress.
        if (!mUpdating) {

            trace("start loading");
            mUpdating = true;

            final long RESOLVE_TIMEOUT = 10000;

            boolean done = theManager.schedulePrinterResolving(mPrinter, new ResolveListener() {
                @Override
                public void networkPrinterDidResolve(INetworkPrinter aPrinter, InetAddress[] anAddress) {
                    if (aPrinter == null || anAddress == null || anAddress.length == 0) {
                        networkPrinterResolveDidFail(mPrinter.getId());
                    } else {
                        trace("Printer resolved: " + aPrinter);

                        SuppliesState theState = aPrinter.getLastSuppliesState();

                        // The protocol from the last known state is passed on, or null when the
                        // printer has no previous state.
                        startLoadSupplyInfo(mPrinter.getHostName(), mPrinter.getQueueName(),
                                anAddress, theState != null ? theState.getProtocol() : null);
                    }
                }

                @Override
                public void networkPrinterResolveDidFail(String aPrinterId) {
                    SureSuppliesStateLoader.this.trace("Printer resolve failed: " + aPrinterId);
                    loadingDidFinish(false, null);
                }
            }, RESOLVE_TIMEOUT);

            // When the service refuses to schedule, the refresh ends at once as a failure.
            if (!done) {
                loadingDidFinish(false, null);
            }
        }
    }

    @Override
    protected void loadingDidFinish(boolean aSuccess, SuppliesState aState) {
        // Cleared first so that the callback below can start a new refresh.
        mUpdating = false;

        if (aSuccess) {
            mPrinter.updateLastSuppliesState(aState);

            // store last supplies state in persistent storage
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The cast requires the printer to be a NetworkPrinter; otherwise the store
                    // fails on the executor thread.
                    NetworkPrintersStorage.defaultStorage.storePrinter(mCtx, (NetworkPrinter)mPrinter);
                }
            });
        }

        super.loadingDidFinish(aSuccess, aState);

        // On failure the state argument is null and the exception names the printer.
        mCallback.done(aState, aSuccess ? null
                : new Exception("Unable to fetch SupplyState for printer " + mPrinter));
    }
}
