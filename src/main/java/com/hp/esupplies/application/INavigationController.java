/*
 * Contract that activities use to hand off navigation: picking the next flow for a request ID,
 * routing activity results, and opening the main screen.
 */
package com.hp.esupplies.application;

import android.app.Activity;
import android.os.Bundle;

public interface INavigationController {
	public void getNextFlow(final Activity context, int requestID, final Bundle params);

	public void onActivityResult(Activity context, int fromRequestID, int requestCode, int resultCode);

	public void startMainActivity(final Activity context);
}
