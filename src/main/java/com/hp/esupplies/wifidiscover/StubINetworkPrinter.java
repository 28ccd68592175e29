/*
 * Provides a fixed in-memory printer for the stub discovery source. Its identity, model and part
 * number come from fields with preset values that package-level setters can change. Supply state
 * is built once in the constructor and returned as is. Update, parcel and service methods either
 * do nothing or return null or zero.
 */
package com.hp.esupplies.wifidiscover;

import android.os.Parcel;
import android.text.TextUtils;

import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class StubINetworkPrinter extends NetworkPrinter {
    /**
     * Preset values returned by the getters; the stub discovery overwrites id, model name and part
     * number.
     */
    private String hostName = "www.poogle.fit";
    private SuppliesState suppliesState;
    private String id = "testId123";
    private String modelName = "Photosmart 7500 series";
    private String partNumber = null;
    private String skuOverride = null;

    /**
     * Each instance gets its own single-entry level list, which the stub discovery later clears
     * and refills through getLevelsInfo.
     */
    StubINetworkPrinter() {
        List<SupplyLevelInfo> levels = new ArrayList<SupplyLevelInfo>();
        levels.add(new SupplyLevelInfo("CMY Tricolor", "#00ffff#ff00ff#ffff00",
                "cartridge", 0, 100,
                0));
        suppliesState = new SuppliesState("testSupply", levels);
    }

    StubINetworkPrinter(String uuid) {
        List<SupplyLevelInfo> levels = new ArrayList<SupplyLevelInfo>();
        levels.add(new SupplyLevelInfo("CMY Tricolor", "#00ffff#ff00ff#ffff00",
                "cartridge", 0, 100,
                0));
        suppliesState = new SuppliesState("testSupply", levels);
        // Stores the given value in the inherited mUUID field; the id field keeps its preset
        // value.
        this.mUUID = uuid;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public Collection<? extends String> getServices() {
        return null;
    }

    @Override
    public String getQueueName() {
        return null;
    }

    @Override
    public SuppliesState getLastSuppliesState() {
        return suppliesState;
    }

    @Override
    public void updateLastSuppliesState(final SuppliesState aState) {
    }

    @Override
    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    void setModelname(String name) {
        modelName = name;
    }

    @Override
    public String getPartNumber() {
        // An override that is neither null nor empty takes precedence; for example, override "X1"
        // with partNumber "CQ877B" returns "X1".
        return TextUtils.isEmpty(skuOverride) ? partNumber : skuOverride;
    }

    void setPartNumber(String aPartNumber) {
        partNumber = aPartNumber;
    }

    @Override
    public long getExpirationTime() {
        return 0;
    }

    @Override
    public void updatePartNumber(String aPartNumber) {
    }

    @Override
    public void setSkuOverride(String sku) {
        skuOverride = sku;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
