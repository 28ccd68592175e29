/*
 * Holds one product's EzBuy offers together with the lowest valid price among them and the model
 * name resolved for its part number. The public constructor takes the product attributes and a map
 * from part number to model name, normalizes the pn attribute, and rejects the product when either
 * value is missing. Offers are then added one at a time, and each one may lower the best price.
 * The class is Parcelable: writeToParcel and the private Parcel constructor use the same field
 * order (offers, part number, best price, model name), and null strings travel as empty strings
 * that are read back as null.
 */
package com.hp.esupplies.shoppingServices.EzBuy;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.esupplies.shoppingServices.BaseParsingHandler;
import com.hp.esupplies.shoppingServices.IShoppingInfo;
import com.hp.esupplies.shoppingServices.IShoppingOffer;
import com.hp.esupplies.shoppingServices.ShoppingInfoPriceFormatter;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EzBuyShoppingInfo implements IShoppingInfo
{
   /**
    * Every non-null offer added, in insertion order, including ones whose price is not valid.
    */
   private final List<EzBuyShoppingOffer> fOffers;
   /**
    * Starts at 0. The first valid offer price replaces it when 0 is not valid, and any lower valid
    * price replaces it after that.
    */
   private double                         fBestPrice;
   private final String                   fPartNumber;
   private final String                   fModelName;

   /**
    * Rebuilds instances through the private Parcel constructor and returns null for a null parcel.
    */
   public static final Parcelable.Creator<EzBuyShoppingInfo> CREATOR =
                                                                new Parcelable.Creator<EzBuyShoppingInfo>()
                                                                {
                                                                   public EzBuyShoppingInfo createFromParcel(
                                                                         Parcel aParcel)
                                                                   {
                                                                      return (aParcel != null) ? new EzBuyShoppingInfo(
                                                                            aParcel)
                                                                            : null;
                                                                   }

                                                                   public EzBuyShoppingInfo[] newArray(
                                                                         int aSize)
                                                                   {
                                                                      return new EzBuyShoppingInfo[aSize];
                                                                   }
                                                                };

   /**
    * Throws IllegalArgumentException when either map is null, when the normalized part number is
    * null or empty, or when the model map has no non-empty name for it. The lookup uses the
    * normalized number, so the map's keys must be in normalized form.
    */
   public EzBuyShoppingInfo(Map<String, String> aModelNameMap, Map<String, String> anAttribsMap)
   {
      fOffers = new LinkedList<EzBuyShoppingOffer>();
      fBestPrice = 0;

      if (aModelNameMap == null || anAttribsMap == null)
      {
         throw new IllegalArgumentException();
      }

      final String thePartNumber = anAttribsMap.get("pn");

      fPartNumber = BaseParsingHandler.normalizeSupplyPartNumber(thePartNumber);
      fModelName = aModelNameMap.get(fPartNumber);

      if (fPartNumber == null || fPartNumber.length() == 0 ||
          fModelName == null || fModelName.length() == 0)
      {
         throw new IllegalArgumentException();
      }
   }

   public double getPrice()
   {
      return fBestPrice;
   }

   public String getPartNumber()
   {
      return fPartNumber;
   }

   public void addOffer(EzBuyShoppingOffer anOffer)
   {
      if (anOffer != null)
      {
         double thePrice = anOffer.getPrice();
         // Example: valid prices 12.5 then 10 leave 10 as the best; a later 11 does not change it.
         if (ShoppingInfoPriceFormatter.isValidPrice(thePrice) &&
            (!ShoppingInfoPriceFormatter.isValidPrice(fBestPrice) ||
            anOffer.getPrice() < fBestPrice))
         {
            fBestPrice = anOffer.getPrice();
         }

         fOffers.add(anOffer);
      }
   }

   public boolean hasValidOffers()
   {
      // Depends only on the best price, not on how many offers are stored.
      return ShoppingInfoPriceFormatter.isValidPrice(getPrice());
   }

   public String getName()
   {
      return fModelName;
   }

   @Override
   public String getSupplyImageURL() { return null; }

   public Collection<? extends IShoppingOffer> getOffers()
   {
      // Returns the internal list itself, so callers see later additions.
      return fOffers;
   }

   public int describeContents()
   {
      return 0;
   }

   public void writeToParcel(Parcel aDestination, int aFlags)
   {
      if (aDestination != null)
      {
         aDestination.writeTypedList(fOffers);
         // null becomes "" here and "" becomes null on reading, so a null survives the round trip
         // while an empty string does not.
         aDestination.writeString((fPartNumber != null) ? fPartNumber : "");
         aDestination.writeDouble(fBestPrice);
         aDestination.writeString((fModelName != null) ? fModelName : "");
      }
   }

   private EzBuyShoppingInfo(Parcel aParcel)
   {
      fOffers = new LinkedList<EzBuyShoppingOffer>();
      fBestPrice = 0;

      // Reads fields in exactly the order writeToParcel writes them, starting with the offer list.
      aParcel.readTypedList(fOffers, EzBuyShoppingOffer.CREATOR);

      String thePartNumber = aParcel.readString();
      if (thePartNumber != null && thePartNumber.length() == 0)
      {
         thePartNumber = null;
      }
      fPartNumber = thePartNumber;
      fBestPrice = aParcel.readDouble();
      String theModelName = aParcel.readString();
      fModelName = (theModelName != null && theModelName.length() == 0) ? null : theModelName;
   }

}
