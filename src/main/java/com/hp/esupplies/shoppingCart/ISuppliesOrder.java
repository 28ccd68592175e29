package com.hp.esupplies.shoppingCart;

import android.os.Parcelable;

import java.util.Collection;
import java.util.Locale;

/**
 * Interface of supplies order object presented in shopping cart module.
 *
 */
public interface ISuppliesOrder extends Parcelable {
	/**
	 * Returns locale prefix to use in shipping URL substitution
	 * @return string representing locale in format suggested by {@link Locale#toString()}
	 */
	String getLocale();
	
	/**
	 * Returns locale data
	 * @return Locale object representing current locale settings
	 */
	Locale getLocaleData();
	/**
	 * Returns shipping URL template
	 * @return Shipping URL template.
	 */
	String getShippingURL();
	
	/**
	 * Returns POST request body to send for the order.
	 */
	String getPostRequestBody();
	
	/**
	 * Dealer identification and branding for the order.
	 */
	String getDealerID();
	
	String getDealerName();
	
	String getDealerLogoURL();

	/**
	 * Maximum number of distinct supplies the order may hold.
	 */
	int maximumCountOfIniqueItem();
	
	/**
	 * Determines whether the dealer accepts more than one supply in a single order.
	 */
	boolean isMultiItemSupported();
	/**
	 * Retrieves collection of supplies included in order
	 * @return collection of ordered supplies.
	 */
	Collection<? extends IOrderedSupplyInfo> getOrderedSupplies();
	/**
	 * Retrieves user-defined object associated to current order object
	 * @return user-defined object
	 */
	Object getTag();
	/**
	 * Associates user-defined object with current order object
	 * @param aTagObject user-defined object
	 */
	void setTag(Object aTagObject);
	/**
	 * Adjusts quantity of ordered suppliy. It may be used to delete item from order if you set 0 as a new value
	 * @param aNewQuantity new supply quantity
	 * @param aSupplyPartNumber supply part number
	 */
	void setOrderQuantityForSupply(int aNewQuantity , String aSupplyPartNumber);
	/**
	 * Returns URL resolving error occured while URL template processing
	 * @return URL resolving error. May retrun null
	 */
	Exception getURLResolveError();
}
