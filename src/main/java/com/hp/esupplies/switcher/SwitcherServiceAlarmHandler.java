/*
 * Schedules repeated SwitcherService runs that check every curated printer. The constructor hands
 * AlarmHandler durations of 20 seconds and one hour with a true flag, and createPendingIntent
 * builds the service intent carrying ACTION_CHECK_PRINTER_LIST.
 */
package com.hp.esupplies.switcher;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.hp.esupplies.application.AlarmHandler;

public class SwitcherServiceAlarmHandler extends AlarmHandler {
    public SwitcherServiceAlarmHandler(Context aContext) {
        super(aContext, 20 * DateUtils.SECOND_IN_MILLIS,
                DateUtils.HOUR_IN_MILLIS, true);
    }

    @Override
    protected PendingIntent createPendingIntent(Context aContext) {
        Intent intent = new Intent(aContext, SwitcherService.class);
        intent.setAction(SwitcherService.ACTION_CHECK_PRINTER_LIST);

        // Request code 0 and flags 0 are used, so every call describes the same service intent.
        return PendingIntent.getService(aContext, 0, intent, 0);
    }
}
