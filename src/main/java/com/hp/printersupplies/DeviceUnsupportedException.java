/*
 * Checked exception signalling that a device cannot be loaded. DeviceDataLoader throws it when the
 * device reports no support or returns no consumables list.
 */
package com.hp.printersupplies;

/**
 * Exception thrown if device is not supported for loading.
 */
public class DeviceUnsupportedException
    extends Exception
{
    public DeviceUnsupportedException()
    {
        super();

    }

    public DeviceUnsupportedException( String detailMessage )
    {
        super( detailMessage );
    }

    public DeviceUnsupportedException( String detailMessage, Throwable throwable )
    {
        super( detailMessage, throwable );
    }

    public DeviceUnsupportedException( Throwable throwable )
    {
        super( throwable );
    }
}
