package com.hp.esupplies.shopping;

import com.dalmelia.util.Callback;
import com.hp.esupplies.express.InvalidateOrderCallback;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.shoppingCart.ISuppliesOrder;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This service manages all the shopping function and actions
 */
public interface IShoppingService {
	/**
	 * Add or remove order from Cart
	 */
	boolean addOrder(HPShoppingInfo info, HPShoppingOffer offer, int quantity);

	/**
	 * Add or change color from Cart
	 */
	void addColorToCart(String printerIdentificator, CatalogSupply.Color color,
			CompatibleSupplies compatibleSupplies);

	/**
	 * Remove color from Cart
	 */
	void removeColorFromCart(String printerIdentificator, CatalogSupply.Color color);

	/**
	 * Remove a printer from Cart
	 */
	void removePrinterFromCart(String printerIdentificator);

	/**
	 * return the number of items in the cart
	 */
	int noOfItemInCart();

	/**
	 * return an adapter to build ShoppingCartList
	 */
	ShoppingListViewCreator getShoppingAdapter();

	/**
	 * Set the adapter which build the ShoppingCart ListView
	 * 
	 */
	void setShoppingAdapter(ShoppingListViewCreator adapter);

	/**
	 * Gets the compatible object for a given printer, if one exists for that
	 * printer
	 */
	CompatibleSupplies getCompatibleForPrinterWithId(String printerId);

	/**
	 * Save all Color which are in Cart to storage
	 */
	void saveCart();

	/**
	 * Return the current ShoppingOptions.
	 */
	ShoppingOptions getCurrentShoppingOptions();

	/**
	 * Delivers the list of dealers through callback.
	 */
	void fetchReSeller(Callback<List<CIDealer>> callback);

	/**
	 * Load potential offers based on a callback to let the launcher know when
	 * all the offer are ready.
	 */
	void fetchOffers(
			InvalidateOrderCallback<ShoppingOptions> shoppingOptionsCallback);

	/**
	 * Return all printer which need supplies that are in Cart
	 */
	HashMap<String, List<CatalogSupply.Color>> getCartInfo();

	/**
	 * Delivers the resolved order through callback.
	 */
	void resolveShoppingURI(Callback<ISuppliesOrder> callback);

	/**
	 * Tells whether color c is in the cart for the given printer.
	 */
	boolean isColorInCart(String printerId, CatalogSupply.Color c);

	/**
	 * Overload without a CompatibleSupplies. NotificationToCartHelper uses the three-argument
	 * form.
	 */
	void addColorToCart(String printerId, CatalogSupply.Color c);

	/**
	 * Returns the promotion codes.
	 */
	ArrayList<String> getPromotionsCode();

	void resetOrder();

	/**
	 * FinishPopupFragment calls this on both getShoppingService() and getShoppingService(true)
	 * once a purchase is done.
	 */
	void clearCart();
}
