package com.hp.esupplies.shoppingCart;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.hp.esupplies.R;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CISuppliesOrder is a variant of BaseSuppliesOrder 
 * aimed to perform custom integration shopping.
 * This class stores supply items with the information needed to perform
 * custom integration shopping session with a HP printers shop.
 * 
 * CISuppliesOrder is able to generate custom integration shopping session request.
 *
 */
public class CISuppliesOrder extends BaseSuppliesOrder {
	
	/**
	 * The offer's original buy URL from creation time. It survives content changes, unlike the
	 * shipping URL, which is cleared on each change.
	 */
	private final String fOriginalShippingURL;

	/**
	 * Creates CISuppliesOrder from an HPShoppingOffer object and an HPShoppingInfo object.
	 * @param anOffer HPShoppingOffer object, that contains data to be associated with a CISuppliesOrder. 
	 * @param anInfo HPShoppingInfo object, that contains data to be associated with a CISuppliesOrder. 
	 * @param aQuantity quantity of first supply in the order
	 * @throws IllegalArgumentException if one of given objects are nil
	 */
	public CISuppliesOrder(
			HPShoppingOffer anOffer,
			HPShoppingInfo anInfo,
			int aQuantity) {
		super(anOffer, anInfo, aQuantity);
		
		this.fOriginalShippingURL = anOffer.getOriginalBuyURL();
	}
		
	public String getOriginalShippingURL(){
		return fOriginalShippingURL;
	}
	
	/**
	 * Returns generated request body data for custom integration session.
	 * Note, the returned value is valid only for current state of collected order data.
	 * @return CI session POST request body
	 */
	@Override
	public String getPostRequestBody() {
		// Returns null until prepareRequestDataFormat has loaded both templates.
		String theRequest = null;
		// confirm that templates for request are available
		if (sProductItemDataFormat != null && sRequestDataFormat != null) {
			// ok, generate data for the request
			theRequest = new String(sRequestDataFormat);
			// generate timestamp for the request
			final String theTimeStamp = DateFormat.format("yyyyMMddkk:mm:ss", new Date()).toString().replace(":", "%3A");
			final String theRegionCode = SettingsManager.defaultManager.getCIRegionCode(getLocale());
			// The body reflects the order at this moment, so it must be generated again after any
			// change.
			theRequest = theRequest.replace("<RequestDate>", theTimeStamp)
					.replace("<PRODUCTS_DATA>", getProductItemsData())
					.replace("<VendorID>", getDealerID())
					.replace("<RegionID>", theRegionCode);
		}
		return theRequest;
	}

	/**
	 * Prepares Data format for request to vendor, that supports custom integration.
	 * @param aContext Context that can be used for access to assets
	 */
	public static void prepareRequestDataFormat(Context aContext) {
		// Templates are loaded once per process and shared by all orders. A failed load leaves the
		// field null, so a later call tries again.
		if (aContext != null) {
			if (sRequestDataFormat == null) { // confirm that data format hasn't been prepared yet
				final InputStream theStream = aContext.getResources().openRawResource(R.raw.ci_shopping_cart_request_body);
				try {
					// available() only sets the builder's initial capacity.
					final StringBuilder theBuilder = new StringBuilder(theStream.available());
					final BufferedReader theReader = new BufferedReader(new InputStreamReader(theStream));
					while (true) {
						// readLine drops line breaks, so template lines are joined with no
						// separator.
						final String theLine = theReader.readLine();
						if (theLine == null) {
							break;
						}
						theBuilder.append(theLine);
					}
					sRequestDataFormat = theBuilder.toString();
				} catch (Exception exc) {
					// file loading error occurred
				} finally {
					try { theStream.close(); } catch (Exception exc) { }
				}
			}
			if (sProductItemDataFormat == null) { 
				// confirm that data format for produst data hasn't been prepared yet
				final InputStream theStream = aContext.getResources().openRawResource(R.raw.ci_product_item);
				try {
					final StringBuilder theBuilder = new java.lang.StringBuilder(theStream.available());
					final BufferedReader theReader = new BufferedReader(new InputStreamReader(theStream));
					while (true) {
						final String theLine = theReader.readLine();
						if (theLine == null) { break; }
						theBuilder.append(theLine);
					}
					sProductItemDataFormat = theBuilder.toString();
				} catch (Exception exc) {
					// file loading error occurred
				} finally {
					try { theStream.close(); } catch (Exception exc) { }
				}
			}
		}
	}
	
	// persistence API 
	
	@Override
	public JSONObject getJSONRepresentation() throws JSONException{
		JSONObject theObject = super.getJSONRepresentation();
		if (theObject != null && fOriginalShippingURL != null) {
			theObject.put("originalShippingURL", fOriginalShippingURL);
		}
	return theObject;		
	}
	
	public CISuppliesOrder(JSONObject object) throws JSONException{
		super(object);
		this.fOriginalShippingURL = object.has("originalShippingURL") ? 
				object.getString("originalShippingURL") : null;
	}
	
	@Override
	protected void handleOrderContentChange() {
		// Cleared before the key is rebuilt so that a URL resolved for the previous content is not
		// used for the new content.
		setShippingURL(null); // the order has been changed : reset shipping URL
		super.handleOrderContentChange();
	}
	
	// implementation of Parcelable API
	
	private static String sRequestDataFormat = null;
	private static String sProductItemDataFormat = null;
		
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the base fields. "" stands for null and is turned back into null by the
		// Parcel constructor.
		dest.writeString(fOriginalShippingURL != null ? fOriginalShippingURL : "");
	}
	
	public static final Parcelable.Creator<CISuppliesOrder> CREATOR
    = new Parcelable.Creator<CISuppliesOrder>() {
				@Override
				public CISuppliesOrder createFromParcel(Parcel in) {
					return new CISuppliesOrder(in);
				}
				
				@Override
				public CISuppliesOrder[] newArray(int size) {
					return new CISuppliesOrder[size];
				}
			};
			
	private CISuppliesOrder(Parcel aParcel) {
				super(aParcel);
				
				String theShippingUrl = aParcel.readString();
				if (theShippingUrl != null && theShippingUrl.length() == 0) {
					theShippingUrl = null;
				}
				fOriginalShippingURL = theShippingUrl;
			}

	// private methods
	
	private String getProductItemsData() {
		String theResult = null;
		if(sProductItemDataFormat == null){
			
		} else {
			final StringBuilder theProductItemsData = new StringBuilder();
			for (IOrderedSupplyInfo theSupply : getOrderedSupplies()) {
				final String thePartNumber = theSupply.getSupplyPartNumber();
				final Integer theQuantity = theSupply.getOrderedQuantity();
				// Entries with no part number or a zero quantity are left out of the request.
				if (thePartNumber == null || theQuantity == 0) { continue; }
				// Example: part P1 with quantity 2 puts P1 in <ProductID> and 2 in
				// <ProductQuantity>. Item bodies are concatenated in list order.
				String theBody = new String(sProductItemDataFormat).replace("<ProductID>", thePartNumber)
						                    .replace("<ProductQuantity>",theQuantity.toString());
				theProductItemsData.append(theBody);
			}	
			theResult = theProductItemsData.toString();
		}
		return theResult;
	}
}
