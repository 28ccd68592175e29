/*
 * Clears the stored notification-visible flag on every broadcast it receives, such as the
 * dismissal broadcast.
 */
package com.hp.esupplies.messagecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hp.esupplies.application.AppServices;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context aContext, Intent aIntent) {

        AppServices.i().getLocalPreferenceManager().setNotificationVisibility(false);
    }
}
