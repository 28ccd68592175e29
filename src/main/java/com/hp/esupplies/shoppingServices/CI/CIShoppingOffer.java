/*
 * One dealer's offer for a product, built from a CIDealer plus a parser's tag map, or restored
 * from an Android Parcel. The tag-map constructor rejects offers missing a dealer ID, name, buy
 * URL or valid price, and copies the dealer data it needs. prepareBodyPostRequest loads a raw
 * resource template once into a static field shared by all instances. getPostRequestBody fills
 * that template per request and returns null until the load has succeeded.
 */
package com.hp.esupplies.shoppingServices.CI;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.hp.esupplies.R;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.shoppingServices.IShoppingOffer;
import com.hp.esupplies.shoppingServices.ShoppingInfoPriceFormatter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Map;

public class CIShoppingOffer implements IShoppingOffer
{
	public static final String kHP_SELLER_ID = "9919466";
	/**
	 * Cap on unique items for dealers without direct-to-cart support.
	 */
	private static final int kLIMITED_MAX_UNIQUE_ITEMS = 10;
   
	/* 
     * This is a factory object; used to instantiate my version of the thing from a parcel
     */
    @SuppressWarnings("hiding")
	public static final Parcelable.Creator<CIShoppingOffer> CREATOR = new Parcelable.Creator<CIShoppingOffer> () 
    {
        @Override
        public CIShoppingOffer createFromParcel(Parcel aParcel) 
        {
            return (aParcel != null) ? new CIShoppingOffer(aParcel) : null;
        }
        
        @Override
        public CIShoppingOffer[] newArray(int aSize) 
        {
            return new CIShoppingOffer[aSize];
        }
    };
    
	private final String fDealerID; 
	private final String fDealerName; 
	private final String fDealerLogo;
	private final boolean isMultiItemOrderSupported;
	private final boolean isAvailable;
	private final int fMaximumCountOfUniqueItems;
	
	private double fPrice; 
	/**
	 * the url defined by CI server
	 */
	private final String fOriginalBuyURL;
	/**
	 * the url set through setBuyURL
	 */
	private String fBuyURL;
	final private String fDescription;
	
	/**
	 * Shared template cache; once set, it is never reloaded.
	 */
	private static String  sPostRequstBody = null; 
	
	public CIShoppingOffer(CIDealer aDealer, Map<String, String> aTagsMap)
	{
		super();
		
		if ((aDealer == null) || (aTagsMap == null))
		{
			throw new IllegalArgumentException();
		}
		
    	this.fDealerID = aDealer.getDealerID();
    	this.fDealerName = aDealer.getDealerName();
    	// Uses getDealerLogoURL, so a dealer without a logo gets the ID-based fallback address.
    	this.fDealerLogo = aDealer.getDealerLogoURL();
    	this.fOriginalBuyURL = aTagsMap.get("buy_url");
    	
    	// A missing or non-numeric price becomes 0.0, which then fails the valid-price check below
    	// and makes the constructor throw.
    	try {
    		this.fPrice = Double.parseDouble(aTagsMap.get("price"));
		} catch (NumberFormatException e) {
			this.fPrice = 0.0;
		} catch (NullPointerException e) {
			this.fPrice = 0.0;
		}
    	
    	if ((this.fDealerID == null) || 
    		(this.fDealerName == null) || 
    		(this.fOriginalBuyURL == null)||
    		!ShoppingInfoPriceFormatter.isValidPrice(this.fPrice))
    	{
    		throw new IllegalArgumentException();
    	}
    	
    	String theAvailability = aTagsMap.get("availability");
    	// Only "YES" in any letter case marks the offer available.
    	this.isAvailable = (theAvailability != null) ? theAvailability.equalsIgnoreCase("YES") : false;
    	this.fDescription = aTagsMap.get("shipping_terms");
    	this.isMultiItemOrderSupported = aDealer.isMultiItemSupported();
    	// Direct-to-cart dealers get Integer.MAX_VALUE as their limit; all other dealers are
    	// capped at 10.
    	this.fMaximumCountOfUniqueItems = aDealer.isDirectToCart() ?
    	        Integer.MAX_VALUE : kLIMITED_MAX_UNIQUE_ITEMS;
	}
	
	@Override
	public double getPrice() {
		return this.fPrice;
	}

	@Override
	public String getBuyURL() {
		return this.fBuyURL;
	}
	
	@Override
	public String getOrderLink(String aSupplyPartNumber) {
		return this.getBuyURL();
	}
	
	@Override
	public String getSellerName() {
		return this.fDealerName;
	}

	@Override
	public boolean isAvailable() {
		return this.isAvailable;
	}
	
	@Override
	public boolean isMultiItemOrderSupported() {
		return this.isMultiItemOrderSupported;
	}
	
	@Override
	public int maximumCountOfUniqueItems() {
	    return this.fMaximumCountOfUniqueItems;
	}

