/*
 * Keeps the user's curated printers in an in-memory list and mirrors each one to its own file,
 * named by printer id, in a "CuratedPrinters" folder under the app's files directory. load() reads
 * that folder once, oldest file first, and then emits a read-only live view of the list. save()
 * and remove() change the in-memory list as soon as they are called, but the file work runs only
 * when their Observable is subscribed. That work runs on a background scheduler, and results come
 * back on the Android main scheduler. After the file work, a CuratedPrinterListEvent is fired on
 * the EventBus.
 */
package com.hp.esupplies;

import android.content.Context;

import com.dalmelia.util.AndroidScheduler;
import com.dalmelia.util.Bus;
import com.dalmelia.util.L;
import com.dalmelia.util.Lists;
import com.dalmelia.util.Predicate;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.busevents.CuratedPrinterListEvent;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.network.CatalogPrinter;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.util.AppExecutors;
import com.hp.esupplies.util.bus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Func1;

public class CuratedPrinterList implements ICuratedPrinterList{
	/**
	 * Background scheduler used by makeAsync for all subscription work in this class.
	 */
	private final Scheduler asyncScheduler=AppExecutors.schedulerStdPrio();
	
	 /**
	  * A copy-on-write list, so the unsynchronized loops in get and getUsingPartNumber iterate
	  * over a snapshot and do not throw when save or remove change the list. The list object is
	  * also the monitor for the synchronized blocks.
	  */
	 private final List<CuratedPrinter> mList=new CopyOnWriteArrayList<CuratedPrinter>();
	 
	 /**
	  * Static and overwritten by every constructor, so the file helpers use the context of the
	  * most recently built instance.
	  */
	 static public Context fContext;

	 /**
	  * Live read-only view over mList, handed out by load and all: callers see later additions and
	  * removals but cannot change the list.
	  */
	 private final List<CuratedPrinter> fUnmodifiableList=Collections.unmodifiableList(mList);

	 /**
	  * Held in memory only; it is neither added to mList nor written to disk.
	  */
	 private CuratedPrinter mTempShopNowPrinter;
	 
	 private final EventBus fBus;
	 
	/**
	 * Guarded by the mList monitor. Once true, load stops rereading the folder, and nothing in
	 * this class sets it back.
	 */
	private boolean mBooted=false;	 
	
	public CuratedPrinterList(final Context ctx, final EventBus aBus) {
		// Stores the application context so the static field does not keep an activity alive.
		fContext=ctx.getApplicationContext();
		fBus=aBus;
	}
	
	/**
	 * Creates the folder on first use; the result of mkdirs is not checked.
	 */
	private static File curatedPrinterFolder(Context ctx) {
		File files=ctx.getFilesDir();
		File result = new File(files,"CuratedPrinters");
		if ( ! result.exists()) {
			result.mkdirs();
		}
		return result;
	}
	
	@Override
	public Observable<java.util.List<CuratedPrinter>> load(){
		
		Observable<List<CuratedPrinter>> toReturn=  Observable.create(new Observable.OnSubscribeFunc<List<CuratedPrinter>>() {
			
			@Override
			public Subscription onSubscribe(
					Observer<? super java.util.List<CuratedPrinter>> observer) {
	
				// Blocks the subscribing thread until the service is ready; makeAsync puts this on
				// the background scheduler.
				AppServices.i().getSureService().waitForReady();

				synchronized (mList) {
					// The flag is tested inside the lock, so concurrent subscriptions read the
					// folder at most once.
					if(! mBooted){
						mList.clear();
						// file order is not predefined, so it is enforced here by modification time
						List<CuratedPrinter> toreturn=Collections.synchronizedList(new ArrayList<CuratedPrinter>());
						
						File folder = curatedPrinterFolder(fContext);
						File[] files= folder.listFiles();
						// Orders files oldest first, so the list follows save order. For example,
						// times 100 and 250 give a difference of -150, which maps to -1, so the
						// older file comes first. Mapping to the sign, instead of casting the long
						// difference to int, avoids overflow on large gaps.
						Arrays.sort(files,new Comparator<File>() {
							@Override
							public int compare(File a,File b){
								long diff = a.lastModified()-b.lastModified();
								return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
							}
						});
							
						// A file that cannot be opened is logged, and the
						// loop then moves on to the next file.
						for( File f:files){
							try {
								CuratedPrinter cp= CuratedPrinter.load(fContext,new FileInputStream(f));
								toreturn.add(cp);
							} catch (FileNotFoundException e) {
								L.E(this,"exception loading " + f.getName(), e);
							}
						}
						
						
						// Adding in one call makes the copy-on-write list copy itself once instead
						// of once per file.
						mList.addAll(toreturn);
						
						mBooted=true;
					}
				}

				// Runs on every subscription, even when already booted, and emits the same live
				// view.
				observer.onNext(fUnmodifiableList);
				observer.onCompleted();
				
				return Subscriptions.empty();
			}
		});
		return makeAsync(toReturn);
	}
	
