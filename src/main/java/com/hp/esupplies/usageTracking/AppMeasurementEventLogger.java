/*
 * Sends page views and link actions to the shared ADMS_Measurement instance, which the constructor
 * sets up with a suite, a tracking server and SSL. Each public method only queues a Runnable on
 * one single-thread executor, so measurement work runs off the caller's thread, one task at a
 * time, in call order. Each task sets variables on the shared object, sends them and clears them,
 * so tasks never overlap. The static locale feeds page names and the region prop, while login
 * status and experience type are read from the current user when each event is sent.
 */
package com.hp.esupplies.usageTracking;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.dalmelia.util.L;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.util.UIUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppMeasurementEventLogger 
{
	// Experience types are one of "basic" or "express".
	// prop4 and evar2 both carry the experience type.
	
	private static final int BATCH_SIZE = 5;
	private static final int OFFLINE_EVENTS_LIMIT = 2000;

	/**
	 * Slot numbers: evar 2 and prop 4 carry the experience type, prop 2 the locale and prop 3 the
	 * login status; logEvent2 sets these after the caller's values, so a caller's entry in the
	 * same slot is overwritten.
	 */
	private static final int EVAR_EXPERIENCE_TYPE = 2;
	private static final int PROP_REGION = 2;

	private static final int PROP_EXPERIENCE_TYPE = 4;
	private static final int PROP_LOGIN_STATUS = 3;
                                         
	private static final String SUITE_ID = "hphqtonerappdev";
	private static final String TRACKING_SERVER = "met2.hp.com";
	/**
	 * Shared by all instances; it is "en_us" until setUpLocale runs, then the user's language and
	 * country joined by "_", for example "en" and "gb" give "en_gb".
	 */
	private static String locale = "en_us";
	
	private ExecutorService fLogQueue;
	private final ADMS_Measurement mMeasure;
	private Context mCtx;
	

	public AppMeasurementEventLogger(Context context)
	{
		fLogQueue = Executors.newSingleThreadExecutor();
		mCtx = context;
		mMeasure = ADMS_Measurement.sharedInstance(context);
		mMeasure.configureMeasurement(SUITE_ID, TRACKING_SERVER);
		mMeasure.setSSL(true);
		setUpLocale(mMeasure);
	}

	private static void setUpLocale(ADMS_Measurement aMeasurement) {
		SettingsManager theManager = SettingsManager.defaultManager;
		aMeasurement.setCurrencyCode(UIUtils.getLocaleCurrency().getCurrencyCode());

		locale = theManager.getUserLocaleLanguage() + "_" + theManager.getUserLocaleCountry();
		L.I(AppMeasurementEventLogger.class, "set Locale to " + locale);
	}
	
	public void handleLocaleChange(){
		// Queued, so events submitted earlier still use the old locale and later ones the new one.
		fLogQueue.execute(new Runnable() {
			
			@Override
			public void run() {
				setUpLocale(mMeasure);
			}
		});
	}

	public void logStartActivity(final Context c)
	{
		fLogQueue.execute(new Runnable() {
            @Override
            public void run() {
            }
		});
	}

	public void logStopActivity()
	{
		fLogQueue.execute(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	static String colonize(String s){
		// Example: with locale "en_us", "home|printers" becomes "suresupply : app : en_us :
		// home:printers"; each pipe turns into a bare colon. A null argument throws, so page must
		// be non-null.
		return "suresupply : app : " + locale + " : " + s.replaceAll("\\|", ":");
	}



	public void logEvent2(final String page, final String channel, final String products, final String events, final SparseArray<String> props, final SparseArray<String> evars)
	{
		fLogQueue.execute(new Runnable() {

			@Override
			public void run() {
				mMeasure.setAppState(colonize(page));
				if( !TextUtils.isEmpty(channel) )
					mMeasure.setChannel(colonize(channel));
				if( !TextUtils.isEmpty(products) )
					mMeasure.setProducts(products);
				if( !TextUtils.isEmpty(events) )
					mMeasure.setEvents(events);
				if( evars != null )
				{
					for( int i = 0; i < evars.size(); i++ ) 
					{
						int cEvarId = evars.keyAt(i);
						mMeasure.setEvar(cEvarId, evars.get(cEvarId));
					}
				}
				mMeasure.setEvar(EVAR_EXPERIENCE_TYPE, experienceType(channel));
				if( props != null )
				{
					for( int i = 0; i < props.size(); i++ ) 
					{
						int cPropId = props.keyAt(i);
						mMeasure.setProp(cPropId, props.get(cPropId));
					}
				}
				mMeasure.setProp(PROP_REGION, locale);	// we want to keep this up to date
				// Login props:
				mMeasure.setProp(PROP_LOGIN_STATUS, userLoggedInString());
				mMeasure.setProp(PROP_EXPERIENCE_TYPE, experienceType(channel));
				// track sends the page view; clearVars then resets the variables so none carry
				// over into the next queued event.
				mMeasure.track();
				mMeasure.clearVars();
			}
			
		});
	}
	

	static String userLoggedInString()
	{
		String loggedIn = "";

		String lUsername = "";
		final User usr = AppServices.i().getUserService().get();
		// Express enrollment wins; otherwise a user with a non-empty username is "logged in -
		// basic", and no user or an empty username gives "anonymous".
		if (usr != null && usr.isEnrolledWithExpressLite()) {
			return "logged in - express";
		} else if (usr != null) {
			lUsername = usr.getUsername();
			if (lUsername != null && lUsername.length() > 0) {
				loggedIn = "logged in - basic";
			}
		}
		if(loggedIn.length() == 0) {
			loggedIn = "anonymous";
		}

		return loggedIn;
	}

	private static String experienceType(String channel)
	{
		final User usr = AppServices.i().getUserService().get();
		String expType = "basic";
		if (usr != null && usr.isEnrolledWithExpressLite()) {
			expType = "express";
		} else if ( !TextUtils.isEmpty(channel) ) {
			// Checks the raw channel, before colonize, so "express|cart" gives "express"; a
			// non-express user with an empty channel gets "basic".
			if(channel.startsWith("express")){
				expType = "express";
			}
		}

		return expType;
	}


	public void logAction(final String name, final String products, final String events, final SparseArray<String> props, final SparseArray<String> evars)
	{
		fLogQueue.execute(new Runnable() {

			@Override
			public void run() {
				// Collects the name of each variable set below and passes the list as this call's
				// link track vars. For example, evar 5, prop 1, products and events give "evar5,
				// prop1, products, events".
				StringBuilder linkTrackVarsBuilder = new StringBuilder();
				if( evars != null )
				{
					for( int i = 0; i < evars.size(); i++ ) 
					{
						int cEvarId = evars.keyAt(i);
						mMeasure.setEvar(cEvarId, evars.get(cEvarId));
						if (linkTrackVarsBuilder.length() > 0) {
							linkTrackVarsBuilder.append(", ");
						}
						linkTrackVarsBuilder.append("evar" + cEvarId);
					}
				}
				if( props != null )
				{
					for( int i = 0; i < props.size(); i++ ) 
					{
						int cPropId = props.keyAt(i);
						mMeasure.setProp(cPropId, props.get(cPropId));
						if (linkTrackVarsBuilder.length() > 0) {
							linkTrackVarsBuilder.append(", ");
						}
						linkTrackVarsBuilder.append("prop" + cPropId);
					}
				}
				if(!TextUtils.isEmpty(products)) {
					mMeasure.setProducts(products);
					if (linkTrackVarsBuilder.length() > 0) {
						linkTrackVarsBuilder.append(", ");
					}
					linkTrackVarsBuilder.append("products");
				}
				if(!TextUtils.isEmpty(events)) {
					mMeasure.setEvents(events);
					mMeasure.setLinkTrackEvents(events);
					if (linkTrackVarsBuilder.length() > 0) {
						linkTrackVarsBuilder.append(", ");
					}
					linkTrackVarsBuilder.append("events");
				}
				if (linkTrackVarsBuilder.length() > 0) {
					mMeasure.setLinkTrackVars(linkTrackVarsBuilder.toString());
				}
				L.I( "tLinkTrackVars " + linkTrackVarsBuilder.toString() );
				// Sends the action as a link of type "o" named by name; clearVars then resets the
				// variables for the next task.
				mMeasure.trackLink(null, "o", name, null, null);
				mMeasure.clearVars();
			}

		});

	}

    public void setReferrer(final String referrer)
    {
        fLogQueue.execute(new Runnable() 
        {
                @Override
                public void run() { mMeasure.setCampaign(referrer); }
        });
    }
}
