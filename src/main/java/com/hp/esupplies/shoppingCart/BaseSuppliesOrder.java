package com.hp.esupplies.shoppingCart;

import android.os.Parcel;

import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order from a single dealer in a single locale. Every content change regenerates fOrderKey and
 * notifies the listener with the key the order had before.
 */
public class BaseSuppliesOrder implements ISuppliesOrder {
	
	// constants
	public static final String BEST_BUY_ID = "11303";

	public interface IChangeListener {
		/**
		 * aOriginalKey is the key from before the change, so a holder that indexes orders by key
		 * can find the order and file it again.
		 */
		void baseSuppliesOrderDidChange(BaseSuppliesOrder aOrder, String aOriginalKey);
	}
	
	// definitions of keys used to store values in JSON object
	private static final String kCOUNTRY = "country";
	private static final String kLANGUAGE = "language";
	private static final String kLOCALE =  "locale";
	private static final String kDEALER_ID = "dealerID";
	private static final String kDEALER_NAME = "dealerName";
	private static final String kDEALER_LOGO = "dealerLogo";
	private static final String kMULTI_ITEM = "multiItem";
	private static final String kMAX_NUMBER = "maxSupplies";
	private static final String kSHIPPING_URL = "shippingURL";
	private static final String kSUPPLIES_LIST = "orderedSupplies";	

	private final String fLocale;
	private final Locale fLocaleData;
	private final String fDealerID;
	private final String fDealerName;
	private final String fDealerLogoURL;
	private final boolean isMultiItemSupported;
	private final int fMaximumCountOfIniqueItem;

	private AtomicReference<IChangeListener> fListener;

	private Exception fException;

	private String fShippingURL;

	private final LinkedList<BaseOrderedSupplyInfo> fOrderedSuppliesStorage;

	private String fOrderKey;

	private Object fTag = null;

	private String bestBuySku;

	
	public BaseSuppliesOrder(HPShoppingOffer anOffer, HPShoppingInfo anInfo, int aQuantity) throws IllegalArgumentException {
		// Only a zero quantity is rejected here. Seller ID and name must be present because they
		// identify the dealer of the order.
		if (anOffer == null || anInfo == null || aQuantity == 0 || anOffer.getSellerID() == null || anOffer.getSellerName() == null) {
			throw new IllegalArgumentException();
		}
		fLocale = SettingsManager.defaultManager.getLocale();
		fLocaleData = SettingsManager.defaultManager.getLocaleInfo();
		fDealerID = anOffer.getSellerID();
		fDealerName = anOffer.getSellerName();
		fDealerLogoURL = anOffer.getSellerLogo();
		isMultiItemSupported = anOffer.isMultiItemOrderSupported();
		fMaximumCountOfIniqueItem = anOffer.getMaximumCountOfUniqueItems();

		final BaseOrderedSupplyInfo aSupply = new BaseOrderedSupplyInfo(anInfo, anOffer.getPrice(), aQuantity);
		fOrderedSuppliesStorage = new LinkedList<BaseOrderedSupplyInfo>();	
		fOrderedSuppliesStorage.add(aSupply);
		// Computed after the first supply is stored, so the key already lists it.
		fOrderKey = generateKey();

		// The Best Buy SKU is taken only from the first supply; later additions never change it.
		this.bestBuySku = anInfo.getBestBuySku();
	}
	
	public boolean addOrder(
			HPShoppingOffer anOffer,
			HPShoppingInfo aSupply,
			int aQuantity) {
		// Short-circuit evaluation means getSellerID is called only after anOffer is known to be
		// non-null. An order keeps the locale it was created in, so additions are refused once the
		// app locale differs.
		if (!SettingsManager.defaultManager.getLocale().equalsIgnoreCase(fLocale) ||	//confirm locale
				aSupply == null ||//confirm supply info
				aSupply.getPartNumber() == null ||
				anOffer == null || //confirm the offer
				aQuantity == 0 || //confirm the quantity of ordered supply
				!anOffer.getSellerID().equalsIgnoreCase(fDealerID) //confirm vendor ID
				) { 
			return false;
		}
		final String thePartNumber = aSupply.getPartNumber();
		final BaseOrderedSupplyInfo theInfo = getOrderedSupply (thePartNumber);
		// Part numbers match case-insensitively, and a repeated part adds to the existing
		// quantity, e.g. 2 then 3 gives 5.
		if (theInfo != null) {
			final int theDesiredQuantity = theInfo.getOrderedQuantity() + aQuantity;
			theInfo.setOrderedQuantity(theDesiredQuantity);
		} else {	//add new supply to order
			// A new part is refused when the offer does not allow multiple items; the order is
			// left unchanged.
			if (isMultiItemSupported == false) { //order of multiple supplies is not supported
				return false;
			}
			final BaseOrderedSupplyInfo theInfo1 = new BaseOrderedSupplyInfo(aSupply, anOffer.getPrice(), aQuantity);
			fOrderedSuppliesStorage.add(theInfo1);
		}
		handleOrderContentChange();
		return true;
	}

