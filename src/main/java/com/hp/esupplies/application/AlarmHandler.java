package com.hp.esupplies.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.dalmelia.util.L;

/**
 * @class AlarmHandler
 * 
 *        Handles setting, canceling and performing actions related to alarms.
 */
public abstract class AlarmHandler {
	/**
	 * Called again for every set and cancel. It must return an equivalent intent each time, since
	 * AlarmManager cancels by matching intents.
	 */
	protected abstract PendingIntent createPendingIntent(Context aContext);

	/**
	 * Elapsed time since boot keeps counting during sleep and ignores wall-clock changes; the
	 * WAKEUP variant wakes the device.
	 */
	private final int	fType	= AlarmManager.ELAPSED_REALTIME_WAKEUP;
	private final Context	fContext;
	private long			fDelayAtMillis;
	private long			fIntervalAtMillis;
	private boolean			fInexact;

	/**
	 * Default constructor
	 * 
	 * @param aContext application context
	 * @param aDelayAtMillis first start of alarm after this interval
	 * @param aIntervalAtMillis further alarms with this interval
	 * @param aInexact true if alarm doesn't need to be performed precisely at configured delay intervals
	 */
	public AlarmHandler(Context aContext, long aDelayAtMillis, long aIntervalAtMillis, boolean aInexact) {
		fContext = aContext;
		fDelayAtMillis = aDelayAtMillis;
		fIntervalAtMillis = aIntervalAtMillis;
		fInexact = aInexact;
	}

	/**
	 * Set alarm
	 */
	public void setAlarm() {
		AlarmManager manager = (AlarmManager) fContext.getSystemService(Context.ALARM_SERVICE);
		// Example: a delay of 60000 fires one minute after this call.
		long triggerAt = AlarmHandler.getTriggerAtMillis(fType, fDelayAtMillis);

		// An interval of zero or less gives a single one-shot alarm instead of a repeating one.
		if (fIntervalAtMillis > 0) {
			if (fInexact) {
				manager.setInexactRepeating(fType, triggerAt, fIntervalAtMillis, createPendingIntent(fContext));
				L.D(this, "Alarm is setInexactRepeating");
			}
			else {
				manager.setRepeating(fType, triggerAt, fIntervalAtMillis, createPendingIntent(fContext));
				L.D(this, "Alarm is setRepeating");
			}
		}
		else {
			manager.set(fType, triggerAt, createPendingIntent(fContext));
			L.D(this, "Alarm is set");
		}
	}

	/**
	 * Computes the trigger time for an alarm of the given type.
	 * 
	 * @param aAlarmType alarm type
	 * @param aDelayAtMillis delay from now
	 * 
	 * @return time at which alarm is to be triggered
	 */
	private static long getTriggerAtMillis(int aAlarmType, long aDelayAtMillis) {
		long value;

		switch (aAlarmType) {
			case AlarmManager.RTC_WAKEUP:
			case AlarmManager.RTC:
				value = System.currentTimeMillis() + aDelayAtMillis;
				break;

			case AlarmManager.ELAPSED_REALTIME_WAKEUP:
			case AlarmManager.ELAPSED_REALTIME:
				value = SystemClock.elapsedRealtime() + aDelayAtMillis;
				break;

			default:
				// Only the four RTC and ELAPSED_REALTIME types are accepted.
				throw new RuntimeException("Unknown alarm type");
		}

		return value;
	}

	/**
	 * Cancels the assigned alarm
	 */
	public void cancelAlarm() {
		AlarmManager manager = (AlarmManager) fContext.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(createPendingIntent(fContext));
		L.D(this, "Alarm is canceled");
	}

	/**
	 * Cancels the assigned alarm and sets it again.
	 */
	public void ensureAlarmIsSet() {
		// Cancelling before setting leaves a single alarm, rescheduled with the delay counted from
		// now.
		cancelAlarm();
		setAlarm();
	}

}
