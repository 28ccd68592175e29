/*
 * Persists user settings in the app's default SharedPreferences. The store is fetched from the
 * context on every call, and each change is written with commit, so a value is on disk before a
 * setter returns. Each getter supplies its own default for a missing key, and enums are stored as
 * text and turned back with valueOf. Per-printer and per-reward entries share the one store by
 * adding the id or name to a fixed key prefix. The third-party tracking setter also publishes the
 * new value on the app bus once it is stored.
 */
package com.hp.esupplies;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalmelia.util.Bus;
import com.dalmelia.util.L;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.shopping.PrefShopService;
import com.hp.esupplies.util.bus.EventBus;

public class LocalPreferenceManager implements ILocalPreferenceManager {

	/* PREFERNCE */
	private final static String PREF_CARTRIDGE_TYPE = "prefcarttype";
	/**
	 * Keys in the default store; changing any of these strings leaves values already saved under
	 * the old key unreachable.
	 */
	private final static String PREF_SELLER_ID = "prefsellerid";
	private final static String PREF_RESELLER_NAME = "preferred_reseller_name";
	private final static String PREF_EMAIL_COMMUNICATION = "pref_email_communication";
	private final static String PREF_USER_ACCOUNT = "pre_user_act";
	private final static String PREF_SHOW_CARTRIDGE_TYPE = "cartridge_type";
	private final static String PREF_SHOW_TUTORIAL = "showtutorial";
	private final static String PREF_SHOW_EXPRESS_ENROLLMENT_FLOW = "PREF_SHOW_EXPRESS_ENROLLMENT_FLOW";
	private final static String PREF_PENDING_SURE_SUPPLY_REQUEST = "pendingsuresupplyrequest";
	private final static String PREF_LOYALTY_API_ACCESS_KEY = "loyalty_api_access_key";
	private final static String PREF_INAPP_EXP = "pref_in_app_exp";
    private final static String PREF_SHOP_SERVICE_KEY = "pref_shop_service_key";
    private final static String PREF_NOTIFICATION_VISIBLE = "PREF_NOTIFICATION_VISIBLE";
    /**
     * Prefix only; the printer id is appended to form one key per printer.
     */
    private final static String PREF_PRINTER_LAST_UPDATE_TIME_KEY_PREFIX = "PRINTER_LAST_UPDATE_TIME_KEY_";
    /**
     * Prefix only; the reward name is appended to form one key per reward.
     */
    private final static String PREF_REWARD_IS_ALREADY_READ_PREFIX = "reward_is_already_read_";

    private final EventBus fBus;
    /**
     * Used both to reach the default preferences and to resolve the string resources that name the
     * two consent keys.
     */
    private final Context fContext;
	
