package com.hp.esupplies.shoppingCart;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.esupplies.shoppingServices.HPShoppingInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  <p>
 *  Base implementation of IOrderedSupplyInfo.
 *  <p>
 */
public class BaseOrderedSupplyInfo implements IOrderedSupplyInfo
{


    /*------------------------------ PUBLIC CONSTANTS ------------------------------------*/


    public static final Parcelable.Creator<BaseOrderedSupplyInfo> CREATOR = new Parcelable.Creator<BaseOrderedSupplyInfo>()
    {
        // A null parcel yields null rather than an instance.
        public BaseOrderedSupplyInfo createFromParcel(Parcel aParcel)
        {
            return (aParcel != null) ? new BaseOrderedSupplyInfo(aParcel) : null;
        }

        public BaseOrderedSupplyInfo[] newArray(int aSize)
        {
            return new BaseOrderedSupplyInfo[aSize];
        }
    };


    /*------------------------------ PRIVATE CONSTANTS -----------------------------------*/


    /** The key to use for the supply part number property */
    private static final String kPART_NUMBER = "partNumber";

    /** The key to use for the supply name property */
    private static final String kSUPPLY_NAME = "supplyName";

    /** The key to use for the supply price property */
    private static final String kSUPPLY_PRICE = "supplyPrice";

    /** The key to use for the ordered quantity property */
    private static final String KORDERED_QUANTITY = "orderedQuantity";

    /** The key to use for the supply image URL property */
    private static final String kSUPPLY_IMAGE_URL = "supplyImage";


/*------------------------------ PRIVATE PROPERTIES ----------------------------------*/

    /** The supply partNumber */
    private final String fSupplyPartNumber;

    /** The supply name in the shopping context */
    private final String fSupplyName;

    /** The supply price */
    private final double fSupplyPrice;

    /** The ordered quantity */
    private int fOrderedQuantity;

    /** The supply image URL */
    private final String fSupplyImageURL;

    /** Best Buy SKU taken from the shopping info */
    private String bestBuySku;


    /*------------------------------ PUBLIC CONSTRUCTOR ----------------------------------*/


    /**
     *  Constructor.
     *
     *  @param aHPSupplyInfo    HP supply information.
     *  @param aSupplyPrice     Supply price in the shopping context.
     *  @param aQuantity        Ordered quantity. Must be non 0.
     *
     *  @exception IllegalArgumentException If {@code aHPSupplyInfo} is null or {@code aQuantity}
     *  is 0.
     */
    public BaseOrderedSupplyInfo(final HPShoppingInfo aHPSupplyInfo,
                                 final double aSupplyPrice,
                                 final int aQuantity)
            throws IllegalArgumentException
    {
        // shopping info is REQUIRED
        if ( (aHPSupplyInfo == null) || (aQuantity == 0) )
        {
            // Only zero is rejected. Negative quantities pass this check.
            throw new IllegalArgumentException();
        }

        fSupplyPartNumber = aHPSupplyInfo.getPartNumber();
        // The Best Buy SKU is neither written to JSON nor to the parcel, so it is null on
        // instances restored from either.
        bestBuySku = aHPSupplyInfo.getBestBuySku();
        fSupplyName = aHPSupplyInfo.getName();
        fSupplyImageURL = aHPSupplyInfo.getSupplyImageURL();
        fSupplyPrice = aSupplyPrice;
        fOrderedQuantity = aQuantity;
    }


     /*------------------------------ PUBLIC METHODS --------------------------------------*/

    /** {@inheritDoc} */
    public String getBestBuySku()
    {
        return bestBuySku;
    }

    /** {@inheritDoc} */
    public String getSupplyPartNumber()
    {
        return fSupplyPartNumber;
    }

    /** {@inheritDoc} */
    public String getSupplyName()
    {
        return fSupplyName;
    }

    /** {@inheritDoc} */
    public double getSupplyPrice()
    {
        return fSupplyPrice;
    }

    /** {@inheritDoc} */
    public int getOrderedQuantity()
    {
        return fOrderedQuantity;
    }

    /** Sets the ordered quantity. */
    public void setOrderedQuantity(final int aNewQuantity)
    {
        // Unlike the constructor, this does not reject zero.
        fOrderedQuantity = aNewQuantity;
    }

