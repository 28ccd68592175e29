/*
 * Loads a printer's part number over SNMP, or reports the one it already has. If the printer has
 * no part number yet, the discovery service is asked to resolve the printer's addresses. An
 * AsyncTask then queries those addresses for a single OID. mLoadTask is the shared state: while it
 * is non-null a load is in progress and further obtainPartNumber calls are ignored.
 * handlePartNumberObtained ends every outcome (success, failure, refusal or cancel) by notifying
 * mCallback and clearing mLoadTask.
 */
package com.hp.esupplies.wifidiscover;

import android.os.AsyncTask;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.supplyState.SNMP.ISNMPRequestProcessor;
import com.hp.esupplies.supplyState.SNMP.SNMPMessage;
import com.hp.esupplies.supplyState.SNMP.SNMPRequestProcessor;
import com.hp.esupplies.supplyState.SNMP.SNMPVariable;

import java.net.InetAddress;
import java.util.Collection;

class NetworkPrinterPartNumberLoader {

    private final INetworkPrinter mPrinter;

    /**
     * The load in progress, or null when idle; it is set before resolving is scheduled and cleared
     * when any outcome is handled.
     */
    private PartNumberLoadTask mLoadTask = null;

    /**
     * Receives the part number, or null when none was obtained; the error argument passed to it
     * from this class is always null.
     */
    private Callback<String> mCallback = null;

    NetworkPrinterPartNumberLoader(INetworkPrinter aPrinter) {
        mPrinter = aPrinter;
    }

    /**
     * With a load already running this does nothing, not even a callback; with a known part number
     * the callback fires synchronously and no task is created.
     */
    void obtainPartNumber(final NetworkPrintersDiscoveryService aService) {
        if (mLoadTask == null) {
            if (mPrinter.getPartNumber() != null) {
                if (mCallback != null) {
                    mCallback.done(mPrinter.getPartNumber(), null);
                }
            } else {
                L.D(this, "PN: start obtaining part number");

                // The task is created before scheduling so that the next call sees a load in
                // progress and the resolve listener can compare against it.
                mLoadTask = new PartNumberLoadTask();

                scheduledPrinterResolvingService(aService);
            }
        }
    }

    private void scheduledPrinterResolvingService(NetworkPrintersDiscoveryService aService) {
        final long RESOLVE_TIMEOUT = 10000;

        // Captured so that a failure arriving after a newer load has replaced this one can be
        // recognised and ignored.
        final PartNumberLoadTask theTask = mLoadTask;

        boolean theScheduled = aService.schedulePrinterResolving(mPrinter, new ResolveListener() {
            @Override
            public void networkPrinterDidResolve(INetworkPrinter aPrinter, InetAddress[] anAddress) {
                // A resolve result with no usable address is handled exactly like a resolve
                // failure.
                if (aPrinter == null || anAddress == null || anAddress.length == 0) {
                    networkPrinterResolveDidFail(mPrinter.getId());
                } else {
                    L.D(this, "PN: Printer resolved: " + aPrinter);

                    // If the load was cancelled or cleared while resolving, the addresses are
                    // dropped and the task is not executed.
                    if (mLoadTask != null && !mLoadTask.isCancelled()) {
                        mLoadTask.execute(anAddress);
                    }
                }
            }

            @Override
            public void networkPrinterResolveDidFail(String aPrinterId) {
                L.D(this, "PN: Printer resolve failed: " + aPrinterId);
                // A different task is now current, so this stale failure must not clear it or
                // report null for it.
                if (mLoadTask != null && mLoadTask != theTask) {
                    return;
                }
                mLoadTask = null;
                handlePartNumberObtained(null);
            }
        }, RESOLVE_TIMEOUT);

        // When the service refuses to schedule, null is reported immediately, which also clears
        // mLoadTask.
        if (!theScheduled) {
            handlePartNumberObtained(null);
        }
    }


    void cancelObtainingPartNumber() {
        if (mLoadTask != null) {
            L.D(this, "PN: > cancel obtaining part number ");

            // cancel(true) may interrupt the background thread; onCancelled then runs instead of
            // onPostExecute, and because mLoadTask is already null here, that callback still
            // reports null.
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
    }

    NetworkPrinterPartNumberLoader setCallback(Callback<String> aListener) {
        mCallback = aListener;

        return this;
    }

    /**
     * A null part number leaves the printer unchanged but is still passed to the callback as the
     * outcome.
     */
    private void handlePartNumberObtained(String aPartNumber) {
        if (aPartNumber != null) {
            mPrinter.updatePartNumber(aPartNumber);
        }

        if (mCallback != null) {
            mCallback.done(aPartNumber, null);
        }

        // Cleared last so that a callback that calls obtainPartNumber again still sees the old
        // load as running.
        mLoadTask = null;
    }

    private class PartNumberLoadTask extends AsyncTask<InetAddress, Void, String> {
        private static final String PART_NUMBER_OID   =  "1.3.6.1.4.1.11.2.4.3.1.10.0";

        @Override
        protected String doInBackground(InetAddress... anAddress) {
            String thePartNumber = null;

            // A match does not stop this loop, so if several addresses answer, the value from the
            // last one to answer is returned.
            for (InetAddress theCurrentAddress : anAddress) {
                // Cancellation is only checked between addresses, not during a request.
                if (isCancelled()) {
                    break;
                }

                ISNMPRequestProcessor theProcessor = null;
                try {
                    theProcessor = new SNMPRequestProcessor(theCurrentAddress);

                    SNMPMessage theResponse = theProcessor.sendGetRequest(PART_NUMBER_OID);

                    // A missing response or a non-zero SNMP error status skips to the next
                    // address.
                    if (theResponse == null || theResponse.getErrorStatus() != 0) {
                        continue;
                    }

                    Collection<? extends SNMPVariable> theVariables = theResponse.getVariables();

                    if (theVariables == null) {
                        continue;
                    }

                    for (SNMPVariable theVariable : theVariables) {
                        String theOID = theVariable.getOID();

                        // Only a variable whose OID equals the requested one is accepted; other
                        // variables in the response are ignored.
                        if (PART_NUMBER_OID.equals(theOID)) {
                            thePartNumber = new String(theVariable.getDataValue());

                            break;
                        }
                    }

                } catch (Exception ex) {
                    // Any failure for one address is logged and the next address is still tried.
                    L.D(this, "PN: - Error requesting part number: " + ex);
                } finally {
                    // The processor is closed for every address that opened one, including when an
                    // exception was thrown.
                    if (theProcessor != null) {
                        theProcessor.close();
                    }
                }
            }

            // Null when no address produced a matching variable.
            return thePartNumber;
        }

        @Override
        protected void onCancelled(String result) {
            L.D(this, "PN: Part Number cancelled loading");
            // Unless a newer load has started, a cancel is reported like a failure: null part
            // number, and mLoadTask cleared.
            if (mLoadTask != null && mLoadTask != this) {
                return;
            }
            handlePartNumberObtained(null);
        }

        @Override
        protected void onPostExecute(String theResult) {
            L.D(this, "PN: Part Number loaded: " + theResult);
            // Runs on the UI thread; a null result here is reported the same way as a failure.
            handlePartNumberObtained(theResult);
        }
    }
}
