package com.hp.esupplies.reseller;

import android.content.Context;

import com.hp.esupplies.reseller.impl.RequestParams;
import com.hp.esupplies.reseller.impl.ResellerInfoJSONConverter;
import com.hp.esupplies.reseller.impl.ResellerWebClient;
import com.hp.esupplies.util.http.DefaultSimpleHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

/**
 * Offers of the resellers for a list of SKUs in the user's locale, from the reseller-info
 * service. The request runs on the subscribing thread; callers subscribe from a worker.
 */
public class ResellerService {
    private final Locale fLocale;
    private final ResellerWebClient fWebClient;

    public ResellerService(Context aContext, Locale aLocale) {
        fLocale = aLocale;
        fWebClient = new ResellerWebClient(new DefaultSimpleHttpClient(), new ResellerInfoJSONConverter());
    }

    /**
     * Emits one ResellerInfoAware and completes, or reports the failure through onError.
     *
     * @param aProgram a {@link RequestParams.Program} name
     * @param aResellerId the express reseller, or null
     */
    public Observable<ResellerInfoAware> getResellerInfoBySKU(List<String> aSkus, String aProgram, String aResellerId) {
        final RequestParams params = new RequestParams();
        params.skus = new ArrayList<String>(aSkus);
        params.program = aProgram;
        params.resellerId = aResellerId;
        params.locale = fLocale;
        return Observable.create(new Observable.OnSubscribeFunc<ResellerInfoAware>() {
            @Override
            public Subscription onSubscribe(Observer<? super ResellerInfoAware> observer) {
                try {
                    ResellerInfoAware info = fWebClient.getResellerInfoBySku(params);
                    observer.onNext(info);
                    observer.onCompleted();
                } catch (Exception e) {
                    observer.onError(e);
                }
                return Subscriptions.empty();
            }
        });
    }
}
