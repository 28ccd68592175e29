package com.hp.esupplies.shoppingServices;

import android.os.Parcelable;

import java.util.Collection;

/**
 * Interface of objects providing information about shopping offers for particular supply
 *
 */
public interface IShoppingInfo extends Parcelable {
	/**
	 * Retrieves supply partnumber. This information is taken from HP server XML entity
	 * @return Supply partnumber
	 */
	String getPartNumber();
	/**
	 * Retrieves supply commercial name. This information is taken from HP server XML entity
	 * @return Supply commercial name
	 */
	String getName();
	/**
	 * Retrieves best price value. This information is taken from HP server XML entity
	 * @return Best price
	 */
	double getPrice();
	/**
	 * Retrieves supply image URL. This information is taken from HP server XML entity
	 * @return Supply image URL
	 */
	String getSupplyImageURL();
	/**
	 * Retrieves collection of offers received for particular supply. This information is taken from HP server XLM entity
	 * @return Shopping offers collection
	 */
	Collection< ? extends IShoppingOffer> getOffers();
	/**
	 * Determines whether received offers have offer supportable by SDK. Otherwise all offers have been filtered out
	 * @return Offer availability state
	 */
	boolean hasValidOffers();
	
}
