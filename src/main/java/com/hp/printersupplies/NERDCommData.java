/*
 * Mutable holder for the results of one load, filled field by field by the loader's callback. A
 * field left null means no usable reply arrived for it.
 */
package com.hp.printersupplies;

import com.hp.sdd.nerdcomm.devcom2.IoMgmt;
import com.hp.sdd.nerdcomm.devcom2.NetApps;
import com.hp.sdd.nerdcomm.devcom2.ProductConfig;
import com.hp.sdd.nerdcomm.devcom2.ProductStatus;

import java.util.List;

/**
 * Keeps SFSR request data structure used in DeviceDataLoader.
 */
public class NERDCommData
{
    public List<Object> consumableList = null;
    public ProductConfig.ProductInfo productInfo = null;
    /**
     * Defaults to FALSE rather than null, so a device that never confirms support is treated as
     * unsupported.
     */
    public Boolean isSupported = Boolean.FALSE;
    public Object shopForSuppliesData = null;
    public NetApps.Info netAppsInfo = null;
    public IoMgmt.IOConfigDynInfo ioConfigDynInfo = null;
    public ProductStatus.StatusInfo statusInfo = null;
    public Object productUsage = null;
}
