/*
 * Turns the getresellerinfobysku JSON body into a ResellerInfoAware: each entry of the skus array
 * becomes one HPShoppingInfo holding an offer per reseller object, while a map keyed by resellerId
 * keeps one CIDealer per reseller across all SKUs. Parsing is all or nothing: a missing skus, sku
 * or resellerId key makes the org.json getters throw JSONException, and no partial result comes
 * back.
 */
package com.hp.esupplies.reseller.impl;

import com.hp.esupplies.reseller.ResellerInfoAware;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the reseller-info service's answer to getresellerinfobysku:
 * {"skus":[{"sku":..,"bestBuySku":..,"resellers":[{"resellerId":..,"resellerName":..,
 * "resellerLogo":..,"buyUrl":..,"price":..,"stockStatus":..,"shippingTerms":..,"isMultiCart":..}]}]}
 */
public class ResellerInfoJSONConverter {

    /**
     * Field names of the getresellerinfobysku answer; the enum names are the JSON keys.
     */
    public enum GetresellerinfobyskuFields {
        /**
         * Only skus, sku, bestBuySku, resellers and resellerId are looked up in this class; the
         * rest name keys of each reseller object.
         */
        skus,
        sku,
        bestBuySku,
        resellers,
        resellerId,
        resellerName,
        resellerLogo,
        buyUrl,
        price,
        stockStatus,
        shippingTerms,
        isMultiCart
    }

    /**
     * One shopping info a SKU, each holding its resellers' offers; the dealers are collected once
     * each, in the order they first appear.
     */
    public ResellerInfoAware parseGetResellerInfoBySku(String aContent) throws JSONException {
        final List<HPShoppingInfo> infos = new ArrayList<HPShoppingInfo>();
        final Map<String, CIDealer> dealers = new LinkedHashMap<String, CIDealer>();

        JSONArray skus = new JSONObject(aContent).getJSONArray(GetresellerinfobyskuFields.skus.name());
        for (int i = 0; i < skus.length(); i++) {
            JSONObject skuJSON = skus.getJSONObject(i);
            // sku is required, but bestBuySku falls back to null when absent.
            HPShoppingInfo info = HPShoppingInfo.fromSureServicesJSON(
                    skuJSON.getString(GetresellerinfobyskuFields.sku.name()),
                    skuJSON.optString(GetresellerinfobyskuFields.bestBuySku.name(), null));
            // A SKU with no resellers array is still added below, with no offers.
            JSONArray resellers = skuJSON.optJSONArray(GetresellerinfobyskuFields.resellers.name());
            if (resellers != null) {
                for (int j = 0; j < resellers.length(); j++) {
                    JSONObject resellerJSON = resellers.getJSONObject(j);
                    info.addOffer(HPShoppingOffer.fromSureServicesJSON(resellerJSON));
                    String id = resellerJSON.getString(GetresellerinfobyskuFields.resellerId.name());
                    // The first reseller object seen for an id makes the dealer: if two SKUs both
                    // list reseller R1, each SKU gets its own R1 offer, but only one CIDealer is
                    // kept, read from the first SKU.
                    if (!dealers.containsKey(id)) {
                        dealers.put(id, CIDealer.fromSureServicesJSON(resellerJSON));
                    }
                }
            }
            infos.add(info);
        }
        return new ResellerInfo(infos, dealers.values());
    }

    private static final class ResellerInfo implements ResellerInfoAware {
        private final Collection<HPShoppingInfo> fInfos;
        private final Collection<CIDealer> fDealers;

        ResellerInfo(Collection<HPShoppingInfo> aInfos, Collection<CIDealer> aDealers) {
            fInfos = aInfos;
            // values() is a live view of the parser's map, so the dealers are copied into a list
            // of their own; the infos list is built only for this result and kept as given.
            fDealers = new ArrayList<CIDealer>(aDealers);
        }

        @Override
        public Collection<HPShoppingInfo> getParsedShoppingInfos() {
            return fInfos;
        }

        @Override
        public Collection<CIDealer> getParsedDealerInfo() {
            return fDealers;
        }
    }
}
