package com.hp.esupplies.usageTracking;

import android.content.Context;
import android.util.Pair;

import com.hp.esupplies.CuratedCandidate;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.shopping.ShoppingOptions;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Usage-tracking operations the app calls. Each method records one user action or screen.
 */
public interface IUsageTracker
{
	/**
	 * Page-name values that identify how a printer was selected.
	 */
	public static final String PAGENAME_PRINTERS_CATALOG_SELECT = "catalog";
	public static final String PAGENAME_PRINTERS_WIFI_SELECT = "wifi";

	/**
	 * Notifies the usage tracker object that it has been set up and can finish setup.
	 * @param aContext The context where the services are to be started - may be an Activity.
	 */
	public void initializeTracking(Context aContext);
	/**
	 * Notifies the usage tracker object that the activity has stopped.
	 */
	public void logStopActivity();
	/**
	 * Reports if this tracker is enabled
	 * @return True if the tracker is enabled.
	 */
	public boolean isEnabled();
	/**
	 * Logs that the notifications list is displayed to the user
	 * @param aNotification The notification type
	 */
	public void logNotification(final String aNotification);
	
	/**
	 * The LinkedHashMap keeps its keys in insertion order, so implementations see the products in
	 * the order the caller added them.
	 */
	public void logTransfer(final String aTransferName, final List<String> aPartNumber, final LinkedHashMap<String, Pair<Integer, Float>> aProductDetails);
	
	public void logDataCollection();
	
	
	public void logMessageCTAClicked(final String aMessageCSDID);
	

	public void logAtLeastOnePrinter();

	public void logClickShopNow(final CuratedCandidate aCuratedCandidate, final String aRetailChannel);

	public void logClickAddPrinter(final CuratedCandidate aCuratedCandidate, final String aRetailChannel);

	public void logClickYesRemovePrinter(final CuratedPrinter aCuratedPrinter);

	public void logSplashScreenStart();

	public void logSplashScreenEnd();

	public void logSignInDefault();

	public void logSignInSignIn();

	public void logClickCreateAccount();

	public void logCreateAccount();

	public void logSuccessfulLogin();

	public void logForgotPassword();

	/**
	 * Two flags are passed: whether the tour was cancelled, and whether it started from the
	 * default setting.
	 */
	public void logTour(final String aTourName, final boolean aCancelled, final boolean aIsFromDefaultSettingVariable);

	public void logExpressInvitationPage();

	public void logExpressQuestionPage();

	public void logExpressEnrollmentComplete();

	public void logAddPrinterWifi();
	
	public void logAddPrinterWifiNoInternet();
	
	
	
	public void logAddPrinterDisambiguation();
	
	public void logAddPrinterQR();
	
	public void logAddPrinterCatalog();
	
	/**
	 * The query is reported together with its hit count. Searches that find nothing go to
	 * logAddPrinterCatalogNoResults.
	 */
	public void logAddPrinterCatalogShowingResults(final String aQuery, final int aResultsCount);

	public void logAddPrinterCatalogNoResults(final String aQuery);

	public void logPrinterSettingsChangeName();
	
	public void logPrinterSettingsWifi();

	public void logPrinterSettingsCatalog();
	
	public void logPrinterSettingsRemove();
	
	public void logTypeOfCartridge(final String aPartNumber);

	public void logVerifyCartridgeEnterCode();
	
	public void logVerifyCartridgeResults();
	
	public void logVerifyCatridgeAcceptDecline();
	
	public void logVerifyCartridgeImageCapture();
	
	public void logSearchForCartridges();
	
	public void logSearchForCartridgesSelect(final String aPartNumber);
	
	public void logSearchForCartridgesIncorrect(final String aPartNumber);
	
	public void logClickMessageCenterOpened(final String aMessageCSDID);

	/**
	 * Unlike logStartActivity, this takes a context along with the referrer value.
	 */
	public void setReferrer(Context aContext, String aReferrer);
	
	/**
	 * Logs when shopping settings are shown.
	 */
	public void logShoppingSupplyList(final boolean  anAccountsPresent);
	
    public void logShoppingCartDefault(final ShoppingOptions ro, final boolean anAccountSelected);
    
    public void logPreferredResellerUpdated(String rn);
	
	/**
	 * Notifies the usage tracker object that an activity has started.
	 */
	public void logStartActivity(final Context c);
	
	public void logMyPrinterCatalog();
	
	public void logMyPrinterWifi();

	public void logMessageCenterDelivered(final String aMessageCSDID);

	public void logMessageCenter();
	
	public void logSettings();
	
	public void logSettingsPreferredReseller();
	
	public void logSettingsChangePassword();
	
	public void logSettingsUpdateInformations();
	
	public void logSettingsLogoutConfirmation();
	
	/**
	 * Notifies the usage tracker to update its current locale
	 */
	public void handleLocaleChange();
}
