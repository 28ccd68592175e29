/*
 * Decides whether a network printer is due for an SFSR upload and, if it is, loads the data from
 * the printer through the collector and posts it with the switcher web client. The last upload
 * time for each printer ID is kept in the local preferences. That time limits uploads to one per
 * day and moves forward only after a send counts as done.
 */
package com.hp.esupplies.switcher;

import android.text.format.DateUtils;

import com.dalmelia.util.L;
import com.hp.esupplies.ILocalPreferenceManager;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.switcher.client.ISwitcherWebClient;
import com.hp.esupplies.switcher.data.ISFSRCollector;

import java.io.EOFException;
import java.io.IOException;

public class SFSPrinterController {

    private final ISFSRCollector fSFSRCollector;

    private final ISwitcherWebClient fSwitcherClient;

    private final ILocalPreferenceManager fPreferenceManager;


    public SFSPrinterController(ISFSRCollector aSFSRCollector,
                                ISwitcherWebClient aSwitcherClient,
                                ILocalPreferenceManager aPreferenceManager) {

        fSFSRCollector = aSFSRCollector;
        fSwitcherClient = aSwitcherClient;
        fPreferenceManager = aPreferenceManager;
    }

    /**
     * Method check printer state and send SFSR if needed
     * Return TRUE if printer processed and sent. FALSE otherwise
     * @param aPrinter printer for check
     * @param aCurrentTime current time
     * @return result
     */
    public boolean checkPrinter(INetworkPrinter aPrinter, long aCurrentTime) {
        // The result stays false for a printer that is not yet due, for data that failed to load,
        // and for a send that failed.
        boolean result = false;

        // Example: a stored time of 1,000 and aCurrentTime of 86,401,001 give a delta of
        // 86,400,001, just over one day, so an upload starts; a delta of exactly 86,400,000 does
        // not.
        long lastCheckedTimeDelta = aCurrentTime -
                fPreferenceManager.getSwitcherLastUpdateTime(aPrinter.getId());

        L.D(this, "Printer: " + aPrinter + ", lastCheckedTimeDelta: " + lastCheckedTimeDelta);
        if (lastCheckedTimeDelta > DateUtils.DAY_IN_MILLIS) {
            L.D(this, "Start retrieving data");

            String sfsrData = null;
            try {
                sfsrData = fSFSRCollector.loadSFSR(aPrinter);
            } catch (Exception e) {
                L.E(this, "Can`t read sfsr data from " + aPrinter.getId(), e);
                // Any collector failure only leaves sfsrData null; the interrupt flag is restored
                // so code further up this thread can still see it.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }

            if (sfsrData != null) {
                L.D(this, "Retrieved data ok");

                boolean success = false;
                // Success here means the call returned or ended in EOFException; any other
                // IOException leaves the stored time unchanged, so the next check tries again.
                try {
                    fSwitcherClient.sendUpdateUsage(sfsrData);
                    success = true;
                } catch (EOFException e) {
                    L.W(this, "(Looks like server bug!!!) Exception while trying to send data to switcher service.", e);

                    success = true;
                } catch (IOException e) {
                    L.W(this, "Exception while trying to send data to switcher service.", e);
                }

                if (success) {
                    L.D(this, "Data send ok");

                    fPreferenceManager.setSwitcherLastUpdateTime(aPrinter.getId(), aCurrentTime);

                    result = true;
                }
            }
        } else if (lastCheckedTimeDelta < 0){
            fPreferenceManager.setSwitcherLastUpdateTime(aPrinter.getId(), aCurrentTime);
        }

        return result;
    }
}
