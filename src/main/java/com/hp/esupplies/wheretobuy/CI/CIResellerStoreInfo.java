package com.hp.esupplies.wheretobuy.CI;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.esupplies.extensions.StringTools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Service called whereToBuy call result model class.
 * Class represents information loaded for a single store.
 */
public class CIResellerStoreInfo implements Parcelable {
	
	/**
	 * Keys are stored lower-cased, so every getter must look up a lower-case key. Properties from
	 * an element nested in a store arrive as "prefix.name", e.g. "name.dealer_id".
	 */
	private final Map<String, String> fData = new HashMap<String, String>();
	
	/**
	 * Parcel creator.
	 * 
	 * @see Parcelable
	 */
	public static final Parcelable.Creator<CIResellerStoreInfo> CREATOR = new Parcelable.Creator<CIResellerStoreInfo>() {

		@Override
		public CIResellerStoreInfo createFromParcel(final Parcel aParcel) {
			return new CIResellerStoreInfo(aParcel);
		}

		@Override
		public CIResellerStoreInfo[] newArray(final int aSize) {
			return new CIResellerStoreInfo[aSize];
		}
	};
	
	CIResellerStoreInfo() {
		// Intentionally empty
	}
	
	/**
	 * Set a new property into the store info
	 * 
	 * @param	aPropertyName	property name.
	 * @param	aPropertyValue	property value.
	 */
	void setProperty(final String aPropertyName, final String aPropertyValue) {
		// Locale.US keeps the lower-casing the same whatever the device locale is. A later value
		// for the same name replaces the earlier one.
		fData.put(aPropertyName.toLowerCase(Locale.US), aPropertyValue);
	}
	
	public String getDealerId() {
		// The parser builds this key from the enclosing "name" element, a ".", and the property
		// id.
		return fData.get("name.dealer_id");
	}
	
	public String getVendorStoreId() {
		return fData.get("name.vendor_store_id");
	}
	
	/**
	 * Return the store name.
	 * 
	 * @return	store name.
	 */
	public String getDisplayName() {
		return fData.get("supplemental_name");
	}
	
	/**
	 * Get logo URL.
	 * 
	 * @return	logo URL.
	 */
	public String getLogo() {
		String theLogo = fData.get("logo");
		if (theLogo != null) {
			// Surrounding whitespace is dropped. A missing logo stays null.
			theLogo = theLogo.trim();
		}
		return theLogo;
	}
	
	/**
	 * Return the street address.
	 * 
	 * @return	street address.
	 */
	public String getAddress() {
		// Returns the first of address1, address2 and address3 that was stored. A stored address1
		// wins even when the others exist.
		String theResult = fData.get("address1");
		if (theResult == null) {
			theResult = fData.get("address2");
		}
		if (theResult == null) {
			theResult = fData.get("address3");
		}
		
		return theResult;
	}
	
	/**
	 * Return the city name.
	 * 
	 * @return	city name.
	 */
	public String getCity() {
		return fData.get("city");
	}
	
	/**
	 * Return the state name.
	 * 
	 * @return	state name.
	 */
	public String getState() {
		return fData.get("state");
	}
	
	/**
	 * Return the country.
	 * 
	 * @return	country.
	 */
	public String getCountry() {
		return fData.get("country");
	}
	
	/**
	 * Return the zip code.
	 * 
	 * @return	zip code.
	 */
	public String getZipCode() {
		return fData.get("zip");
	}
	
	/**
	 * Return the phone.
	 * 
	 * @return	phone.
	 */
	public String getPhone() {
		return fData.get("phone");
	}
	
	/**
	 * Return the distance.
	 * 
	 * @return	distance.
	 */
	public Double getDistance() {
		return StringTools.getDoubleValue(fData.get("distance"));
	}
	
	/**
	 * Return the latitude.
	 * 
	 * @return	latitude.
	 */
	public Double getLatitude() {
		return StringTools.getDoubleValue(fData.get("latitude"));
	}
	
	/**
	 * Return the longitude.
	 * 
	 * @return longitude.
	 */
	public Double getLongitude() {
		return StringTools.getDoubleValue(fData.get("longitude"));
	}

	//Parcelation.
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(final Parcel aDestination, final int aFlags) {
		// The property map is the whole parcel content. The unparceling constructor reads it back
		// in the same form.
		aDestination.writeMap(fData);
	}
	
	/**
	 * Unparcling constructor.
	 * 
	 * @param	aParcel unparceling data.
	 */
	private CIResellerStoreInfo(final Parcel aParcel) {
		aParcel.readMap(fData, ClassLoader.getSystemClassLoader());
	}
}
