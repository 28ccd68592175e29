/*
 * Turns app events into flat string maps and hands them to RulesEngineService. For the two query
 * methods it instead runs RulesEngineProcessor directly and returns the answer as an Observable.
 * Every map starts from RulesEngineMapper.fillCommonMessageData with an event-type constant, plus
 * an optional event_properties entry flattened from a one-entry property map. Notification methods
 * return right after ctx.startService, so the work and any failure handling happen in the service.
 * Query methods build their map at call time but run the processor only when subscribed, on a
 * background scheduler, and deliver results through AndroidScheduler.
 */
package com.hp.esupplies.rulesengine;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalmelia.util.AndroidScheduler;
import com.dalmelia.util.L;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.ExpressEnrollmentState;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.rulesengine.service.RulesEngineProcessor;
import com.hp.esupplies.rulesengine.service.RulesEngineRequestHelper;
import com.hp.esupplies.rulesengine.service.RulesEngineService;
import com.hp.esupplies.shopping.PrefShopService;
import com.hp.esupplies.util.AppExecutors;

import java.util.HashMap;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

public class RulesEngine implements IRulesEngine {

    /**
     * fServices supplies the stored user for appOpenTNC and pollMessages, and is passed to each
     * RulesEngineProcessor.
     */
    private final Context fContext;
    private final Services fServices;

    public RulesEngine(Context aContext, Services aServices) {
        fContext = aContext;
        fServices = aServices;
    }

    @Override
    public void printerAdd(CuratedPrinter cp, User user) {
        L.D("Rules engine event for printer add for printer " + cp);
        L.I("User is " + user);
        HashMap<String, String> data = new HashMap<String, String>();
        // cp may be null: the mapper then sends the printer fields as empty strings.
        RulesEngineMapper.fillCommonMessageData(fContext, data, user, cp, RulesEngineC.EVENT_TYPE_PRINTER_ADD);
        startService(fContext, data);
    }

    @Override
    public void checkPrinterReplenishmentProgram(CuratedPrinter cp, User user) {
        L.D("Rules engine event for checkPrinterReplenishmentProgram " + cp);
        L.I("User is " + user);
        HashMap<String, String> data = new HashMap<String, String>();
        // Same fields as printerAdd; only the event-type string differs.
        RulesEngineMapper.fillCommonMessageData(fContext, data, user, cp, RulesEngineC.CHECK_PRINTER_REPLENISHMENT_PROGRAM);
        startService(fContext, data);
    }

    @Override
    public void createAccount(User aUser) {
        L.D("Rules engine event for createAccount " + aUser);
        HashMap<String, String> data = new HashMap<String, String>();
        RulesEngineMapper.fillCommonMessageData(fContext, data, aUser, null, RulesEngineC.CREATE_ACCOUNT);
        if (ExpressEnrollmentState.i().resellerData() != null) {
            // add additional properties data for reseller-enrolled users
            HashMap<String, String> additionalData = new HashMap<String, String>(1);
            additionalData.put("NewProgram", "ExpressLite");
            // flattenProperties turns the one-entry map into the single string stored under
            // event_properties; fillCommonMessageData never writes that key, so the value is kept.
            data.put(RulesEngineC.EVENT_PROPERTIES, RulesEngineRequestHelper.flattenProperties(additionalData));
        }
        startService(fContext, data);
    }

    @Override
    public void userLogin(User aUser) {
        L.D("Rules engine event for NewRegisteredUser " + aUser);
        HashMap<String, String> data = new HashMap<String, String>();
        // Same payload shape as createAccount, differing only in the event-type constant.
        RulesEngineMapper.fillCommonMessageData(fContext, data, aUser, null, RulesEngineC.NEW_REGISTERED_USER);
        if (ExpressEnrollmentState.i().resellerData() != null) {
            // add additional properties data for reseller-enrolled users
            HashMap<String, String> additionalData = new HashMap<String, String>(1);
            additionalData.put("NewProgram", "ExpressLite");
            data.put(RulesEngineC.EVENT_PROPERTIES, RulesEngineRequestHelper.flattenProperties(additionalData));
        }
        startService(fContext, data);
    }

    @Override
    public void postPurchase(CuratedPrinter cp, User user) {
        L.D("Rules engine event for postPurchase " + user);
        HashMap<String, String> data = new HashMap<String, String>();
        RulesEngineMapper.fillCommonMessageData(fContext, data, user, cp, RulesEngineC.POST_PURCHASE);
        startService(fContext, data);
    }

    @Override
    public void firstDownload(){
        L.D("Rules engine event for first Download ");
        HashMap<String, String> data = new HashMap<String, String>();
        // No user and no printer: user keys are omitted and the five printer keys are sent as
        // empty strings.
        RulesEngineMapper.fillCommonMessageData(fContext, data, null, null, RulesEngineC.FIRST_DOWNLOAD);
        startService(fContext, data);
    }

    @Override
    public void showMap(){
        L.D("Rules engine event for showmap ");
        HashMap<String, String> data = new HashMap<String, String>();
        RulesEngineMapper.fillCommonMessageData(fContext, data, null, null, RulesEngineC.SHOW_MAP);
        startService(fContext, data);    }
    
    /**
     * The map travels as a Serializable extra under event_data, since HashMap implements
     * Serializable; RulesEngineService must read the same key. Each call issues a separate start
     * command to the service.
     */
    private static void startService(Context ctx, HashMap<String, String> data){
        L.D("calling rules engine service with bundle " + data);
        Intent i = new Intent(ctx, RulesEngineService.class);
        i.putExtra("event_data", data);
        ctx.startService(i);
    }

