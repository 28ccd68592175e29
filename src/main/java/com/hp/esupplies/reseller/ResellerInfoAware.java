package com.hp.esupplies.reseller;

import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;

import java.util.Collection;

/**
 * A parsed answer about resellers: the supplies with their offers, and the dealers that made them.
 * The CI and EzBuy SAX handlers and the reseller-info service's JSON answer all give one.
 */
public interface ResellerInfoAware {

    Collection<HPShoppingInfo> getParsedShoppingInfos();

    Collection<CIDealer> getParsedDealerInfo();
}
