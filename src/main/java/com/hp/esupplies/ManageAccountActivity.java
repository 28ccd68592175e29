/*
 * Account-management screen. It reads an auth token type from its start intent, using "Full
 * access" when the extra is missing. After login it goes to express-enrollment confirmation when
 * reseller data is pending, and otherwise asks the navigation controller for the next flow.
 * Resources are wrapped once, on first use, and activity results are passed on to the navigation
 * controller.
 */
package com.hp.esupplies;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.dalmelia.util.ResourcesWrapper;
import com.hp.esupplies.application.NavigationController;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.express.ExpressEnrollmentState;

public class ManageAccountActivity extends SureActivity
{
    public String mAuthTokenType;
	private ResourcesWrapper mResources = null;
	private final static String ARG_AUTH_TYPE = "AUTH_TYPE"; 
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

        Intent theIntent = getIntent();
        mAuthTokenType = theIntent.getStringExtra(ARG_AUTH_TYPE);


        // getStringExtra returns null when the extra is absent, so a default is filled in here.
        if ( mAuthTokenType == null ) {
            mAuthTokenType = "Full access";
        }
	}

    public void finishLogin(Intent intent) {

        // Pending reseller data in the shared enrollment state decides which screen follows login.
        if(ExpressEnrollmentState.i().resellerData() != null) {
            NavigationController.startExpressEnrollmentConfirmation(this);
        } else {
            getServices().getNavigationController().getNextFlow(this, 177, null);
        }
        // Applies the slide animations to whichever transition the branch above started.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public Resources getResources() {
    	// Wrapped on the first request; every later call returns the same wrapper.
    	if ( mResources == null ) {
	        mResources = new ResourcesWrapper( super.getResources() );
    	}
        return mResources;
	}
    
	@Override
    protected void onActivityResult( final int aRequestCode, final int aResultCode, final Intent aData ) {
        super.onActivityResult( aRequestCode, aResultCode, aData );
        // Forwards the request and result codes unchanged, together with the fixed value 775.
        getServices().getNavigationController().onActivityResult(this, 775, aRequestCode, aResultCode);
	}	
}
