/*
 * Schedules repeated runs of the RewardsMessagesChecker service through the AlarmHandler base
 * class, supplying a delay, an interval and a PendingIntent that starts that service.
 */
package com.hp.esupplies.rulesengine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.hp.esupplies.application.AlarmHandler;

public class RewardsMessagesAlarmHandler extends AlarmHandler {
    private static final int sfInitialDelay = 15*1000; // 15 seconds
    /**
     * Equals 28,800,000 ms; the initial delay above is 15,000 ms.
     */
    private static final long sfIntervalTimeAtMillis = 1000 * 60 * 60 * 8; // every 8 hours

    public RewardsMessagesAlarmHandler(Context aContext) {
        super(aContext, sfInitialDelay, sfIntervalTimeAtMillis, true);
    }

    @Override
    protected PendingIntent createPendingIntent(Context aContext) {
        return PendingIntent.getService(aContext, 0, new Intent(aContext, RewardsMessagesChecker.class), 0);
    }
}
