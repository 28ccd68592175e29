package com.hp.esupplies.util;

import android.text.TextUtils;

import java.util.List;

public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Checks if the two objects are equal.
     * <p>
     * Objects are considered equal if:
     * <ul>
     * <li>both objects are equal using equals
     * <li>both objects are <code>NULL</code>
     * </ul>
     * 
     * @param object1
     *            first object
     * @param object2
     *            second object
     * @return <code>true</code> if the object are equal, <code>false</code>
     *         otherwise
     */
    public static boolean equals(final Object object1, //
            final Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    public static boolean isStringValuesEquals(String aString1, //
            String aString2) {
        return TextUtils.isEmpty(aString1) //
                ? TextUtils.isEmpty(aString2) //
                : aString1.equals(aString2);
    }

    /**
     * Will look for the first selectable object in the oldSelectables list and
     * will try to do the same selection in the newSelectables.
     */
    public static void select(final List<? extends Selectable> oldSelectables,
            final List<? extends Selectable> newSelectables) {

        // domain shouldn't be modified if one of the selection list is null or
        // empty
        if (oldSelectables == null || newSelectables == null) {
            return;
        }

        Selectable oldSelectable = null;

        for (Selectable selectable : oldSelectables) {

            if (selectable.isSelected()) {
                oldSelectable = selectable;
                break;
            }
        }

        // nothing was selected before, so there is nothing to carry over
        if (oldSelectable == null) {
            return;
        }

        for (Selectable selectable : newSelectables) {
            if (oldSelectable.equals(selectable)) {
                selectable.setSelected(true);
                break;
            }
        }

    }

    public static boolean isSelected(List<? extends Selectable> selectables) {

        for (Selectable selectable : selectables) {
            if (selectable.isSelected()) {
                return true;
            }
        }

        return false;
    }

}
