package com.hp.esupplies.localPrintersBrowser;

import android.os.Parcelable;

import com.hp.esupplies.CuratedCandidate;
import com.hp.esupplies.supplyState.SuppliesState;

import java.util.Collection;

/**
 * Interface of a logical printer reachable through a local network,
 * described by its discovery services, print queue and endpoint host.
 */

public interface INetworkPrinter extends Parcelable, CuratedCandidate {

    /**
     * Gets printer unique identifier
     */
    public String getId();

    /**
     * Human friendly name
     */
    public String getModelName();

    /**
     * SKU of the printer. updatePartNumber takes a new SKU for it.
     */
    public String getPartNumber();

    public String getSerialNumber();

    /**
     * Hostname or IP address of remote printer point
     */
    public String getHostName();

    /**
     * Gets full queue name for network printing
     */
    public String getQueueName();

    /**
     * Expiration time of the discovery record that supplied the current host name.
     */
    public long getExpirationTime();

    /**
     * Get last remembered supplies state this printer is reported to.
     * Can be stale.
     */
    public SuppliesState getLastSuppliesState();

    /**
     * Gets list of all discovery services related to this printer.
     */
    public Collection<? extends String> getServices();

    /**
     * Update this network printer with latest supplies state it was observed in.
     * @param aState Latest printer state
     */
    public void updateLastSuppliesState(SuppliesState aState);

    public void updatePartNumber(String aNewSku);

    /**
     * Gets UUID
     * @return UUID
     */
    String getUUID();

    /**
     * Sets a SKU chosen in place of the reported one. NetworkPrinter returns it from getPartNumber
     * whenever it is non-empty.
     */
    void setSkuOverride(String newSku);
}
