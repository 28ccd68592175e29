/*
 * Groups the offers for one supply part number and tracks the lowest valid offer price as the
 * product's price. It is built from a parser's tag map, grows through addOffer, and can be written
 * to and rebuilt from an Android Parcel. The parcel constructor replays addOffer, so the minimum
 * price is recomputed rather than stored.
 */
package com.hp.esupplies.shoppingServices.CI;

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

public class CIShoppingInfo implements IShoppingInfo
{
    /* 
     * This is a factory object; used to instantiate my version of the thing from a parcel
     */
    @SuppressWarnings("hiding")
	public static final Parcelable.Creator<CIShoppingInfo> CREATOR = new Parcelable.Creator<CIShoppingInfo> () 
    {
        @Override
        public CIShoppingInfo createFromParcel(Parcel aParcel) 
        {
            return (aParcel != null) ? new CIShoppingInfo(aParcel) : null;
        }
        
        @Override
        public CIShoppingInfo[] newArray(int aSize) 
        {
            return new CIShoppingInfo[aSize];
        }
    };

	private final List<CIShoppingOffer> fOffers = new LinkedList<CIShoppingOffer>();

	//Manufacturer Advertised Price
	private double fMAP = 0.0;		
	//minimal price among all offers
	private double fMinimumPrice= 0.0;	
    
    private final String fModel;
    private final String fName;
    private final String fImageURL;
    
    public CIShoppingInfo(Map<String, String> aTagMap)
    {
    	super();
    	
    	if (aTagMap == null)
    	{
    		throw new IllegalArgumentException();
    	}
    	
    	// The model is checked after normalization; a null model or name throws
    	// IllegalArgumentException.
    	this.fModel = BaseParsingHandler.normalizeSupplyPartNumber(aTagMap.get("model"));
    	this.fName = aTagMap.get("name");
    	
    	if ((this.fModel == null) || (this.fName == null))
    	{
    		throw new IllegalArgumentException();
    	}
    	
    	this.fImageURL = aTagMap.get("image_url");
    	   	
    	// parseDouble throws NullPointerException for a missing MAP tag and NumberFormatException
    	// for text like "n/a"; both cases leave MAP at 0.0.
    	try {
			this.fMAP = Double.parseDouble(aTagMap.get("MAP"));
		} catch (NumberFormatException e) {
			this.fMAP = 0.0;
		} catch (NullPointerException e) {
			this.fMAP = 0.0;
		}
    }
    
    public void addOffer(CIShoppingOffer anOffer)
    {
    	if (anOffer != null)
    	{
    		this.fOffers.add(anOffer);
    		
    		double thePrice = anOffer.getPrice();
    		
    		// Because 0.0 is below the valid-price threshold, the first valid offer always becomes
    		// the minimum, and later ones replace it only if cheaper. For offers at 12.50, 9.99
    		// and 0.0, the result is 9.99; the 0.0 offer is stored but ignored for price.
    		if (ShoppingInfoPriceFormatter.isValidPrice(thePrice) && 
    			(!ShoppingInfoPriceFormatter.isValidPrice(this.fMinimumPrice) || (thePrice < this.fMinimumPrice)))
    		{
    			this.fMinimumPrice = thePrice;
    		}
    	}
    }
    
	@Override
	public double getPrice() {
		return this.fMinimumPrice;
	}

	@Override
	public String getPartNumber() {
		return this.fModel;
	}
	
	@Override
	public String getName() {
		return this.fName;
	}

	@Override
	public String getSupplyImageURL() {
		return this.fImageURL;
	}

	@Override
	public Collection<? extends IShoppingOffer> getOffers() {
		return this.fOffers;
	}

	@Override
	public boolean hasValidOffers() {
		// True once at least one added offer has a valid price.
		return ShoppingInfoPriceFormatter.isValidPrice(this.getPrice());
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aDestination, int aFlags) 
	{
		if (aDestination != null)
		{
			// Write order must match the parcel constructor exactly. Null strings travel as empty
			// strings, so the reader turns any empty string back into null.
			aDestination.writeTypedList (this.fOffers);
			aDestination.writeString (this.fModel != null ? this.fModel : "");
			aDestination.writeString (this.fName != null ? this.fName : "");
			aDestination.writeDouble (this.fMAP);
			aDestination.writeString (this.fImageURL != null ? this.fImageURL : "");
		}
	}
	
	private CIShoppingInfo(Parcel aParcel)
	{
		List<CIShoppingOffer> theOffers = new LinkedList<CIShoppingOffer>();
		// Replaying addOffer restores the minimum price, which is not written to the parcel.
		aParcel.readTypedList(theOffers, CIShoppingOffer.CREATOR);
		for (CIShoppingOffer theOffer : theOffers)
		{
			this.addOffer(theOffer);
		}
		this.fModel = this.readStringFromParcel(aParcel);
		this.fName = this.readStringFromParcel(aParcel);
		this.fMAP = aParcel.readDouble();
		this.fImageURL = this.readStringFromParcel(aParcel);
	}

	private String readStringFromParcel(Parcel aDestination)
	{
		String theResult = aDestination.readString();
		
		if ((theResult != null) && (theResult.length() == 0))
		{
			theResult = null;
		}
		return theResult;
	}
}
