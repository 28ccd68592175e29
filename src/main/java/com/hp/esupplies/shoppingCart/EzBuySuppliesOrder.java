/*
 * An order for a single dealer whose shipping URL is rebuilt from a stored URL template each time
 * its content changes. The first constructor derives the template from the offer's original buy
 * URL, falling back to the buy URL. adjustShippingURL fills the template's placeholders from the
 * ordered supplies. handleOrderContentChange runs that rebuild before the base class regenerates
 * the key and notifies the listener. The template is saved with the base fields, both to JSON and
 * to a Parcel.
 */
package com.hp.esupplies.shoppingCart;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class EzBuySuppliesOrder extends BaseSuppliesOrder {
	public EzBuySuppliesOrder(HPShoppingOffer anOffer, HPShoppingInfo anInfo, int aQuantity) {
		super(anOffer, anInfo, aQuantity);
		
		String theURLString = null;
		String theOriginalURL = anOffer.getOriginalBuyURL();
		if (theOriginalURL == null) {
			theOriginalURL = anOffer.getBuyURL();
		}
		final String thePartNumber = anInfo.getPartNumber();
		if (theOriginalURL != null) {
			// Without a part number, or for Best Buy, the URL itself is the template; Best Buy
			// appends a qvsids placeholder.
			if (thePartNumber == null || isEzBuyAndBestBuy()) {
				if (isEzBuyAndBestBuy()) {
					theOriginalURL = new StringBuilder(theOriginalURL).append("qvsids=__QVSIDS__").toString();
				}
				theURLString = theOriginalURL;
				setShippingURL(theURLString);
			} else {
				// Otherwise the template swaps "&partnr=<part>&" for a placeholder. The initial
				// URL fills __MP2B__ with "part%7Cqty", so part ABC with quantity 2 gives
				// "ABC%7C2" (%% in the format yields one %).
				final String thePartNumberTemplate = String.format("&partnr=%s&", thePartNumber);
				theURLString = theOriginalURL.replace(thePartNumberTemplate, "&partnr=__SINGLE_PART_NUMBER__&");
				final String theProductData = String.format("%s%%7C%d", thePartNumber, aQuantity);
				final String theShippingURL = theOriginalURL.replace("__MP2B__", theProductData);
				setShippingURL(theShippingURL);
			}
		}
		shippingURLTemplate = theURLString;
		// When a template exists, this overwrites the URL set above with one built from the stored
		// supplies.
		handleOrderContentChange();
	}
	
	@Override
	protected void handleOrderContentChange() {
		adjustShippingURL();
		super.handleOrderContentChange();
	}
	
	// rebuilds the shipping URL from the template and the currently ordered supplies
	private void adjustShippingURL() {
		final StringBuilder theSuppliesInfo = new StringBuilder();
		String theURLString = null;
		if (shippingURLTemplate !=  null) {
			boolean theFirstPart = true;
			String theTemplate = shippingURLTemplate;
			for (IOrderedSupplyInfo theSupply : getOrderedSupplies()) {
				String thePartNumber = null;
				// Best Buy orders key each supply by its Best Buy SKU rather than its part number.
				// Supplies lacking that value are skipped.
				if (isEzBuyAndBestBuy() == false) {
					thePartNumber = theSupply.getSupplyPartNumber();
				} else {
					thePartNumber = theSupply.getBestBuySku();
				}
				
				if (thePartNumber == null) { continue; }
				if (isEzBuyAndBestBuy() == false) {
					// if we build a URL for a non BestBuyAndEzBuy then process this logic
					if (theFirstPart) {
						theFirstPart = false;
						theTemplate = theTemplate.replace("__SINGLE_PART_NUMBER__", thePartNumber);
					} else {
						theSuppliesInfo.append(",");
					}
					theSuppliesInfo.append(theSupply.getSupplyPartNumber())
								.append("%7C")
								.append(theSupply.getOrderedQuantity());
				} else {
					// else process the BestBuy logic
					for (int quantityIndex = 0; quantityIndex < theSupply.getOrderedQuantity(); quantityIndex++) {
						// Each SKU is repeated once per unit, space-separated: SKU S with quantity
						// 2 gives "S S", which URLEncoder turns into "S+S".
						if (theSuppliesInfo.toString() != null && !"".equals(theSuppliesInfo.toString())) {
							// if there is already something in the string then append a space
							theSuppliesInfo.append(" ");
						} 
						theSuppliesInfo.append(thePartNumber);
					}
				}
			}
			if (isEzBuyAndBestBuy() == false) {
				theURLString = theTemplate.replace("__MP2B__", theSuppliesInfo.toString());
			} else {
				try {
					theURLString = theTemplate.replace("__QVSIDS__", 
							URLEncoder.encode(theSuppliesInfo.toString(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
			// A null template leaves the current shipping URL unchanged.
			setShippingURL(theURLString);
		}
	}

	
	// persistence API 
	
	private final String shippingURLTemplate;
	
	@Override
	public JSONObject getJSONRepresentation() throws JSONException {
		JSONObject theObject = super.getJSONRepresentation();
		if (theObject != null && shippingURLTemplate != null) {
			// The template is stored under the key that CISuppliesOrder uses for its original URL.
			theObject.put("originalShippingURL", shippingURLTemplate);
		}
		return theObject;	
	}
	
	public EzBuySuppliesOrder(JSONObject object) throws JSONException {
		super(object);
		this.shippingURLTemplate = object.has("originalShippingURL") ? 
				object.getString("originalShippingURL") : null;
		final String theShippingURL = this.getShippingURL();
		// A restored URL is rebuilt only if it still contains placeholder text.
		if (theShippingURL != null && (theShippingURL.contains("__MP2B__") || theShippingURL.contains("%%7C"))) {
			adjustShippingURL();
		}
	}
	

	// implementation of Parcelable API
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// This is read back last by the private Parcel constructor. An empty string there stands
		// for null.
		dest.writeString(shippingURLTemplate != null ? shippingURLTemplate : "");
	}
	
	public static final Parcelable.Creator<EzBuySuppliesOrder> CREATOR
    = new Parcelable.Creator<EzBuySuppliesOrder>() {
				@Override
				public EzBuySuppliesOrder createFromParcel(Parcel in) {
					return new EzBuySuppliesOrder(in);
				}
				
				@Override
				public EzBuySuppliesOrder[] newArray(int size) {
					return new EzBuySuppliesOrder[size];
				}
			};
			
	private EzBuySuppliesOrder(Parcel aParcel) {
		super(aParcel);
		
		String theShippingUrl = aParcel.readString();
		if (theShippingUrl != null && theShippingUrl.length() == 0) {
			theShippingUrl = null;
		}
		shippingURLTemplate = theShippingUrl;
	}
}
