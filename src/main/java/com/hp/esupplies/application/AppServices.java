/*
 * Holds one process-wide container of app services: init creates it once, and i() returns it to
 * every caller. Each getter builds its service on the first call and caches it, locking on a class
 * object for that service type so that concurrent first calls build only one instance. Some
 * builders call other getters, for example user profile needs the curated printer list and several
 * take the shared event bus, so creation order follows first use. The loyalty engine is built at
 * init time instead and is given the container itself.
 */
package com.hp.esupplies.application;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hp.esupplies.CuratedPrinterList;
import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.ILocalPreferenceManager;
import com.hp.esupplies.LocalPreferenceManager;
import com.hp.esupplies.authenticator.HPPassportServerAuthenticate;
import com.hp.esupplies.authenticator.IUserService;
import com.hp.esupplies.authenticator.ServerAuthenticate;
import com.hp.esupplies.authenticator.UserService;
import com.hp.esupplies.config.IMarcomService;
import com.hp.esupplies.config.MarcomService;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.loyaltyengine.ILoyaltyEngine;
import com.hp.esupplies.loyaltyengine.LoyaltyEngine;
import com.hp.esupplies.printers.ISureService;
import com.hp.esupplies.reseller.ResellerService;
import com.hp.esupplies.rulesengine.IRulesEngine;
import com.hp.esupplies.rulesengine.RulesEngine;
import com.hp.esupplies.shopping.IShoppingService;
import com.hp.esupplies.shopping.ShoppingService;
import com.hp.esupplies.usageTracking.IUsageTracker;
import com.hp.esupplies.usageTracking.UsageTracker;
import com.hp.esupplies.userprofile.UserProfileService;
import com.hp.esupplies.util.bus.EventBus;
import com.hp.esupplies.wifidiscover.AppPreferenceManager;
import com.hp.esupplies.wifidiscover.IAppPreferenceManager;

/**
 * @class AppServices
 * 
 *        Provides generic services and utilities to the application classes.
 */
public class AppServices implements Services {
	/**
	 * volatile so that i() can read the published instance without taking the lock.
	 */
	private static volatile AppServices sfDefaultInstance;
	private final Context fContext;
	/**
	 * The bus is given a main-looper handler, so it is bound to the UI thread.
	 */
	private final EventBus fBus = new EventBus(new Handler(Looper.getMainLooper()));
	private volatile UserProfileService fUserProfileService;
	private IUserService fUserService;

	private ICuratedPrinterList fCuratedPrinterList;
	private ISureService fSureService;
	private IMarcomService fMarcomService;
	private INavigationController fNavigationController;
	private IRulesEngine fRulesEngine;
	private ILoyaltyEngine fLoyaltyEngine;
	/**
	 * Default shopping service
	 */
	private IShoppingService fShoppingService;

	/**
	 * Shopping service for SelNo shopping
	 */
	private IShoppingService fShoppingServiceForSelNo;
	private ServerAuthenticate fServerAuthenticate;
	private ILocalPreferenceManager fLocalPreferenceManager;
	private IAppPreferenceManager fAppPreferenceManager;
	private volatile ResellerService resellerService;
	private IUsageTracker fUsageTracker;

	private AppServices(Context aContext) {
		fContext = aContext;
	}

	/**
	 * Create and initialize a service container for the provided context.
	 * 
	 * @param aContext context
	 */
	public static void init(Context aContext) {
		// Checking and assigning under the class lock makes a second init throw instead of
		// replacing the container, so init may be called only once per process.
		synchronized (AppServices.class) {
			if (sfDefaultInstance != null) {
				throw new RuntimeException("AppServices is already initialized!");
			}
			sfDefaultInstance = new AppServices(aContext);
			// The loyalty engine is created inside the lock, after the instance is assigned, so it
			// receives a fully reachable container.
			sfDefaultInstance.fLoyaltyEngine = new LoyaltyEngine(sfDefaultInstance);
		}
	}

	/**
	 * Gets the service container instance.
	 * 
	 * @return the default service container instance
	 */
	public static Services i() {
		// Calling i() before init throws, so any code that runs before Application.onCreate cannot
		// use services.
		if (sfDefaultInstance == null) {
			throw new RuntimeException("AppServices is NOT initialized!");
		}

		return sfDefaultInstance;
	}

	@Override
	public EventBus getBus()
	{
		return fBus;
	}

	@Override
	public UserProfileService getUserProfileService() {
		synchronized (UserProfileService.class) {
			if (fUserProfileService == null) {
				// The locale is read from SettingsManager.defaultManager only when the service is
				// created. Creating it also calls getCuratedPrinterList, which takes that getter's
				// own lock while this one is held.
				fUserProfileService = new UserProfileService(fContext, SettingsManager.defaultManager.getUserLocale2(), getCuratedPrinterList());
			}
			return fUserProfileService;
		}
	}

