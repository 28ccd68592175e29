/*
 * Contract for persistent app flags: last version, auto-login, map display, first launch and the
 * invitation-code prompt, plus clearing all of them at once.
 */
package com.hp.esupplies.wifidiscover;

public interface IAppPreferenceManager {

    public void clear();

    public String getLastVersion();

    public void setLastVersion(String version);

    public void setAutoLogin(boolean autoLogin);

    public boolean isAutoLogin();

    public void setShowMap(boolean showMap);

    public boolean showMap();

    public void saveFirstLaunchDone();

    public boolean isFirstLaunch();

    public boolean shouldBeAskedForInvitationCode();

    public void setShouldBeAskedForInvitationCode(boolean shouldBeAsked);

}
