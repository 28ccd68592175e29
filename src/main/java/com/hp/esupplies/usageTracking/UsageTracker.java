/*
 * Collects app usage events and forwards them, while tracking is enabled, to an
 * AppMeasurementEventLogger. initializeTracking reads the third-party usage preference and decides
 * whether a logger exists. Every log method checks that logger and does nothing while it is null,
 * so disabling tracking silences all of them at once. Methods that send extra data obtain
 * SparseArrayClass containers, fill them under the numbered prop and eVar keys declared at the
 * end, pass them to logEvent2 or logAction, and release them right afterwards. A referrer is kept
 * in a field so it reaches the logger whether it arrives before or after initialization, and a bus
 * subscription made in the constructor re-runs initialization.
 */
package com.hp.esupplies.usageTracking;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.dalmelia.util.APKUtils;
import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.hp.esupplies.CuratedCandidate;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.ExpressEnrollmentState;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.shopping.ShoppingOptions;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;

import java.util.LinkedHashMap;
import java.util.List;

/**
 *  This is the implementation of the Usage Tracker
 */
final public class UsageTracker implements IUsageTracker {

    /***
     * Tracker initialization
     *
     * @param aContext The current application context
     */
    public final void initializeTracking(Context aContext) {

        // The application context is stored rather than the caller's, so that later uses (the bus
        // callback, APKUtils, readableName) do not hold on to a short-lived activity.
        mContext = aContext.getApplicationContext();

        // Tracking is allowed when FORCE_TRACK is set or the third-party usage data preference is
        // on. The preference is read fresh on each call, so calling again after it changes
        // switches tracking on or off.
        boolean theAllowedFlag = FORCE_TRACK || AppServices.i().getLocalPreferenceManager().getThirdPartyUsageDataTracking();


        if (theAllowedFlag) {
            // An existing logger is kept, so repeated calls while tracking stays allowed neither
            // replace it nor lose its state.
            if (mLogger == null) {
                L.I("IUsageTracker - enable logging");
                mLogger = new AppMeasurementEventLogger(mContext);

                // A referrer that setReferrer stored before any logger existed is applied here, so
                // the order of setReferrer and initializeTracking does not matter.
                if (fReferrer != null) {
                    mLogger.setReferrer(fReferrer);
                }
            }
        }
        else {
            L.I("IUsageTracker - disable logging");
            // Dropping the logger turns every log method into a no-op, since each checks mLogger
            // first. Re-enabling later builds a fresh logger.
            mLogger = null;
        }
    }

    /**
     * Set an optional referrer, used for the AdX install referrer.
     *
     * @param aContext Ignored when null
     * @param aReferrer The referrer; ignored when null or empty
     */
    public final void setReferrer(Context aContext, String aReferrer) {
        L.I("ADX", "setReferrer()" + aReferrer);
        // The call is rejected when the context is null, even though the context is not used
        // further. A null or empty referrer leaves any earlier stored value in place.
        if (aContext == null || aReferrer == null || aReferrer.length() == 0) {
            return;
        }
        // Stored even while tracking is off, so initializeTracking can hand it to a logger created
        // later.
        fReferrer = aReferrer;
        if (mLogger != null) {
            mLogger.setReferrer(fReferrer);
        }
    }

    /**
     * Check if the tracker is enabled.
     */
    public final boolean isEnabled() {
        // Enabled simply means a logger currently exists, which follows the result of the last
        // initializeTracking call.
        return mLogger != null;
    }

    /**
     * Should be called when the locale has changed.
     */
    public final void handleLocaleChange() {
        if (mLogger != null) {
            mLogger.handleLocaleChange();
        }
    }

    /**
     * Marks the start of an activity to collect page times
     */
    public void logStartActivity(Context c) {
        if (mLogger != null) {
            mLogger.logStartActivity(c);
        }
    }

    /**
     * Marks the stop of an activity to collect page times
     */
    public void logStopActivity() {
        if (mLogger != null) {
            mLogger.logStopActivity();
        }
    }

