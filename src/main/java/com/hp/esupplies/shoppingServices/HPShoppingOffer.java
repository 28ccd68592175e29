/*
 * Models one seller's offer for a supply: price, seller identity and logo, availability, buy URLs,
 * description and limits on multi-item orders. Offers are built from a dealer plus product tags
 * (setting isCIOffers), from attribute and tag maps, from JSON, or from a Parcel. For offers
 * flagged isCIOffers, prepareBodyPostRequest must run first to load a request template into
 * mPostRequstBody; getPostRequestBody then fills its placeholders per call and gives null until it
 * is loaded.
 */
package com.hp.esupplies.shoppingServices;

import android.content.Context;
import android.os.Parcel;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;

import com.hp.esupplies.R;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.reseller.impl.ResellerInfoJSONConverter.GetresellerinfobyskuFields;
import com.hp.esupplies.shoppingServices.CI.CIDealer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HPShoppingOffer  {
	private static final int kLIMITED_MAX_UNIQUE_ITEMS = 10;
	private double mPrice;
	private String mSellerID;
	private String mSellerName;
	private String mSellerLogo;
	private boolean isAvailable;
	private boolean isMultiItemOrderSupported;
	private int mMaximumCountOfUniqueItems;
	private String mOriginalBuyURL;
	/**
	 * Filled only by the dealer constructor from the "count" tag, with 0 for missing or
	 * non-numeric text; clone, fromJSON and the Parcel constructor leave it at 0.
	 */
	private int mAvailableCount;
	private String mDescription;
	/**
	 * Kept apart from mOriginalBuyURL, which holds the URL as received; this one is set only by
	 * setBuyURL, fromJSON and the Parcel constructor.
	 */
	private String mBuyURL;
	private boolean isCIOffers = false;
	private String mPostRequstBody;
	private boolean isHPReseller;

	public int getAvailableCount() {
		return mAvailableCount;
	}

	public HPShoppingOffer() {
		super();
	}
	
	/**
	 * Reads in a fixed order the writer must match: price, seller ID, name, logo, buy URL,
	 * original buy URL, availability byte, multi-item byte, maximum item count, description. Empty
	 * strings come back as null.
	 */
	private HPShoppingOffer(Parcel aParcel) {
		super();
		mPrice = aParcel.readDouble();
		mSellerID = readStringFromParcel(aParcel);
		mSellerName = readStringFromParcel(aParcel);
		mSellerLogo = readStringFromParcel(aParcel);
		mBuyURL = readStringFromParcel(aParcel);
		mOriginalBuyURL = readStringFromParcel(aParcel);
		byte isAvailability = aParcel.readByte();
		isAvailable = (isAvailability != 0);
		byte isSupport = aParcel.readByte();
		isMultiItemOrderSupported = (isSupport != 0);
		mMaximumCountOfUniqueItems = aParcel.readInt();
		mDescription = readStringFromParcel(aParcel);
	}
 
	/*
	 * Builds a CI offer from the dealer and the tags of its product entry
	 * (buy_url, count, price, availability, shipping_terms).
	 */
	public HPShoppingOffer(CIDealer aDealer , Map<String , String> aTagsMap) {
		isCIOffers = true;
		if ((aDealer == null) || (aTagsMap == null)){
			throw new IllegalArgumentException();
		}
		
		mSellerID = aDealer.getDealerID();
	    mSellerName = aDealer.getDealerName();
	    mSellerLogo = aDealer.getDealerLogoURL();
	    mOriginalBuyURL = aTagsMap.get("buy_url");
	    
	    try{
	    	mAvailableCount = Integer.parseInt(aTagsMap.get("count"));
			}
	    catch (NumberFormatException e){
	    	mAvailableCount = 0;
	    }
	     
	    
	    try{
	    	// Catching RuntimeException covers both the NullPointerException from a missing price
	    	// tag and the NumberFormatException from bad text; either gives 0.0, which this
	    	// constructor does not reject.
	    	mPrice = Double.parseDouble(aTagsMap.get("price"));
	    	}
	    catch (RuntimeException e){
	      mPrice = 0.0;
	    }
	    
	    // Seller ID, seller name and buy_url are mandatory; bad numbers above never fail the
	    // offer.
	    if ((mSellerID == null) || (mSellerName == null) || (mOriginalBuyURL == null)){
	    	throw new IllegalArgumentException();
	    }
	    
	    String theAvailability = aTagsMap.get("availability");
	    
	    // Only "yes" in any letter case marks the offer available; a missing tag means
	    // unavailable.
	    isAvailable = ((theAvailability != null) && (theAvailability.equalsIgnoreCase("YES")));
	    
	    mDescription = aTagsMap.get("shipping_terms");

	    isMultiItemOrderSupported = aDealer.isMultiItemSupported();
	    // Dealers that go direct to cart get Integer.MAX_VALUE as the unique item limit; all
	    // others are capped at 10.
	    mMaximumCountOfUniqueItems = (aDealer.isDirectToCart()) ? Integer.MAX_VALUE : 10;
	}
	
	public HPShoppingOffer(Map<String , String> anAttribsMap , Map<String , String> aTagsMap){
		isCIOffers = false;
	    try{
	    	// A missing or bad "pr" value falls back to 0.0, which must then pass
	    	// ShoppingInfoPriceFormatter.isValidPrice below or the constructor throws.
	    	mPrice = Double.parseDouble(anAttribsMap.get("pr"));
	    	}
	    catch (RuntimeException e){
	      mPrice = 0.0;
	    }
	    
	    try{
	    	// Any positive "st" value means available; zero, negative, missing or non-numeric
	    	// values leave the offer unavailable.
	    	int fAvailability = Integer.parseInt(anAttribsMap.get("st"));
	    	if (fAvailability > 0){
	    		isAvailable = true;
	    	}
	    }
	    catch (NumberFormatException e){
	    	isAvailable = false;
	    }
	    
	    String theBuyURL = aTagsMap.get("u");
	    // Literal pipe characters are percent-encoded in lower case, so "a|b" becomes "a%7cb".
	    mOriginalBuyURL = (theBuyURL != null) ? theBuyURL.replace("|" , "%7c") : null;
	    mSellerID = anAttribsMap.get("id");
	    mSellerName = aTagsMap.get("n");
	    String theHPResellerAttribute = anAttribsMap.get("t");
	    if (theHPResellerAttribute != null){
	    	theHPResellerAttribute.toLowerCase(Locale.US);
	    }
	    
	    // Buy URL, seller ID, seller name and a valid price are all required; the maximum unique
	    // item count is never set on this path and stays 0.
	    if ((mOriginalBuyURL == null) || (mSellerID == null) || (mSellerName == null) || (!ShoppingInfoPriceFormatter.isValidPrice(mPrice))){
	    	throw new IllegalArgumentException();
	    }
	    
	   String theDetails = aTagsMap.get("m");
	   
	   // HTML in the "m" tag is flattened to plain text with Html.fromHtml; if that throws, the
	   // raw markup is kept as the description.
	   if (theDetails != null){
		   try{
			   Spanned theSpan = Html.fromHtml(theDetails);
			   theDetails = theSpan.toString();
		   }
		   catch (Exception theExc){
			   // do nothing
		   }
	   }

	   mDescription = theDetails;
	   
	   String theMp2b = anAttribsMap.get("mp2b");
	   
	   // Multi-item ordering is on only when "mp2b" is exactly "1".
	   isMultiItemOrderSupported = (theMp2b != null) && (theMp2b.equalsIgnoreCase("1"));
	}

	@Override
	public HPShoppingOffer clone() {
		// Built through the setters; available count and the request template are not copied, so a
		// clone flagged isCIOffers needs prepareBodyPostRequest again before getPostRequestBody
		// returns anything.
		HPShoppingOffer clone = new HPShoppingOffer();
		clone.setAvailable(isAvailable);
		clone.setBuyURL(mBuyURL);
		clone.setCIOffers(isCIOffers);
		clone.setDescription(mDescription);
		clone.setHPReseller(isHPReseller);
		clone.setMaximumCountOfUniqueItems(mMaximumCountOfUniqueItems);
		clone.setMultiItemOrderSupported(isMultiItemOrderSupported);
		clone.setOriginalBuyURL(mOriginalBuyURL);
		clone.setPrice(mPrice);
		clone.setBuyURL(mBuyURL);
		clone.setSellerID(mSellerID);
		clone.setSellerLogo(mSellerLogo);
		clone.setSellerName(mSellerName);
		return clone;
	}
	private String readStringFromParcel(Parcel aDestination) {
		// Maps an empty string to null, so an empty value and a null one both come back as null.
		String theResult = aDestination.readString();
		if ((theResult != null) && (theResult.length() == 0)){
			theResult = null;
		}
		return theResult;
	}

	public boolean isCIOffers() {
		return isCIOffers;
	}

	public void setCIOffers(boolean aCIOffers) {
		isCIOffers = aCIOffers;
	}

	public void prepareBodyPostRequest(Context aContext){
		// Does nothing without a Context or once a template is loaded, so the resource is read
		// only once; a failed read leaves the template null and lets a later call try again.
		if ((aContext != null) && (mPostRequstBody == null)){
			InputStream theStream = aContext.getResources().openRawResource(R.raw.ci_request_body_format);
			try{
				// available() only sizes the builder; the loop below reads the whole stream
				// regardless.
				int theStreamLength = theStream.available();
				StringBuilder theBuilder = new StringBuilder(theStreamLength); // try to determine exact length
				BufferedReader theReader = new BufferedReader(new InputStreamReader(theStream));
				String theLine;
				// readLine strips line breaks and lines are joined with no separator, so template
				// lines "a" and "b" become "ab".
				while((theLine = theReader.readLine()) != null){
					theBuilder.append(theLine);
				}
				mPostRequstBody = theBuilder.toString();
			}
			catch (Exception theExc){
				//do nothing, leave body unset
			}
			finally{
				try{
					theStream.close();
				}
				catch (Exception theExc){
					//do nothing
				}
			}
		}
	}
	
	public String getPostRequestBody(String aModel){
		
		String theResult = null;
		// Result stays null for offers without isCIOffers, when the template has not been loaded,
		// or when aModel is null.
		if (isCIOffers()){
			// Colons in the timestamp are percent-encoded, so a time part 12:05:09 becomes
			// 12%3A05%3A09.
			String theTimeStamp = DateFormat.format("yyyyMMddkk:mm:ss" , new Date()).toString().replace(":" ,"%3A");
			if ((mPostRequstBody != null) && (aModel != null)){
				String theRegionCode = SettingsManager.defaultManager.getCIRegionCode();
				// String.replace throws NullPointerException if the seller ID or region code is
				// null, so both must be set before this call.
				theResult = mPostRequstBody.replace("<LanguageID>", "4").
						replace("<CountryID>", "47").
						replace("<VendorID>", getSellerID()).
						replace("<ProductID>", aModel).
						replace("<RequestDateTime>", theTimeStamp).
						replace("<RegionID>", theRegionCode);
			}
		}
		return theResult;
	}
	public boolean isHPReseller() {
		return isHPReseller;
	}

	public void setHPReseller(boolean HPReseller) {
		isHPReseller = HPReseller;
	}

	public double getPrice() {
		return mPrice;
	}

	public void setPrice(double aPrice) {
		mPrice = aPrice;
	}
	
	public String getSellerID() {
		return mSellerID;
	}

	public void setSellerID(String aSellerID) {
		mSellerID = aSellerID;
	}
	public String getSellerName() {
		return mSellerName;
	}

	public void setSellerName(String aSellerName) {
		mSellerName = aSellerName;
	}
	public String getSellerLogo() {
		return mSellerLogo;
	}

	public void setSellerLogo(String aSellerLogo) {
		mSellerLogo = aSellerLogo;
	}

	public String getOriginalBuyURL() {
		return mOriginalBuyURL;
	}

	public void setOriginalBuyURL(String aOriginalBuyURL) {
		mOriginalBuyURL = aOriginalBuyURL;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean anAvailable) {
		isAvailable = anAvailable;
	}

	public boolean isMultiItemOrderSupported() {
		return isMultiItemOrderSupported;
	}

	public void setMultiItemOrderSupported(boolean anItemOrderSupported) {
		isMultiItemOrderSupported = anItemOrderSupported;
	}

	public int getMaximumCountOfUniqueItems() {
		return mMaximumCountOfUniqueItems;
	}

	public void setMaximumCountOfUniqueItems(int aMaximumCountOfUniqueItems) {
		mMaximumCountOfUniqueItems = aMaximumCountOfUniqueItems;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String aDescription) {
		mDescription = aDescription;
	}

	public String getBuyURL() {
		return mBuyURL;
	}

	public void setBuyURL(String aBuyURL) {
		mBuyURL = aBuyURL;
	}
	@Override
	public String toString() {
		return "HPShoppingOffer{" +
				"mPrice=" + mPrice +
				", mSellerID='" + mSellerID + '\'' +
				", mSellerName='" + mSellerName + '\'' +
				", mSellerLogo='" + mSellerLogo + '\'' +
				", isAvailable=" + isAvailable +
				", isMultiItemOrderSupported=" + isMultiItemOrderSupported +
				", mMaximumCountOfUniqueItems=" + mMaximumCountOfUniqueItems +
				", mOriginalBuyURL='" + mOriginalBuyURL + '\'' +
				", mDescription='" + mDescription + '\'' +
				", mBuyURL='" + mBuyURL + '\'' +
				", isCIOffers=" + isCIOffers +
				", mPostRequstBody='" + mPostRequstBody + '\'' +
				", isHPReseller=" + isHPReseller +
				'}';
	}

	public static JSONObject toJSON(HPShoppingOffer offer) throws JSONException {
		JSONObject offerJSON = new JSONObject();

		// Available count and the request template are not written, so fromJSON cannot restore
		// them.
		offerJSON.put("is_available", offer.isAvailable);
		offerJSON.put("mBuyURL", offer.mBuyURL);
		offerJSON.put("is_ci_offer", offer.isCIOffers);
		offerJSON.put("description", offer.mDescription);
		offerJSON.put("is_hp_reseller", offer.isHPReseller);
		offerJSON.put("max_count_of_item", offer.mMaximumCountOfUniqueItems);
		offerJSON.put("multi_item_order_supported", offer.isMultiItemOrderSupported);
		offerJSON.put("original_buy_url", offer.mOriginalBuyURL);
		offerJSON.put("price", offer.mPrice);
		offerJSON.put("buy_url", offer.mBuyURL);
		offerJSON.put("seller_id", offer.mSellerID);
		offerJSON.put("seller_logo", offer.mSellerLogo);
		offerJSON.put("seller_name", offer.mSellerName);

		return offerJSON;
	}

	public static HPShoppingOffer fromJSON(JSONObject offerJSON) throws JSONException {
		HPShoppingOffer offer = new HPShoppingOffer();

		// Optional keys fall back to false, "" or 0, so restored strings are empty rather than
		// null.
		offer.isAvailable = offerJSON.optBoolean("is_available", false);
		offer.mBuyURL = offerJSON.optString("mBuyURL", "");
		offer.isCIOffers = offerJSON.optBoolean("is_ci_offer", false);
		offer.mDescription = offerJSON.optString("description", "");
		offer.isHPReseller = offerJSON.optBoolean("is_hp_reseller", false);
		offer.mMaximumCountOfUniqueItems = offerJSON.optInt("max_count_of_item", 0);
		offer.isMultiItemOrderSupported = offerJSON.optBoolean("multi_item_order_supported", false);
		offer.mOriginalBuyURL = offerJSON.optString("original_buy_url", "");
		// Price, seller_id and seller_name use the throwing getters, so a record missing any of
		// them fails with JSONException.
		offer.mPrice = offerJSON.getDouble("price");
		// Read after "mBuyURL", so the "buy_url" value is the one kept.
		offer.mBuyURL = offerJSON.optString("buy_url", "");
		offer.mSellerID = offerJSON.getString("seller_id");
		offer.mSellerLogo = offerJSON.optString("seller_logo", "");
		offer.mSellerName = offerJSON.getString("seller_name");

		return offer;
	}

	public static HPShoppingOffer fromSureServicesJSON(JSONObject resellerJSON) throws JSONException {
		HPShoppingOffer hpShoppingOffer = new HPShoppingOffer();
		// Reseller ID, name and price are required and throw JSONException when absent; logo, buy
		// URL, stock status, shipping terms and the multi-cart flag fall back to "" or false.
		hpShoppingOffer.setSellerID(resellerJSON.getString(GetresellerinfobyskuFields.resellerId.name()));
		hpShoppingOffer.setSellerName(resellerJSON.getString(GetresellerinfobyskuFields.resellerName.name()));
		hpShoppingOffer.setSellerLogo(resellerJSON.optString(GetresellerinfobyskuFields.resellerLogo.name(), ""));
		hpShoppingOffer.setOriginalBuyURL(resellerJSON.optString(GetresellerinfobyskuFields.buyUrl.name(), ""));
		hpShoppingOffer.setPrice(resellerJSON.getDouble(GetresellerinfobyskuFields.price.name()));
		hpShoppingOffer.setAvailable(resellerJSON.optBoolean(GetresellerinfobyskuFields.stockStatus.name(), false));
		hpShoppingOffer.setDescription(resellerJSON.optString(GetresellerinfobyskuFields.shippingTerms.name(), ""));
		hpShoppingOffer.setMultiItemOrderSupported(resellerJSON.optBoolean(GetresellerinfobyskuFields.isMultiCart.name()));
		return hpShoppingOffer;
	}
}
