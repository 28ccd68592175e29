package com.hp.esupplies.loi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalmelia.util.L;
import com.hp.esupplies.R;

public class LOINotifications {

	/**
	 * This is the SyncAdapter that we have to initialize for the LOI stuff.
	 */
	private static final String ACCOUNT_AUTHORITY = "com.hp.esupplies.loi";

	/**
	 * This is not final: the first getInstance call replaces it with a localized string. It is the
	 * name given to the account when getDummyAccount creates one.
	 */
	private static String DUMMY_ACCOUNT_NAME = "dummy_account";
	private static final String DUMMY_ACCOUNT_PASS = "dummy_password";

	// Singleton data
	private static LOINotifications sInstance;

	// Application context (for convenience)
	private final Context mCtx;

	private final Bundle mParameters = new Bundle();

	private LOINotifications(Context ctx) {
		// The application context is held so the singleton does not retain an activity.
		mCtx = ctx.getApplicationContext();
	}

	/**
	 * Retrieve the instance
	 * 
	 * @return -
	 */
	public static LOINotifications getInstance(Context ctx) {
		// Only the first caller's context is used. Later contexts are ignored, and the check is
		// not synchronized.
		if (sInstance == null) {
			sInstance = new LOINotifications(ctx);
			DUMMY_ACCOUNT_NAME = ctx.getString(R.string.loi_notifications);
		}
		return sInstance;
	}

	/**
	 * Schedule the LOI service through an alarm
	 */
	public void activate2() {
		L.I(this, "Activating LOI NEW");
		// set up alarm intent.
		Intent intent = new Intent(mCtx, com.hp.esupplies.loi.LOIPerformService.class);
		// The same intent, request code and flags give the same PendingIntent each time, so
		// AlarmManager.set replaces any pending alarm instead of adding one.
		PendingIntent pintent = PendingIntent.getService(mCtx, 0, intent, 0);

		// set up a one-shot alarm in one hour.
		AlarmManager alarm = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		// 60 * 60 * 1000 = 3,600,000 ms, one hour from now.
		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (60 * 60 * 1000), pintent);
	}

	/**
	 * Create and activate a Sync Adapter
	 */
	public void activate() {
		L.I(this, "Activating LOI");
		try {
			Account default_account = getDummyAccount();
			// Register the needed preference to enable background sync
			ContentResolver.setMasterSyncAutomatically(true);
			ContentResolver.setSyncAutomatically(default_account, ACCOUNT_AUTHORITY, true);
			// The period is in seconds: 1 * 60 * 60 = 3600 s, one hour.
			ContentResolver.addPeriodicSync(default_account, ACCOUNT_AUTHORITY, mParameters, 1 * 60 * 60);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Disable an active Sync Adapter
	 */
	public void deactivate() {
		try {

			Account default_account = getDummyAccount();

			// The sync is only removed when account, authority and extras all match, hence the
			// same empty mParameters bundle used to add it.
			ContentResolver.removePeriodicSync(default_account, ACCOUNT_AUTHORITY, mParameters);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Account getGoogleAccount() {
		Account[] googleAccounts = AccountManager.get(mCtx).getAccountsByType("com.google");
		return googleAccounts.length > 0 ? googleAccounts[0] : null;
	}

	/* For debugging.. */
	private void dumpAccount() {
		{
			Account[] accounts = AccountManager.get(mCtx).getAccounts();
			for (Account a : accounts) {
				L.I(this, a.name + ", " + a.type);
			}
		}
	}

	/**
	 * Create/retrieve the dummy account used for this app
	 * 
	 * @return The retrieved/created account.
	 */
	private Account getDummyAccount() {
		final String accountType = mCtx.getString(R.string.account_type);
		Account account = null;

		AccountManager manager = AccountManager.get(mCtx);
		Account[] accounts = manager.getAccountsByType(accountType);

		if (accounts.length > 0) {
			// The first existing account of this type is reused, so repeated activation never
			// creates a second one.
			account = accounts[0];
		} else {
			account = new Account(DUMMY_ACCOUNT_NAME, accountType);
			if (!manager.addAccountExplicitly(account, DUMMY_ACCOUNT_PASS, null)) {
				// Something went wrong when creating the account.
				// No reference can be retrieved so we need to report it and be
				// ready to have no account.
				account = null;
			} else {
				// Register the needed preference to enable background sync
				ContentResolver.setIsSyncable(account, ACCOUNT_AUTHORITY, 1);
				ContentResolver.setSyncAutomatically(account, ACCOUNT_AUTHORITY, true);
			}
		}
		if (account == null) {
			// Reached when addAccountExplicitly fails. activate and deactivate catch this and only
			// print the stack trace.
			throw new RuntimeException("creation/retrieving of dummy account failed!");
		}
		return account;
	}
}