    /**
     * Start tracking of the life time of the splashscreen
     */
    public void logSplashScreenStart() {
        // This is the only method that sends the app version and region, together with the
        // app-open event.
        if (mLogger != null) {
            APKUtils utils = new APKUtils(mContext);

            // The container carries eVars only. This page sends no props, so the props argument of
            // logEvent2 stays null.
            SparseArrayClass theInfo = SparseArrayClass.obtain();

            theInfo.put(EVAR_APPVERSION, utils.versionName());

            SettingsManager theManager = SettingsManager.defaultManager;
            // The region is the language and country joined with an underscore; for example,
            // language "en" and country "US" give "en_US".
            String locale = theManager.getLocaleLanguage() + "_" + theManager.getLocaleCountry();

            theInfo.put(EVAR_REGION, locale);

            // As the call sites in this class fill them, the arguments are page name, channel,
            // product string, event list, props and eVars.
            mLogger.logEvent2(
                    "splash screen | start",
                    "splash screen",
                    null,
                    EVENT_APP_OPEN,
                    null,
                    theInfo);

            // The container is released right after the call. Each obtain in this class is paired
            // with a release in the same method.
            theInfo.release();
        }
    }

    /**
     * Stop tracking of the life time of the splashescreen
     */
    public void logSplashScreenEnd() {
        if (mLogger != null) {
            SparseArrayClass theInfo = SparseArrayClass.obtain();

            // The login status is taken at the moment the splash screen ends, as reported by
            // AppMeasurementEventLogger.userLoggedInString.
            theInfo.put(EVAR_LOGIN_STATUS, AppMeasurementEventLogger.userLoggedInString());

            mLogger.logEvent2(
                    "splash screen | end",
                    "splash screen",
                    null,
                    null,
                    null,
                    theInfo);

            theInfo.release();
        }
    }

