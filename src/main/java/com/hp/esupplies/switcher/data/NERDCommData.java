/*
 * Plain holder of device query results in public mutable fields. Each field starts null except
 * isSupported, which starts false, so a query that stores nothing leaves its field at that
 * default.
 */
package com.hp.esupplies.switcher.data;

import com.hp.sdd.nerdcomm.devcom2.IoMgmt;
import com.hp.sdd.nerdcomm.devcom2.NetApps;
import com.hp.sdd.nerdcomm.devcom2.ProductConfig;
import com.hp.sdd.nerdcomm.devcom2.ProductStatus;

import java.util.List;

class NERDCommData {

	public List<Object> consumableList = null;
	public ProductConfig.ProductInfo productInfo = null;
	public Boolean isSupported = Boolean.FALSE;
	public Object shopForSuppliesData = null;
	public NetApps.Info netAppsInfo = null;
	public IoMgmt.IOConfigDynInfo ioConfigDynInfo = null;
	public ProductStatus.StatusInfo statusInfo = null;
	public Object productUsage = null;

}
