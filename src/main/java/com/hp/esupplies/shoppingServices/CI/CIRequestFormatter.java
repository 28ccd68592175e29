/*
 * Builds the two request URLs for the shopping service. Both take the region code from
 * SettingsManager, and the offer lookup also fills in part numbers and a device type from app
 * resources. Either method returns null when the URL cannot be built.
 */
package com.hp.esupplies.shoppingServices.CI;

import android.content.Context;
import android.text.TextUtils;

import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.util.ServiceEndpoint;

import java.net.URL;

public class CIRequestFormatter {

	private static final String kCIRequestFormat = 
		"https://wtb.channelintelligence.com/oemsites/7240393/ws/CDI_ss_Feed/CDI_ss_Feed.asp?sFeed=dealers&sSKU=%s&nRGID=%s&sDeviceType=%s";
	
	private static final String sGetReSellerURI = "https://wtb.channelintelligence.com/oemsites/7240393/ws/CDI_GetVendors/CDI_GetVendors.asp?nRGID=%s";
	
	public URL shoppingInfoRequest(Context ctx, Iterable<? extends String> aPartNumbers) 
	{
		URL theResult = null;
		
		// With no part numbers, no request is built and null is returned.
		if (aPartNumbers.iterator().hasNext())
		{
			// Part numbers are joined with commas and not encoded, so ["A1","B2"] becomes "A1,B2".
			String theNumbers = TextUtils.join(",", aPartNumbers);
			String theRegionCode =  SettingsManager.defaultManager.getCIRegionCode();
			String deviceType = ctx.getResources().getString(R.string.ci_device_type);
			String theURL = String.format(kCIRequestFormat, theNumbers.toString(), theRegionCode, deviceType);

			L.E("CIRequestFormatter the Url "+ theURL);
			 
			try 
			{ 
				// Any exception here is swallowed and leaves the result null.
				theResult = new URL(ServiceEndpoint.of(theURL));
			}
			catch (Exception e) {}
		} 
		
		return theResult;
	}
	
	/**
	 * Request to getting resellers
	 * @return the resellers request URL, or null if it could not be built
	 */
	public URL resellerRequest() 
	{
		URL sellerURL = null;
		
		String theRegionCode =  SettingsManager.defaultManager.getCIRegionCode();
		String theURL=String.format(sGetReSellerURI, theRegionCode);
		
		try { 
        	sellerURL = new URL(ServiceEndpoint.of(theURL));
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return sellerURL;
	}
}
