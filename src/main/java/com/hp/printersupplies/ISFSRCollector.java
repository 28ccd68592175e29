package com.hp.printersupplies;

import java.net.InetAddress;
import java.util.concurrent.TimeoutException;

/**
 * Collect raw SFSR data
 */
public interface ISFSRCollector
{
    /**
     * Collect register SFSR data for specified printer.
     * Method is blocking
     *
     * @param aPrinter
     *
     * @return SFSR data
     *
     * @throws DeviceUnsupportedException if device (or it's data) is not supported/loadable
     * @throws TimeoutException           if timeout happen during SFSR difference retrieving
     * @throws InterruptedException       if retrieving was interrupted (Thread.interrupt())
     */
    String loadSFSR( InetAddress aPrinter )
    throws DeviceUnsupportedException, TimeoutException, InterruptedException;
}
