/*
 * Declares the app's persisted user settings as setter and getter pairs. They cover tutorial and
 * express-enrollment flags, usage-tracking consents, the preferred reseller, cartridge type,
 * loyalty key, in-app program and shop service, and notification visibility. Per-printer update
 * times and per-reward read flags are keyed by a caller-supplied string.
 */
package com.hp.esupplies;

import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.shopping.PrefShopService;

public interface ILocalPreferenceManager {

    public boolean shouldShowTutorial();

    public void setShouldShowExpressEnrollmentFlow(boolean shouldShowExpress);

    public boolean shouldShowExpressEnrollmentFlow();

    public void setShowTutorial(boolean showTutorial);

    /**
     * Tells whether a choice was ever stored, so a caller can tell a consent never given apart
     * from one stored as false.
     */
    public abstract boolean isAppUsageDataTrackingPreferenceSet();

    public abstract void setAppUsageDataTrackingPreference(boolean appUsageDataTracking);

    public abstract boolean getAppUsageDataTracking();

    public void setPreferredReseller(String aResellerId, String aResellerName);

    public String getPreferredResellerId();

    /**
     * The implementation here accepts only 0 or 1 and throws on any other value.
     */
    public void setCartridgePreferences(int cartridgeType);

    public int getCartridgePreferences();

    public String getPreferredReSellerName();

    public abstract void setCartRidgeShownPreference(boolean isCartridgeSeen);

    public abstract boolean getCartRidgeShownPreference();

    public abstract void setThirdPartyUsageDataTrackingPreference(boolean appUsageDataTracking);

    public abstract boolean getThirdPartyUsageDataTracking();

    public abstract String getLoyaltyApiAccessKey();

    public abstract void setLoyaltyApiAccessKey(String apiKey);

    public abstract void removeLoyaltyApiAccessKey();

    /**
     * Clears every stored setting at once, the loyalty key and consents included, so every getter
     * falls back to its default.
     */
    public abstract void removeAllPreference();

    InAppExp getInAppExp();

    void saveInAppExp(InAppExp aInAppExp);

    PrefShopService getPrefShopService();

    void savePrefShopService(PrefShopService aPrefShopService);

    void setNotificationVisibility(boolean isVisible);

    boolean isNotificationVisible();

    /**
     * Times are kept per printer id; a printer with no stored time reads back as 0.
     */
    void setSwitcherLastUpdateTime(String aPrinterId, long aTime);

    long getSwitcherLastUpdateTime(String aPrinterId);

    public void setRewardAlreadyRead(final String aRewardName, boolean aIsRead);

    public boolean isRewardAlreadyRead(final String aRewardName);

}
