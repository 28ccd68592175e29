/*
 * Android service that queues rules-engine events from start intents in a PersistentQueue and
 * drains it on a background executor through RulesEngineProcessor. The synchronized
 * startProcessingIfRequired keeps at most one worker: it submits a new one only when none exists
 * or the last has finished. The worker handles events strictly in queue order and removes each one
 * only after it is processed.
 */
package com.hp.esupplies.rulesengine.service;

import android.content.Intent;
import android.os.IBinder;

import com.dalmelia.util.L;
import com.hp.esupplies.application.SureService;
import com.hp.esupplies.rulesengine.PersistentQueue;
import com.hp.esupplies.util.AppExecutors;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class RulesEngineService extends SureService
{
	public static final String EVENT_DATA = "event_data";
	private static final String ROOT_PATH = "rules_engine";
	
	private PersistentQueue<HashMap> mQueue;
	private Future mFuture;
	private RulesEngineProcessor mProcessor;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mProcessor = new RulesEngineProcessor(this, getServices());
		mQueue = new PersistentQueue<HashMap>(this, ROOT_PATH, HashMap.class);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; events arrive only through start intents carrying EVENT_DATA.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if(intent!=null && intent.getExtras()!=null) {
			HashMap<String, String> eventData = (HashMap<String, String>) intent.getSerializableExtra(EVENT_DATA);			
			mQueue.push(eventData);
			startProcessingIfRequired();
			L.D(this, "Rules engine service request for event processing. with data " + eventData);
		} else {
			startProcessingIfRequired();
		}
		
		return START_NOT_STICKY;
	}
	
	private void loadEventQueueIfRequired(){
		if (!mQueue.isLoaded()) {
			mQueue.load();
		}			
	}
	
	private synchronized void startProcessingIfRequired() {
		if(mFuture==null || mFuture.isDone()) {
			mFuture = AppExecutors.stdPrio().submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					L.D(this, "Lets start the rules service background thread ");
					loadEventQueueIfRequired();
					L.D(this, "pending event in event queue are " + mQueue.size());
					int failCounter = 0;
					// A failed event is retried, not skipped, after a 100 ms pause. failCounter
					// counts consecutive failures and resets on success, so the loop gives up on
					// the 11th failure in a row.
					while (!mQueue.isEmpty() && failCounter <= 10) {
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						// peak leaves the event queued, so an exception or a false result keeps it
						// for the next attempt.
						HashMap<String, String> bundle = mQueue.peak();
				    	try {				    		
					    	boolean success = mProcessor.processEvent(bundle);
					    	if (success) {
					    		mQueue.pop();
					    		failCounter = 0;
					    	} else {
					    		++failCounter;
					    	}
				    	} catch(Exception e) {
				    		e.printStackTrace();
				    		++failCounter;
				    	}
					}
					
					// Events pushed after the loop ended get a new worker. Otherwise the service
					// stops itself, even when events remain queued after the loop gave up.
					synchronized (RulesEngineService.this) {
						mFuture = null;
						if (!mQueue.isEmpty() && failCounter <= 10) {
							startProcessingIfRequired();
						} else {
							stopSelf();
						}
					}
					return true;
				}
			});			
		}
	}
}
