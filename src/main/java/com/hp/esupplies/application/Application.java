/*
 * Boots the app when the process starts. onCreate initializes the service container first, because
 * every later step reaches services through getServices(). It then sets alarms, registers event
 * controllers (except under unit tests), handles a locale change and first launch, starts the
 * message listener, runs init, and starts background detection and tracking. A static flag,
 * flipped by activityResumed and activityPaused, records whether an activity is in the foreground.
 */
package com.hp.esupplies.application;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalmelia.util.APKUtils;
import com.dalmelia.util.AppBackgroundDetector;
import com.dalmelia.util.L;
import com.dalmelia.util.SimpleObserver;
import com.hp.esupplies.C;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.loi.LOINotifications;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.messagecenter.MessageController;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.shopping.PrefShopService;
import com.hp.esupplies.switcher.SwitcherCheckEventsController;
import com.hp.esupplies.switcher.SwitcherServiceAlarmHandler;
import com.hp.esupplies.usageTracking.AdXTracker;
import com.hp.esupplies.userprofile.UserProfileEventsController;
import com.hp.esupplies.util.ObjectPersister;
import com.hp.esupplies.wifidiscover.IAppPreferenceManager;

import java.util.List;
import java.util.Locale;

public class Application extends android.app.Application implements ServicesSource {

	private static final L		sLog					= new L("Application", 4);
	/**
	 * Plain static flag written by activityResumed and activityPaused; it reflects only the last
	 * call of either.
	 */
	private static boolean		sActivityVisible;
	public static ObjectPersister<Message> sMessagePersister;
	private static final String	EXTRA_LAST_LOCALE		= "last_locale";
	private static final String	EXTRA_LOCALE_CHANGED	= "locale_changed";

	public static boolean isActivityVisible() {
		return sActivityVisible;
	}

	public static void activityResumed() {
		sActivityVisible = true;
	}

	public static void activityPaused() {
		sActivityVisible = false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		sLog.i("onCreate() " + APKUtils.areWeRunningUnitTests());

		// Must come first: getServices() throws until init has run, and a second init throws.
		AppServices.init(this);
		setupAlarms();

		if (!APKUtils.areWeRunningUnitTests()) {
			registerLocalBroadcastReceivers();
		}

		// Runs before init(), so after a locale change resetForLocale runs first and init() then
		// loads resources again.
		checkForLocale();
		checkForFirstLaunch();
		new MessageController(this).initMessageListener();

		init();
		AppBackgroundDetector.i().register(this);

		
		AdXTracker.i().start(this);
	}
	
	@Override
	public Services getServices() {
		return AppServices.i();
	}

	private void checkForFirstLaunch() {
		// The rules engine's first download runs before the flag is saved, so it happens only
		// until a first launch has been recorded.
		if (getServices().getAppPreferencesManager().isFirstLaunch()) {
			getServices().getRulesEngine().firstDownload();
			getServices().getAppPreferencesManager().saveFirstLaunchDone();
		}
	}

	private void checkForLocale() {
		IAppPreferenceManager prefManager = getServices().getAppPreferencesManager();
		// A null stored version becomes the empty string so equals cannot throw; thisVersion stays
		// null if the package lookup fails.
		String prevVersion = prefManager.getLastVersion() != null ? prefManager.getLastVersion() : "";
		String thisVersion = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			thisVersion = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String thisLocale = Locale.getDefault().toString();
		String prevLocale = C.UIPrefs(this).getString(EXTRA_LAST_LOCALE, null);
		// When no locale is stored and the stored version differs, the locale is only recorded,
		// with no reset. In every other case, a locale that differs from the stored one triggers a
		// reset: for example, stored en_US and current fr_FR sets the changed flag and calls
		// resetForLocale.
		if (prevLocale == null && !prevVersion.equals(thisVersion)) {
			C.UIPrefs(this).edit().putString(EXTRA_LAST_LOCALE, thisLocale).commit();
		}
		else if (!thisLocale.equals(prevLocale)) {
			sLog.i("detected locale change!");
			C.UIPrefs(this).edit().putString(EXTRA_LAST_LOCALE, thisLocale).commit();
			C.UIPrefs(this).edit().putBoolean(EXTRA_LOCALE_CHANGED, true).commit();
			resetForLocale();
		}
	}

