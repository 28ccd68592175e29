/*
 * Single-method contract for publishing a count as an app icon badge.
 */
package com.hp.esupplies.messagecenter;

public interface BadgeSetter {

    void setBadge(int aCount);

}
