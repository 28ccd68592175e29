/*
 * Turns one EzBuy reseller offer into a value object: it takes the r element's attribute map and
 * its child-tag text map, and keeps the price, availability, reseller id and name, description,
 * buy URL, and flags for HP reseller and multi-item ordering. The constructor parses and checks
 * the input and throws IllegalArgumentException when a required piece is missing; after that, no
 * method changes the fields. Order links are built from the stored buy URL by filling in a
 * part-number placeholder, and seller logos are built from the reseller id. The object is
 * Parcelable: it writes fields in a fixed order that the private Parcel constructor reads back,
 * with null strings sent as empty strings.
 */
package com.hp.esupplies.shoppingServices.EzBuy;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.hp.esupplies.shoppingServices.IShoppingOffer;
import com.hp.esupplies.shoppingServices.ShoppingInfoPriceFormatter;

import java.util.Locale;
import java.util.Map;

/**
 * The following class is immutable
 */
public class EzBuyShoppingOffer implements IShoppingOffer
{
   /**
    * From the pr attribute; 0 when the text is not a number.
    */
   private double                                 fSureSupplyPrice;
   /**
    * From the st attribute; 0 when missing or unparsable, and isAvailable treats anything above 0
    * as available.
    */
   private int                                    fAvailability;
   private final boolean                          isMp2bSupported;
   private final String                           fResellerID;
   private final String                           fResellerName;
   private final String                           fDescription;
   private final String                           fBuyURL;
   /**
    * True when the t attribute equals "hp" ignoring case.
    */
   private final boolean                          fHPReseller;

   private static final String                    kHP_RESELLER_INDICATOR   = "hp";
   private static final String                    kRESELLER_IMAGE_URL_FORMAT = "http://hpcm.images.kelkoo.com/data/merchantlogos/%s/logo_%s_112_112.gif";

   public static final Parcelable.Creator<EzBuyShoppingOffer> CREATOR                  =
                                                                                             new Parcelable.Creator<EzBuyShoppingOffer>()
                                                                                             {
                                                                                                public EzBuyShoppingOffer createFromParcel(
                                                                                                      Parcel aParcel)
                                                                                                {
                                                                                                   return (aParcel != null) ? new EzBuyShoppingOffer(
                                                                                                         aParcel)
                                                                                                         : null;
                                                                                                }

                                                                                                public EzBuyShoppingOffer[] newArray(
                                                                                                      int aSize)
                                                                                                {
                                                                                                   return new EzBuyShoppingOffer[aSize];
                                                                                                }
                                                                                             };

   public EzBuyShoppingOffer(Map<String, String> anAttribsMap, Map<String, String> aTagsMap)
   {
      try
      {
         // Double.parseDouble throws NullPointerException for a missing pr, which is reported as
         // IllegalArgumentException. Non-numeric text instead falls back to 0, and the price check
         // below then decides whether the offer is kept.
         fSureSupplyPrice = Double.parseDouble(anAttribsMap.get("pr"));
      }
      catch (NumberFormatException aNFE)
      {
         fSureSupplyPrice = 0d;
      }
      catch (NullPointerException aNPE)
      {
         throw new IllegalArgumentException();
      }

      try
      {
         // Integer.parseInt throws NumberFormatException for null as well as for bad text, so a
         // missing st also gives 0.
         fAvailability = Integer.parseInt(anAttribsMap.get("st"));
      }
      catch (NumberFormatException aNFE)
      {
         fAvailability = 0;
      }

      final String theBuyURL = aTagsMap.get("u");
      // Pipe characters are percent-encoded as %7c, so "a|b" becomes "a%7cb".
      fBuyURL = (theBuyURL != null) ? theBuyURL.replace("|", "%7c") : null;
      fResellerID = anAttribsMap.get("id");
      fResellerName = aTagsMap.get("n");

      String theHPResellerAttribute = anAttribsMap.get("t");
      if (theHPResellerAttribute != null)
      {
         // Locale.US keeps lowercasing independent of the device locale, for example with the
         // Turkish dotted and dotless i.
         theHPResellerAttribute = theHPResellerAttribute.toLowerCase(Locale.US);
      }
      fHPReseller = kHP_RESELLER_INDICATOR.equals(theHPResellerAttribute);

      // The buy URL, reseller id, reseller name and a valid price are required; the description
      // and mp2b flag are optional.
      if (fBuyURL == null || fResellerID == null || fResellerName == null ||
          !ShoppingInfoPriceFormatter.isValidPrice(fSureSupplyPrice))
      {
         throw new IllegalArgumentException();
      }

      String theDetails = aTagsMap.get("m");
      if (theDetails != null)
      {
         try
         {
            // Html.fromHtml turns markup and entities into plain text; if it throws, the raw text
            // is kept.
            theDetails = Html.fromHtml(theDetails).toString();
         }
         catch (Exception ex)
         {
            // ignore
         }
      }
      fDescription = theDetails;

      final String theMp2b = anAttribsMap.get("mp2b");
      // Only the value "1", in any case, enables multi-item orders; an absent or different value
      // disables them.
      isMp2bSupported = (theMp2b != null && theMp2b.equalsIgnoreCase("1"));
   }