	public final void init() {
		getServices().getSureService().initAsync();
		// Called only to force the default shopping service to be created now.
		getServices().getShoppingService();
		LOINotifications.getInstance(this).activate();
		SettingsManager.defaultManager.loadResources(this);
		getServices().getUsageTracker().initializeTracking(this);
		sMessagePersister = new ObjectPersister<Message>(this, "message", Message.class);
		// subscribe() starts the asynchronous load of persisted messages and ignores its result.
		sMessagePersister.load().subscribe();
		L.setDefaultLogger("HPSureSupply", 2);
		sLog.i("init() is done.");
	}

	public final void resetForLocale() {
		sLog.i("resetForLocale()");
		getServices().getSureService().reset();
		getServices().getShoppingService().clearCart();
		// Replaces the global SettingsManager and reloads its resources, so later readers see
		// resources for the new locale.
		SettingsManager.defaultManager = new SettingsManager();
		SettingsManager.defaultManager.loadResources(this);
		getServices().getAppPreferencesManager().setShowMap(false);
		getServices().getRulesEngine().showMap();

		// Stores NO_PROGRAM at once; the rules engine's answer overwrites it later, and the empty
		// onError leaves the default in place.
		getServices().getLocalPreferenceManager().saveInAppExp(InAppExp.NO_PROGRAM);
		getServices().getRulesEngine().isExpressEnabled()
				.subscribe(new SimpleObserver<InAppExp>() {
					@Override
					public void onCompleted(InAppExp inAppExp) {
						L.E("inAppExp onNext() " + inAppExp);
						getServices().getLocalPreferenceManager().saveInAppExp(inAppExp);
					}

					@Override
					public void onError(Throwable e) {
					}
				});

		// Same pattern as above: EZ_BUY is stored as the default until the rules engine reports
		// the preferred service.
		getServices().getLocalPreferenceManager().savePrefShopService(PrefShopService.EZ_BUY);
		getServices().getRulesEngine().checkPreferredShoppingService()
				.subscribe(new SimpleObserver<PrefShopService>() {
					@Override
					public void onCompleted(PrefShopService service) {
						L.E("prefShopService onNext() " + service);
						getServices().getLocalPreferenceManager().savePrefShopService(service);
					}

					@Override
					public void onError(Throwable e) {
					}
				});

		// Clears data tied to the old locale: the stored user, preferred reseller, user profile,
		// tracking state and curated printers.
		getServices().getUserService().remove().subscribe();
		getServices().getLocalPreferenceManager().setPreferredReseller(null, null);
		getServices().getUserProfileService().clearUserProfile();
		getServices().getUsageTracker().handleLocaleChange();
		getServices().getCuratedPrinterList().reset().subscribe(new SimpleObserver<List<CuratedPrinter>>() {
			@Override
			public void onCompleted(List<CuratedPrinter> curatedPrinters) {
				L.I("Curated Printer list deleted");
			}

			@Override
			public void onError(Throwable e) {
				L.E("Error while deleting ", e);
			}
		});
	}

	private void setupAlarms() {
		// ensureAlarmIsSet cancels and then sets the alarm, so a repeated process start replaces
		// the alarm instead of adding another.
		new SwitcherServiceAlarmHandler(this).ensureAlarmIsSet();
		// Built with the user stored at startup and subscribed to the shared bus.
		new UserLoggedInOutController(this, getServices().getUserService().get()).subscribe(getServices().getBus());
	}

	private void registerLocalBroadcastReceivers() {
		new SwitcherCheckEventsController(getApplicationContext(), getServices().getBus(), getServices().getCuratedPrinterList()).subscribe();


		UserProfileEventsController fUserProfileEventsController = new UserProfileEventsController(getServices().getUserProfileService());
		fUserProfileEventsController.subscribe(getServices().getBus());
		// Also registers the controller as a local broadcast receiver; registerController throws
		// if it is called a second time on the same object.
		fUserProfileEventsController.registerController(this);
	}
}
