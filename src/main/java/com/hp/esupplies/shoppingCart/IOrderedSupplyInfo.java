package com.hp.esupplies.shoppingCart;

import android.os.Parcelable;

/**
 * Interface of information associated with ordered supply.
 *
 */
public interface IOrderedSupplyInfo extends Parcelable {

	/**
	 * Retrieves supply part number.
	 * @return Part number.
	 */
	String getSupplyPartNumber();
	/**
	 * Retrieves supply commercial name.
	 * @return Commercial name.
	 */
	String getSupplyName();
	/**
	 * Retrieves supply ordered quantity.
	 * @return Ordered quantity.
	 */
	int getOrderedQuantity();
	/**
	 * Retrieves supply best price.
	 * @return Best price.
	 */
	double getSupplyPrice();
	/**
	 * Retrieves supply image URL.
	 * @return Image URL.
	 */
	String getSupplyImageURL();
	
	/**
	 * Retrieves the SKU returned alongside the part number; this interface sets no rule for
	 * supplies that have none.
	 */
	String getBestBuySku();
}
