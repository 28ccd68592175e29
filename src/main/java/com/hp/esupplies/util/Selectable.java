package com.hp.esupplies.util;

/**
 * Base class for selectable objects.
 */
public class Selectable {
    private boolean mSelected;

    /**
     * Set status of selected boolean to true or false.
     */
    public void setSelected(boolean aSelected) {
        mSelected = aSelected;
    }

    /**
     * Gets if the current object is selected or not.
     * 
     * @return selection status.
     */
    public boolean isSelected() {
        return mSelected;
    }
}
