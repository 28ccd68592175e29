/*
 * Holds the reseller, reminder interval and supply preference lists that parseUserProfileOptions
 * fills from one options response. equals and hashCode both cover exactly these three lists, so
 * equal objects hash alike.
 */
package com.hp.esupplies.userprofile;

import java.util.List;

public final class UserProfileOptions {

    // Instance Fields

    public List<UserProfileReseller>   availableResellerList;
    public List<ReminderInterval>      reminderIntervalList;
    public List<SupplyPreference>      supplyPreferenceList;



    // Instance Methods

    @Override
    public boolean equals(Object aObject) {
        boolean lRetVal = true;
        if (this == aObject) {
            lRetVal = true;
        } else if (aObject == null || getClass() != aObject.getClass()) {
            lRetVal = false;
        } else {
            final UserProfileOptions that = (UserProfileOptions)aObject;
            // Lists are compared element by element in order. Two null lists count as equal, and a
            // null list against a non-null one counts as unequal; each later list is checked only
            // while the earlier ones matched.
            lRetVal = !(availableResellerList != null ? !availableResellerList.equals(that.availableResellerList)
                                                     : that.availableResellerList != null);
            if (lRetVal) {
                lRetVal = !(reminderIntervalList != null ? !reminderIntervalList.equals(that.reminderIntervalList)
                                                        : that.reminderIntervalList != null);
                if (lRetVal) {
                    lRetVal = !(supplyPreferenceList != null ? !supplyPreferenceList.equals(that.supplyPreferenceList)
                                                            : that.supplyPreferenceList != null);
                }
            }
        }
        return lRetVal;
    }

    @Override
    public int hashCode() {
        // Folds the same three lists as equals with a multiplier of 31, counting a null list as 0,
        // so options whose lists are all null hash to 0.
        int result = availableResellerList != null ? availableResellerList.hashCode() : 0;
        result = 31 * result + (reminderIntervalList != null ? reminderIntervalList.hashCode() : 0);
        result = 31 * result + (supplyPreferenceList != null ? supplyPreferenceList.hashCode() : 0);
        return result;
    }

}
