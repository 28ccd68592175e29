package com.hp.esupplies.shoppingServices;

import android.content.Context;
import android.os.Parcelable;

/**
 * Interface of objects providing information about particular supply shopping offer
 *
 */
public interface IShoppingOffer extends Parcelable {
	/**
	 * Retrieves offer price
	 * @return offer price
	 */
	double getPrice(); 
	
	/**
	 * Retrieves dealer ID
	 * @return dealer ID
	 */
	String getSellerID();
	/**
	 * Retrieves dealer commercial name
	 * @return dealer commercial name
	 */
	String getSellerName();
	/**
	 * Retrieves dealer logo URL
	 * @return dealer logo URL
	 */
	String getSellerLogo();
	/**
	 * Determines whether offer is available
	 * @return offer availability state
	 */
	boolean isAvailable();
	/**
	 * Determines whether multi-item order is supported by current offer
	 * @return multi-item order support state
	 */
	boolean isMultiItemOrderSupported();
	/**
	 * Determines maximum number of unique items in order
	 * @return Maximum number of unique items in order
	 */
	int maximumCountOfUniqueItems();
	/**
	 * Retrieves original offer buy URL (received from server)
	 * @return Original buy URL
	 */
	String getOriginalBuyURL();
	/**
	 * Retrieves offer description
	 * @return Offer description
	 */
	String getDescription();
	/**
	 * Retrieves buy URL of current offer
	 * @return buy URL
	 */
	String getBuyURL();
	/**
	 * Generates order link for supply using current offer
	 * @param aModel supply description
	 * @return buy URL
	 */
	String getOrderLink(String aModel);
	
	/**
	 * Prepares for dispatching CI post request
	 */
	void prepareBodyPostRequest(Context aContext);	
	/**
	 * Returns CI-specific POST request body for supply order
	 * @param aModel supply description prepared for CI service
	 * @return CI-specific POST request body
	 */
	String getPostRequestBody(String aModel);	

	/**
	 * Determines whether the seller carries the reseller flag. In HPShoppingOffer only
	 * setHPReseller, clone and fromJSON set it; none of its parsing constructors do.
	 */
	boolean isHPReseller();

}