	/**
	 * Subclasses override this to refresh the shipping URL before the key is rebuilt and the
	 * listener is told.
	 */
	protected void handleOrderContentChange() {
		// Captured before regenerating, so the listener receives the key under which the order was
		// known.
		final String theOriginalKey = getOrderKey();
		final String theNewKey = generateKey();
		fOrderKey = theNewKey;
		
		if (fListener != null) {
			final IChangeListener theListener = fListener.get();
			if (theListener != null) {
				theListener.baseSuppliesOrderDidChange(this, theOriginalKey);
			}
		}
	}
	
	/**
	 * Sets the order listener. 
	 * @param aListener reference to object that needs to be notified about changes in the order
	 */
	public void setListener(IChangeListener aListener) {
		// null detaches the listener; passing the current listener again does not re-wrap it.
		if (aListener == null) {
			fListener = null;
		} else if (fListener == null || fListener.get() != aListener) {
			fListener = new AtomicReference<BaseSuppliesOrder.IChangeListener>(aListener);
		}
	}
	
	// order details
	
	@Override
	public String getLocale() {
		return fLocale;
	}

	@Override
	public Locale getLocaleData() {
		return fLocaleData;
	}
	
	@Override
	public String getDealerID() {
		return fDealerID;
	}

	@Override
	public String getDealerName() {
		return fDealerName;
	}

	@Override
	public String getDealerLogoURL() {
		return fDealerLogoURL;
	}

	@Override
	public boolean isMultiItemSupported() {
		return isMultiItemSupported;
	}

	@Override
	public int maximumCountOfIniqueItem() {
		return fMaximumCountOfIniqueItem;
	}

	@Override
	public String getShippingURL() {	
		return fShippingURL;
	}

	@Override
	public Exception getURLResolveError() { return fException; }
    
    public void setURLResolveError(Exception anException) { fException = anException; }


	@Override
	public String getPostRequestBody() {
		return null;
	}
	
	public void setShippingURL(String anURL) {
		fShippingURL = anURL;
	}

	@Override
	public Collection<? extends IOrderedSupplyInfo> getOrderedSupplies() {
		// Returns the stored list itself. Changes made through it do not regenerate the key or
		// notify the listener.
		return fOrderedSuppliesStorage;
	}

	/**
	 * check if the order is currently a EzBuyAndBestBuy order
	 * @return true if the dealer is Best Buy and a Best Buy SKU is present
	 */
	public boolean isEzBuyAndBestBuy() {
		// The dealer must be the Best Buy ID and a non-empty SKU must be present.
		return BEST_BUY_ID.equals(getDealerID()) && getBestBuySku() != null && !"".equals(getBestBuySku());
	}

	@Override
	public void setOrderQuantityForSupply(int aQuantity, String aPartNumber) {
		final BaseOrderedSupplyInfo theSupply = getOrderedSupply(aPartNumber);
		if (theSupply != null) {
			theSupply.setOrderedQuantity(aQuantity);
			// The quantity is set first, then a zero quantity removes the entry. An unknown part
			// number changes nothing and sends no notification.
			if (aQuantity == 0) {
				fOrderedSuppliesStorage.remove(theSupply);
			}
			handleOrderContentChange();
		}
	}

	public String getBestBuySku() {
		return this.bestBuySku;
	}
	
	/**
	 * Gets the object tag of ISuppliesOrder
	 * @return returns thee object tag of ISuppliesOrder
	 */
	@Override
	public Object getTag() {
		return fTag;
	}
	
