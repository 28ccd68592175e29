/*
 * Sends one badge count to several BadgeSetter implementations, each using a different launcher
 * broadcast format. The setters are built once in the constructor from the same context and launch
 * class name, so callers need not know which format the device understands.
 */
package com.hp.esupplies.messagecenter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ComplexBadgeSetter implements BadgeSetter {

    private final List<BadgeSetter> fBadgeSetters;

    public ComplexBadgeSetter(Context aContext, String aClassName) {

        fBadgeSetters = new ArrayList<BadgeSetter>();

        fBadgeSetters.add(new SamsungBadgeSetter(aContext, aClassName));
        fBadgeSetters.add(new SonyBadgeSetter(aContext, aClassName));
    }

    @Override
    public void setBadge(int aCount) {

        // Every setter is called in list order, and none checks which launcher is installed, so
        // each call sends one broadcast per format.
        for (BadgeSetter badgeSetter : fBadgeSetters) {
            badgeSetter.setBadge(aCount);
        }
    }
}
