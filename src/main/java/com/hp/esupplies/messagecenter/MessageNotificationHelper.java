/*
 * Chooses between a toast, a status-bar notification and cancelling that notification, based on
 * whether a message is new, whether an app activity is visible, whether a notification is
 * currently marked shown, and the unread count. A new message shows a toast if an activity is
 * visible and otherwise a notification. A non-new change updates a shown notification, or cancels
 * it once unread reaches zero. The notification's shown flag is kept in local preferences and is
 * set on notify, cleared on cancel, and cleared by NotificationReceiver when the user dismisses
 * it.
 */
package com.hp.esupplies.messagecenter;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dalmelia.util.L;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Application;

public class MessageNotificationHelper {
    /**
     * Fixed id, so each notify replaces the single message notification and cancel removes it.
     */
    public static final int NOTIFICATION_ID = 101;
    /**
     * Broadcast action sent as the delete intent when the user dismisses the notification.
     */
    public static final String ACTION_NOTIFICATION_DELETED = "com.hp.esupplies.messagecenter.ACTION_NOTIFICATION_DELETED";

    /**
     * Example: a count drop to 2 with the notification shown re-notifies with 2; a drop to 0
     * cancels it, through the branch for a shown notification or the zero branch.
     */
    public static void processMessageAlert(Context aContext, Boolean aIsNewMessage) {

        L.D("Visible activity: " + Application.isActivityVisible());

        if (aIsNewMessage) {

            if (Application.isActivityVisible()) {

                showNewMessageToast(aContext);
            } else {

                showNewMessageNotification(aContext, Application.sMessagePersister.noUnread());
            }
        } else if (AppServices.i().getLocalPreferenceManager().isNotificationVisible()) {

            showNewMessageNotification(aContext, Application.sMessagePersister.noUnread());
        } else if (Application.sMessagePersister.noUnread() == 0) {

            showNewMessageNotification(aContext, 0);
        }

    }

    private static void showNewMessageToast(Context aContext) {

        Toast.makeText(aContext, aContext.getString(R.string.new_message_arrived), Toast.LENGTH_LONG).show();
    }

    private static void showNewMessageNotification(Context aContext, int aMessNumber) {

        NotificationManager notificationManager = (NotificationManager) aContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // A zero count cancels the notification and clears the stored flag.
        if (aMessNumber == 0) {
            notificationManager.cancel(NOTIFICATION_ID);
            AppServices.i().getLocalPreferenceManager().setNotificationVisibility(false);

        } else {
            final String header = aContext.getString(R.string.new_message_notification_header);
            final String title = aContext.getString(R.string.new_message_notification_title);

            Intent notificationIntent = new Intent(aContext, MainActivity.class);

            notificationIntent.setAction(MainActivity.ACTION_OPEN_MESSAGE_CENTER);

            // Clear-top plus single-top reuses an existing main activity instead of stacking a new
            // one.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Cancel-current replaces any earlier pending intent for request code 1, so the latest
            // intent is used.
            int flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent contentIntent = PendingIntent.getActivity(aContext, 1, notificationIntent, flag);
            Bitmap bigBm = getIcon(aContext, R.drawable.ic_android_launcher);

            NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(aContext).setSmallIcon(R.drawable.hp_logo_authenticator_smallicon);

            mBuilder.setTicker(title);
            mBuilder.setContentTitle(header);
            mBuilder.setContentText(title);
            mBuilder.setLargeIcon(bigBm);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setContentInfo("");
            // Dismissal sends ACTION_NOTIFICATION_DELETED, which lets the stored flag be cleared
            // when the user swipes the notification away.
            mBuilder.setDeleteIntent(PendingIntent.getBroadcast(aContext, 0,
                    new Intent(ACTION_NOTIFICATION_DELETED), 0));
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            // Recorded so later count changes know an existing notification needs updating.
            AppServices.i().getLocalPreferenceManager().setNotificationVisibility(true);
        }

    }

    private static Bitmap getIcon(Context aContext, int aDrawable) {

        return BitmapFactory.decodeResource(aContext.getResources(), aDrawable);
    }
}
