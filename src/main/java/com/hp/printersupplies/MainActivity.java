/*
 * Loads the Cordova start page, launchUrl, into the web view once the activity is created.
 */
package com.hp.printersupplies;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        this.loadUrl(launchUrl);
	}
}