	@Override
	public Observable<CuratedPrinter> save(final CuratedPrinter cp) {
		
		// add or replace
		final int cpIndex = mList.indexOf(cp);
		if(cpIndex >= 0)
			mList.set(cpIndex, cp);
		else
			mList.add(cp);
				
		Observable<CuratedPrinter> observable=Observable.create(new Observable.OnSubscribeFunc<CuratedPrinter>() {
			public Subscription onSubscribe(Observer<? super CuratedPrinter> observer) {
					// Deletes any existing file for this id, so createNewFile starts an empty
					// file.
					File targetFile = resetFileForPrinter(cp);
					try{
						
						targetFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(targetFile);
						cp.save(fContext , fos);
					
						observer.onNext(cp);
					}
					catch(Exception e){
						L.E(this,"exception saving " + cp.getId(), e);
						observer.onError(e);				  
						return Subscriptions.empty();
				}
				observer.onCompleted();
								
				// The action comes from the index captured at call time: an index of 2 gives
				// UPDATED, and -1 gives ADDED.
				fBus.fireEvent(     new CuratedPrinterListEvent((cpIndex >= 0) ? CuratedPrinterListEvent.Action.UPDATED : CuratedPrinterListEvent.Action.ADDED,cp));
				
				return Subscriptions.empty();
			};
		});
	
		observable=makeAsync( observable);
		// Placed after observeOn, so the publish runs on the main thread. It runs only after a
		// successful write, because onNext is called only then.
		Observable observableBroadcaster = observable.map(new Func1<CuratedPrinter, CuratedPrinter>() {
			@Override
			public CuratedPrinter call(final CuratedPrinter curatedPrinter) {
				
				Bus.i().publish(1024 ,curatedPrinter);
				return curatedPrinter;

			}
		});
		return observableBroadcaster;
	}
	
	 
	@Override
	public CuratedPrinter get(final String id) {
		CuratedPrinter found=null;
		for(CuratedPrinter cp: mList){
			if(cp.getId().equals(id)){
				found=cp;
				break;
			}
		}
		return found;
	}
	
	@Override
	public CuratedPrinter getUsingPartNumber(final String partNumber) {
		CuratedPrinter found=null;
		for(CuratedPrinter cp: mList){
			if(cp.getPartNumber().equals(partNumber)){
				found=cp;
				break;
			}
		}
		return found;
	}
	
	
	@Override
	public CuratedPrinter contains(final CuratedCandidate np){
		CuratedPrinter found=null;
		
		final String candidateId= np.identificator();
		
		synchronized (mList) {
			for(CuratedPrinter cp: mList){
				final INetworkPrinter netP=cp.getNetworkPrinter();
				final CatalogPrinter catP=cp.getCatalogPrinter();

				if (netP!=null){
					if (netP.identificator().equals(candidateId)){
						found=cp;
						break;			
					}
					
				}
				else
					if(catP!=null){
						if(catP.identificator().equals(candidateId)){
							found =cp;
							break;	
						}
					}
			}

		}

		return found;
	}
	
