package com.hp.printersupplies;

import java.io.IOException;

/**
 * Wrapper for accessing switcher server methods.
 */
public interface ISwitcherWebClient
{
    /**
     * Send SFSR usage difference data to aggregating server.
     * Method is blocking
     *
     * @param aSfsr usage data.
     *
     * @return true if successful, false is not successful.
     *
     * @throws IOException if some read/write errors happen
     */
    boolean sendUpdateUsage( String aSfsr )
    throws IOException;
}
