/*
 * Simulates printer discovery on a Handler without touching the network. startDiscovery emits
 * three preset printers on a timed schedule. Each printer is emitted first without a part number
 * and then again with it, and the stream completes after the last emission. retrieveSupplyStateFor
 * echoes the given printer after a delay. Resolving is always refused and stopBrowsing does
 * nothing. All callbacks run on the thread whose Looper the Handler was created with.
 */
package com.hp.esupplies.wifidiscover;

import android.content.Context;
import android.os.Handler;

import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

class StubNetworkPrintersDiscovery implements NetworkPrintersDiscovery {

    private Handler mHandler;
    private Context mCtx;

    StubNetworkPrintersDiscovery(Context ctx) {
        mCtx = ctx;
        // new Handler() binds to the constructing thread's Looper, so construct this on a thread
        // that has one, such as the main thread.
        mHandler = new Handler();
    }

    /**
     * The part number is saved and cleared before the first emission, then restored for the
     * second. The same object is emitted twice, so observers see it change in place.
     */
    private void discoveryPrinter(final StubINetworkPrinter sinp,
                                  final Observer<? super INetworkPrinter> listener, int delay) {
        final String pn = sinp.getPartNumber();
        sinp.setPartNumber(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onNext(sinp);
                // Nested so the second emission comes 3000 ms after the first rather than 3000 ms
                // after the call.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sinp.setPartNumber(pn);
                        listener.onNext(sinp);
                    }
                }, 3000);
            }
        }, delay);

    }

    private StubINetworkPrinter createFakePrinter1() {
        StubINetworkPrinter sinp = new StubINetworkPrinter();
        sinp.setId("2312323@printer1");
        sinp.setModelname("HP 7500 Series");
        sinp.setPartNumber("CQ877B");

        // The level list held by the printer's supply state is cleared and refilled with this
        // printer's own entries.
        List<SupplyLevelInfo> levels = sinp.getLastSuppliesState().getLevelsInfo();
        levels.clear();
        levels.add(new SupplyLevelInfo("black ink", "#000000",
                "cartridge", 0, 100,
                50));
        levels.add(new SupplyLevelInfo("cyan", "#00ff00",
                "cartridge", 0, 100,
                80));
        levels.add(new SupplyLevelInfo("magenta", "#ff0000",
                "cartridge", 0, 100,
                90));
        levels.add(new SupplyLevelInfo("yellow", "#0000ff",
                "cartridge", 0, 100,
                50));
        return sinp;
    }


    private StubINetworkPrinter createFakePrinter2() {
        StubINetworkPrinter sinp = new StubINetworkPrinter();
        sinp.setId("1234321234@printer2");
        sinp.setModelname("HP LaserJet Series");
        sinp.setPartNumber("CF278A");

        List<SupplyLevelInfo> levels = sinp.getLastSuppliesState().getLevelsInfo();
        levels.clear();
        levels.add(new SupplyLevelInfo("black ink", "#000000",
                "cartridge", 0, 100,
                100));


        return sinp;
    }

    private StubINetworkPrinter createFakePrinter3() {
        StubINetworkPrinter sinp = new StubINetworkPrinter();
        sinp.setId("Printer3");
        sinp.setModelname("Printer3");
        sinp.setPartNumber("CF147A");

        List<SupplyLevelInfo> levels = sinp.getLastSuppliesState().getLevelsInfo();
        levels.clear();
        levels.add(new SupplyLevelInfo("black ink", "#000000",
                "cartridge", 0, 100,
                10));
        levels.add(new SupplyLevelInfo("CMY Tricolor", "#00ffff#ff00ff#ffff00",
                "cartridge", 0, 100,
                60));

        return sinp;
    }

    @Override
    public Observable<INetworkPrinter> startDiscovery() {
        Observable<INetworkPrinter> observable = Observable.create(new Observable.OnSubscribeFunc<INetworkPrinter>() {
            @Override
            public Subscription onSubscribe(final Observer<? super INetworkPrinter> listener) {
                // Resulting emissions: printer1 at 1000 and 4000 ms, printer2 at 3000 and 6000 ms,
                // printer3 at 5000 and 8000 ms after subscription.
                discoveryPrinter(createFakePrinter1(), listener, 1000);
                discoveryPrinter(createFakePrinter2(), listener, 3000);
                discoveryPrinter(createFakePrinter3(), listener, 5000);

                // Completion at 10000 ms comes after the last emission at 8000 ms.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompleted();
                    }
                }, 10000);

                // Posted runnables are not tied to this subscription, so unsubscribing does not
                // stop later emissions.
                return Subscriptions.empty();
            }
        });
        return observable;
    }

    @Override
    public Observable<INetworkPrinter> retrieveSupplyStateFor(final INetworkPrinter aPrinter) {
        // The same printer object is emitted unchanged after 2000 ms, and onCompleted is never
        // called.
        Observable<INetworkPrinter> obs = Observable.create(new Observable.OnSubscribeFunc<INetworkPrinter>() {
            @Override
            public Subscription onSubscribe(final Observer<? super INetworkPrinter> observer) {
                // For a null printer nothing is emitted at all.
                if(aPrinter!=null){
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            observer.onNext(aPrinter);
                        }
                    }, 2000);
                }
                return Subscriptions.empty();
            }
        });
        return obs;
    }

    @Override
    public boolean schedulePrinterResolving(INetworkPrinter aPrinter, ResolveListener aListener, long aTimeout) {
        // Always false, so resolving is never scheduled and the listener is never called.
        return false;
    }

    @Override
    public void stopBrowsing() {

    }
}
