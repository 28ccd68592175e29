/*
 * Publishes the badge count through another vendor launcher's broadcast. The count is sent as
 * text, with a flag that hides the badge at zero, plus the package and activity names that
 * identify the icon.
 */
package com.hp.esupplies.messagecenter;

import android.content.Context;
import android.content.Intent;

public class SonyBadgeSetter implements BadgeSetter {

    /**
     * These keys are split across string literals only for line length; the concatenated values
     * must stay exact.
     */
    private static final String BADGE_MESSAGE_EXTRA = "com.sonyericsson.home.intent.extra.badge.MESSAGE";
    private static final String BADGE_PACKAGE_NAME_EXTRA = "com.sonyericsson.home.intent.extra.badge" +
            ".PACKAGE_NAME";
    private static final String BADGE_CLASS_NAME_EXTRA = "com.sonyericsson.home.intent.extra.badge" +
            ".ACTIVITY_NAME";
    private static final String BADGE_INTENT = "com.sonyericsson.home.action.UPDATE_BADGE";
    private static final String BADGE_SHOW_MESSAGE_EXTRA = "com.sonyericsson.home.intent.extra.badge" +
            ".SHOW_MESSAGE";

    private Context fContext;
    private String fLaunchClassName;

    public SonyBadgeSetter(Context aContext, String aLuanchClassName) {

        fContext = aContext;
        fLaunchClassName = aLuanchClassName;
    }

    @Override
    public void setBadge(int aCount) {

        Intent badgeIntent = new Intent(BADGE_INTENT);

        // This launcher takes the count as a string message, so 5 is sent as "5".
        badgeIntent.putExtra(BADGE_MESSAGE_EXTRA, Integer.toString(aCount));
        // The show flag is false only for zero, so a count of 0 hides the badge rather than
        // displaying "0".
        badgeIntent.putExtra(BADGE_SHOW_MESSAGE_EXTRA, aCount != 0);
        badgeIntent.putExtra(BADGE_PACKAGE_NAME_EXTRA, fContext.getPackageName());
        badgeIntent.putExtra(BADGE_CLASS_NAME_EXTRA, fLaunchClassName);
        fContext.sendBroadcast(badgeIntent);
    }
}