    @Override
    public void appOpenTNC(){
        L.D("Rules engine event for appOpenTNC ");
        // Uses the stored user rather than a parameter; getProfileId is called on it directly, so
        // the user service must return a non-null user here.
        User aUser = fServices.getUserService().get();
        // Users without a profile id send nothing at all.
        if(!TextUtils.isEmpty(aUser.getProfileId())){
            HashMap<String, String> data = new HashMap<String, String>();
            HashMap<String, String> additionalData = new HashMap<String, String>(1);
            additionalData.put("UpdateToTAndC", "Query");
            // Here the property is set before fillCommonMessageData; the order does not matter
            // because the mapper writes different keys.
            data.put(RulesEngineC.EVENT_PROPERTIES, RulesEngineRequestHelper.flattenProperties(additionalData));
            RulesEngineMapper.fillCommonMessageData(fContext, data, aUser, null, RulesEngineC.APP_OPEN);
            startService(fContext, data);
        }
    }

    @Override
    public void appLoginTNC(User aUser){
        L.D("Rules engine event for appOpenTNC ");
        // Same guard and payload as appOpenTNC, but for the passed-in user and the APP_LOGIN_TNC
        // event.
        if(!TextUtils.isEmpty(aUser.getProfileId())){
            HashMap<String, String> data = new HashMap<String, String>();
            HashMap<String, String> additionalData = new HashMap<String, String>(1);
            additionalData.put("UpdateToTAndC", "Query");
            data.put(RulesEngineC.EVENT_PROPERTIES, RulesEngineRequestHelper.flattenProperties(additionalData));
            RulesEngineMapper.fillCommonMessageData(fContext, data, aUser, null, RulesEngineC.APP_LOGIN_TNC);
            startService(fContext, data);
        }
    }

    @Override
    public void pollMessages(CuratedPrinter aCuratedPrinter) {
        L.D(this, "Rules engine event for messagePoll");
        // If the stored user is a guest, fillUserData adds no user keys.
        User aUser = fServices.getUserService().get();
        HashMap<String, String> data = new HashMap<String, String>();      
        RulesEngineMapper.fillCommonMessageData(fContext, data, aUser, aCuratedPrinter, RulesEngineC.MESSAGE_POLL);
        startService(fContext, data);    
    }

    @Override
    public Observable<InAppExp> isExpressEnabled() {
        L.D("Rules engine event for isExpressEnabled");
        // Declared final so the anonymous subscribe function can read the map built here.
        final HashMap<String, String> data = new HashMap<String, String>();        
        final HashMap<String, String> additionalData = new HashMap<String, String>(1);
        additionalData.put("SuSuShowExpress", "Query");
        data.put(RulesEngineC.EVENT_PROPERTIES, RulesEngineRequestHelper.flattenProperties(additionalData));
        // Sent as a FIRST_LAUNCH event without user or printer.
        RulesEngineMapper.fillCommonMessageData(fContext, data, null, null, RulesEngineC.FIRST_LAUNCH);
        Observable<InAppExp> result = Observable.create(new Observable.OnSubscribeFunc<InAppExp>() {
            @Override
            public Subscription onSubscribe(Observer<? super InAppExp> observer) {
                // A fresh processor for each subscription, so every subscribe repeats the
                // processing call with the same map.
                RulesEngineProcessor processor = new RulesEngineProcessor(fContext, fServices);
                InAppExp inAppExp;
                try {
                    inAppExp = processor.processInAppExp(data);
                    observer.onNext(inAppExp);
                    observer.onCompleted();
                } catch (Exception e) {
                    observer.onError(e);
                }
                // Returns a no-op subscription, so unsubscribing does not stop a processor call
                // already under way.
                return Subscriptions.empty();
            }
        });
        return makeAsync(result);
    }

    @Override
    public Observable<PrefShopService> checkPreferredShoppingService() {
        L.D("Rules engine event for preferredShoppingService");
        final HashMap<String, String> data = new HashMap<String, String>();        
        final HashMap<String, String> additionalData = new HashMap<String, String>(1);
        additionalData.put("SuSuShoppingFeed", "Query");
        data.put(RulesEngineC.EVENT_PROPERTIES, RulesEngineRequestHelper.flattenProperties(additionalData));
        // Same pattern as isExpressEnabled, but with the SuSuShoppingFeed property and the
        // USER_EXPERIENCE_QUERY event.
        RulesEngineMapper.fillCommonMessageData(fContext, data, null, null, RulesEngineC.USER_EXPERIENCE_QUERY);
        Observable<PrefShopService> result = Observable.create(new Observable.OnSubscribeFunc<PrefShopService>() {
            @Override
            public Subscription onSubscribe(Observer<? super PrefShopService> observer) {
                RulesEngineProcessor processor = new RulesEngineProcessor(fContext, fServices);
                PrefShopService shopService;
                try {
                    shopService = processor.processPrefShopService(data);
                    observer.onNext(shopService);
                    observer.onCompleted();
                } catch (Exception e) {
                    observer.onError(e);
                }
                return Subscriptions.empty();
            }
        });
        return makeAsync(result);
    }
    
    private static <T> Observable<T> makeAsync(Observable<T> obs) {
        // subscribeOn moves the subscribe work, and with it the processor call, onto the
        // high-priority executor scheduler; observeOn then delivers onNext, onCompleted and
        // onError through AndroidScheduler.getInstance().
        return obs.subscribeOn(AppExecutors.schedulerHighPrio()).observeOn(AndroidScheduler.getInstance());
    }
}