	@Override
	public String getDescription() {
		return this.fDescription;
	}

	@Override
	public String getSellerID() {
		return this.fDealerID;
	}

	@Override
	public String getSellerLogo() {
		return this.fDealerLogo;
	}
	
	@Override
	public String getOriginalBuyURL()
	{
		return fOriginalBuyURL;
	}
	
	/**
	 * Until this is called, getBuyURL and getOrderLink return null; the URL from the tag map stays
	 * available through getOriginalBuyURL.
	 */
	public void setBuyURL(final String anURL) {
		fBuyURL = anURL;
	}

	@Override
	public boolean isHPReseller() {
		// Calling equals on the constant gives false rather than throwing when the seller ID is
		// null.
		return kHP_SELLER_ID.equals(getSellerID());
	}
	
	@Override
	public void prepareBodyPostRequest(Context aContext) {
		// Returns at once without a context or when the template is already loaded. A failed read
		// leaves the field null, so a later call retries.
		if (aContext == null || sPostRequstBody != null) {
			return;
		}
		InputStream theStream = aContext.getResources().openRawResource(R.raw.ci_request_body_format);
		try {
			// available() only sizes the builder. Lines are appended without their line breaks, so
			// the template becomes a single line.
			StringBuilder theBuilder = new StringBuilder(theStream.available());
			BufferedReader theReader = new BufferedReader(new InputStreamReader(theStream));
			String theLine;
			while((theLine = theReader.readLine()) != null) {
				theBuilder.append(theLine);
			}
			sPostRequstBody = theBuilder.toString();
		} catch (Exception e) {
		} finally {
			try {
				theStream.close();
			} catch (Exception e) {}
		}
	}
	
	@Override
	public String getPostRequestBody(String aModel) {
		
		Date now = new Date();
		// Each colon in the timestamp is percent-encoded as %3A before it fills the
		// RequestDateTime placeholder.
		String guid =DateFormat.format("yyyyMMddkk:mm:ss", now).toString().replace(":", "%3A");
		String theBody = null;
		
		// Returns null when the template was never loaded or no model is given.
		if(sPostRequstBody != null && aModel != null) {
			String theRegionCode =  SettingsManager.defaultManager.getCIRegionCode();
			
			// Placeholders are replaced literally with fixed language and country values, the
			// seller ID, the model, the timestamp and the current region code.
			String theResult = sPostRequstBody.replace("<LanguageID>","4").replace("<CountryID>","47").
					replace("<VendorID>", getSellerID()).replace("<ProductID>", aModel).replace("<RequestDateTime>", guid).
					replace("<RegionID>", theRegionCode);
		
			theBody = theResult;
		}	
		return theBody;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aDestination, int aFlags) 
	{
		if (aDestination != null)
		{
			// Write order must match the parcel constructor. Nulls travel as empty strings and
			// booleans as one byte each.
			aDestination.writeDouble (this.fPrice);
			aDestination.writeString (this.fDealerID != null ? this.fDealerID : "");
			aDestination.writeString (this.fDealerName != null ? this.fDealerName : "");
			aDestination.writeString (this.fDealerLogo != null ? this.fDealerLogo : "");
			aDestination.writeString (this.fBuyURL != null ? this.fBuyURL : "");
			aDestination.writeString (this.fOriginalBuyURL != null ? this.fOriginalBuyURL : "");
			aDestination.writeByte (this.isAvailable ? (byte)1 : (byte)0);
			aDestination.writeByte (this.isMultiItemOrderSupported ? (byte)1 : (byte)0);
			aDestination.writeInt (this.fMaximumCountOfUniqueItems);
			aDestination.writeString (this.fDescription != null ? this.fDescription : "");
		}
	}
	
	private CIShoppingOffer(Parcel aParcel)
	{
		this.fPrice = aParcel.readDouble();
		this.fDealerID = this.readStringFromParcel(aParcel);
		this.fDealerName = this.readStringFromParcel(aParcel);
		this.fDealerLogo = this.readStringFromParcel(aParcel);
		this.fBuyURL = this.readStringFromParcel(aParcel);
		this.fOriginalBuyURL = this.readStringFromParcel(aParcel);
		byte theAvailability = aParcel.readByte();
		this.isAvailable = (theAvailability != 0) ? true : false;
		byte theMutliitemSupport = aParcel.readByte();
		this.isMultiItemOrderSupported = (theMutliitemSupport != 0) ? true : false;
		this.fMaximumCountOfUniqueItems = aParcel.readInt();
		this.fDescription = this.readStringFromParcel(aParcel);
	}
	
	private String readStringFromParcel(Parcel aDestination)
	{
		String theResult = aDestination.readString();
		
		if ((theResult != null) && (theResult.length() == 0))
		{
			theResult = null;
		}
		return theResult;
	}
	

}
