/*
 * Renders linked text without underline, in a color resource. When tapped, it opens a view intent
 * whose target depends on the mode, filling the privacy address with the locale country and
 * language from SettingsManager. When no activity handles the intent, a dialog is shown instead.
 */
package com.dalmelia.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.hp.esupplies.R;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.util.UIUtils;

public class HPCustomClickableSpan extends ClickableSpan {
	
	private Context mContext;
	private URL_MODE mode;
	
	public enum URL_MODE {
		PRIVACY,
		TERM,
		INFORMATION,
		NOTICE
	}
	
	public HPCustomClickableSpan(Context context, URL_MODE mode) {
		this.mode= mode;
		mContext= context;
	}
	
	private String PRIVACY_NOTICE_URL_FORMAT = "http://privacy.vendor.example/country/privacy/privacynotice/index.html";
	
	
	/**
	 * The two %s placeholders receive the country and then the language.
	 */
	private String PRIVACY_POLICY_URL_FORMAT = "http://www.vendor.example/%s/%s/privacy/privacy.html";

	private String TERM_CONDITION_URL_FORMAT ="https://www.vendor.example/go/terms";

	

	@Override
	public void updateDrawState(TextPaint ds) {
    	ds.setUnderlineText(false);
    	ds.setColor(mContext.getResources().getColor(R.color.mellow_blue));	
    }

	@Override
	public void onClick(View textView) {
		Intent urlIntent = new Intent(Intent.ACTION_VIEW);
		String country=SettingsManager.defaultManager.getLocaleCountry();
		String language=SettingsManager.defaultManager.getLocaleLanguage();
		if(URL_MODE.PRIVACY == mode) {
			urlIntent.setData(Uri.parse(String.format(PRIVACY_POLICY_URL_FORMAT,country,language)));
			urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if(URL_MODE.TERM == mode) {
			// String.format ignores the surplus country and language arguments when the format has
			// no placeholders.
			urlIntent.setData(Uri.parse(String.format(TERM_CONDITION_URL_FORMAT,country,language)));
			urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if (URL_MODE.INFORMATION == mode){
			// Only this branch omits FLAG_ACTIVITY_NEW_TASK, so it expects mContext to be an
			// activity context.
			urlIntent.setData(Uri.parse("com.hp.esupplies.data://abc"));
		} else {
			// NOTICE and a null mode both end here.
			urlIntent.setData(Uri.parse(PRIVACY_NOTICE_URL_FORMAT));
			urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		
		try {
			mContext.startActivity(urlIntent);
		} catch(ActivityNotFoundException e) {
			UIUtils.showActivityNotFoundDialog(mContext);
		}
	}
	
}
