/*
 * Value object pairing a supply preference id with its description. Equality and hashCode both use
 * the id and the description.
 */
package com.hp.esupplies.userprofile;

final class SupplyPreference {

    public int supplyPreferenceId;
    public String supplyDescription;

    public SupplyPreference() {
    }

    public SupplyPreference(int aSupplyPreferenceId,
                            String aSupplyDescription) {
        supplyPreferenceId = aSupplyPreferenceId;
        supplyDescription = aSupplyDescription;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SupplyPreference that = (SupplyPreference) o;

        if (supplyPreferenceId != that.supplyPreferenceId) return false;
        // Null-safe comparison: two null descriptions are equal, but null against any string is
        // not.
        if (supplyDescription != null ? !supplyDescription.equals(that.supplyDescription) : that.supplyDescription != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = supplyPreferenceId;
        // A null description adds 0; for id 3 with no description the hash is 31*3 = 93.
        result = 31 * result + (supplyDescription != null ? supplyDescription.hashCode() : 0);
        return result;
    }

}