    /** {@inheritDoc} */
    public String getSupplyImageURL()
    {
        return fSupplyImageURL;
    }


    /*******************************************************************************
     * JSON SERIALISATION
     *******************************************************************************/


    /**
     *  Returns a JSON representation of the receiver.
     *
     *  @return JSON representation.
     */
    public JSONObject getJSONRepresentation()
            throws JSONException
    {
        JSONObject theObject = new JSONObject();

        // JSONObject.put with a null value leaves the key out. A null name or image URL is
        // therefore simply absent, which is what the has() checks expect on reading. A null part
        // number is also absent, and reading it back throws.
        theObject.put(kPART_NUMBER, fSupplyPartNumber);
        theObject.put(kSUPPLY_NAME, fSupplyName);
        // put throws JSONException if the price is NaN or infinite.
        theObject.put(kSUPPLY_PRICE, fSupplyPrice);
        theObject.put(KORDERED_QUANTITY, fOrderedQuantity);
        theObject.put(kSUPPLY_IMAGE_URL, fSupplyImageURL);

        return theObject;
    }

    /**
     *  Returns a new instance from a JSON object.
     *
     *  @param aJSONRepresentation  JSON object representing the new instance.
     *
     *  @exception JSONException If {@code aJSONRepresentation} is null or corrupted.
     */
    public BaseOrderedSupplyInfo(final JSONObject aJSONRepresentation)
            throws JSONException
    {
        if (aJSONRepresentation == null)
        {
            // A null object is reported the same way as a corrupted one.
            throw new JSONException("");
        }

        // part number is mandatory
        fSupplyPartNumber = aJSONRepresentation.getString(kPART_NUMBER);
        // The name and image URL are optional. When the key is missing they are null.
        fSupplyName = aJSONRepresentation.has(kSUPPLY_NAME) ? aJSONRepresentation.getString(kSUPPLY_NAME) : null;
        fSupplyImageURL = aJSONRepresentation.has(kSUPPLY_IMAGE_URL) ? aJSONRepresentation.getString(kSUPPLY_IMAGE_URL) : null;
        // supply price and ordered quantity are mandatory
        fSupplyPrice = aJSONRepresentation.getDouble(kSUPPLY_PRICE);
        fOrderedQuantity = aJSONRepresentation.getInt(KORDERED_QUANTITY);
    }


    /*******************************************************************************
     * IMPLEMENTATION OF PARCELABLE
     *******************************************************************************/


    /** {@inheritDoc} */
    public int describeContents()
    {
        return 0;
    }

    /** {@inheritDoc} */
    public void writeToParcel(Parcel aDestination, int aFlags)
    {
        // A null destination writes nothing.
        if (aDestination != null)
        {
            // Write order is part number, name, price, quantity, image URL. The parcel constructor
            // reads in exactly this order. Null strings are written as "" and turned back into
            // null on reading.
            aDestination.writeString((fSupplyPartNumber != null) ? fSupplyPartNumber : "");
            aDestination.writeString((fSupplyName != null) ? fSupplyName : "");
            aDestination.writeDouble(fSupplyPrice);
            aDestination.writeInt(fOrderedQuantity);
            aDestination.writeString((fSupplyImageURL != null) ? fSupplyImageURL : "");
        }
    }


    /*------------------------------ PRIVATE METHODS -------------------------------------*/


    private BaseOrderedSupplyInfo(final Parcel aParcel)
    {
        // Must read in writeToParcel's order. Any mismatch shifts every later field.
        fSupplyPartNumber = readStringFromParcel(aParcel);
        fSupplyName = readStringFromParcel(aParcel);
        fSupplyPrice = aParcel.readDouble();
        fOrderedQuantity = aParcel.readInt();
        fSupplyImageURL = readStringFromParcel(aParcel);
    }

    // Empty strings were written in place of null values
    private String readStringFromParcel(final Parcel aDestination)
    {
        String theResult = aDestination.readString();
        // A genuinely empty name or URL also comes back as null, not as "".
        if ( (theResult != null) && (theResult.length() == 0) )
        {
            theResult = null;
        }
        return theResult;
    }
}
