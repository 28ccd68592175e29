/*
 * Watches the message store and reacts when the unread count moves. After initMessageListener
 * subscribes to bus event 2, every event compares the store's unread count with the last value
 * seen. A rise raises a new-message alert, and any change refreshes the launcher badge and
 * re-evaluates the notification. The last count is then cached for the next event.
 */
package com.hp.esupplies.messagecenter;

import android.content.Context;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.hp.esupplies.SplashScreenActivity;
import com.hp.esupplies.application.Application;

public class MessageController {

    private Context fContext;
    /**
     * -1 means no event seen yet, so the first event can only count as a change, never as a new
     * message.
     */
    private int fUnreadMessagesCount = -1;

    public MessageController(Context aContext) {

        fContext = aContext.getApplicationContext();
    }

    private Invokable fCheckChangeMessage = new Invokable() {
        @Override
        public void invoke(int aEventCode, Object aEventInfo) {

            // Only a rise in the unread count means a new message; for example, going from 2 to 3
            // raises the alert.
            if (fUnreadMessagesCount != -1 && fUnreadMessagesCount < Application.sMessagePersister.noUnread()) {

                onNewMessage();
            }

            // This runs for both rises and falls, and also on the first event, because -1 never
            // equals a real count.
            if (fUnreadMessagesCount != Application.sMessagePersister.noUnread()) {
                onMessagesCountChanged();
            }

            // The count is cached after both checks, so they compare against the previous event's
            // value.
            fUnreadMessagesCount = Application.sMessagePersister.noUnread();
        }
    };

    private void onMessagesCountChanged() {

        L.D(this, "Messages count changed. I have " + Application.sMessagePersister.noUnread());
        // A new ComplexBadgeSetter is built on every change, with the splash activity as the
        // badged launch class.
        new ComplexBadgeSetter(fContext, SplashScreenActivity.class.getName()).setBadge(Application.sMessagePersister.noUnread());
        MessageNotificationHelper.processMessageAlert(fContext, false);
    }

    private void onNewMessage() {

        L.D(this, "Messages new! I have " + Application.sMessagePersister.noUnread());
        MessageNotificationHelper.processMessageAlert(fContext, true);
    }

    public void initMessageListener() {

        // event 2: message persister changed
        Bus.i().subscribe(fCheckChangeMessage, 2);
    }
}
