/*
 * Gives SAX parsing handlers that are also ResellerInfoAware a shared helper that cleans part
 * numbers by keeping only the leading run of ASCII letters and digits.
 */
package com.hp.esupplies.shoppingServices;

import com.hp.esupplies.reseller.ResellerInfoAware;

import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseParsingHandler extends DefaultHandler implements
		ResellerInfoAware {
	/**
	 * Normalizes supply part number received from CI server
	 * @param aPartNumber part number
	 * @return normalized part number
	 */
	public static String normalizeSupplyPartNumber(String aPartNumber) {
		// Null and empty input both return "", never null; otherwise the scan stops at the first
		// other character, so "AB12C#XY" becomes "AB12C".
		int theLength = (aPartNumber != null) ? aPartNumber.length() : 0;
		if (theLength == 0) {
			aPartNumber = "";
		}
		else {
			int i = 0;
			
			for(; i < theLength; ++i) {
				if (!isValidPartNumberCharacter(aPartNumber.charAt(i))) {
					break;
				}
			}
		
			if (i < theLength) {
				aPartNumber = aPartNumber.substring(0 , i);
			}
		}
		return aPartNumber;
	}
	
	

	
	private static boolean isValidPartNumberCharacter(char aCharacter) {
		return ((aCharacter >= '0' && aCharacter <= '9') || (aCharacter >= 'A' && aCharacter <= 'Z') || (aCharacter >= 'a' && aCharacter <= 'z'));
	}
}
