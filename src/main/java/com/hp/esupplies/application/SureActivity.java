/*
 * Base activity that gets Services by casting its Application to ServicesSource, which throws
 * ClassCastException if the Application does not implement it. It takes its title view from
 * R.id.activity_title and, after the super calls, reports each resume and pause to the usage
 * tracker and to Application's static hooks.
 */
package com.hp.esupplies.application;

import android.widget.TextView;

import com.dalmelia.util.BaseActivity;
import com.hp.esupplies.R;

public class SureActivity extends BaseActivity implements ServicesSource
{
    @Override
    public Services getServices()
    {
        return ((ServicesSource)getApplication()).getServices();
    }
    
    @Override
    protected TextView getTitleView()
    {
        return ((TextView) findViewById(R.id.activity_title));
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        getServices().getUsageTracker().logStartActivity(this);
        Application.activityResumed();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        getServices().getUsageTracker().logStopActivity();
        Application.activityPaused();
    }
}
