/*
 * Turns numeric prices into localized currency strings and decides which prices count as valid.
 * Anything below 0.0001, including 0.0 and negatives, is invalid and formats to null. The context
 * variant uses the locale from SettingsManager and can add a "From" prefix; the locale variant
 * returns null for a null locale.
 */
package com.hp.esupplies.shoppingServices;

import android.content.Context;

import com.hp.esupplies.R;
import com.hp.esupplies.information.SettingsManager;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ShoppingInfoPriceFormatter {
	
	private static final double kMIN_ALLOWED_PRICE = 0.0001;
	
	public static String formatPrice(double aPriceValue, Context aParentContext, boolean anIncludeFromPrefixFlag)
	{
		String theResult = null;
				
		//the price is below the minimum allowed price
		if (aPriceValue < kMIN_ALLOWED_PRICE)
		{
			theResult =  null;
		}
		else 
		{
			Locale theLocale = SettingsManager.defaultManager.getLocaleInfo();
			NumberFormat theFormat = NumberFormat.getCurrencyInstance(theLocale);
			theResult = adjustPriceText(theFormat.format(aPriceValue), theLocale);
	    	
			if (anIncludeFromPrefixFlag)
			{
				String theNonUsFormat = (aParentContext != null)
										? aParentContext.getResources().getString(R.string.price_format_non_us)
										: null;
				
				// Without a context, the plain "From %s" pattern is used, giving for example "From
				// $9.99" under a US locale.
				theResult = String.format((theNonUsFormat != null) ? theNonUsFormat : "From %s", theResult);
			}
		}

		return theResult;
	}
	
	public static String formatPrice(double aPriceValue, Locale aLocale)
	{
		String theResult = null;
				
		//the price is below the minimum allowed price
		if (aPriceValue < kMIN_ALLOWED_PRICE)
		{
			theResult =  null;
		}
		else if (aLocale != null)
		{
			NumberFormat theFormat = NumberFormat.getCurrencyInstance(aLocale);
			theResult = adjustPriceText(theFormat.format(aPriceValue), aLocale);
		}

		return theResult;
	}
	
	public static boolean isValidPrice(double aPrice)
	{
		return aPrice >= kMIN_ALLOWED_PRICE;
	}
    
	private static String adjustPriceText(String aPrice, Locale aLocale)
	{
		String theResult = aPrice;
		
		// Only output ending in the generic currency sign is changed: euro currencies get the euro
		// sign and other currencies get their ISO code, so "12,50 ¤" becomes "12,50 €".
		if ((theResult != null) && theResult.endsWith("\u00a4"))
		{	
			Currency theCurrency = Currency.getInstance(aLocale);
			String theCode = theCurrency.getCurrencyCode();
			
			if ("EUR".equals(theCode))
			{
				theResult = theResult.replace("\u00a4", "\u20ac");
			}
			else if (theCode != null)
			{
				theResult = theResult.replace("\u00a4", theCode);
			}
		}
		
		return theResult;
	}
}
