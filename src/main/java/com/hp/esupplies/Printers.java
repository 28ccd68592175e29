/*
 * Process-wide singleton that caches network printers in two lists: volatile ones in mPrinters,
 * and stored ones loaded once from NetworkPrintersStorage. getPrinter searches the volatile list
 * first and then the stored list, so a volatile entry hides a stored one with the same id.
 * storePrinter persists a printer and appends the copy that storage returns. The getters return
 * the live lists without copying, so callers' changes alter the cache itself.
 */
package com.hp.esupplies;

import android.content.Context;

import com.dalmelia.util.L;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrintersStorage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Printers {
	
	private static Printers instance;
    private Context mCtx;
    
    private final LinkedList<NetworkPrinter> mPrinters = new LinkedList<NetworkPrinter>();
    private final LinkedList<NetworkPrinter> mStoredPrinters = new LinkedList<NetworkPrinter>();
    private NetworkPrintersStorage mNetworkPrintersStorage = null;

    private boolean mStoredPrintersAdded = false;
	
	/**
	 * Loads stored printers at creation; the flag keeps later readStoredPrinters calls from
	 * reloading.
	 */
	private Printers(Context ctx){
		mCtx = ctx;
		mNetworkPrintersStorage = NetworkPrintersStorage.defaultStorage;
		readStoredPrinters();
	}
	
	/**
	 * Keeps the application context, so the singleton holds no activity. The first caller creates
	 * the instance, and later contexts are ignored.
	 */
	public static Printers getInstance(Context ctx){
		if(instance==null)
			instance = new Printers(ctx.getApplicationContext());
		return instance;		
	}
	
	public INetworkPrinter getPrinter(String aPrinterId){
		// A null id returns null at once instead of searching.
		if(aPrinterId == null) return null;
		
		readStoredPrinters();
		
		INetworkPrinter theResult = null;

		for(INetworkPrinter thePrinter : mPrinters) {
			if(aPrinterId.equals(thePrinter.getId())) {
				theResult = thePrinter;
				break;
			}
		}

		if(theResult == null) {
			for(INetworkPrinter thePrinter : mStoredPrinters) {
				if(aPrinterId.equals(thePrinter.getId())) {
					theResult = thePrinter;
					break;
				}
			}
		}
		
		return theResult;
	}
	
	private void readStoredPrinters() {
		// Reads storage once per instance; later calls do nothing even if storage has changed
		// since.
		if(!mStoredPrintersAdded) {
			mNetworkPrintersStorage.readStoredPrinters(mCtx, mStoredPrinters);      
	        mStoredPrintersAdded = true;		
		}
	}
	
	public void storePrinter(INetworkPrinter aPrinter) {
		// Only NetworkPrinter instances are stored; null and other implementations are ignored
		// without a log.
		if(aPrinter != null && aPrinter instanceof NetworkPrinter) {
            NetworkPrinter theDone = mNetworkPrintersStorage.storePrinter(mCtx, (NetworkPrinter) aPrinter);
            // A null return from storage counts as a failure: it is logged and the cache is left
            // unchanged.
            if(theDone != null) {
            	mStoredPrinters.add(theDone);
            }
            else {
				L.E(this, "Problems in saving printer " + aPrinter);
			}

		}		
	}
	
	public String dump() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("\n");
		sb.append("-----------------------------------------------------\n");
		sb.append("-               NetworkPrinters                     -\n");
		sb.append("-----------------------------------------------------\n");
		sb.append("Printers\n");
		for(NetworkPrinter np : mPrinters) {
			sb.append(np.toString()).append("\n");
		}
		sb.append("StoredPrinters\n");
		for(NetworkPrinter np : mStoredPrinters) {
			sb.append(np.toString()).append("\n");
		}
		sb.append("-----------------------------------------------------\n");
		return sb.toString();
	}

    /**
     * withId must be non-null, since equals is called on it. Only the volatile list is searched.
     */
    public NetworkPrinter getVolatilePrinter(String withId) {
        NetworkPrinter result = null;
        for(NetworkPrinter volatilePrinter : mPrinters){
            if(withId.equals(volatilePrinter.getId())){
                result=volatilePrinter;
                break;
            }
        }
        return result;
    }
    /**
     * Removes the first match through the iterator, avoiding concurrent modification, and returns
     * it, or null if nothing matched.
     */
    public NetworkPrinter removeVolatilePrinter(String withId) {
        NetworkPrinter result = null;
        Iterator<NetworkPrinter> it = mPrinters.iterator();
        while(it.hasNext()) {
        	NetworkPrinter volatilePrinter = it.next();
            if(withId.equals(volatilePrinter.getId())){
                result=volatilePrinter;
                it.remove();   
                break;
            }
        }
        return result;
    }

	public List<NetworkPrinter> getPrinters() {
		return mPrinters;
	}

	public List<NetworkPrinter> getStoredPrinters() {
		return mStoredPrinters;
	}

}
