/*
 * Abstract Service base whose subclasses get Services by casting the Application to
 * ServicesSource. It logs creation and destruction at debug level.
 */
package com.hp.esupplies.application;

import android.app.Service;

import com.dalmelia.util.L;

public abstract class SureService extends Service implements ServicesSource
{
    public SureService()
    {
        super();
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