	/**
	 * Sets the object tag of ISuppliesOrder
	 * @param aTag object tag to be stored in ISuppliesOrder
	 */
	@Override
	public void setTag(Object aTag) {
		fTag = aTag;
	}
	
	public String getOrderKey() {
		return fOrderKey;
	}
	
	// persistence API

	/**
	 * Returns the receiver presented as JSONObject
	 * @return a JSONObject representing the receiver 
	 * @throws JSONException - if no valid data can be put into JSON object
	 */
	public JSONObject getJSONRepresentation() throws JSONException {
		final JSONObject theObject = new JSONObject();
		// put the class name of order
		theObject.put("class", this.getClass().getSimpleName());
		// put locale 
		if (fLocaleData != null) {
			final String theCountry = fLocaleData.getCountry();
			final String theLanguage = fLocaleData.getLanguage();
			theObject.put(kCOUNTRY, theCountry);
			theObject.put(kLANGUAGE, theLanguage);
		}
		theObject.put(kLOCALE, fLocale);
		// put the dealer info 
		theObject.put(kDEALER_ID, fDealerID);
		theObject.put(kDEALER_NAME, fDealerName);
		theObject.put(kDEALER_LOGO, fDealerLogoURL);
		// put rules for multi-item order support
		theObject.put(kMULTI_ITEM, isMultiItemSupported);
		theObject.put(kMAX_NUMBER, fMaximumCountOfIniqueItem);
		// put the shipping URL
		theObject.put(kSHIPPING_URL, fShippingURL);
		// put a list of ordered supplies. Each supply is stored as a JSON Object
		if (fOrderedSuppliesStorage != null && fOrderedSuppliesStorage.isEmpty() == false) {
			final JSONArray theSuppliesArray = new JSONArray();
			for (BaseOrderedSupplyInfo theOrder : fOrderedSuppliesStorage) {
				theSuppliesArray.put(theOrder.getJSONRepresentation());
			}
			theObject.put(kSUPPLIES_LIST, theSuppliesArray);
		}
		return theObject;
	}
	
