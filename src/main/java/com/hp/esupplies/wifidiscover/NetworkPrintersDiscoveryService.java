/*
 * Discovers network printers over mDNS as a bound Android service, reports them through an Rx
 * observable, and resolves a printer's host and addresses on request. Every MDNSManager callback
 * is re-posted to mHandler, so the pending-request maps, the printer list and the observer fields
 * are only touched on the handler's thread. A scan runs from startDiscovery through startBrowsing
 * and ServiceBrowseListener to addServices, then to the BrowserListener and the subscriber. A
 * resolve runs from schedulePrinterResolving either through a service refresh (fPrinterUpdateData)
 * or straight to host-address lookup (fAddressResolveData), and ends in the caller's
 * ResolveListener.
 */
package com.hp.esupplies.wifidiscover;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.util.L;
import com.hp.esupplies.Printers;
import com.hp.esupplies.application.SureService;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkServicesFilter;
import com.hp.esupplies.network.MDNS.IDatagramChannel;
import com.hp.esupplies.network.MDNS.MulticastSocketChannel;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSAddressResolveListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSServiceBrowseListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSServiceUpdateListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.network.MDNS.serviceBrowser.MDNSManager;
import com.hp.esupplies.supplyState.SuppliesState;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.observables.ConnectableObservable;
import rx.subscriptions.Subscriptions;

public class NetworkPrintersDiscoveryService extends SureService implements NetworkPrintersDiscovery {

    /**
     * Hands in-process clients the service instance itself, so calls on it run directly in the
     * caller's process.
     */
    public class LocalBinder extends Binder {
        public NetworkPrintersDiscovery getService() {
            return NetworkPrintersDiscoveryService.this;
        }
    }

    /**
     * Per-request resolve state, shared across every service name and host list it is registered
     * under. fServicesToUpdate stays null until setNeedUpdateServices runs, and fServicesUpdated
     * starts true, so a request that goes straight to address lookup counts as finished and
     * updated.
     */
    private static final class ResolveData {
        private Set<String> fServicesToUpdate;
        private boolean fServicesUpdated = true;

        final NetworkPrinter printer;
        final ResolveListener resolver;
        final long timeout;

        ResolveData(INetworkPrinter aPrinter, ResolveListener aResolver, long aTimeout) {
            printer = (NetworkPrinter) aPrinter;
            resolver = aResolver;
            timeout = aTimeout;
        }

        /**
         * Snapshots the printer's service names as the pending set and marks nothing as updated
         * yet; at least one successful service answer is needed before isUpdated turns true again.
         */
        final void setNeedUpdateServices() {
            fServicesToUpdate = new HashSet<String>();
            fServicesToUpdate.addAll(printer.getServices());
            fServicesUpdated = false;
        }

        /**
         * Only a name still pending is applied, and removing it means a repeated update for the
         * same name is ignored.
         */
        final void handleServiceUpdated(INetworkService aService) {

            final String theName = aService.getName();
            if (fServicesToUpdate != null && fServicesToUpdate.remove(theName)) {
                printer.updateWithService(aService);
                fServicesUpdated = true;
            }
        }

        /**
         * A timed-out name is dropped from the pending set but leaves fServicesUpdated unchanged,
         * so one timeout does not undo an earlier success.
         */
        final void handleServiceUpdateTimeout(String aService) {
            if (fServicesToUpdate != null) {
                fServicesToUpdate.remove(aService);
            }
        }

        final boolean isUpdated() {
            return fServicesUpdated;
        }

        /**
         * Returns the live pending set; updatePrinterHost iterates it and copies it into an array.
         */
        final Collection<? extends String> getServices() {
            return fServicesToUpdate;
        }

        /**
         * Example: with pending services A and B, A is updated and then B times out; the set is
         * empty, so this returns true and isUpdated is true, which sends the request on to address
         * lookup.
         */
        final boolean isUpdateFinished() {
            return fServicesToUpdate == null || fServicesToUpdate.isEmpty();
        }
    }

