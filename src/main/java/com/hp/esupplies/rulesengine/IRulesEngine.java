/*
 * Declares the rules-engine event calls. Most are fire-and-forget notifications that take a
 * printer, a user, both or neither. The two Observable methods instead deliver one query answer
 * through the returned stream.
 */
package com.hp.esupplies.rulesengine;

import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.shopping.PrefShopService;

import rx.Observable;

/**
 * {@hide}
 */
public interface IRulesEngine {

    void printerAdd(CuratedPrinter cp, User user);

    void checkPrinterReplenishmentProgram(CuratedPrinter cp, User user);

    void createAccount(User aUser);

    void userLogin(User aUser);

    void postPurchase(CuratedPrinter cp, User user);

    void firstDownload();

    void appOpenTNC();

    void appLoginTNC(User aUser);

    void showMap();

    void pollMessages(CuratedPrinter cp);

    /**
     * The answer arrives through the Observable, not as a return value.
     */
    Observable<InAppExp> isExpressEnabled();

    Observable<PrefShopService> checkPreferredShoppingService();
}
