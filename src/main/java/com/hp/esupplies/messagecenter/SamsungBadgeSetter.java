/*
 * Publishes the badge count through one vendor launcher's broadcast, sending the count, package
 * name and launch class name as extras.
 */
package com.hp.esupplies.messagecenter;

import android.content.Context;
import android.content.Intent;

public class SamsungBadgeSetter implements BadgeSetter{

    /**
     * Action and extra keys must match exactly what the launcher listens for; changing them
     * silently breaks the badge.
     */
    private static final String BADGE_INTENT = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String BADGE_COUNT_EXTRA = "badge_count";
    private static final String BADGE_COUNT_CLASS_NAME_EXTRA = "badge_count_class_name";
    private static final String BADGE_COUNT_PACKAGE_NAME_EXTRA = "badge_count_package_name";


    private Context fContext;
    private String fLaunchClassName;

    /**
     * The launch class names which launcher entry gets the badge; it is passed through unchanged.
     */
    public SamsungBadgeSetter(Context aContext, String aLuanchClassName) {

        fContext = aContext;
        fLaunchClassName = aLuanchClassName;
    }

    @Override
    public void setBadge(int aCount) {

        Intent badgeIntent = new Intent(BADGE_INTENT);
        badgeIntent.putExtra(BADGE_COUNT_EXTRA, aCount);
        badgeIntent.putExtra(BADGE_COUNT_PACKAGE_NAME_EXTRA, fContext.getPackageName());
        badgeIntent.putExtra(BADGE_COUNT_CLASS_NAME_EXTRA, fLaunchClassName);
        // The broadcast is sent even when no receiver exists, and a count of 0 is sent as is.
        fContext.sendBroadcast(badgeIntent);
    }
}