	/**
	 * Creates a BaseSuppliesOrder from JSONObject
	 * @param object - JSONObject containing the persisted data for a
	 *  BaseSuppliesOrder entity
	 * @throws JSONException - if a BaseSuppliesOrder cannot be created from 
	 *  the the specified JSONObject
	 */
	public BaseSuppliesOrder(JSONObject object) throws JSONException {
		if (object == null) {
			throw new JSONException("");
		}
		// getString throws JSONException when a key is missing, so locale, country, language,
		// dealer ID and dealer name are required.
		fLocale = object.getString(kLOCALE);
		final String theCountry = object.getString(kCOUNTRY);
		final String theLanguage = object.getString(kLANGUAGE);
		if (theLanguage != null && theCountry != null) {
			fLocaleData = new Locale(theLanguage, theCountry);
		} else {
			fLocaleData = SettingsManager.defaultManager.getLocaleInfo();
		}
		// recover the dealer data
		fDealerID = object.getString(kDEALER_ID);
		fDealerName = object.getString(kDEALER_NAME);
		fDealerLogoURL = object.has(kDEALER_LOGO) ? object.getString(kDEALER_LOGO) : null;
		// recover the multi-item purchase support and max count of unique supplies
		isMultiItemSupported = object.has(kMULTI_ITEM) ? object.getBoolean(kMULTI_ITEM) : false;	
		fMaximumCountOfIniqueItem = object.has(kMAX_NUMBER) ? object.getInt(kMAX_NUMBER) : 1;
		// recover the shipping URL
		fShippingURL = object.has(kSHIPPING_URL) ? object.getString(kSHIPPING_URL) : null;
		// recover the ordered supplies data
		fOrderedSuppliesStorage = new LinkedList<BaseOrderedSupplyInfo>();
		try {
			final JSONArray theSuppliesArray = object.getJSONArray(kSUPPLIES_LIST);
			final int theLength = theSuppliesArray.length();
			for (int i = 0; i < theLength; i++) {
				final BaseOrderedSupplyInfo theInfo = new BaseOrderedSupplyInfo(theSuppliesArray.getJSONObject(i));
				fOrderedSuppliesStorage.add(theInfo);
			}
		} catch (JSONException exc) {
			// no ordered supplies found
		}
		fOrderKey = generateKey();
	}
	
	
	// implementation of Parcelable methods
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in exactly the order the Parcel constructor reads them, and
		// subclasses append their own fields after these. A null string is written as "".
		if (dest != null) {
			dest.writeString(fLocale != null ? fLocale : "");
			String theCountry = null;
			String theLanguage = null;
			if (fLocaleData != null) {
				theCountry = fLocaleData.getCountry();
				theLanguage = fLocaleData.getLanguage();
			} else {
				// Without stored locale data, the current settings locale is written instead.
				final Locale theLocale = SettingsManager.defaultManager.getLocaleInfo();
				theCountry = theLocale.getCountry();
				theLanguage = theLocale.getLanguage();
			}
			dest.writeString(theCountry != null ? theCountry : ""); 
			dest.writeString(theLanguage != null ? theLanguage : "");
			dest.writeString(fDealerID != null ? fDealerID : "");
			dest.writeString(fDealerName != null ? fDealerName : ""); 
			dest.writeString(fDealerLogoURL != null ? fDealerLogoURL : "");
			dest.writeInt(isMultiItemSupported ? 1 : 0);
			dest.writeInt(fMaximumCountOfIniqueItem);
			dest.writeString(fShippingURL != null ? fShippingURL : "");
			dest.writeTypedList(fOrderedSuppliesStorage);
		}
	}

    /**
     * Reads must follow the order used by writeToParcel. A missing country or language falls back
     * to the current settings locale.
     */
    protected BaseSuppliesOrder(Parcel aParcel) {
    	fLocale = readStringFromParcel(aParcel);
		final Locale theLocale = SettingsManager.defaultManager.getLocaleInfo(); 
    	String theCountry = readStringFromParcel(aParcel);
    	if (theCountry == null) { theCountry = theLocale.getCountry(); }
    	String theLanguage = readStringFromParcel(aParcel);
    	if (theLanguage == null) { theLanguage = theLocale.getLanguage(); }
    	fLocaleData = new Locale(theLanguage, theCountry);
    	
    	fDealerID = readStringFromParcel(aParcel);
		fDealerName = readStringFromParcel(aParcel);
		fDealerLogoURL = readStringFromParcel(aParcel);
		isMultiItemSupported = aParcel.readInt() == 1 ? true : false;
		fMaximumCountOfIniqueItem = aParcel.readInt();
		fShippingURL = readStringFromParcel(aParcel);
		fOrderedSuppliesStorage = new LinkedList<BaseOrderedSupplyInfo>();
		aParcel.readTypedList(fOrderedSuppliesStorage, BaseOrderedSupplyInfo.CREATOR);
		fOrderKey = generateKey();
	}

	private String readStringFromParcel(Parcel aDestination) {
		String result = aDestination.readString();
		// Undoes the "" written for null, so an empty string comes back as null too.
		if (result != null && result.length() == 0) {
			result = null;
		}
		return result;
	}

	// implementation of order API 
			
	private BaseOrderedSupplyInfo getOrderedSupply(String aPartNumber) {
		if (aPartNumber == null) { 
			return null;
		}
		BaseOrderedSupplyInfo theResult = null;
		for (BaseOrderedSupplyInfo aSupply : fOrderedSuppliesStorage) {
			// The first case-insensitive match wins.
			if (aSupply.getSupplyPartNumber().equalsIgnoreCase(aPartNumber)) {
				theResult = aSupply;
				break;
			}
		}
		return theResult;
	}

	/**
	 * Example: a CISuppliesOrder for locale L and dealer D with parts P1×2 and P2×1 gets
	 * "CISuppliesOrder#L#D#P1_2#P2_1". List order counts, so the same contents in another order
	 * give another key.
	 */
	private String generateKey() {
		final StringBuilder theKey = new StringBuilder(this.getClass().getSimpleName());
		theKey.append("#").append(fLocale);
		theKey.append("#").append(fDealerID);
		for (IOrderedSupplyInfo anInfo : fOrderedSuppliesStorage) {
			theKey.append("#" + anInfo.getSupplyPartNumber() + "_" + anInfo.getOrderedQuantity());
		}
		return theKey.toString();
	}
}
