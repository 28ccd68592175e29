/*
 * Forwards app events to a UserProfileService. Three bus listeners turn curated-printer add and
 * remove events, user changes that carry a non-empty profile id, and resolved network-printer
 * serial numbers into service calls. A locale-change broadcast is turned into localeChanged with
 * the locale read from SettingsManager. subscribe and unsubscribe must alternate, since each
 * throws when called in the wrong state.
 */
package com.hp.esupplies.userprofile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.hp.esupplies.application.LocalBroadcastController;
import com.hp.esupplies.application.busevents.CuratedPrinterListEvent;
import com.hp.esupplies.application.busevents.NetworkPrinterEvent;
import com.hp.esupplies.application.busevents.UserChangedEvent;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.util.bus.BusListener;
import com.hp.esupplies.util.bus.EventBus;

/**
 * Controller for handling the user profile events.
 *
 */
public class UserProfileEventsController extends LocalBroadcastController {

    /**
     * The listeners read this field when an event arrives, not when they are built, so assigning
     * it at the end of the constructor still gives them the service.
     */
    private final UserProfileService fUserPorfileService;

    /**
     * The bus the listeners are attached to; null means not subscribed, and the field doubles as
     * the subscription flag.
     */
    private EventBus aEventBus;

    private final BusListener<CuratedPrinterListEvent> fCuratedPrinterListListener;
    private final BusListener<UserChangedEvent> fUserChangedListener;
    private final BusListener<NetworkPrinterEvent> fNetworkPrinterListener;
    private final IntentFilter fIntentFilter = new IntentFilter();

    public UserProfileEventsController(UserProfileService aUserPorfileService) {
        fIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        fCuratedPrinterListListener = new BusListener<CuratedPrinterListEvent>(CuratedPrinterListEvent.class) {
            @Override
            public void eventHappened(CuratedPrinterListEvent aEvent) {
                // Actions other than ADDED and REMOVED are ignored.
                if (aEvent.getAction().equals(CuratedPrinterListEvent.Action.ADDED)) {
                    fUserPorfileService.curatedPrinterAdded(aEvent.getCuratedPrinter());
                } else if (aEvent.getAction().equals(CuratedPrinterListEvent.Action.REMOVED)) {
                    fUserPorfileService.curatedPrinterRemoved(aEvent.getCuratedPrinter());
                }
            }
        };
        fUserChangedListener = new BusListener<UserChangedEvent>(UserChangedEvent.class) {
            @Override
            public void eventHappened(UserChangedEvent aEvent) {
                final User user = aEvent.getNewUser();
                // A null new user or an empty profile id leaves the service untouched.
                if (user != null) {
                    final String newProfileId = user.getProfileId();
                    if (!TextUtils.isEmpty(newProfileId)) {
                        fUserPorfileService.profileIdChanged(newProfileId);
                    }
                }
            }
        };
        fNetworkPrinterListener = new BusListener<NetworkPrinterEvent>(NetworkPrinterEvent.class) {
            @Override
            public void eventHappened(NetworkPrinterEvent aEvent) {
                // Only SERIAL_NUMBER_RESOLVED is forwarded; other network-printer actions are
                // dropped.
                if (NetworkPrinterEvent.Action.SERIAL_NUMBER_RESOLVED == aEvent.getAction()) {
                    fUserPorfileService
                            .networkPrinterSerialNumberHasBeenResolved(aEvent.getNetworkPrinter());
                }
            }
        };
        fUserPorfileService = aUserPorfileService;
    }

    /**
     * Adds the three listeners created in the constructor; calling it twice without unsubscribe in
     * between throws instead of adding duplicates.
     */
    public void subscribe(EventBus aBus) {

        if (aEventBus != null) {
            throw new RuntimeException("Bus event listeners are already subscribed.");
        }

        aEventBus = aBus;
        aEventBus.addListener(fCuratedPrinterListListener);
        aEventBus.addListener(fUserChangedListener);
        aEventBus.addListener(fNetworkPrinterListener);
    }

    /**
     * Removes the same listener instances that subscribe added, then clears the bus so subscribe
     * can run again.
     */
    public void unsubscribe() {

        if (aEventBus == null) {
            throw new RuntimeException("Bus event listeners are NOT subscribed.");
        }

        aEventBus.removeListener(fCuratedPrinterListListener);
        aEventBus.removeListener(fUserChangedListener);
        aEventBus.removeListener(fNetworkPrinterListener);

        aEventBus = null;

    }

    /**
     * Returns the filter built in the constructor, which holds only ACTION_LOCALE_CHANGED.
     */
    @Override
    protected IntentFilter getIntentFilter() {
        return fIntentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Any other action is ignored; the new locale is read from SettingsManager, not from the
        // intent.
        if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            fUserPorfileService.localeChanged(SettingsManager.defaultManager.getUserLocale2());
        }
    }
}
