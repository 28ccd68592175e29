/*
 * Shows a data-sharing consent screen in one of three layouts, chosen when the view is created. A
 * settings view is used when the hosting activity's intent carries the from_setting extra.
 * Otherwise a Korea-specific consent form or a general consent form is shown. onCreate must read
 * that extra before onCreateView uses it to pick the layout. In the Korea form, the accept button
 * is enabled only while both switches and the checkbox are on. In both consent forms, accepting
 * stores both tracking preferences as true and starts the main activity, and declining acts as a
 * back press.
 */
package com.hp.esupplies.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.util.MappedCountry;

public class HPPrivacyFragment extends SureFragment{

	
	/**
	 * Set in onCreate and read in onCreateView; it stays false when the intent or its extras are
	 * absent, which selects one of the consent layouts.
	 */
	private boolean isFromSetting=false;
	
	private static final String TAG_DIALOG = "dialog";
	
	/**
	 * These four widget fields are assigned only by showDataCollectionKorea, so they stay null in
	 * the other two layouts.
	 */
	private CheckBox mCheckBox;
	private Switch   mKoreaTgButton;
	private Switch   mKoreaTgButton2;
	private Button   mAccept;
	private Button   mAccept_nots;

	private TextView mInfo_textView;
	private TextView mThird_Party_Text;

	
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		if (getActivity().getIntent() != null
				&& getActivity().getIntent().getExtras() != null) {
			isFromSetting = getActivity().getIntent().getBooleanExtra(
					"from_setting", false);
		}
		// Only the settings path changes the activity title; the consent forms keep whatever title
		// the activity already has.
		if (isFromSetting) {
			getActivity().setTitle(R.string.data_sharing_title);

		}
	}
 	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
 		
 		View theView = null;
 		// The settings layout is shown regardless of country; the country check applies only to
 		// the consent screens.
 		if(isFromSetting)
 		{
 			theView = aInflater.inflate(R.layout.privacy_settings_layout,null);
 			showSettingView(theView);
 		}
 		else
 		{
	        if(MappedCountry.i()== MappedCountry.KOREA)
	        {
	    		theView = aInflater.inflate(R.layout.privacy_data_collection_korea,null);
	    		showDataCollectionKorea(theView);
	        }
	        else
	        {
	    		theView = aInflater.inflate(R.layout.privacy_settings_us_layout,null);
	    		showDataCollectionOther(theView);
	        }
 		}
 		return theView;

	}
 	
    /**
     * Shared by both switches and the checkbox, and re-checks all three on every change, so the
     * order in which the user toggles them does not matter. Until the first change, the accept
     * button keeps the enabled state given by the layout.
     */
    private CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isValidInput())
			{
				mAccept.setEnabled(true);
			}
			else
			{
				mAccept.setEnabled(false);
			}
		}
	};

	/**
	 * Requires all three controls to be on; for example, both switches on with the checkbox off
	 * gives false.
	 */
	private boolean isValidInput()
	{
		if(mKoreaTgButton.isChecked()&&mKoreaTgButton2.isChecked()&&mCheckBox.isChecked())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Each label toggles its own section and keeps its state in its text. If the text equals
	 * show_more, the section becomes visible and the label reads show_less; any other text
	 * collapses the section. The views are used without null checks, so the inflated layout must
	 * contain all four ids.
	 */
	private void handleButtonClick(View rootView) {
		
		final TextView show_more_two = (TextView)rootView.findViewById(R.id.show_more_two);
		final TextView show_more_one = (TextView)rootView.findViewById(R.id.show_more_one);
		final LinearLayout show_more_layout_one = (LinearLayout)rootView.findViewById(R.id.show_more_layout_one);
		final LinearLayout show_more_layout_two = (LinearLayout)rootView.findViewById(R.id.show_more_layout_two);
		

		show_more_one.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(show_more_one.getText().toString().equals(getString(R.string.show_more))) {
					show_more_one.setText(getString(R.string.show_less));
					show_more_layout_one.setVisibility(View.VISIBLE);
				}
				else
				{
					show_more_one.setText(getString(R.string.show_more));
					show_more_layout_one.setVisibility(View.GONE);
				}
			}
		});
		show_more_two.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(show_more_two.getText().toString().equals(getString(R.string.show_more))) {
					show_more_two.setText(getString(R.string.show_less));
					show_more_layout_two.setVisibility(View.VISIBLE);
				}
				else
				{
					show_more_two.setText(getString(R.string.show_more));
					show_more_layout_two.setVisibility(View.GONE);
				}
			}
		});
	}
	


	

	
	/**
	 * Links in the two text views become clickable through LinkMovementMethod, and stripUnderlines
	 * is then applied to them.
	 */
	private void showDataCollectionKorea(View aView) {
		mInfo_textView=(TextView)aView.findViewById(R.id.info_textView);
		mThird_Party_Text = (TextView)aView.findViewById(R.id.third_party_txt);
		
		mInfo_textView.setMovementMethod(LinkMovementMethod.getInstance());
		ViewUtils.stripUnderlines(mInfo_textView);
		
		mThird_Party_Text.setMovementMethod(LinkMovementMethod.getInstance());
		ViewUtils.stripUnderlines(mThird_Party_Text);
		
		mCheckBox = (CheckBox)aView.findViewById(R.id.data_collection_check_terms_for_korea);
		
		mKoreaTgButton = (Switch)aView.findViewById(R.id.tgbutton);
		mKoreaTgButton2 = (Switch)aView.findViewById(R.id.tgbuttonsec);
		
		mAccept=(Button)aView.findViewById(R.id.accept_btn);
		mAccept_nots=(Button)aView.findViewById(R.id.don_accept_btn);
		
		mAccept.setOnClickListener(mOnClickListener);
		mAccept_nots.setOnClickListener(mOnClickListener);
		
		mKoreaTgButton.setOnCheckedChangeListener(mCheckChangeListener);
		mKoreaTgButton2.setOnCheckedChangeListener(mCheckChangeListener);
		mCheckBox.setOnCheckedChangeListener(mCheckChangeListener);
		
		handleButtonClick(aView);
	}

	/**
	 * Shared by the Korea and general layouts and dispatched by view id, so both layouts must use
	 * the same ids for their accept and decline buttons.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.don_accept_btn:
						// Declining writes no preference; it only leaves the screen as a back
						// press would.
						getActivity().onBackPressed();
					break;
				case R.id.accept_btn:
					getServices().getLocalPreferenceManager().setAppUsageDataTrackingPreference(true);
					getServices().getLocalPreferenceManager().setThirdPartyUsageDataTrackingPreference(true);
					getServices().getNavigationController().startMainActivity(getActivity());
					// overridePendingTransition is called after finish so the fade_and_scale_out
					// animation applies to this activity's exit.
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.nothing, R.anim.fade_and_scale_out);
					break;
				
				default:
				break;
			} 
		}
	};

	/**
	 * This layout has no switches or checkbox, so no validation runs and the accept button works
	 * as soon as it is shown.
	 */
	private void showDataCollectionOther(View aView) {
		mAccept=(Button)aView.findViewById(R.id.accept_btn);
		mAccept_nots=(Button)aView.findViewById(R.id.don_accept_btn);
		
		mAccept.setOnClickListener(mOnClickListener);
		mAccept_nots.setOnClickListener(mOnClickListener);
		
		TextView htmlText = (TextView) aView.findViewById(R.id.data_collection_title_message);
		htmlText.setMovementMethod(LinkMovementMethod.getInstance());
		ViewUtils.stripUnderlines(htmlText);
	}

	private void showSettingView(View aView) {

		// The settings layout contains consent-form parts as well; hiding them leaves only the
		// info text and the checkbox.
		aView.findViewById(R.id.switch_lay).setVisibility(View.GONE);
		aView.findViewById(R.id.data_collection_title_message).setVisibility(View.GONE);
		aView.findViewById(R.id.but_layout).setVisibility(View.GONE);
		
		TextView  mInfoTextView = (TextView)aView.findViewById(R.id.info_textViews);
		mInfoTextView.setText(R.string.share_data_collection_us_emea_taiwan);
		
		CheckBox theCheckBox = (CheckBox)aView.findViewById(R.id.data_collection_check_terms);
		// Every change is written straight to the third-party tracking preference, with no
		// confirmation step.
		theCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	getServices().getLocalPreferenceManager().setThirdPartyUsageDataTrackingPreference(isChecked);
	        }

        });
        
	    // The listener is attached first, so restoring a stored true also fires it and writes true
	    // again; a stored false leaves the box at its layout default.
	    if(getServices().getLocalPreferenceManager().getThirdPartyUsageDataTracking()){
	    	theCheckBox.setChecked(true);
	    }
	}
}
