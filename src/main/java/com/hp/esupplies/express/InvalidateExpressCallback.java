/*
 * Adds a one-way validity flag to ExpressCallback: after markInvalid, isValid stays false.
 */
package com.hp.esupplies.express;

public abstract class InvalidateExpressCallback<T> extends ExpressCallback<T> {
    private boolean mValid = true;

    public boolean isValid() {
        return this.mValid;
    }

    public void markInvalid() {
        this.mValid = false;
    }
}
