/*
 * Holds a one-way validity flag that never resets, plus a done method that receives a result, any
 * service errors and any exception.
 */
package com.hp.esupplies.express;

import com.hp.esupplies.express.proto.Errors;

public abstract class InvalidateOrderCallback<T> {
    private boolean mValid = true;

    public boolean isValid() {
        return this.mValid;
    }

    public void markInvalid() {
        this.mValid = false;
    }

    public abstract void done(T t, Errors errors, Exception exception);
}
