/*
 * Holds one supply's shopping data (name, part number, image URL, prices and a list of offers),
 * built from parsed tag or attribute maps or from a bare pair of SKUs. addOffer appends offers and
 * keeps mBestPrice at the lowest valid offer price seen, while isRelated and assoc link the entry
 * to a CatalogSupply. cloneWithoutOffers and fromSureServicesJSON start from the empty private
 * constructor and set only what they need.
 */
package com.hp.esupplies.shoppingServices;

import com.hp.esupplies.network.CatalogSupply;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class HPShoppingInfo {

	private String mName;
	private Double mPrice;
	private String mPartNumber;
	private String mSupplyImageURL;
	private final List<HPShoppingOffer> mOffers = new LinkedList<>();
	private Double mMap;
	private double mBestPrice = 0.0; // specifies best price for all offers
	private CatalogSupply mCatalogAssoc = null;
	private String bestBuySku;
	private String mManufacturerSku;
	
	
	
	
	private HPShoppingInfo(){
		
	}
	
	public HPShoppingInfo(Map<String , String> aTagMap) {
		if (aTagMap == null){
			throw new IllegalArgumentException();
		}
		// Both SKUs are cut at the first non-alphanumeric character; a missing "model" tag gives
		// an empty part number rather than null.
		mPartNumber = BaseParsingHandler.normalizeSupplyPartNumber(aTagMap.get("model"));
		mManufacturerSku = BaseParsingHandler.normalizeSupplyPartNumber(aTagMap.get("manufacturer_sku"));
		mName = aTagMap.get("name");

		if ((mPartNumber == null) || (mName == null)){
			throw new IllegalArgumentException();
		}
		
		mSupplyImageURL = aTagMap.get("image_url");
		
		// Double.parseDouble throws NullPointerException for a missing tag and
		// NumberFormatException for non-numeric text; both leave the value at 0.0.
		try{
			mMap = Double.parseDouble(aTagMap.get("MAP"));
		} catch (NumberFormatException | NullPointerException e){
			mMap = 0.0; // set default
		}
		
	}

	public HPShoppingInfo(Map<String , String> aModelNameMap , Map<String , String> anAttribsMap){
		if ((aModelNameMap == null) || (anAttribsMap == null)){
			throw new IllegalArgumentException();
		}

		String thePartNumber = anAttribsMap.get("pn");
		mPartNumber = BaseParsingHandler.normalizeSupplyPartNumber(thePartNumber);
		// The name is looked up by the normalized part number, so the name map must be keyed the
		// same way; a missing or empty part number or name throws.
		mName = aModelNameMap.get(mPartNumber);
		
		if ((mPartNumber == null) || (mPartNumber.length() == 0) || (mName == null) || (mName.length() == 0)){
			throw new IllegalArgumentException();
		}
	}
	
	public boolean isRelated(CatalogSupply cs) {
		// Requires a non-null CatalogSupply and part number. Everything from the first '%' on is
		// dropped before a case-insensitive comparison, so "AB12%01" matches a catalog SKU "ab12";
		// on a match a null or empty name is filled from the catalog entry.
		final String skuWithOptionCode = getPartNumber();
		String skuWithoutOptionCode = skuWithOptionCode;
		final int indexOfPercent = skuWithOptionCode.indexOf('%');
		if (indexOfPercent != -1) {
			skuWithoutOptionCode = skuWithOptionCode.substring(0,indexOfPercent);
		}
		final boolean related = cs.sku().equalsIgnoreCase(skuWithoutOptionCode);
		if (related) {
			if (getName() == null || "".equals(getName())) {
				setName(cs.name());
			}
		}
		return related;
	}
	
	public void assoc(CatalogSupply cs) {
		mCatalogAssoc = cs;
	}
	
	public CatalogSupply relatedSupply() {
		return mCatalogAssoc;
	}
	
	public double getBestPrice() {
		return mBestPrice;
		}
	
	public void setBestPrice(double aNewValue) {
		mBestPrice = aNewValue;
		}
	
	public Double getMap() {
		return mMap;
	}
	public void setMap(Double aNewMap) {
		mMap = aNewMap;
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String aName) {
		mName = aName;
	}

	public Double getPrice() {
		return mPrice;
	}
	public void setPrice(Double aPrice) {
		mPrice = aPrice;
	}

	public String getManufacturerSku() {
		return mManufacturerSku;
	}
	public String getPartNumber() {
		return mPartNumber;
	}
	public void setPartNumber(String aPartNumber) {
		mPartNumber = aPartNumber;
	}
	public String getSupplyImageURL() {
		return mSupplyImageURL;
	}
	public void setSupplyImageURL(String aSupplyImageURL) {
		mSupplyImageURL = aSupplyImageURL;
	}
	
	public List<HPShoppingOffer> getOffers() {
		return mOffers;
	}
	
	public String getBestBuySku() {
		return bestBuySku;
	}

	public void setBestBuySku(String bestBuySku) {
		this.bestBuySku = bestBuySku;
	}

	public void addOffer(HPShoppingOffer anOffer) {
		if (anOffer != null) {
			double thePrice = anOffer.getPrice();
			if (ShoppingInfoPriceFormatter.isValidPrice(thePrice)) {
				// An offer with a valid price replaces the best price when the stored one is not
				// valid or is higher: with 25.0 stored, 19.99 wins and 30.0 does not. Offers whose
				// price fails the check are still appended.
				if ((!ShoppingInfoPriceFormatter.isValidPrice(mBestPrice)) || (anOffer.getPrice() < mBestPrice)) {
					mBestPrice = anOffer.getPrice();
				}
			}
			mOffers.add(anOffer);
		}
	}
	@Override
	public String toString() {
		return "HPShoppingInfo{" +
				"mName='" + mName + '\'' +
				", mPrice=" + mPrice +
				", mPartNumber='" + mPartNumber + '\'' +
				", mSupplyImageURL='" + mSupplyImageURL + '\'' +
				", mMap=" + mMap +
				", mBestPrice=" + mBestPrice +
				", mOffers=" + mOffers +
				'}';
	}

	public HPShoppingInfo cloneWithoutOffers() {
		// The copy keeps prices, name, part number, image URL and catalog link, but not mMap, the
		// two extra SKUs or any offers.
		HPShoppingInfo shoppingInfo = new HPShoppingInfo();
		shoppingInfo.setBestPrice(mBestPrice);
		shoppingInfo.setName(mName);
		shoppingInfo.setPartNumber(mPartNumber);
		shoppingInfo.setPrice(mPrice);
		shoppingInfo.setSupplyImageURL(mSupplyImageURL);
		shoppingInfo.mCatalogAssoc = mCatalogAssoc;
		return shoppingInfo;
	}

	public static HPShoppingInfo fromSureServicesJSON(String sku, String bestBuySku) throws JSONException {
		// Only the part number and second SKU are set; name stays null, best price 0.0 and the
		// offer list empty.
		HPShoppingInfo hpShoppingInfo = new HPShoppingInfo();
		hpShoppingInfo.setPartNumber(sku);
		hpShoppingInfo.setBestBuySku(bestBuySku);
		return hpShoppingInfo;
	}

}
