/*
 * Resolves a printer's IP addresses through NetworkPrintersDiscoveryService, turning its callback
 * API into a blocking call. getDiscoveryService binds on first use and blocks the calling thread
 * on fSynchronizeConnection until the connection callback releases it; resolveSync then posts the
 * request to the main thread and waits on a fresh semaphore until the listener fires or the
 * timeout passes. Results come back through fAddresses, and dispose() unbinds once a service was
 * obtained.
 */
package com.hp.esupplies.wifidiscover;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dalmelia.util.L;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Fetches and returns IP addresses of provided printer or fail with null in
 * case of failure like timeout.
 * Method resolve must be called from non-main (UI) thread as this implementation is blocking and waiting for NetworkPrintersDiscoveryService to respond
 * 
 */
public class NetworkPrinterAddressResolver implements INetworkPrinterAddressResolver {

    private final Handler fMainThreadHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Volatile because the main-thread connection callback writes it while the calling thread
     * reads it.
     */
    private volatile NetworkPrintersDiscovery fService;
    
    private InetAddress[] fAddresses;
    private Context fContext;
    /**
     * Starts with no permits, so acquire() in getDiscoveryService waits until onServiceConnected
     * releases one.
     */
    private Semaphore fSynchronizeConnection = new Semaphore(0);

    private ServiceConnection fConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            fService = ((NetworkPrintersDiscoveryService.LocalBinder)service).getService();

            // Acquire() was called (non-main thread) and is waiting to release() from connection callback from main thread
            fSynchronizeConnection.release();
        }

        public void onServiceDisconnected(ComponentName className) {
            fService = null;
        }
    };

    public NetworkPrinterAddressResolver(Context aContext) {
        fContext = aContext;
    }

    public void dispose() {
        if ( fService != null ) {
            fContext.unbindService(fConnection);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InetAddress[] resolve(INetworkPrinter aPrinter, long aTimeout) {
        
        NetworkPrintersDiscovery theDiscoveryService = getDiscoveryService();
        if(null != theDiscoveryService) {
            return resolveSync(theDiscoveryService, aPrinter, aTimeout);            
        } else {
            return null;
        }
        
    }
    
    private InetAddress[] resolveSync(final NetworkPrintersDiscovery aDiscoveryService, final INetworkPrinter aPrinter, final long aTimeOut) {
        
        // Cleared first so that a failure callback, which leaves it untouched, yields null rather
        // than the previous call's addresses.
        fAddresses = null;        
        final Semaphore semaphore = new Semaphore(0);

        fMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // If schedulePrinterResolving reports it did not start, the semaphore is released
                // at once so the waiting thread returns without sitting out the timeout.
                boolean started = aDiscoveryService.schedulePrinterResolving(aPrinter, new ResolveListener() {

                    @Override
                    public void networkPrinterResolveDidFail(String aPrinterId) {
                        semaphore.release();
                    }

                    @Override
                    public void networkPrinterDidResolve(INetworkPrinter aPrinter, InetAddress[] anAddress) {
                        fAddresses = anAddress;
                        semaphore.release();                
                    }
                }, aTimeOut);
                if (!started) semaphore.release();
            }
        });

        try {
            // The same timeout bounds both the service's resolving and this wait; a timeout or an
            // interrupt returns null.
            boolean success = semaphore.tryAcquire(aTimeOut, TimeUnit.MILLISECONDS);
            if (!success) {
                return null;
            }
        } catch (InterruptedException ignored) {
            return null;
        }

        L.D(this, String.format("IP addresses (%s) of printer (%s) successfully resolved", Arrays.toString(fAddresses), aPrinter.getId()));

        return fAddresses;
        
    }

    private NetworkPrintersDiscovery getDiscoveryService() {        
        if(fService == null) {
            Intent service = new Intent(fContext, NetworkPrintersDiscoveryService.class);

            if(Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                throw new RuntimeException("This class is implemented to be called within non-main (NOT UI) thread!");
            }

            // With flags 0 the bind does not create the service, and acquire() waits with no time
            // limit; after an interrupt fService may still be null, which resolve() turns into
            // null.
            fContext.bindService(service, fConnection, 0);
            try {
                fSynchronizeConnection.acquire();
            } catch (InterruptedException ignored) {}

        }

        return fService;
    }
}
