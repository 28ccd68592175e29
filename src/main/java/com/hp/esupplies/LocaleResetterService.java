/*
 * Background service that handles each intent it receives by resetting the application's
 * locale-dependent state and then initialising it again. IntentService runs this on a worker
 * thread, one intent at a time. onStartCommand only logs before handing over to the default
 * queueing.
 */
package com.hp.esupplies;

import android.app.IntentService;
import android.content.Intent;

import com.dalmelia.util.L;
import com.hp.esupplies.application.Application;

public class LocaleResetterService extends IntentService {

    public LocaleResetterService()
    {
        super("LocaleResetterService");
        L.I("LocaleResetterService()");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        L.I("onStartCommand()");

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent aIntent)
    {
        L.I("LocaleResetterService.onHandleIntent()");

        doReset();
    }


    private void doReset()
    {
        final Application susuApp = (Application)getApplication();
        // The reset runs before init, so initialisation starts again from cleared state.
        susuApp.resetForLocale();
        susuApp.init();
    }
}
