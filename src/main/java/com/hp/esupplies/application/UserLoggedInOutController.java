/*
 * Keeps the rewards-messages alarm in step with the current user's profile id. The constructor
 * cancels the alarm for an empty id, or else makes sure it is set. Once subscribed to a bus, each
 * UserChangedEvent with a different profile id stores the new id and cancels or sets the alarm.
 * subscribe and unsubscribe must alternate.
 */
package com.hp.esupplies.application;

import android.content.Context;
import android.text.TextUtils;

import com.hp.esupplies.application.busevents.UserChangedEvent;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.rulesengine.RewardsMessagesAlarmHandler;
import com.hp.esupplies.util.ObjectUtils;
import com.hp.esupplies.util.bus.BusListener;
import com.hp.esupplies.util.bus.EventBus;

public class UserLoggedInOutController {

    private EventBus fBus;
    private final RewardsMessagesAlarmHandler fRewardsMessagesAlarmHandler;
    private String fCurrentUserProfileId;

    /**
     * Reads the profile id straight away, so aCurrentUser must be non-null.
     */
    public UserLoggedInOutController(final Context aContext, final User aCurrentUser) {
        fRewardsMessagesAlarmHandler = new RewardsMessagesAlarmHandler(aContext);

        fCurrentUserProfileId = aCurrentUser.getProfileId();

        if (TextUtils.isEmpty(fCurrentUserProfileId)) {
            fRewardsMessagesAlarmHandler.cancelAlarm();
        } else {
            fRewardsMessagesAlarmHandler.ensureAlarmIsSet();
        }
    }

    public void subscribe(final EventBus aBus) {
        // A second subscribe without an unsubscribe in between throws IllegalStateException, as
        // does unsubscribe when not subscribed.
        if (fBus != null) throw new IllegalStateException("Is already subscribed on a bus");
        fBus = aBus;

        fBus.addListener(fUserChangedListener);
    }

    public void unsubscribe() {
        if (fBus == null) throw new IllegalStateException("Is not subscribe on a bus");

        fBus.removeListener(fUserChangedListener);

        fBus = null;
    }

    private final BusListener<UserChangedEvent> fUserChangedListener = new BusListener<UserChangedEvent>(UserChangedEvent.class) {
        @Override
        public void eventHappened(final UserChangedEvent aEvent) {
            // Events for the same profile id change nothing, so repeated events do not reset the
            // alarm. Example: the id goes from empty to non-empty, so it is stored and setAlarm
            // runs; going back to empty cancels the alarm.
            if (!ObjectUtils.isStringValuesEquals(fCurrentUserProfileId, aEvent.getNewUser().getProfileId())) {
                fCurrentUserProfileId= aEvent.getNewUser().getProfileId();

                if (TextUtils.isEmpty(fCurrentUserProfileId)) {
                    fRewardsMessagesAlarmHandler.cancelAlarm();
                } else {
                    fRewardsMessagesAlarmHandler.setAlarm();
                }
            }
        }
    };
}
