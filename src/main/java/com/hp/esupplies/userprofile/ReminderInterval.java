/*
 * Value object for a reminder schedule: an interval id, a frequency and a period unit. Two
 * intervals are equal when all three fields match, and hashCode mixes the same three fields.
 */
package com.hp.esupplies.userprofile;

final class ReminderInterval {

    public int reminderIntervalId;
    public int reminderFrequency;
    public Format reminderPeriodFormat;

    public ReminderInterval() {
    }

    public ReminderInterval(int aReminderIntervalId,
                            int aReminderFrequency,
                            Format aReminderPeriodFormat) {
        reminderIntervalId = aReminderIntervalId;
        reminderFrequency = aReminderFrequency;
        reminderPeriodFormat = aReminderPeriodFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReminderInterval that = (ReminderInterval) o;

        if (reminderFrequency != that.reminderFrequency) return false;
        if (reminderIntervalId != that.reminderIntervalId) return false;
        // Enum constants are single instances, so reference comparison matches equals, and two
        // null formats count as equal.
        if (reminderPeriodFormat != that.reminderPeriodFormat) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = reminderIntervalId;
        result = 31 * result + reminderFrequency;
        // A null format adds 0; for id 2, frequency 1 and no format the hash is 31*(31*2+1) =
        // 1953.
        result = 31 * result + (reminderPeriodFormat != null ? reminderPeriodFormat.hashCode() : 0);
        return result;
    }

    public enum Format {
        DAY,
        WEEK,
        MONTH,
        YEAR
    }

}
