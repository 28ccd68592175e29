/*
 * Mutable user profile record whose fields use boxed types, so any of them may be null and null is
 * kept apart from false or zero. Two copy methods build new instances holding a chosen subset of
 * fields. equals, hashCode and toString each cover all nine fields, including the printer list.
 */
package com.hp.esupplies.userprofile;

import java.util.List;
import java.util.UUID;

/**
 * User object with profile information for the Notification reminders and supported organizations.
 */
public final class UserProfileInfo {

    public String profileId;
    /**
     * Null here means no value, which equals treats as different from Boolean.FALSE.
     */
    public Boolean emailNotifications;
    public UUID userUUID;
    public String preferredResellerId;
    public Integer reminderIntervalId;
    public Integer supplyPreferenceId;
    /**
     * Compared with List.equals, so two profiles match only if their printers are equal element by
     * element and in the same order.
     */
    public List<UserProfilePrinter> printerList;
    public Boolean expressLiteUser;
    public String expressLiteResellerId;

    /**
     * Copies every field except printerList, which stays null in the copy; the copied fields are
     * Strings, UUIDs and boxed numbers, which are immutable, so the copy and the original share no
     * mutable state. The copy equals the original only when the original's printer list is also
     * null.
     */
    public UserProfileInfo copyWithoutPrinters() {
        final UserProfileInfo copy = new UserProfileInfo();


        copy.profileId = this.profileId;
        copy.emailNotifications = this.emailNotifications;
        copy.userUUID = this.userUUID;
        copy.preferredResellerId = this.preferredResellerId;
        copy.reminderIntervalId = this.reminderIntervalId;
        copy.supplyPreferenceId = this.supplyPreferenceId;
        copy.expressLiteUser = this.expressLiteUser;
        copy.expressLiteResellerId = this.expressLiteResellerId;

        return copy;
    }

    /**
     * Keeps only profileId, userUUID, reminderIntervalId and supplyPreferenceId; email
     * notifications, reseller ids, the express flag and printers are left null.
     */
    public UserProfileInfo copyBase() {
        final UserProfileInfo copy = new UserProfileInfo();


        copy.profileId = this.profileId;
        copy.userUUID = this.userUUID;
        copy.reminderIntervalId = this.reminderIntervalId;
        copy.supplyPreferenceId = this.supplyPreferenceId;

        return copy;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserProfileInfo that = (UserProfileInfo) o;

        // Each field is compared null-safely: both null counts as a match, one null as a mismatch.
        if (emailNotifications != null ? !emailNotifications.equals(that.emailNotifications) : that.emailNotifications != null)
            return false;
        if (preferredResellerId != null ? !preferredResellerId.equals(that.preferredResellerId) : that.preferredResellerId != null)
            return false;
        if (printerList != null ? !printerList.equals(that.printerList) : that.printerList != null)
            return false;
        if (profileId != null ? !profileId.equals(that.profileId) : that.profileId != null)
            return false;
        if (reminderIntervalId != null ? !reminderIntervalId.equals(that.reminderIntervalId) : that.reminderIntervalId != null)
            return false;
        if (supplyPreferenceId != null ? !supplyPreferenceId.equals(that.supplyPreferenceId) : that.supplyPreferenceId != null)
            return false;
        if (userUUID != null ? !userUUID.equals(that.userUUID) : that.userUUID != null)
            return false;

        if (expressLiteUser != null ? !expressLiteUser.equals(that.expressLiteUser) : that.expressLiteUser != null)
            return false;

        if (expressLiteResellerId != null ? !expressLiteResellerId.equals(that.expressLiteResellerId) : that.expressLiteResellerId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals, so equal profiles always hash alike; a profile with
        // every field null hashes to 0.
        int result = profileId != null ? profileId.hashCode() : 0;
        result = 31 * result + (emailNotifications != null ? emailNotifications.hashCode() : 0);
        result = 31 * result + (userUUID != null ? userUUID.hashCode() : 0);
        result = 31 * result + (preferredResellerId != null ? preferredResellerId.hashCode() : 0);
        result = 31 * result + (reminderIntervalId != null ? reminderIntervalId.hashCode() : 0);
        result = 31 * result + (supplyPreferenceId != null ? supplyPreferenceId.hashCode() : 0);
        result = 31 * result + (printerList != null ? printerList.hashCode() : 0);
        result = 31 * result + (expressLiteUser != null ? expressLiteUser.hashCode() : 0);
        result = 31 * result + (expressLiteResellerId != null ? expressLiteResellerId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and the printer list is printed with
        // List.toString.
        return "UserProfileInfo{" +
                "profileId='" + profileId + '\'' +
                ", emailNotifications=" + emailNotifications +
                ", userUUID=" + userUUID +
                ", preferredResellerId='" + preferredResellerId + '\'' +
                ", reminderIntervalId=" + reminderIntervalId +
                ", supplyPreferenceId=" + supplyPreferenceId +
                ", printerList=" + printerList +
                ", expressLiteUser=" + expressLiteUser +
                ", expressLiteResellerId='" + expressLiteResellerId + '\'' +
                '}';
    }

}
