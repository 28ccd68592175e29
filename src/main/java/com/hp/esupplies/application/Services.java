/*
 * Declares the accessors that activities, fragments and services use to reach the application's
 * shared components: curated printer list, marcom service, event bus, rules and loyalty engines,
 * server authentication, user, shopping, reseller, usage tracking, two preference managers,
 * navigation, printer and user-profile services. Callers get an implementation from
 * ServicesSource.getServices().
 */
package com.hp.esupplies.application;

import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.ILocalPreferenceManager;
import com.hp.esupplies.authenticator.IUserService;
import com.hp.esupplies.authenticator.ServerAuthenticate;
import com.hp.esupplies.config.IMarcomService;
import com.hp.esupplies.loyaltyengine.ILoyaltyEngine;
import com.hp.esupplies.printers.ISureService;
import com.hp.esupplies.reseller.ResellerService;
import com.hp.esupplies.rulesengine.IRulesEngine;
import com.hp.esupplies.shopping.IShoppingService;
import com.hp.esupplies.usageTracking.IUsageTracker;
import com.hp.esupplies.userprofile.UserProfileService;
import com.hp.esupplies.util.bus.EventBus;
import com.hp.esupplies.wifidiscover.IAppPreferenceManager;

/**
 * Interface for all components of the application
 */
public interface Services
{

    public ICuratedPrinterList getCuratedPrinterList();


    public IMarcomService getMarcomService();


    /**
     * Returns an EventBus, the type that UserLoggedInOutController.subscribe takes to listen for
     * UserChangedEvent.
     */
    public EventBus getBus();


    public IRulesEngine getRulesEngine();


    public ILoyaltyEngine getLoyaltyEngine();


    public ServerAuthenticate getServerAuthenticate();


    public IUserService getUserService();


    public IShoppingService getShoppingService();


    /**
     * Overload with a refresh flag; how it differs from the no-argument form is up to the
     * implementation.
     */
    public IShoppingService getShoppingService( boolean refresh );


    public ResellerService getResellerService();


    IUsageTracker getUsageTracker();


    IAppPreferenceManager getAppPreferencesManager();


    ILocalPreferenceManager getLocalPreferenceManager();


    /**
     * Returns an instance of the navigation controller
     *
     * @return the INavigationController instance
     */
    public INavigationController getNavigationController();


    public ISureService getSureService();


    public UserProfileService getUserProfileService();

}