	/**
	 * Get IUsageTracker service instance
	 *
	 * @return IUsageTracker service instance
	 */
	@Override
	public IUsageTracker getUsageTracker()
	{
		synchronized (IUsageTracker.class)
		{
			if(fUsageTracker==null)
			{
				fUsageTracker=new UsageTracker();
			}
			return fUsageTracker;
		}
	}

	@Override
	public IUserService getUserService() {
		synchronized (IUserService.class) {
			if (fUserService == null) {
				// The user service gets the shared bus, so other bus subscribers can receive the
				// events it posts.
				fUserService = new UserService(fContext, getBus());
			}
			return fUserService;
		}
	}

	@Override
	public ICuratedPrinterList getCuratedPrinterList() {
		synchronized (ICuratedPrinterList.class) {
			if (fCuratedPrinterList == null) {
				fCuratedPrinterList = new CuratedPrinterList(fContext, getBus());
			}
			return fCuratedPrinterList;
		}
	}

	@Override
	public ISureService getSureService() {
		synchronized (ISureService.class) {
			if (fSureService == null) {
				fSureService = new com.hp.esupplies.printers.SureService(fContext);
			}
			return fSureService;
		}
	}

	@Override
	public IMarcomService getMarcomService()
	{
		synchronized (IMarcomService.class)
		{
			if (fMarcomService == null)
			{
				fMarcomService = new MarcomService();
			}
			return fMarcomService;
		}
	}

	@Override
	public INavigationController getNavigationController() {
		synchronized (INavigationController.class) {
			if (fNavigationController == null) {
				fNavigationController = new NavigationController();
			}
			return fNavigationController;
		}

	}

	@Override
	public IRulesEngine getRulesEngine() {
		synchronized (IRulesEngine.class) {
			if (fRulesEngine == null) {
				// The rules engine is given the container, so it can reach other services through
				// the lazy getters.
				fRulesEngine = new RulesEngine(fContext, this);
			}
			return fRulesEngine;
		}
	}

	@Override
	public IShoppingService getShoppingService(boolean isSelNoExp) {
		synchronized (IShoppingService.class) {
			// The flag selects between two separately cached instances that share one lock: true
			// builds ShoppingService(context, true), false uses the one-argument constructor.
			if (isSelNoExp) {
				if (fShoppingServiceForSelNo == null) {
					fShoppingServiceForSelNo = new ShoppingService(fContext, isSelNoExp);
				}
				return fShoppingServiceForSelNo;
			}
			else {
				if (fShoppingService == null) {
					fShoppingService = new ShoppingService(fContext);
				}
				return fShoppingService;
			}
		}
	}

	@Override
	public IShoppingService getShoppingService() {
		// The no-argument form always returns the default, non-SelNo instance.
		return getShoppingService(false);
	}

	@Override
	public ILoyaltyEngine getLoyaltyEngine()
	{
		// Not lazy; this returns the engine created in init, which is already set whenever i()
		// succeeds.
		return fLoyaltyEngine;
	}

	@Override
	public ServerAuthenticate getServerAuthenticate() {
		synchronized (ServerAuthenticate.class) {
			if (fServerAuthenticate == null) {
				fServerAuthenticate = new HPPassportServerAuthenticate(fContext);
			}
			return fServerAuthenticate;
		}
	}

	/**
	 * Get ILocalPreferenceManager service instance
	 *
	 * @return ILocalPreferenceManager service instance
	 */
	@Override
	public ILocalPreferenceManager getLocalPreferenceManager()
	{
		synchronized (ILocalPreferenceManager.class)
		{
			if (fLocalPreferenceManager == null)
			{
				fLocalPreferenceManager = new LocalPreferenceManager(fContext, getBus());
			}
			return fLocalPreferenceManager;
		}
	}

	/**
	 * Get IAppPreferencesManager service instance
	 * @return IAppPreferenceManager service instance
	 */
	@Override
	public IAppPreferenceManager getAppPreferencesManager()
	{
		synchronized(IAppPreferenceManager.class)
		{
			if(fAppPreferenceManager==null)
				fAppPreferenceManager = new AppPreferenceManager(fContext);
			return fAppPreferenceManager;
		}
	}

	@Override
	public ResellerService getResellerService() {
		synchronized (ResellerService.class) {
			if (resellerService == null) {
				// As with the user profile service, the locale is taken from the current default
				// SettingsManager at first creation only.
				resellerService = new ResellerService(fContext, SettingsManager.defaultManager.getUserLocale2());
			}
		}
		return resellerService;
	}
}