	/**
	 * Searches in three passes: first the network identificator among printers that have a network
	 * printer, then the catalog identificator among those same printers, and finally the catalog
	 * identificator across the whole list if nothing has matched yet.
	 */
	public CuratedPrinter containsByIdThenCatalog(final String candidateId){
    CuratedPrinter found=null;
   
    synchronized (mList) 
    {
    	//First by id
    	List<CuratedPrinter> onlyNetwork=Lists.pour(Lists.filter(mList, new Predicate<CuratedPrinter>(){
    		@Override
    		public boolean apply(final CuratedPrinter unit){
    			return (unit.getNetworkPrinter()!=null);
    		}
    	}));
    	
      	for(CuratedPrinter cp:  onlyNetwork){
    		final INetworkPrinter netP=cp.getNetworkPrinter();
    		
    		if(netP.identificator().equals(candidateId))
    		{
     			found=cp;
     			break;			
    		}
    	}
      	
    	//then by catalog
    	for(CuratedPrinter cp:  onlyNetwork)
    	{
    		final CatalogPrinter catP=cp.getCatalogPrinter();
    		if(catP!=null && catP.identificator().equals(candidateId))		{
    			found =cp;
    			break;	
    		}
    	}
    	
    	//finally let's try with the catalogue printers if it wasn't found before
    	if(found==null)
    	{
        	for(CuratedPrinter cp: mList){
        		final CatalogPrinter catP=cp.getCatalogPrinter();
        		if(catP!=null && catP.identificator().equals(candidateId))		{
        			found =cp;
        			break;	
        		}
        	}
    				
    	}
	}
    return found;
}


	
	public Observable<CuratedPrinter> remove(final CuratedPrinter cp) {
		// Removal from memory happens at call time; the file is deleted only when the Observable
		// is subscribed.
		mList.remove(cp);
		
		Observable<CuratedPrinter> observable=Observable.create( new Observable.OnSubscribeFunc<CuratedPrinter>(){
			
			public Subscription onSubscribe(Observer<? super CuratedPrinter> observer)
			{
				// Called here only to delete the printer's file; the returned path is not used.
				resetFileForPrinter(cp);

				observer.onNext(cp);
				observer.onCompleted();
			
			
				AppServices.i().getUserService().get();
			
				fBus.fireEvent(  new CuratedPrinterListEvent(CuratedPrinterListEvent.Action.REMOVED,cp));
			
			
				return Subscriptions.empty();
			}
		});
		
		return makeAsync(observable);
	}
	
	/**
	 * Clears memory and deletes every file in the folder under the lock. mBooted is left
	 * unchanged, so a later load returns the emptied list without rereading the folder.
	 */
	public Observable<List<CuratedPrinter>> reset() {
		Observable<List<CuratedPrinter>> observable=Observable.create(new Observable.OnSubscribeFunc<List<CuratedPrinter>>(){		
			
			public Subscription onSubscribe(Observer<? super List<CuratedPrinter>> observer)
			{
				File folder = curatedPrinterFolder(fContext);
			
				synchronized (mList) {
					mList.clear();
				
					for(File f: folder.listFiles()){
						if(f.exists()) 
							f.delete();
					}
				}
				// Emits the list itself rather than the read-only view.
				observer.onNext(mList);
				observer.onCompleted();
			
				return Subscriptions.empty();
			};
		});
		
		return makeAsync(observable);
	}



	
	/**
	 * Subscription work runs on asyncScheduler, and notifications are delivered on the main
	 * thread.
	 */
	private <T> Observable<T> makeAsync(final Observable<T> obs){
		return obs.subscribeOn(asyncScheduler)
				.observeOn(AndroidScheduler.getInstance());
	}

	private File resetFileForPrinter(final CuratedPrinter cp ) {
		File folder = curatedPrinterFolder(fContext);
		// The file name is the printer id, so saving a printer again with the same id replaces its
		// file.
		File targetFile = new File(folder  , cp.getId());
		if( targetFile.exists()){
			targetFile.delete();
		}
		return targetFile;
	}

	@Override
	public int size() {
		return mList.size();
	}

	@Override
	public List<CuratedPrinter> all() {
		return fUnmodifiableList;
	}
	
	@Override
	public void savePrinterForShopNow (CuratedPrinter pMCP){
		mTempShopNowPrinter = pMCP;
	}
	
	@Override
	public CuratedPrinter getPrinterForShopNow () {
		return mTempShopNowPrinter;
	}


}