   public double getPrice()
   {
      return fSureSupplyPrice;
   }

   public String getBuyURL()
   {
      return fBuyURL;
   }

   /**
    * Replaces the __MP2B__ placeholder with the part number, an encoded pipe and quantity 1; "%%"
    * in the format yields a literal percent. Example: part "AB12" turns "...p=__MP2B__" into
    * "...p=AB12%7C1". With no placeholder or a null part number, the buy URL is returned
    * unchanged.
    */
   public String getOrderLink(String aSupplyPartNumber)
   {
      String theURL = getBuyURL();
      if (theURL != null && aSupplyPartNumber != null)
      {
         final String theProductData =
               String.format("%s%%7C%d", aSupplyPartNumber, 1);
         theURL = theURL.replace("__MP2B__", theProductData);
      }
      return theURL;
   }

   public String getOriginalBuyURL()
   {
      return fBuyURL;
   }

   public String getSellerID()
   {
      return fResellerID;
   }

   public String getSellerName()
   {
      return fResellerName;
   }

   public boolean isAvailable()
   {
      return (fAvailability > 0);
   }

   public boolean isMultiItemOrderSupported()
   {
      return isMp2bSupported;
   }

   public int maximumCountOfUniqueItems()
   {
      // Without mp2b support, an order holds one distinct item; with it there is no limit.
      return (isMp2bSupported) ? Integer.MAX_VALUE : 1;
   }

   public String getDescription()
   {
      return fDescription;
   }

   public String getSellerLogo()
   {
     // The id fills both slots of the logo pattern, so id "42" gives
     // ".../merchantlogos/42/logo_42_112_112.gif".
     return (fResellerID != null ? String.format(kRESELLER_IMAGE_URL_FORMAT, fResellerID, fResellerID) : null);
   }

   public boolean isHPReseller()
   {
      return fHPReseller;
   }

   /**
    * Does nothing for this offer type; getPostRequestBody likewise returns null for every model.
    */
   public void prepareBodyPostRequest(Context aContext)
   {
   }

   public String getPostRequestBody(String aModel)
   {
      return null;
   }

   public int describeContents()
   {
      return 0;
   }

   /**
    * Field order here must match the private Parcel constructor; booleans are written as 1 or 0,
    * and null strings as "".
    */
   public void writeToParcel(Parcel aDestination, int aFlags)
   {
      if (aDestination != null)
      {
         aDestination.writeDouble(fSureSupplyPrice);
         aDestination.writeInt(fAvailability);
         aDestination.writeInt((isMp2bSupported) ? 0x01 : 0x00);
         aDestination.writeString((fResellerID != null) ? fResellerID : "");
         aDestination.writeString((fResellerName != null) ? fResellerName : "");
         aDestination.writeString((fDescription != null) ? fDescription : "");
         aDestination.writeString((fBuyURL != null) ? fBuyURL : "");
         aDestination.writeInt(fHPReseller ? 0x01 : 0x00);
      }
   }

   private EzBuyShoppingOffer(Parcel aParcel)
   {
      fSureSupplyPrice = aParcel.readDouble();
      fAvailability = aParcel.readInt();
      // The mp2b flag is read as equal to 1 and the HP flag as non-zero; both readings agree,
      // since only 0 or 1 is ever written.
      isMp2bSupported = (aParcel.readInt() == 0x01);
      fResellerID = readStringFromParcel(aParcel);
      fResellerName = readStringFromParcel(aParcel);
      fDescription = readStringFromParcel(aParcel);
      fBuyURL = readStringFromParcel(aParcel);
      fHPReseller = aParcel.readInt() != 0x00;
   }

   /**
    * Maps the empty string written for null back to null, so a field that was really empty also
    * comes back as null.
    */
   private String readStringFromParcel(Parcel aDestination)
   {
      String theResult = aDestination.readString();
      if (theResult != null && theResult.length() == 0)
      {
         theResult = null;
      }
      return theResult;
   }

}
