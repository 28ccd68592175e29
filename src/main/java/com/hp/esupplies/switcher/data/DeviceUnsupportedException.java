/*
 * Checked exception signalling that a printer cannot be used to build a supplies request; its
 * constructors only pass the message and cause on to Exception.
 */
package com.hp.esupplies.switcher.data;

public class DeviceUnsupportedException extends Exception {

    public DeviceUnsupportedException() {
        super();
    }

    public DeviceUnsupportedException(final String detailMessage) {
        super(detailMessage);
    }

    public DeviceUnsupportedException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DeviceUnsupportedException(final Throwable throwable) {
        super(throwable);
    }

}
