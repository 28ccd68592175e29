// Stand-in for the Cordova background-service plug-in's base service (not served): runs doWork() on a
// timer, on a worker thread, and keeps the latest result.
package com.red_folder.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Starting the service enables the timer: the first run comes at once, the next ones every
 * {@link #DEFAULT_MILLISECONDS} until the service is destroyed. Each run's result replaces the
 * latest result, which starts as initialiseLatestResult().
 */
public abstract class BackgroundService extends Service {
	public static final long DEFAULT_MILLISECONDS = 60 * 60 * 1000L;

	private Timer timer;
	private JSONObject latestResult;

	@Override
	public void onCreate() {
		super.onCreate();
		latestResult = initialiseLatestResult();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		enableTimer(DEFAULT_MILLISECONDS);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		disableTimer();
		super.onDestroy();
	}

	public synchronized void enableTimer(long milliseconds) {
		if (timer == null) {
			timer = new Timer(getClass().getSimpleName(), true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnce();
				}
			}, 0, milliseconds);
			onTimerEnabled();
		}
	}

	public synchronized void disableTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			onTimerDisabled();
		}
	}

	/** Runs the work now, on the calling thread, and stores its result. */
	public void runOnce() {
		JSONObject result = doWork();
		synchronized (this) {
			latestResult = result;
		}
	}

	public synchronized JSONObject getLatestResult() {
		return latestResult;
	}

	protected abstract JSONObject doWork();

	protected abstract JSONObject getConfig();

	protected abstract void setConfig(JSONObject config);

	protected abstract JSONObject initialiseLatestResult();

	protected abstract void onTimerEnabled();

	protected abstract void onTimerDisabled();
}
