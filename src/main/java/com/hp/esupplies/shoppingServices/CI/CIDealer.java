/*
 * Holds one reseller's ID, name, logo, home URL and two cart flags. It can be built from a
 * parser's tag map, from a ResellerModel, or from either of two JSON shapes. The tag-map
 * constructor validates its input, while the JSON factories fill fields directly through the
 * no-argument constructor. toJSON and fromJSON work as a pair. getDealerLogoURL falls back to a
 * logo address built from the dealer ID when no logo was supplied.
 */
package com.hp.esupplies.shoppingServices.CI;

import com.hp.esupplies.express.proto.ResellerModel;
import com.hp.esupplies.reseller.impl.ResellerInfoJSONConverter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CIDealer {

    /**
     * Both %s slots receive the dealer ID, so an ID "123" is inserted twice.
     */
    private static final String kRESELLER_IMAGE_URL_FORMAT = "http://hpcm.images.kelkoo.com/data/merchantlogos/%s/logo_%s_112_112.gif";

    private String fDealerID;
    private String mDealerName = null;
    private String mDealerLogo = null;
    private String mDealerURl = null;
    private boolean isMultiItemCart = false;
    private boolean isDirectToCart = false;

    public CIDealer(String aDealerID, Map<String, String> aTagsMap) {
        // A null map or a null or empty ID throws IllegalArgumentException; missing tags are
        // accepted and leave the matching field null.
        if (aTagsMap == null || aDealerID == null || aDealerID.length() == 0) {
            throw new IllegalArgumentException();
        }
        fDealerID = aDealerID;
        mDealerName = aTagsMap.get("name");
        mDealerLogo = aTagsMap.get("dealer_logo");
        mDealerURl = aTagsMap.get("home_url");

        String theDirectToCart = aTagsMap.get("directtocart");
        String theMultiItem = aTagsMap.get("multiitemcart");

        // A flag is true only for the text "true" in any letter case; a missing tag or a value
        // such as "yes" or "1" gives false.
        isDirectToCart = theDirectToCart != null ? theDirectToCart.equalsIgnoreCase("true") : false;
        isMultiItemCart = theMultiItem != null ? theMultiItem.equalsIgnoreCase("true") : false;


    }

    /**
     * The medium logo URL is used and the home URL stays null, so getDealerURl returns null for
     * dealers built here.
     */
    public CIDealer(ResellerModel resellerModel) {
        fDealerID = resellerModel.getResellerId();
        mDealerName = resellerModel.getResellerName();
        mDealerLogo = resellerModel.getLogoUrlMedium();
        isDirectToCart = false;
        isMultiItemCart = false;

    }

    /**
     * Leaves every field at its default; fromJSON and fromSureServicesJSON fill fields after
     * calling it.
     */
    public CIDealer() {
    }

    public String getDealerName() {
        return mDealerName;
    }

    public String getDealerLogoURL() {
        // The fallback is computed on each read and never stored, so toJSON still writes the raw,
        // possibly null, logo.
        return mDealerLogo == null ? String.format(kRESELLER_IMAGE_URL_FORMAT, fDealerID, fDealerID) : mDealerLogo;
    }

    public String getDealerID() {
        return fDealerID;
    }

    /**
     * Does dealer support multiple items at order.
     *
     * @return <code>true</code> if has, <code>false</code> otherwise.
     */
    public boolean isMultiItemSupported() {
        return isMultiItemCart;
    }

    /**
     * Dealer support direct to cart links.
     *
     * @return <code>true</code> if has, <code>false</code> otherwise.
     */
    public boolean isDirectToCart() {
        return isDirectToCart;
    }

    public void setDealerID(String dealerID) {
        fDealerID = dealerID;
    }

    @Override
    public String toString() {
        return "CIDealer{" +
                "fDealerID='" + fDealerID + '\'' +
                ", mDealerName='" + mDealerName + '\'' +
                ", mDealerLogo='" + mDealerLogo + '\'' +
                ", isMultiItemCart=" + isMultiItemCart +
                ", isDirectToCart=" + isDirectToCart +
                '}';
    }

    public static JSONObject toJSON(CIDealer dealer) throws JSONException {

        JSONObject dealerJSON = new JSONObject();
        dealerJSON.put("id", dealer.fDealerID);
        // org.json's put removes the key when the value is null, so a dealer without a logo yields
        // JSON with no logo_url key, which fromJSON reads back as an unset logo.
        dealerJSON.put("logo_url", dealer.mDealerLogo);
        dealerJSON.put("name", dealer.mDealerName);
        dealerJSON.put("direct_to_Cart", dealer.isDirectToCart);
        dealerJSON.put("support_multi_item", dealer.isMultiItemCart);
        return dealerJSON;
    }

    /**
     * id and name are required, and getString throws JSONException when one is absent. A missing
     * or null logo_url leaves the logo unset.
     * The flags default to false.
     */
    public static CIDealer fromJSON(JSONObject dealerJSON) throws JSONException {
        CIDealer dealer = new CIDealer();
        dealer.fDealerID = dealerJSON.getString("id");
        dealer.mDealerLogo = dealerJSON.isNull("logo_url") ? null : dealerJSON.getString("logo_url");
        dealer.mDealerName = dealerJSON.getString("name");
        // toJSON writes the key as "direct_to_Cart"
        dealer.isDirectToCart = dealerJSON.optBoolean("direct_to_cart", dealerJSON.optBoolean("direct_to_Cart", false));
        dealer.isMultiItemCart = dealerJSON.optBoolean("support_multi_item", false);

        return dealer;
    }

    /**
     * Field names come from the GetresellerinfobyskuFields enum constants. ID, logo and name are
     * required through getString, direct-to-cart is always false, and only the multi-cart flag is
     * optional, defaulting to false.
     */
    public static CIDealer fromSureServicesJSON(JSONObject dealerJSON) throws JSONException {
        CIDealer dealer = new CIDealer();
        dealer.fDealerID = dealerJSON.getString(ResellerInfoJSONConverter.GetresellerinfobyskuFields.resellerId.name());
        dealer.mDealerLogo = dealerJSON.getString(ResellerInfoJSONConverter.GetresellerinfobyskuFields.resellerLogo.name());
        dealer.mDealerName = dealerJSON.getString(ResellerInfoJSONConverter.GetresellerinfobyskuFields.resellerName.name());
        dealer.isDirectToCart = false;
        dealer.isMultiItemCart = dealerJSON.optBoolean(ResellerInfoJSONConverter.GetresellerinfobyskuFields.isMultiCart.name(), false);

        return dealer;
    }

    public void setDealerName(String dealerName) {
        mDealerName = dealerName;
    }

    public String getDealerURl() {
        return mDealerURl;
    }

    public void setDealerLogoUrl(String dealerLogoUrl) {
        mDealerLogo = dealerLogoUrl;
    }
}
