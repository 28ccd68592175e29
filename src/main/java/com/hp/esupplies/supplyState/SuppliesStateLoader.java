package com.hp.esupplies.supplyState;

import com.hp.esupplies.supplyState.SNMP.provider.SNMPSuppliesDataProvider;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Loads the supplies state of one printer through a {@link SuppliesDataProvider} and reports the
 * outcome to {@link #loadingDidFinish} on the main thread. Subclasses start a load with
 * {@link #startLoadSupplyInfo}.
 */
public class SuppliesStateLoader implements SuppliesDataProvider.ISuppliesDataConsumer {

    /** The provider of the load in progress; a reply from any other provider is dropped. */
    private SuppliesDataProvider fProvider = null;

    /**
     * Starts loading from the printer's resolved addresses. Host and queue name only name the
     * printer in the log. The last protocol is the one that gave the previous state (null if
     * none); SNMP ("SNMP") is the one protocol read here, so every load goes through it.
     */
    protected void startLoadSupplyInfo(String aHostName, String aQueueName, InetAddress[] anAddresses,
            String aLastProtocol) {
        Logger.trace("SuppliesStateLoader - loading supplies of " + aHostName + " (" + aQueueName + ") at "
                + Arrays.toString(anAddresses) + ", last protocol: " + aLastProtocol);
        SuppliesDataProvider theProvider = new SNMPSuppliesDataProvider(anAddresses);
        fProvider = theProvider;
        theProvider.setDataConsumer(this);
        theProvider.startLoadingSuppliesData();
    }

    @Override
    public void dataProviderDidFinishLoadSuppliesState(SuppliesDataProvider aProvider, SuppliesState aState,
            Exception anError) {
        aProvider.setDataConsumer(null);
        if (aProvider != fProvider) {
            return;
        }
        fProvider = null;
        if (anError != null) {
            Logger.trace("SuppliesStateLoader - loading failed", anError);
        }
        loadingDidFinish(anError == null && aState != null, aState);
    }

    /**
     * Called on the main thread when a load ends. A failed load gives false and the state the
     * provider had, usually null.
     */
    protected void loadingDidFinish(boolean aSuccess, SuppliesState aState) {
    }
}
