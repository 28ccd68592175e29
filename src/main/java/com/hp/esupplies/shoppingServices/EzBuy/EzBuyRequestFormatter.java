package com.hp.esupplies.shoppingServices.EzBuy;

import android.content.Context;
import android.text.TextUtils;

import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.util.MappedCountryForEzBuyResellerService;
import com.hp.esupplies.util.ServiceEndpoint;

import java.net.MalformedURLException;
import java.net.URL;

public class EzBuyRequestFormatter
{
   /**
    * Request format: <br>
    * 1. Country ISO<br>
    * 2. Language ISO
    * 3. Client ID
    * 4. List of part numbers separated by semicolon (";")
    */
   private final static String EZ_BUY_REQUEST_FORMAT = 
      "http://shop.example/ezbuy/common/php/GetEzbData.php?cc=%s&lc=%s&ms=hho&clientId=%s&format=xml&partnr=%s";
   
   private final static String EZ_BUY_RESELLER_REQUEST_FORMAT = 
	   "http://%s-hp.kelkoo.com/%s/HPEzBuy/HPEzBuyPartners?country=%s";

   /**
    * Request a shopping info for a list of supply/ink part numbers.
    * 
    * @param partNumbers
    * @return URL if the part numbers are valid
    */
   public URL shoppingInfoRequest(Context ctx, Iterable<? extends String> partNumbers) {
      URL result = null;

      if (!partNumbers.iterator().hasNext()) {
         return null;
      }

      final String joinedPartNumbers = TextUtils.join(";", partNumbers);

      String clientId = ctx.getResources().getString(R.string.ezbuy_client_id);
      String country = SettingsManager.defaultManager.getLocaleCountry();
      String language = SettingsManager.defaultManager.getLocaleLanguage();

      String url = String.format(EZ_BUY_REQUEST_FORMAT, country, language, clientId, 
            joinedPartNumbers.toString());

      L.E("EzBuyRequestFormatter url : " + url);

      try
      {
         result = new URL(ServiceEndpoint.of(url));
      }
      catch (Exception ex)
      {
    	 ex.printStackTrace();
         // invalid URL, the end point will be set to null
      }

      return result;
   }
   
   /**
    * Create a EzBuy reseller request.
    * @return URL if request succeed, null otherwise
    * @throws CountryNotSupportedException the reseller API is not supported in this country
    */
   public URL resellerRequest() throws CountryNotSupportedException 
   {
	   final String country = SettingsManager.defaultManager.getLocaleCountry();
	   final String poolCountry = new MappedCountryForEzBuyResellerService().getPoolCountry(country);
	   URL url = null;
	   
	   if (poolCountry == null)
	   {
		   throw new CountryNotSupportedException();
	   }
	   else 
	   {
		   final String urlStr = String.format(EZ_BUY_RESELLER_REQUEST_FORMAT, 
				   poolCountry.toLowerCase(), // all lowercase
				   poolCountry.toLowerCase(), // all lowercase
				   country.toLowerCase()); // all lowercase
		   
		   try 
		   {
				url = new URL(ServiceEndpoint.of(urlStr));
			} catch (MalformedURLException e) 
			{
				e.printStackTrace();
			}
	   }
	   
	   return url;
   }
   
   /**
    * Exception to allow the reseller API to be caught and reacted to in a more 
    * semantical way
    *
    */
   public class CountryNotSupportedException extends Exception
   {
      CountryNotSupportedException() { }
   }
}
