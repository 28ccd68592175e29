package com.hp.esupplies.wheretobuy.CI;

import com.hp.esupplies.extensions.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents the data collection loaded from service whereToBuy
 * request.
 */
public class CIStoresDataCollection {
	
	/**
	 * Stores are kept in document order. Incoming properties always go to the last one added.
	 */
	private final ArrayList<CIResellerStoreInfo> fStores = new ArrayList<CIResellerStoreInfo>();
	private final Map<String, String> fLocationData = new HashMap<String, String>();
	
	//Getters
	
	/**
	 * Return the zip code.
	 * 
	 * @return	zip code.
	 */
	public String getAddressZipCode() {
		return fLocationData.get("zip");
	}
	
	/**
	 * Return the latitude.
	 * 
	 * @return	latitude
	 */
	public Double getAddressLatitude() {
		return StringTools.getDoubleValue(fLocationData.get("latitude"));
	}
	
	/**
	 * Return longitude.
	 * 
	 * @return	longitude
	 */
	public Double getAddressLongitude() {
		return StringTools.getDoubleValue(fLocationData.get("longitude"));
	}
	
	/**
	 * Return the country.
	 * 
	 * @return	country name.
	 */
	public String getAddressCountry() {
		return fLocationData.get("country");
	}
	
	/**
	 * Return the array of stores.
	 * 
	 * @return	array of stores.
	 */
	public List<CIResellerStoreInfo> getStores() {
		// This is the internal list itself, so changes made by callers affect this collection.
		return fStores;
	}
	
	//Setters
	
	/**
	 * Set address property.
	 * 
	 * @param	aPropertyName	property name.
	 * @param	aPropertyValue	property value.
	 */
	void setLocationProperty(final String aPropertyName, final String aPropertyValue) {
		// Lower-cased with Locale.US, so the getters above use lower-case keys.
		fLocationData.put(aPropertyName.toLowerCase(Locale.US), aPropertyValue);
	}
	
	/**
	 * Add new store info object.
	 */
	void addNewStore() {
		fStores.add(new CIResellerStoreInfo());
	}
	
	/**
	 * Set store property.
	 * 
	 * @param	aPropertyName	property name.
	 * @param	aPropertyValue	property value.
	 */
	void setLastStoreProperty(final String aPropertyName, final String aPropertyValue) {
		// A property that arrives before any store has been added is dropped.
		if (!fStores.isEmpty()) {
			final CIResellerStoreInfo theStore = fStores.get(fStores.size() - 1);
			theStore.setProperty(aPropertyName, aPropertyValue);
		}
	}

}
