/*
 * Loads a printer's data string through the collector and, when the string is non-empty, forwards
 * it to the switcher client. The loaded string is returned whether or not the upload succeeds.
 */
package com.hp.printersupplies;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;

public class SFSPrinterController
{

    private final ISFSRCollector fSFSRCollector;

    private final ISwitcherWebClient fSwitcherClient;

    public SFSPrinterController(
            final ISFSRCollector aSFSRCollector,
            final ISwitcherWebClient aSwitcherClient )
    {
        fSFSRCollector = aSFSRCollector;
        fSwitcherClient = aSwitcherClient;
    }

    public String checkPrinter( final InetAddress aPrinter, long aCurrentTime )
    {
        String sfsr = null;
        try
        {
            // Any load failure, including a timeout or an interruption, is swallowed and yields
            // null. An empty string is also turned into null, so nothing is sent for it.
            sfsr = fSFSRCollector.loadSFSR( aPrinter );
            if( sfsr != null && sfsr.isEmpty() )
            {
                sfsr = null;
            }

        }
        catch(Exception e) {}
        if(sfsr != null)
        {
            boolean success = false;
            try
            {
                // An EOFException from the upload counts as success, and other I/O errors are
                // ignored.
                success = fSwitcherClient.sendUpdateUsage( sfsr );
            }
            catch(EOFException e) { success = true; }
            catch(IOException e) { e.getMessage();}
        }

        return sfsr;
    }

}