    /**
     * User sign in (Default page)
     */
    public void logSignInDefault() {
        if (mLogger != null) {
            // Express mode is detected by the presence of reseller data in ExpressEnrollmentState.
            // In that case both the page name and the channel switch, giving "express enrollment |
            // sign in | default" with channel "express enrollment".
            boolean express = ExpressEnrollmentState.i().resellerData() != null;
            mLogger.logEvent2(
                    (express ? "express enrollment | " : "")+"sign in | default",
                    (express ? "express enrollment" : "sign in"),
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User sign in page
     */
    public void logSignInSignIn() {
        if (mLogger != null) {
            // Uses the same express check as logSignInDefault and gives "express enrollment | sign
            // in | sign in" when reseller data exists.
            boolean express = ExpressEnrollmentState.i().resellerData() != null;
            mLogger.logEvent2(
                    (express ? "express enrollment | " : "")+"sign in | sign in",
                    (express ? "express enrollment" : "sign in"),
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User creates a new account
     */
    public void logCreateAccount() {
        if (mLogger != null) {
            // Uses the same express check, so an express user produces "express enrollment |
            // create account | default" under the express enrollment channel.
            boolean express = ExpressEnrollmentState.i().resellerData() != null;
            mLogger.logEvent2(
                    (express ? "express enrollment | " : "")+"create account | default",
                    (express ? "express enrollment" : "create account"),
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User selects the tour or tours the application
     */
    public void logTour(String page, boolean isExpress, boolean isFromSettings) {
        if (mLogger != null) {
            // For isExpress true and page "intro", the page name is "express tour | intro". The
            // channel becomes "settings" whenever the tour was opened from settings, regardless of
            // express mode.
            String chan = isExpress ? "express tour" : "tour";

            mLogger.logEvent2(
                    chan+" | "+page,
                    isFromSettings ? "settings" : chan,
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Add printer - wi-fi step 1
     */
    public void logAddPrinterWifi() {
        if (mLogger != null) {
            // Sends a fixed page name and channel with no products, events, props or eVars. The
            // plain add printer, my printers, settings and verify cartridge page methods below
            // follow this same shape.
            mLogger.logEvent2(
                    "add printer | wi-fi | default",
                    "add printer",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Add printer - wi-fi ( no internet connection )
     */
    public void logAddPrinterWifiNoInternet() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "add printer | wi-fi | no internet",
                    "add printer",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Add printer - wi-fi - more than one printer choice
     */
    public void logAddPrinterDisambiguation() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "add printer | wi-fi | disambiguator",
                    "add printer",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Add printer - catalog
     */
    public void logAddPrinterCatalog() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "add printer | catalog | default",
                    "add printer",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /***
     * Add printer - catalog - search results
     * @param  terms The search terms
     * @param  n_results The number of resulst that were returned by the catalog
     */
    public void logAddPrinterCatalogShowingResults(String terms, int n_results) {
        if (mLogger != null) {

            // Props and eVars travel in separate containers, and both are released at the end.
            SparseArrayClass evars = SparseArrayClass.obtain();
            SparseArrayClass props = SparseArrayClass.obtain();

            // The search terms are sent both as an eVar and as a prop. The result count goes only
            // into the props and the search type only into the eVars.
            evars.put(EVAR_SEARCH_TYPE, "printer");
            evars.put(EVAR_INTERNAL_SEARCH_TERMS, terms);
            props.put(PROP_INTERNAL_SEARCH_TERMS, terms);
            // The count is sent as text; for example, 12 results become "12".
            props.put(PROP_SEARCH_RESULTS, Integer.toString(n_results));
            // Both the internal-search event and the successful-search event are sent, joined by a
            // comma.
            mLogger.logEvent2(
                    "add printer | catalog | showing results",
                    "add printer",
                    null,
                    EVENT_INTERNAL_SEARCHES+","+EVENT_SUCCESS_SEARCHES,
                    props,
                    evars);
            evars.release();
            props.release();
        }
    }

    /***
     * Add printer - catalog - no search results
     * @param  terms The search terms
     */
    public void logAddPrinterCatalogNoResults(String terms) {
        if (mLogger != null) {

            SparseArrayClass evars = SparseArrayClass.obtain();
            SparseArrayClass props = SparseArrayClass.obtain();

            evars.put(EVAR_SEARCH_TYPE, "printer");
            evars.put(EVAR_INTERNAL_SEARCH_TERMS, terms);
            props.put(PROP_INTERNAL_SEARCH_TERMS, terms);
            // For this page the result count is always sent as "0".
            props.put(PROP_SEARCH_RESULTS, Integer.toString(0));
            mLogger.logEvent2(
                    "add printer | catalog | no results",
                    "add printer",
                    null,
                    EVENT_INTERNAL_SEARCHES+","+EVENT_UNSUCC_SEARCHES,
                    props,
                    evars);

            evars.release();
            props.release();
        }
    }

    /**
     * Add printer - QR code
     */
    public void logAddPrinterQR() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "add printer | qr | default",
                    "add printer",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User returns to My Printers
     */
    public void logMyPrinterWifi() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "my printers | printer from wi-fi",
                    "my printers",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User returns to My Printers
     */
    public void logMyPrinterCatalog() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "my printers | printer from catalog",
                    "my printers",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User navigates to a printer settings page
     */
    public void logPrinterSettingsWifi() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "my printers | printer settings | printer from wi-fi",
                    "my printers",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User navigates to a printer settings page
     */
    public void logPrinterSettingsCatalog() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "my printers | printer settings | printer from catalog",
                    "my printers",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User selects change name on the printer settings page
     */
    public void logPrinterSettingsChangeName() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "my printers | printer settings | change printer name",
                    "my printers",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User selects remove on the printer settings page
     */
    public void logPrinterSettingsRemove() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "my printers | printer settings | remove printer",
                    "my printers",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User is presented with the type of cartridge modal window
     *
     * @param channel The channel the window is shown in
     */
    public void logTypeOfCartridge(String channel) {
        if (mLogger != null) {
            mLogger.logEvent2(
                    channel+" | type of cartridge modal window | default",
                    channel,
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Message center received messages are viewed
     */
    public void logMessageCenter() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "message center | default | received messages",
                    "message center",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Log an event when the camera popup is rendered to accept or decline
     * the camera.
     */
    public void logVerifyCatridgeAcceptDecline() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "verify cartridge | accept-decline message",
                    "verify cartridge",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * log an event when image capture screen is shown
     */
    public void logVerifyCartridgeImageCapture() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "verify cartridge | camera image capture | default",
                    "verify cartridge",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * log an event when the enter code manually screen is shown.
     */
    public void logVerifyCartridgeEnterCode() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "verify cartridge | enter code manually | default",
                    "verify cartridge",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Verify cartridge results shown in the browser frame.
     */
    public void logVerifyCartridgeResults() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "verify cartridge | browser frame | results",
                    "verify cartridge",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Search for cartridges page.
     */
    public void logSearchForCartridges() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "search for cartridges | default",
                    "search for cartridges",
                    null,
                    null,
                    null,
                    null);
        }
    }

     /**
     * Log an unsuccessful search for an incorrect cartridge number.
     *
     * @param cartridgCode The cartridge code they searched for
     */
    public void logSearchForCartridgesIncorrect(String cartridgCode) {
        if (mLogger != null) {

            SparseArrayClass theInfo = SparseArrayClass.obtain();

            theInfo.put(EVAR_INTERNAL_SEARCH_TERMS, cartridgCode);
            theInfo.put(EVAR_SEARCH_TYPE, "cartridge");

            // An incorrect number sends the search and unsuccessful-search events, with the terms
            // and search type as eVars and no props.
            mLogger.logEvent2(
                    "search for cartridges | incorrect cartridge number",
                    "search for cartridges",
                    null,
                    EVENT_INTERNAL_SEARCHES+", "+EVENT_UNSUCC_SEARCHES,
                    null,
                    theInfo);

            theInfo.release();
        }
    }

     /**
     * This is a succesful search, so we log the cartridge code and
     * send a successful event.
     *
     * @param cartridgCode The cartridge code they searched for
     */
    public void logSearchForCartridgesSelect(String cartridgCode) {
        if (mLogger != null) {

            SparseArrayClass theInfo = SparseArrayClass.obtain();

            theInfo.put(EVAR_INTERNAL_SEARCH_TERMS, cartridgCode);
            theInfo.put(EVAR_SEARCH_TYPE, "cartridge");

            // Mirrors logSearchForCartridgesIncorrect except for the page name and the
            // successful-search event.
            mLogger.logEvent2(
                    "search for cartridges | select cartridge | default",
                    "search for cartridges",
                    null,
                    EVENT_INTERNAL_SEARCHES+", "+EVENT_SUCCESS_SEARCHES,
                    null,
                    theInfo);

            theInfo.release();
        }
    }

    /**
     *  Settings page
     */
    public void logSettings() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "settings | default",
                    "settings",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     *  Update information from settings
     */
    public void logSettingsUpdateInformations() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "settings | update information | default",
                    "settings",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     *  Change password setting
     */
    public void logSettingsChangePassword() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "settings | change password | default",
                    "settings",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     *  Update Preferred reseller
     */
    public void logSettingsPreferredReseller() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "settings | preferred reseller",
                    "settings",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     *  Confirm logout
     */
    public void logSettingsLogoutConfirmation() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "settings | logout confirmation",
                    "settings",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Data acquisition notice
     */
    public void logDataCollection() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "data collection | default",
                    "data collection",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Forgot password
     */
    public void logForgotPassword() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "forgot password | default",
                    "forgot password",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * User logging showing the cart contents
     */
    public void logShoppingCartDefault(ShoppingOptions mShoppingOptions, boolean isExpressUser) {
        if (mLogger != null) {

            String s = isExpressUser ? "express shopping cart" : "shopping cart";

            // The selected part numbers become the product string. It goes in the product slot
            // together with the cart-open and cart-view events.
            String productString = buildProductString(mShoppingOptions);
            mLogger.logEvent2(
                    s+" | default",
                    s,
                    productString,
                    EVENT_SC_OPEN+", "+EVENT_SC_VIEW,
                    null,
                    null);
        }
    }

    /**
     * Builds the product string by prefixing each selected part number with a semicolon and
     * separating entries with commas. Two options with part numbers A1 and B2 give ";A1,;B2", and
     * zero options give an empty string. The ShoppingOptions must not be null, and a null selected
     * option would fail on getPartNumber.
     */
    private String buildProductString(ShoppingOptions so) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < so.getCount(); i++) {

            HPShoppingInfo hpis = so.getSelectedShoppingOptionFor(i);

            // The comma goes before every entry except the first, so no trailing separator is
            // produced.
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(";"+ hpis.getPartNumber());
        }

        return sb.toString();
    }

    /**
     * User tapped On Supply List from the shopping cart
     */
    public void logShoppingSupplyList(boolean isExpressUser) {
        if (mLogger != null) {
            // Express users get the express shopping cart page and channel, the same choice
            // logShoppingCartDefault makes.
            String s = isExpressUser ? "express shopping cart" : "shopping cart";

            mLogger.logEvent2(
                    s+" | supply list",
                    s,
                    null,
                    null,
                    null,
                    null);
        }
    }

    /***
     * User is presented with the express enrollment question page.
     */
    public void logExpressQuestionPage() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "express enrollment | question page | default",
                    "express enrollment",
                    null,
                    null,
                    null,
                    null);
        }

    }

    /***
     * This log event is sent when the user is presented with the
     * invitation page.
     */
    public void logExpressInvitationPage() {
        if (mLogger != null) {
            mLogger.logEvent2(
                    "express enrollment | invitation code | default",
                    "express enrollment",
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * This event is sent when the Express Enrollment process completes,
     * with the last enrollment code (or an empty one).
     */
    public void logExpressEnrollmentComplete() {
        if (mLogger != null) {

            SparseArrayClass theInfo = SparseArrayClass.obtain();

            // The last code may be null. It is replaced by an empty string so the enrollment-code
            // eVar is always set.
            String code = ExpressEnrollmentState.i().lastCode();

            if (code == null) {
                code = "";
            }

            theInfo.put(EVAR_ENROLLMENT_CODE, code);

            mLogger.logEvent2(
                    "express enrollment | enrollment complete page | sufficient account",
                    "express enrollment",
                    null,
                    EVENT_ENROLLMENT_CODE_SUBMIT,
                    null,
                    theInfo);

            theInfo.release();
        }
    }

    /**
     * This logs a successful login.
     */
    public void logSuccessfulLogin() {
        if (mLogger != null) {

            SparseArrayClass evars = SparseArrayClass.obtain();
            SparseArrayClass props = SparseArrayClass.obtain();

            evars.put(EVAR_LOGIN_STATUS, AppMeasurementEventLogger.userLoggedInString());

            // The profile id is added only when the user service returns a user. The login status
            // is sent both as an eVar and as a prop.
            User u = AppServices.i().getUserService().get();

            if (u != null) {
                evars.put(EVAR_PASSPORT_ID, u.getProfileId());
            }

            props.put(PROP_LOGIN_STATUS, AppMeasurementEventLogger.userLoggedInString());

            // Logins go through logAction, which takes an action name where logEvent2 takes a page
            // name and channel, followed by product string, events, props and eVars as filled
            // here.
            mLogger.logAction("login successful", null, EVENT_LOGINS, props, evars);

            props.release();
            evars.release();
        }

    }

    /***
     * This logs receipt of a notification.
     * @param notification The id of the notification received
     */
    public void logNotification(String notification) {
        if (mLogger != null) {

            SparseArrayClass evars = SparseArrayClass.obtain();

            evars.put(EVAR_NOTIFICATION_ID, notification);
            // The notification id is the only eVar sent with the notification event.
            mLogger.logAction("notification received", null, EVENT_NOTIFICATION, null, evars);

            evars.release();
        }
    }

    /**
     * This logs success of at least one printer discovered.
     */
    public void logAtLeastOnePrinter() {
        if (mLogger != null) {
            mLogger.logAction("printer discovered", null, EVENT_PRINTER_DISCOVERED, null, null);
        }
    }

    /**
     * This logs that an account was created.
     */
    public void logClickCreateAccount() {
        // Sends the same data as logSuccessfulLogin, including the logins event, under the
        // account-created action name.
        if (mLogger != null) {

            SparseArrayClass evars = SparseArrayClass.obtain();

            evars.put(EVAR_LOGIN_STATUS, AppMeasurementEventLogger.userLoggedInString());

            User u = AppServices.i().getUserService().get();

            if (u != null) {
                evars.put(EVAR_PASSPORT_ID, u.getProfileId());
            }

            SparseArrayClass props = SparseArrayClass.obtain();
            props.put(PROP_LOGIN_STATUS, AppMeasurementEventLogger.userLoggedInString());

            mLogger.logAction("account created", null, EVENT_LOGINS, props, evars);

            evars.release();
            props.release();
        }
    }

    /**
     * Maps a discovery method to the page it came from: "qrcode", "catalog" and "wifi" map to
     * their add printer pages. Anything else yields "?", including null, because equals is called
     * on the literal.
     */
    private String getPageNameFromDiscoveryMethod(String discovery_method) {
        return "qrcode".equals(discovery_method)? "add printer | qr | default" :
                "catalog".equals(discovery_method) ? "add printer | catalog | default" :
                        "wifi".equals(discovery_method) ? "add printer | wi-fi | default":
                                "?";
    }

    public void logClickAddPrinter(CuratedCandidate cc, String discovery_method) {
        if (mLogger != null) {

            String sno = null;

            // Only network printers supply a serial number. For other candidates the serial eVar
            // is left out rather than sent as null.
            if (cc instanceof INetworkPrinter) {
                sno = ((INetworkPrinter)cc).getSerialNumber();
            }

            SparseArrayClass evars = SparseArrayClass.obtain();
            if (sno != null) {
                evars.put(EVAR_PRINTER_SNO, sno);
            }
            // cc must not be null, because its readable name is always read.
            evars.put((EVAR_PRINTER_NAME), cc.readableName(mContext));
            // The action page is derived from the discovery method; for example, "wifi" gives "add
            // printer | wi-fi | default" before colonize is applied. The raw method is also sent
            // as its own eVar.
            evars.put(EVAR_ACTIONPAGE, AppMeasurementEventLogger.colonize(getPageNameFromDiscoveryMethod(discovery_method)));
            evars.put(EVAR_PRINTER_DISCOVERY_METHOD, discovery_method);
            mLogger.logAction("printer added", null, EVENT_PRINTER_ADD, null, evars);

            evars.release();
        }
    }

    /**
     * Sends the same data as logClickAddPrinter, under the shop now action and event.
     */
    public void logClickShopNow(CuratedCandidate cc, String discovery_method) {
        if (mLogger != null) {

            String sno = null;

            if (cc instanceof INetworkPrinter) {
                sno = ((INetworkPrinter)cc).getSerialNumber();
            }
            SparseArrayClass evars = SparseArrayClass.obtain();
            if (sno != null) {
                evars.put(EVAR_PRINTER_SNO, sno);
            }
            evars.put((EVAR_PRINTER_NAME), cc.readableName(mContext));
            evars.put(EVAR_ACTIONPAGE, AppMeasurementEventLogger.colonize(getPageNameFromDiscoveryMethod(discovery_method)));
            evars.put(EVAR_PRINTER_DISCOVERY_METHOD, discovery_method);
            mLogger.logAction("shop now", null, EVENT_SHOP_NOW, null, evars);

            evars.release();
        }
    }

    public void logClickYesRemovePrinter(CuratedPrinter cp) {
        if (mLogger != null) {

            String sno = null;

            // The serial number is read only when the printer is network backed, so
            // getNetworkPrinter is not called for other printers.
            if (cp.isNetworkBacked()) {
                sno = cp.getNetworkPrinter().getSerialNumber();
            }
            SparseArrayClass evars = SparseArrayClass.obtain();
            if (sno != null) {
                evars.put(EVAR_PRINTER_SNO, sno);
            }
            evars.put(EVAR_PRINTER_NAME, cp.displayName());
            // The action page is fixed here rather than derived from a discovery method.
            evars.put(EVAR_ACTIONPAGE, AppMeasurementEventLogger.colonize("my printers | printer settings | remove printer"));
            mLogger.logAction("printer removed", null, EVENT_PRINTER_REMOVE, null, evars);

            evars.release();
        }
    }

    /**
     * Builds the transfer product string from the cart. Each entry is
     * ";key;;;event31=quantity|event30=quantity*price", followed by ";evar9=serial" when the
     * serial at the same position is non-empty. For a cart holding "X" with quantity 2 and price
     * 10.5, and snos ["SN1"], the result is ";X;;;event31=2|event30=21.0;evar9=SN1". snos needs at
     * least as many entries as the cart, and each pair needs both values non-null.
     */
    private static String buildProductsString(List<String> snos, LinkedHashMap<String, Pair<Integer, Float>> cart) {

        StringBuilder sb = new StringBuilder(40);
        int i = 0;

        // A LinkedHashMap iterates in insertion order, which keeps the index i aligned with the
        // snos list.
        for(String key : cart.keySet()) {

            if (sb.length() > 0) {
                sb.append(',');
            }

            sb.append(";"+key+";;;");

            Pair<Integer, Float> the_pair = cart.get(key);

            sb.append("event31="+the_pair.first.intValue());
            sb.append('|');

            // Revenue is computed in float, so it carries float rounding and prints with a decimal
            // point, as in 21.0.
            float floatValue = the_pair.first.floatValue();
            sb.append("event30="+(the_pair.second.floatValue() * floatValue));

            // Null or empty serials are skipped. The index still advances, so later entries stay
            // aligned.
            if (!TextUtils.isEmpty(snos.get(i))) {
                sb.append(";evar9="+ snos.get(i));
            }

            i++;
        }

        return sb.toString();

    }

    /**
     * snos is matched to cart entries by position, so it must hold one serial (or an empty value)
     * per cart entry, in the cart's insertion order.
     */
    public void logTransfer(String resellerId, List<String> snos, LinkedHashMap<String, Pair<Integer, Float>> cart) {
        if (mLogger != null) {

            SparseArrayClass evars = SparseArrayClass.obtain();
            evars.put(EVAR_TRANSFER_RESELLER_ID, resellerId);

            String products = buildProductsString(snos, cart);
            // The three event constants are joined with commas into "event11,event30,event31". The
            // reseller id is the only eVar.
            mLogger.logAction("transfer", products, EVENT_TRANSFERS+','+EVENT_TRANSFER_REVENUE+','+EVENT_TRANSFER_UNITS, null, evars);

            evars.release();
        }
    }

    /**
     * The message id is the only eVar. logMessageCenterDelivered and logMessageCTAClicked follow
     * the same shape with their own action name and event.
     */
    public void logClickMessageCenterOpened(String messageId) {
        if (mLogger != null) {

            SparseArrayClass evars = SparseArrayClass.obtain();
            evars.put(EVAR_MESSAGE_ID, messageId);

            mLogger.logAction("message opened", null, EVENT_MESSAGE_OPENED, null, evars);

            evars.release();
        }
    }

    public void logMessageCenterDelivered(String messageId) {
        if (mLogger != null) {

            SparseArrayClass evars = SparseArrayClass.obtain();
            evars.put(EVAR_MESSAGE_ID, messageId);

            mLogger.logAction("message delivered", null, EVENT_MESSAGE_DELIVERED, null, evars);

            evars.release();
        }
    }

    public void logMessageCTAClicked(String messageId) {
        if (mLogger != null) {

            SparseArrayClass evars = SparseArrayClass.obtain();
            evars.put(EVAR_MESSAGE_ID, messageId);

            mLogger.logAction("message cta clicked", null, EVENT_MESSAGE_CTA_CLICKED, null, evars);

            evars.release();
        }
    }

    public void logPreferredResellerUpdated(String newId) {
        if (mLogger != null) {

            SparseArrayClass evars = SparseArrayClass.obtain();
            evars.put(EVAR_PREFERRED_RESELLER_ID, newId);

            // The new reseller id is sent under the app preferences event.
            mLogger.logAction("preferred reseller updated", null, EVENT_APP_PREFERENCES, null, evars);

            evars.release();
        }
    }

 /*****************************************************************
  * Internals
  ****************************************************************/
    /**
     * Constructor. Re-initializes tracking when bus event 163 is posted.
     */
    public UsageTracker() {
        // Subscribes to bus message 163 when the tracker is constructed. Each delivery re-runs
        // initializeTracking with the stored context, so a changed tracking preference takes
        // effect.
        Bus.i().subscribe(new Invokable() {

            @Override
            public void invoke(int what, Object obj) {
                L.E("IUsageTracker - INOKED" + mContext);

                // mContext stays null until initializeTracking first runs, so deliveries before
                // the first initialization are ignored.
                if (mContext != null) {
                    initializeTracking(mContext);
                }
            }
        }, 163);
    }

    /**
     * Kept apart from the logger, so a referrer set while tracking is off or not yet initialized
     * is applied when a logger is created.
     */
    private String fReferrer;
    /**
     * Null means tracking is disabled. This is the one switch every log method checks.
     */
    private AppMeasurementEventLogger mLogger=null;
    /**
     * The application context set by initializeTracking. Being non-null also tells the bus
     * callback that initialization has happened.
     */
    private Context mContext;

    /***
     * Is the session started.
     */
    private boolean mIsSessionStarted=false;

    /*****************************************************************
     * Constants
     ***************************************************************/

    /** Set to TRUE to always track, false to track when Settings are set to allow it */
    private static final boolean FORCE_TRACK = false;

    /**
     * Numeric keys for the prop and eVar containers. A prop and an eVar can share a number, as 1
     * and 3 do, because they go into separate containers.
     */
    private static final int EVAR_REGION = 1;
    private static final int PROP_INTERNAL_SEARCH_TERMS=1;
    private static final int PROP_LOGIN_STATUS = 3;
    private static final int EVAR_NOTIFICATION_ID = 3;
    private static final int PROP_SEARCH_RESULTS=5;
    private static final int EVAR_PRINTER_SNO = 9;
    private static final int EVAR_PASSPORT_ID = 10;
    private static final int EVAR_ACTIONPAGE = 23;
    private static final int EVAR_PREFERRED_RESELLER_ID = 31;
    private static final int EVAR_PRINTER_NAME = 32;
    private static final int EVAR_SEARCH_TYPE = 33;
    private static final int EVAR_MESSAGE_ID = 14;
    private static final int EVAR_TRANSFER_RESELLER_ID = 40;
    private static final int EVAR_ENROLLMENT_CODE = 41;
    private static final int EVAR_INTERNAL_SEARCH_TERMS=44;
    private static final int EVAR_LOGIN_STATUS = 45;
    private static final int EVAR_PRINTER_DISCOVERY_METHOD = 43;
    private static final int EVAR_APPVERSION = 21;
    /**
     * When a call sends several of these event ids, they are joined with commas.
     */
    private static final String EVENT_SHOP_NOW = "event1";
    private static final String EVENT_APP_OPEN = "event7";
    private static final String BUNDLE_KEY_TRACKING_URL = "IUsageTracker.TrackingURL";
    private static final String EVENT_APP_PREFERENCES = "event13";
    private static final String EVENT_NOTIFICATION = "event16";
    private static final String EVENT_INTERNAL_SEARCHES = "event17";
    private static final String EVENT_UNSUCC_SEARCHES = "event19";
    private static final String EVENT_SUCCESS_SEARCHES = "event20";
    private static final String EVENT_LOGINS = "event10";
    private static final String EVENT_PRINTER_REMOVE = "event6";
    private static final String EVENT_PRINTER_DISCOVERED = "event24";
    private static final String EVENT_PRINTER_ADD = "event5";
    private static final String EVENT_SC_OPEN = "scOpen";
    private static final String EVENT_SC_VIEW = "scView";
    private static final String EVENT_TRANSFERS = "event11";
    private static final String EVENT_TRANSFER_REVENUE = "event30";
    private static final String EVENT_TRANSFER_UNITS = "event31";
    private static final String EVENT_MESSAGE_DELIVERED = "event33";
    private static final String EVENT_MESSAGE_OPENED = "event34";
    private static final String EVENT_MESSAGE_CTA_CLICKED = "event35";
    private static final String EVENT_ENROLLMENT_CODE_SUBMIT = "event32";
}