	/**
	 * Only keeps references; nothing is read from storage until a method is called.
	 */
	public LocalPreferenceManager ( final Context aContext, final EventBus aBus ) {
	    fContext = aContext;
	    fBus = aBus;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#shouldShowTutorial()
	 */
	@Override
	public boolean shouldShowTutorial() {
		// Fetched on each call rather than held in a field; the platform hands back the same
		// shared instance for the same preferences file.
		final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Defaults to true, so the tutorial keeps showing until setShowTutorial(false) has been
		// stored.
		return theSharedPref.getBoolean(PREF_SHOW_TUTORIAL, true);		
	}	
	
	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#setShouldShowExpressEnrollmentFlow(boolean)
	 */
	@Override
	public void setShouldShowExpressEnrollmentFlow(boolean shouldShowExpress) {
		final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// commit writes synchronously before returning, so a getter called right afterwards sees
		// the new value.
		theSharedPref.edit().putBoolean(PREF_SHOW_EXPRESS_ENROLLMENT_FLOW, shouldShowExpress).commit();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#shouldShowExpressEnrollmentFlow()
	 */
	@Override
	public boolean shouldShowExpressEnrollmentFlow() {
		final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Defaults to true, like the tutorial flag, until false is stored.
		return theSharedPref.getBoolean(PREF_SHOW_EXPRESS_ENROLLMENT_FLOW, true);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#setShowTutorial(boolean)
	 */
	@Override
	public void setShowTutorial(boolean aFlag) {
		final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		theSharedPref.edit().putBoolean(PREF_SHOW_TUTORIAL, aFlag).commit();
	}	

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#isAppUsageDataTrackingPreferenceSet()
	 */
	@Override
	public boolean isAppUsageDataTrackingPreferenceSet() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// The key name comes from a string resource. contains() is true even when the stored value
		// is false, which is what separates "never asked" from "declined".
		return theSharedPref.contains(fContext.getString(R.string.privacy_data_usage));
	}

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#setAppUsageDataTrackingPreference(boolean)
	 */
	@Override
	public void setAppUsageDataTrackingPreference(boolean appUsageDataTracking) {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Uses the same resource-named key that the getter and the contains() check read.
		theSharedPref.edit().putBoolean(fContext.getString(R.string.privacy_data_usage), appUsageDataTracking).commit();
	}

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#getAppUsageDataTracking()
	 */
	@Override
	public boolean getAppUsageDataTracking() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// A missing consent reads as false, so no tracking until the user opts in.
		return theSharedPref.getBoolean(fContext.getString(R.string.privacy_data_usage), false);
	}

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#setPreferredReseller(java.lang.String, java.lang.String)
	 */
	@Override
	public void setPreferredReseller(String aResellerId, String aResellerName) {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Id and name go into one editor and one commit, so they are always written as a pair.
		theSharedPref.edit().putString(PREF_SELLER_ID, aResellerId).putString(PREF_RESELLER_NAME, aResellerName).commit();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#getPreferredResellerId()
	 */
	@Override
	public String getPreferredResellerId() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Returns an empty string, not null, when no reseller has been chosen.
		return theSharedPref.getString(PREF_SELLER_ID, "");
		
	}
	
	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#setCartridgePreferences(int)
	 */
	@Override
	public void setCartridgePreferences(int cartridgeType) {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Only types 0 and 1 pass. For example, 2 throws before anything is written, so the
		// previously stored type stays in place.
		if(cartridgeType == 1 || cartridgeType == 0) {
			theSharedPref.edit().putInt(PREF_CARTRIDGE_TYPE, cartridgeType).commit();
		} else {
			throw new RuntimeException("unknown cartridge type!");
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#getCartridgePreferences()
	 */
	@Override
	public int getCartridgePreferences() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// A missing value reads as 0, which is one of the two accepted types.
		return theSharedPref.getInt(PREF_CARTRIDGE_TYPE, 0);
	}
	
	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#getPreferredReSellerName()
	 */
	@Override
	public String getPreferredReSellerName() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Empty string when no reseller name was stored.
		return theSharedPref.getString(PREF_RESELLER_NAME, "");
	}

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#setCartRidgeShownPreference(boolean)
	 */
	@Override
    public void setCartRidgeShownPreference(boolean isCartridgeSeen) {

        SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
        theSharedPref.edit().putBoolean(PREF_SHOW_CARTRIDGE_TYPE, isCartridgeSeen).commit();
    }

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#getCartRidgeShownPreference()
	 */
	@Override
    public boolean getCartRidgeShownPreference() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
        // Defaults to false until the cartridge choice is recorded as seen.
        return theSharedPref.getBoolean(PREF_SHOW_CARTRIDGE_TYPE, false);
    }

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#setThirdPartyUsageDataTrackingPreference(boolean)
	 */
	@Override
	public void setThirdPartyUsageDataTrackingPreference(boolean appUsageDataTracking) {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Stored under a resource-named key, the same way as the app usage consent.
		theSharedPref.edit().putBoolean(fContext.getString(R.string.privacy_third_party_usage), appUsageDataTracking).commit();
		L.E("UsageTracker " + appUsageDataTracking);
        // Publishes only after the commit, as a Boolean under event 163, so listeners react to a
        // value that is already persisted.
        Bus.i().publish(163, Boolean.valueOf(appUsageDataTracking));
	}

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#getThirdPartyUsageDataTracking()
	 */
	@Override
	public boolean getThirdPartyUsageDataTracking() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// A missing consent reads as false.
		return theSharedPref.getBoolean(fContext.getString(R.string.privacy_third_party_usage), false);
	}

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#getLoyaltyApiAccessKey()
	 */
	@Override
	public String getLoyaltyApiAccessKey() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Empty string when no key has been stored or after removeLoyaltyApiAccessKey.
		return theSharedPref.getString(PREF_LOYALTY_API_ACCESS_KEY, "");
	}

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#setLoyaltyApiAccessKey(java.lang.String)
	 */
	@Override
	public void setLoyaltyApiAccessKey(String apiKey) {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		theSharedPref.edit().putString(PREF_LOYALTY_API_ACCESS_KEY, apiKey).commit();
	}
	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#removeLoyaltyApiAccessKey()
	 */
	@Override
	public void removeLoyaltyApiAccessKey() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Removes only this entry; removeAllPreference clears the whole default store instead.
		theSharedPref.edit().remove(PREF_LOYALTY_API_ACCESS_KEY).commit();
	}

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#removeAllPreference()
	 */
	@Override
	public void removeAllPreference() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Clears every key in the default store, per-printer times and reward flags included. The
		// SEARCH_TEXT entry lives in a separate UI store, so it is overwritten with an empty
		// string afterwards rather than cleared here.
		theSharedPref.edit().clear().commit();
		
	    /* Clear the persistent search text */
        C.UIPrefs(fContext).edit().putString( "SEARCH_TEXT", "").commit();

	}

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#getInAppExp()
	 */
	@Override
	public InAppExp getInAppExp() {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// With nothing stored, the text of NO_PROGRAM is used, so the lookup below always has an
		// input.
		String val =  theSharedPref.getString(PREF_INAPP_EXP, InAppExp.NO_PROGRAM.toString());
		// valueOf needs a constant's exact name; stored text that names no constant throws
		// IllegalArgumentException.
		return InAppExp.valueOf(val);
	}

	/* (non-Javadoc)
	 * @see com.hp.esupplies.ILocalPreferenceManager#saveInAppExp(com.hp.esupplies.express.InAppExp)
	 */
	@Override
	public void saveInAppExp(InAppExp inAppExp) {
		SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences(fContext);
		// Written as text so getInAppExp can turn it back with valueOf; a null argument throws a
		// NullPointerException before anything is written.
		theSharedPref.edit().putString(PREF_INAPP_EXP, inAppExp.toString()).commit();
	}

    @Override
    public PrefShopService getPrefShopService() {
        final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences( fContext );
        // Falls back to EZ_BUY when no shop service was saved.
        final String val = theSharedPref.getString(PREF_SHOP_SERVICE_KEY, PrefShopService.EZ_BUY.toString());
        return PrefShopService.valueOf(val);
    }

    @Override
    public void savePrefShopService(PrefShopService aPrefShopService) {
        final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences( fContext );
        // Stored as text in the same way as the in-app program, and read back with valueOf.
        theSharedPref.edit().putString(PREF_SHOP_SERVICE_KEY, aPrefShopService.toString()).commit();
    }

    @Override
    public void setNotificationVisibility(final boolean isVisible) {
        final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences( fContext );
        theSharedPref.edit().putBoolean( PREF_NOTIFICATION_VISIBLE, isVisible ).commit();
    }

    @Override
    public boolean isNotificationVisible() {
        final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences( fContext );
        // Defaults to false until a visibility is stored.
        return theSharedPref.getBoolean(PREF_NOTIFICATION_VISIBLE, false);
    }

    @Override
    public void setSwitcherLastUpdateTime(final String aPrinterId, final long aTime) {
        final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences( fContext );
        // For example, printer id "abc" is stored under the key PRINTER_LAST_UPDATE_TIME_KEY_abc.
        theSharedPref.edit().putLong(getSwitcherLastUpdateTimeKey(aPrinterId), aTime ).commit();
    }

    @Override
    public long getSwitcherLastUpdateTime(String aPrinterId) {
        final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences( fContext );
        // Returns 0 when this printer has no stored time.
        return theSharedPref.getLong(getSwitcherLastUpdateTimeKey(aPrinterId), 0);
    }

    private String getSwitcherLastUpdateTimeKey(final String aPrinterId) {
        // A null id becomes the literal text "null" through string concatenation, so all null ids
        // share one key.
        return PREF_PRINTER_LAST_UPDATE_TIME_KEY_PREFIX + aPrinterId;
    }

    @Override
    public void setRewardAlreadyRead(final String aRewardName, final boolean aIsRead) {
        final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences( fContext );
        // One boolean per reward name, under the reward prefix.
        theSharedPref.edit().putBoolean(PREF_REWARD_IS_ALREADY_READ_PREFIX + aRewardName, aIsRead).commit();
    }

    @Override
    public boolean isRewardAlreadyRead(final String aRewardName) {
        final SharedPreferences theSharedPref = PreferenceManager.getDefaultSharedPreferences( fContext );
        // A reward with nothing stored counts as unread.
        return theSharedPref.getBoolean(PREF_REWARD_IS_ALREADY_READ_PREFIX + aRewardName, false);
    }
	
	
}
