/*
 * Stores a few app-wide flags in one SharedPreferences file named by APP_PREFERENCE. Each method
 * fetches that file again through the application context, so the manager caches nothing and any
 * two instances see the same values. Every setter writes with commit(), which writes
 * synchronously, so a read right after a set sees the new value. The getter defaults define a
 * fresh install: no last version, auto-login and map off, first launch and invitation prompt on.
 */
package com.hp.esupplies.wifidiscover;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmelia.util.L;

public class AppPreferenceManager implements IAppPreferenceManager {

    private static final String APP_PREFERENCE = "app_preference";
    private static final String LAST_VERSION = "last_version";
    private static final String AUTO_LOGIN = "AUTO_LOGIN";
    private static final String SHOW_MAP = "show_map";
    private static final String IS_FIRST_RUN = "is_first_run";
    private static final String PREF_SHOULD_BE_ASKED_FOR_INV_CODE = "should_be_asked_for_invitation_code_lite";

    /**
     * Used only to reach the application context, so the preferences do not depend on the lifetime
     * of the component passed in.
     */
    private final Context fContext;

    public AppPreferenceManager(Context aContext) {
        fContext = aContext;
    }

    /**
     * Removes every key in the file, so afterwards isFirstLaunch() and
     * shouldBeAskedForInvitationCode() report true again and getLastVersion() returns null.
     */
    public void clear() {
        SharedPreferences pref = fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0);
        pref.edit().clear().commit();
    }

    public String getLastVersion() {
        SharedPreferences pref = fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0);
        // Null until setLastVersion has stored a value.
        return pref.getString(LAST_VERSION, null);
    }

    public void setLastVersion(String version) {
        SharedPreferences pref = fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0);
        pref.edit().putString(LAST_VERSION, version).commit();
    }

    public boolean isAutoLogin() {
        SharedPreferences pref = fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0);
        return pref.getBoolean(AUTO_LOGIN, false);
    }

    public void setAutoLogin(boolean showTutorial) {
        SharedPreferences pref = fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0);
        pref.edit().putBoolean(AUTO_LOGIN, showTutorial).commit();
    }

    @Override
    public void setShowMap(boolean showMap) {
        SharedPreferences pref = fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0);
        pref.edit().putBoolean(SHOW_MAP, showMap).commit();
    }

    @Override
    public boolean showMap() {
        return fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0).getBoolean(SHOW_MAP, false);
    }

    @Override
    public boolean isFirstLaunch() {
        SharedPreferences pref = fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0);
        // True until saveFirstLaunchDone() writes false; only clear() brings it back.
        return pref.getBoolean(IS_FIRST_RUN, true);
    }

    @Override
    public void saveFirstLaunchDone() {
        SharedPreferences pref = fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0);
        pref.edit().putBoolean(IS_FIRST_RUN, false).commit();
    }

    @Override
    public boolean shouldBeAskedForInvitationCode() {
        SharedPreferences pref = fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0);
        return pref.getBoolean(PREF_SHOULD_BE_ASKED_FOR_INV_CODE, true);
    }

    @Override
    public void setShouldBeAskedForInvitationCode(boolean aShouldBeAsked) {
        SharedPreferences pref = fContext.getApplicationContext().getSharedPreferences(APP_PREFERENCE, 0);
        // commit() returns whether the write succeeded; that outcome and a read-back through the
        // getter are only logged, never returned to the caller.
        boolean outcome = pref.edit().putBoolean(PREF_SHOULD_BE_ASKED_FOR_INV_CODE, aShouldBeAsked).commit();
        L.D(this, "setShouldBeAskedForInvitationCode " + aShouldBeAsked + ", outcome " + outcome);

        L.D(this, "shouldBeAskedForInvitationCode() " + shouldBeAskedForInvitationCode());
    }

}
