/*
 * Lets the activity that hosts the map fragment receive the store whose info window was tapped.
 */
package com.hp.esupplies.storelocator.fragments;

import com.hp.esupplies.wheretobuy.CI.CIResellerStoreInfo;

public interface StoreClickedListener {
	void storeClicked(CIResellerStoreInfo storeInfo);
}
