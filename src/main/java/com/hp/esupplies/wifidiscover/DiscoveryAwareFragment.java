/*
 * Base fragment that holds a binding to NetworkPrintersDiscoveryService while it is started:
 * onStart binds, onStop unbinds, and the ServiceConnection takes the service from the LocalBinder
 * into mService before calling the subclass hooks.
 */
package com.hp.esupplies.wifidiscover;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.dalmelia.util.L;
import com.hp.esupplies.application.SureFragment;

/**
 * Fragment which can be bound to NetworkPrintersDiscoveryService.
 * API of service is accessible via serv() method after onDiscoveryServiceConnected() callback was called.
 * Method onDiscoveryServiceDisconnected() is called when connection is unexpectedly shutdown.
 * 
 */
public abstract class DiscoveryAwareFragment extends SureFragment {

    /**
     * Null until the connection callback runs and again after onServiceDisconnected; serv()
     * returns it as is, so subclasses must check for null.
     */
    private NetworkPrintersDiscovery mService;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((NetworkPrintersDiscoveryService.LocalBinder)service).getService();
            L.D(getActivity(), "Service connected");
            
            onDiscoveryServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            L.D(getActivity(), "Service disconnected connected");
            
            onDiscoveryServiceDisconnected();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed, so the connection is made even if
        // nothing else started it.
        doBindService();
    }

    @Override
    public void onStop() {
        super.onStop();
        doUnbindService();
    }

    private void doBindService() {
        Intent i = new Intent(getActivity(), NetworkPrintersDiscoveryService.class);
        getActivity().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {        
        getActivity().unbindService(mConnection);        
    }
    
    /**
     * Empty hooks for subclasses: the connected hook runs after mService is set, the disconnected
     * one after it is cleared.
     */
    protected void onDiscoveryServiceConnected() {
    }
    
    protected void onDiscoveryServiceDisconnected() {
    }
    
    protected NetworkPrintersDiscovery serv() {
        return mService;        
    }
        
}