    /**
     * Receives service refresh results from MDNSManager and re-posts them to mHandler; null
     * results are dropped.
     */
    private class ServiceUpdateListener implements IMDNSServiceUpdateListener {
        @Override
        public void MDNSServiceDidUpdate(final INetworkService aService) {
            sDiscoveryTrace.v(this, "MDNSServiceDidUpdate " + aService);

            if (aService != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        handleServiceUpdate(aService);
                    }

                });
            }
        }

        @Override
        public void MDNSServiceUpdateTimeoutDidExpire(final String aServiceName) {
            sDiscoveryTrace.v(this, "MDNSServiceUpdateTimeoutDidExpire " + aServiceName);

            if (aServiceName != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        handleServiceUpdateTimeout(aServiceName);
                    }

                });
            }
        }
    }

    /**
     * Receives host-address results and re-posts them to mHandler; a null host name is dropped.
     */
    private class AddressResolverListener implements IMDNSAddressResolveListener {
        @Override
        public void MDNSHostAddressDidResolve(final String aHostName, final InetAddress[] anAddress) {
            sDiscoveryTrace.v(this,
                    "MDNSHostAddressDidResolve()" + aHostName + ", addrs: " + Arrays.toString(anAddress));

            if (aHostName != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        handleAddressResolveCompletion(aHostName, anAddress);
                    }

                });
            }
        }

        @Override
        public void MDNSHostAddressDidResolveTimeoutDidExpire(String aHostName) {
            sDiscoveryTrace.v(this, "MDNSHostAddressDidResolveTimeoutDidExpire()" + aHostName);

            // A timeout goes down the success path with null addresses, which
            // handleAddressResolveCompletion treats as failure.
            MDNSHostAddressDidResolve(aHostName, null);
        }
    }

    /**
     * Collects the supported services of a single mDNS answer between MDNSAnswerDidStart and
     * MDNSAnswerDidFinish, then hands them to addServices as one batch.
     */
    private class ServiceBrowseListener implements IMDNSServiceBrowseListener {
        private final List<INetworkService> mPacketServices = new LinkedList<INetworkService>();

        @Override
        public void MDNSAnswerDidStart() {
            sDiscoveryTrace.v(this, "MDNSAnswerDidStart()");

            mPacketServices.clear();
        }

        @Override
        public void MDNSServiceDidFound(INetworkService aService) {
            sDiscoveryTrace.v(this, "MDNSServiceDidFound()" + aService.getName());

            // Services rejected by NetworkServicesFilter never reach the printer list or any
            // subscriber.
            if (!NetworkServicesFilter.isSupported(aService)) {
                sDiscoveryTrace.v(this, "Rejecting service since is not supported " + aService.getShortName());
            } else {
                mPacketServices.add(aService);
            }
        }

        @Override
        public void MDNSAnswerDidFinish() {
            sDiscoveryTrace.v(this, "MDNSAnswerDidFinish() - flushing " + mPacketServices.size() + " services.");

            // The copy is needed because mPacketServices is cleared right after posting and reused
            // for the next answer, before the runnable runs.
            final List<INetworkService> clone = new LinkedList<INetworkService>(mPacketServices);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    addServices(clone);
                }

            });
            mPacketServices.clear();
        }

        @Override
        public void MDNSServicesDidLost(Collection<? extends INetworkService> aServices) {
            sDiscoveryTrace.v(this, "MDNSServicesDidLost()" + aServices);

            // The posted runnable works on its own copy, independent of the collection passed in.
            final List<INetworkService> clone = new LinkedList<INetworkService>(aServices);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeServices(clone);
                }

            });
        }
    }

    /**
     * When the manager stops, every resolve request still waiting, in either map, is reported as
     * failed and both maps are emptied.
     */
    private class StatusListener implements MDNSManager.IStatusListener {
        @Override
        public void MDNSManagerDidStart(MDNSManager aManager) {
            sDiscoveryTrace.d(this, "MDNSManagerDidStart()");
        }

        @Override
        public void MDNSManagerDidStop(MDNSManager aManager) {
            sDiscoveryTrace.d(this, "MDNSManagerDidStop()");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The set removes duplicates. One ResolveData can sit in several lists, one
                    // per service name plus one for its host. Because ResolveData does not
                    // override equals, the set compares by identity, so each request gets at most
                    // one failure callback.
                    Set<ResolveData> failed = new HashSet<ResolveData>();
                    for (String serviceName : fPrinterUpdateData.keySet()) {
                        forceFail(serviceName, fPrinterUpdateData.get(serviceName), failed);
                    }
                    for (String serviceName : fAddressResolveData.keySet()) {
                        forceFail(serviceName, fAddressResolveData.get(serviceName), failed);
                    }
                    fPrinterUpdateData.clear();
                    fAddressResolveData.clear();
                }

                private void forceFail(final String serviceName, final List<ResolveData> resolveList,
                        final Set<ResolveData> failed) {
                    for (ResolveData resolveData : resolveList) {
                        if (!failed.add(resolveData)) {
                            continue;
                        }
                        // A listener that throws must not stop the remaining requests from being
                        // notified or the maps from being cleared.
                        try {
                            resolveData.resolver.networkPrinterResolveDidFail(serviceName);
                        } catch (Throwable e) {
                            // suppress any exceptions
                        }
                    }
                }
            });
        }
    }

    /**
     * Message codes for mHandler: TIMEOUT ends a scan after its delay, and SCAN_COMPLETED is
     * delivered when stopBrowsing is called.
     */
    private static final int TIMEOUT = 1;

    private static final int SCAN_COMPLETED = 2;

    private static L sDiscoveryTrace = new L("DiscoveryTrace", 2);

    private final IBinder mBinder = new LocalBinder();

    private NetworkPrintersDiscovery mStub;

    /**
     * The scan observable currently in use and the one observer registered when it connected;
     * timeout and stop messages target that observer.
     */
    private ConnectableObservable<INetworkPrinter> mCurrentScannerObservable;
    private Observer<? super INetworkPrinter> mObserverToNotify;
    /**
     * Service name to resolve requests waiting for that service to be refreshed.
     */
    private final Map<String, List<ResolveData>> fPrinterUpdateData = new HashMap<String, List<ResolveData>>();
    /**
     * Service name to one-shot update listeners; notifyUpdateListeners and
     * handleServiceUpdateTimeout remove an entry once its listeners are notified.
     */
    private final Map<String, List<IMDNSServiceUpdateListener>> fServiceUpdateListeners = new HashMap<String, List<IMDNSServiceUpdateListener>>();
    /**
     * Host name to resolve requests waiting for that host's addresses.
     */
    private final Map<String, List<ResolveData>> fAddressResolveData = new HashMap<String, List<ResolveData>>();

    private BrowserListener mBrowserListener = null;
    private MDNSManager mMDNS = null;
    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that constructs
     * the service. A TIMEOUT for the current observer clears the scan state and stops browsing; a
     * stale TIMEOUT for an earlier observer only completes that observer.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == TIMEOUT) {
                if (msg.obj == mObserverToNotify) {
                    mCurrentScannerObservable = null;
                    mObserverToNotify = null;
                    stopBrowsingLocal();
                }
                ((Observer) msg.obj).onCompleted();
            } else if (msg.what == SCAN_COMPLETED) {
                // A stop request clears the scan state before the observer is ended.
                mCurrentScannerObservable = null;
                mObserverToNotify = null;
                ((Observer) msg.obj).onError(null);
            }
        }
    };

    /**
     * Builds the MDNSManager once over a multicast channel without starting it;
     * runMDNSManagerIfNeeded starts it when a scan or resolve needs it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        L.D(this, "onCreate()");

        mStub = new StubNetworkPrintersDiscovery(this);
        L.V(this, "ensureMDNS()");
        IDatagramChannel theChannel = new MulticastSocketChannel(this);
        mMDNS = new MDNSManager(theChannel, new StatusListener());
    }

    @Override
    public void onDestroy() {
        L.D(this, "onDestroy()");

        // Removing every pending message and runnable keeps scan timeouts and posted mDNS
        // callbacks from running after the service is destroyed.
        stopMDNSManagerIfNeeded();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Both helpers check isRunning first, so repeated calls are harmless.
     */
    private void runMDNSManagerIfNeeded() {
        if (!mMDNS.isRunning()) {
            mMDNS.run();
        }
    }

    private void stopMDNSManagerIfNeeded() {
        if (mMDNS.isRunning()) {
            mMDNS.stop();
        }
    }

    /**
     * Stops any earlier browse before building the new scan. replay() plus connect() subscribes at
     * once, so browsing starts now and every later subscriber gets all printers emitted so far. A
     * previous observer's TIMEOUT may still be queued; when it fires it no longer matches
     * mObserverToNotify, so it only completes that old observer.
     */
    @Override
    public ConnectableObservable<INetworkPrinter> startDiscovery() {
        stopBrowsingLocal();
        if (mCurrentScannerObservable == null) {
            Observable<INetworkPrinter> obs = Observable.create(new Observable.OnSubscribeFunc<INetworkPrinter>() {

                @Override
                public Subscription onSubscribe(final Observer<? super INetworkPrinter> observer) {
                    // Per-scan set of printer ids. addServices reports a printer again for each of
                    // its services, but the broadcast and the part-number load happen once per id.
                    final Set<String> foundNetworkPrinterIds = new HashSet<String>();
                    setupTimeoutHandler(observer);

                    setBrowserListener(new BrowserListener() {

                        @Override
                        public void networkPrinterDidFound(final INetworkPrinter aPrinter) {
                            if (!foundNetworkPrinterIds.contains(aPrinter.getId())) {
                                sendLocalBroadcastNetworkPrinterFound(aPrinter);
                                foundNetworkPrinterIds.add(aPrinter.getId());
                                // The printer is emitted right away and then a second time on
                                // mHandler when the part-number load calls back. The error
                                // argument is ignored, so the second emission also happens after a
                                // failed load.
                                new NetworkPrinterPartNumberLoader(aPrinter).setCallback(
                                        new com.dalmelia.util.Callback<String>() {

                                            @Override
                                            public void done(String result, Exception error) {
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        observer.onNext(aPrinter);
                                                    }
                                                });

                                            }
                                        }).obtainPartNumber(NetworkPrintersDiscoveryService.this);
                                observer.onNext(aPrinter);
                            }
                        }

                        @Override
                        public void networkPrinterDidLost(INetworkPrinter aPrinter) {
                            sDiscoveryTrace.d(NetworkPrintersDiscoveryService.this,
                                    "Printer lost " + aPrinter);
                        }

                    })
                            .startBrowsing();
                    // Unsubscribing does not stop browsing; only stopBrowsing or the TIMEOUT
                    // message ends the scan.
                    return Subscriptions.empty();
                }
            });

            mCurrentScannerObservable = obs.replay();
            mCurrentScannerObservable.connect();
        }

        return mCurrentScannerObservable;
    }

    /**
     * The observer is completed 30000 ms, that is 30 seconds, after it subscribes unless
     * stopBrowsing removes the message first.
     */
    private void setupTimeoutHandler(Observer<? super INetworkPrinter> observer) {
        mObserverToNotify = observer;
        sendMessage(mObserverToNotify, TIMEOUT, true, 30000);

    }

    /**
     * With delay true the message is queued on mHandler. With delay false handleMessage runs
     * synchronously on the calling thread, and the timeout argument is unused, which is why
     * stopBrowsing passes -1.
     */
    private void sendMessage(Observer<? super INetworkPrinter> observer, int what, boolean delay, int timeout) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = observer;
        if (delay) {
            mHandler.sendMessageDelayed(msg, timeout);
        } else {
            mHandler.handleMessage(msg);
        }
    }

    private void stopBrowsingLocal() {
        if (mCurrentScannerObservable != null) {
            mCurrentScannerObservable = null;
        }
        // Stops the browser before stopping the manager; the manager is only stopped if it is
        // running.
        mMDNS.stopServiceBrowser();
        stopMDNSManagerIfNeeded();
    }

    @Override
    public void stopBrowsing() {
        // Removes every queued TIMEOUT, including stale ones for earlier observers, so none of
        // them is completed later. The observer is then ended synchronously, before browsing
        // stops.
        mHandler.removeMessages(TIMEOUT);
        if (mObserverToNotify != null) {
            sendMessage(mObserverToNotify, SCAN_COMPLETED, false, -1);
        }
        stopBrowsingLocal();
    }

    /**
     * Starts the manager when this method is called, not when someone subscribes. Each
     * subscription runs a new supplies-state load and emits the same printer object followed by
     * completion, rather than the loaded SuppliesState; a failure goes to onError. Results are
     * delivered on mHandler.
     */
    @Override
    public Observable<INetworkPrinter> retrieveSupplyStateFor(final INetworkPrinter aPrinter) {
        runMDNSManagerIfNeeded();

        Observable<INetworkPrinter> obs = Observable.create(new Observable.OnSubscribeFunc<INetworkPrinter>() {

            @Override
            public Subscription onSubscribe(final Observer<? super INetworkPrinter> observer) {
                new SureSuppliesStateLoader(NetworkPrintersDiscoveryService.this, aPrinter).setCallback(
                        new com.dalmelia.util.Callback<SuppliesState>() {

                            @Override
                            public void done(SuppliesState result, final Exception error) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (error != null) {
                                            observer.onError(error);
                                        } else {
                                            observer.onNext(aPrinter);
                                            observer.onCompleted();
                                        }
                                    }
                                });
                            }
                        }).updateSuppliesState(NetworkPrintersDiscoveryService.this);
                return Subscriptions.empty();
            }
        });

        return obs;
    }

    /**
     * Fluent setter so startDiscovery can chain setBrowserListener and startBrowsing.
     */
    private NetworkPrintersDiscoveryService setBrowserListener(BrowserListener listener) {
        mBrowserListener = listener;
        return this;
    }

    /**
     * Does nothing without a listener; otherwise it installs a fresh ServiceBrowseListener each
     * time, so packet buffers from an earlier scan are not reused.
     */
    private NetworkPrintersDiscoveryService startBrowsing() {
        if (mBrowserListener != null) {
            runMDNSManagerIfNeeded();
            mMDNS.setServiceBrowseListener(new ServiceBrowseListener());
            mMDNS.startServiceBrowser();
        }

        return this;
    }

    /**
     * Each service is claimed by the first known printer whose updateWithService returns true; an
     * unclaimed service goes to notifyPrinterListener. notifyUpdateListeners runs for every
     * service, but for a claimed one handleServiceUpdate has already removed those listeners, so
     * the second call finds none.
     */
    private void addServices(Collection<? extends INetworkService> aServices) {
        for (INetworkService theService : aServices) {
            boolean theServiceExistsFlag = false;

            Printers printers = Printers.getInstance(this);
            for (NetworkPrinter thePrinter : printers.getPrinters()) {
                if (thePrinter.updateWithService(theService)) {
                    sDiscoveryTrace.d(this, "Updating ..." + thePrinter);

                    theServiceExistsFlag = true;

                    // Also feeds any resolve request waiting on this service name, so a discovery
                    // answer can finish a pending host refresh.
                    handleServiceUpdate(theService);
                    if (mBrowserListener != null) {
                        mBrowserListener.networkPrinterDidFound(thePrinter);
                    }
                    break;
                }
            }
            if (!theServiceExistsFlag) {
                notifyPrinterListener(printers, theService);
            }
            notifyUpdateListeners(theService);
        }
    }

    private void sendLocalBroadcastNetworkPrinterFound(INetworkPrinter aPrinter) {
        Intent intent = new Intent(ACTION_NETWORK_PRINTER_FOUND);
        intent.putExtra(NetworkPrintersDiscovery.ACTION_NETWORK_PRINTED_FOUND_EXTRA_ID, aPrinter.getId());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Reuses a stored printer that accepts the service, or creates a new one, and adds it to the
     * live list so later answers for it go through the update branch of addServices. Exceptions
     * are logged and swallowed so one bad service does not abort the rest of the batch.
     */
    private void notifyPrinterListener(Printers printers, INetworkService theService) {
        try {
            NetworkPrinter theNewPrinter = null;

            for (NetworkPrinter thePrinter : printers.getStoredPrinters()) {
                if (thePrinter.updateWithService(theService)) {
                    theNewPrinter = thePrinter;
                    break;
                }
            }

            if (theNewPrinter == null) {
                theNewPrinter = new NetworkPrinter(theService);
            }

            printers.getPrinters().add(theNewPrinter);
            if (mBrowserListener != null) {
                mBrowserListener.networkPrinterDidFound(theNewPrinter);
            }
        } catch (Exception e) {
            L.E(this, "Exception in printer add", e);
        }
    }

    /**
     * Services of stored printers are kept. A printer found under the service's short name loses
     * that service, and it is removed and reported as lost only once its last service is gone.
     */
    private void removeServices(Collection<? extends INetworkService> aServices) {
        Printers printers = Printers.getInstance(this);
        for (INetworkService theService : aServices) {
            sDiscoveryTrace.d(this, "request service remove " + theService.getName());

            NetworkPrinter np = printers.getVolatilePrinter(theService.getShortName());
            if (np != null && !printers.getStoredPrinters().contains(np)) {
                sDiscoveryTrace.d(this, "remove services from printer " + np.getId());

                np.removeService(theService);
                if (np.getServices().isEmpty()) {
                    L.D(this, "remove printer " + np.getId());

                    printers.removeVolatilePrinter(np.getId());
                    if (mBrowserListener != null) {
                        mBrowserListener.networkPrinterDidLost(np);
                    }
                }
            } else {
                // Also reached when no printer matches the short name, in which case np is null.
                sDiscoveryTrace.d(this, "skip service remove for stored printer " + np);
            }
        }
    }

    /**
     * Listeners are notified first, then waiting resolve requests. The list for this name is
     * dropped after one pass; a request that still waits for other services stays registered under
     * those names.
     */
    private void handleServiceUpdate(INetworkService aService) {
        final String theName = (aService != null) ? aService.getName() : null;

        notifyUpdateListeners(aService);

        List<ResolveData> theResolveList = (theName != null) ? fPrinterUpdateData.get(theName) : null;

        if (theResolveList != null && !theResolveList.isEmpty()) {
            updatePrinterData(theResolveList, aService);

            fPrinterUpdateData.remove(theName);
        }
    }

    /**
     * Requests with nothing left pending move on to host-address lookup in updatePrinterAddress.
     */
    private void updatePrinterData(List<ResolveData> theResolveList, INetworkService aService) {
        Iterator<ResolveData> theIterator = theResolveList.iterator();

        while (theIterator.hasNext()) {
            ResolveData theData = theIterator.next();

            theData.handleServiceUpdated(aService);

            if (theData.isUpdateFinished()) {
                sDiscoveryTrace.d(this, "update finished " + theData.printer.getId());
                updatePrinterAddress(theData);
            }
        }
    }

    /**
     * Listeners for the name get the timeout and are removed. A request finishes here only when no
     * services remain pending: if at least one service was refreshed it goes on to address lookup,
     * and if every one timed out it fails with the printer id.
     */
    private void handleServiceUpdateTimeout(String aServiceName) {

        if (aServiceName != null) {
            List<IMDNSServiceUpdateListener> theListeners = fServiceUpdateListeners.get(aServiceName);

            if (theListeners != null) {
                for (IMDNSServiceUpdateListener theListener : theListeners) {
                    theListener.MDNSServiceUpdateTimeoutDidExpire(aServiceName);
                }

                fServiceUpdateListeners.remove(aServiceName);
            }

            List<ResolveData> theResolveList = fPrinterUpdateData.get(aServiceName);

            if (theResolveList != null && !theResolveList.isEmpty()) {
                Iterator<ResolveData> theIterator = theResolveList.iterator();

                while (theIterator.hasNext()) {
                    final ResolveData theData = theIterator.next();

                    theData.handleServiceUpdateTimeout(aServiceName);

                    if (theData.isUpdateFinished()) {
                        if (theData.isUpdated()) {
                            sDiscoveryTrace.d(this, "update finished " + theData.printer.getId());
                            updatePrinterAddress(theData);
                        } else {
                            sDiscoveryTrace.d(this, "update timeout " + theData.printer.getId());
                            theData.resolver.networkPrinterResolveDidFail(theData.printer.getId());
                        }
                    }
                }

                fPrinterUpdateData.remove(aServiceName);
            }
        }
    }

    /**
     * Every request waiting on the host gets the same result. On success each one starts its own
     * LEDMInfoLoader, and on a null address array each one fails. The iterator removes every
     * entry, so the host's list is always empty afterwards and the map entry is dropped.
     */
    private void handleAddressResolveCompletion(String aHost, InetAddress[] anAddress) {
        List<ResolveData> theResolveList = (aHost != null) ? fAddressResolveData.get(aHost) : null;

        if (theResolveList != null && !theResolveList.isEmpty()) {
            Iterator<ResolveData> theIterator = theResolveList.iterator();

            while (theIterator.hasNext()) {
                final ResolveData theData = theIterator.next();

                if (anAddress != null) {
                    sDiscoveryTrace.d(this,
                            "address resolved for " + aHost + " ("
                                    + Arrays.toString(anAddress) + ")");
                    theData.resolver.networkPrinterDidResolve(theData.printer, anAddress);
                    new LEDMInfoLoader(this, theData.printer, anAddress, getServices().getBus()).async();
                } else {
                    sDiscoveryTrace.d(this, "address timeout for " + aHost);
                    theData.resolver.networkPrinterResolveDidFail(theData.printer.getId());
                }

                theIterator.remove();
            }

            if (theResolveList.isEmpty()) {
                fAddressResolveData.remove(aHost);
            }
        }
    }

    /**
     * Listeners are one-shot: after they are notified, their entry is removed and a later update
     * for the same name finds none.
     */
    private void notifyUpdateListeners(INetworkService aService) {
        final String theName = (aService != null) ? aService.getName() : null;
        List<IMDNSServiceUpdateListener> theListeners = (theName != null) ?
                fServiceUpdateListeners.get(theName) : null;

        if (theListeners != null) {
            for (IMDNSServiceUpdateListener theListener : theListeners) {
                theListener.MDNSServiceDidUpdate(aService);
            }

            fServiceUpdateListeners.remove(theName);
        }
    }

    /**
     * Returns false only for a null printer or listener, though the manager is started either way.
     * A missing host name, or an expiration time earlier than SystemClock.uptimeMillis(), forces a
     * service refresh first; the expiration time must therefore use the same uptime base.
     */
    @Override
    public boolean schedulePrinterResolving(INetworkPrinter aPrinter, ResolveListener aListener, long aTimeout) {
        boolean theChangedFlag = false;
        runMDNSManagerIfNeeded();

        sDiscoveryTrace.d("schedulePrinterResolving()");

        if (aPrinter != null && aListener != null) {
            sDiscoveryTrace.d(this, "Resolving " + aPrinter.getId());
            ResolveData theData = new ResolveData(aPrinter, aListener, aTimeout);
            if (aPrinter.getHostName() == null
                    || aPrinter.getExpirationTime() < SystemClock.uptimeMillis()) {
                sDiscoveryTrace.d(this, "Need update " + aPrinter.getId());
                updatePrinterHost(theData);
            } else {
                updatePrinterAddress(theData);
            }
            theChangedFlag = true;
        }

        return theChangedFlag;
    }

    /**
     * Registers the same ResolveData under each of the printer's service names and asks the
     * manager to refresh them all in one call with one listener. A printer with no services fails
     * at once.
     */
    private void updatePrinterHost(ResolveData aData) {
        aData.setNeedUpdateServices();

        final Collection<? extends String> theServices = aData.getServices();
        if (theServices == null || theServices.isEmpty()) {
            aData.resolver.networkPrinterResolveDidFail(aData.printer.getId());
        } else {
            for (String aService : theServices) {
                List<ResolveData> theResolveList = fPrinterUpdateData.get(aService);
                if (theResolveList == null) {
                    theResolveList = new LinkedList<ResolveData>();
                    fPrinterUpdateData.put(aService, theResolveList);
                }
                theResolveList.add(aData);
            }

            String[] theRequest = new String[theServices.size()];
            mMDNS.scheduleUpdateServices(theServices.toArray(theRequest), new ServiceUpdateListener(),
                    aData.timeout);
        }
    }

    /**
     * Requests for the same host share one list, but each call schedules its own resolve. The
     * first result that arrives answers everyone in the list, so later results for that host find
     * it empty.
     */
    private void updatePrinterAddress(ResolveData aData) {
        String theHost = aData.printer.getHostName();

        if (theHost == null) {
            aData.resolver.networkPrinterResolveDidFail(aData.printer.getId());
            return;
        }
        sDiscoveryTrace.d(this, "resolving host " + theHost + " for printer " + aData.printer.getId());
        List<ResolveData> theResolveList = fAddressResolveData.get(theHost);
        if (theResolveList == null) {
            theResolveList = new LinkedList<ResolveData>();
            fAddressResolveData.put(theHost, theResolveList);
        }
        theResolveList.add(aData);

        mMDNS.sheduleResolveAddress(theHost, new AddressResolverListener(), aData.timeout);
    }

    /**
     * Connects addServices and removeServices to the current scan subscription created in
     * startDiscovery.
     */
    private interface BrowserListener {
        void networkPrinterDidFound(INetworkPrinter aPrinter);

        void networkPrinterDidLost(INetworkPrinter aPrinter);
    }
}
