/*
 * Abstract IntentService base whose subclasses get Services by casting the Application to
 * ServicesSource. It also logs creation and destruction at debug level.
 */
package com.hp.esupplies.application;

import android.app.IntentService;

import com.dalmelia.util.L;

public abstract class SureIntentService extends IntentService implements ServicesSource
{
    public SureIntentService(String aThreadName)
    {
        super(aThreadName);
    }
    
    @Override
    public Services getServices()
    {
        return ((ServicesSource)getApplication()).getServices();
    }
    
    @Override 
    public void onCreate() 
    {
        super.onCreate();
        L.D(this, "Sure service is started");
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        L.D(this, "Sure service is destroyed");
    }
}
