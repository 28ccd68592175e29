/*
 * Runs a settings screen as a ViewPager of four pages, each backed by a page manager that holds a
 * cached copy of its settings. Each manager reads its values from SettingsManager when it is
 * constructed. It pushes them into its view when the view is first inflated and pulls edits back
 * into its fields when the pager destroys that view. Pressing Done writes every page's fields back
 * to SettingsManager and returns RESULT_OK; the activity otherwise leaves RESULT_CANCELED.
 * Layouts, ids and strings are looked up by name at runtime with getIdentifier rather than through
 * generated constants.
 */
package com.hp.esupplies.copyprotection.labelverifier;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

public class SettingsActivity extends Activity {
	
	/**
	 * Owns the four page managers, whose cached values outlive their views; onDoneButtonClick uses
	 * it to save everything.
	 */
	private SettingsPagerAdapter fPagerAdapter;
	
	private String fPkgNm;
    
    private Resources fRes;
    
    /**
     * Pager view id, resolved once in onCreate and reused by both navigation handlers.
     */
    private int fIdStgsPgr;
    
    /**
     * Looked up again on every navigation click, so it always refers to the pager in the current
     * content view.
     */
    ViewPager fPager;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fPkgNm = this.getPackageName();
        fRes = this.getResources();
        // getIdentifier returns 0 when no resource has that name, so a renamed layout or id fails
        // here or at the later findViewById rather than at compile time.
        this.setContentView(fRes.getIdentifier("mic_activity_settings", "layout", fPkgNm));
        fIdStgsPgr = fRes.getIdentifier("mic_settings_pager", "id", fPkgNm);
        ViewPager thePager = (ViewPager)findViewById(fIdStgsPgr);
        // Building the adapter runs every page manager's constructor, so all settings are read
        // from SettingsManager at this point, before any page view exists.
        this.fPagerAdapter = new SettingsPagerAdapter(this);
        thePager.setAdapter(this.fPagerAdapter);
        // Sets the title for page 0 directly; later title changes come only from onPageSelected.
        this.setTitle(this.fPagerAdapter.getTitleId(0));
        // Registered before setCurrentItem below, so a jump to a restored non-zero page updates
        // the buttons, the title and the stored page through this listener.
        ViewPager.OnPageChangeListener theListener = new ViewPager.OnPageChangeListener() {
			
			public void onPageScrollStateChanged(int aState) {
			
			}
		
			public void onPageScrolled(int aPosition, float aPositionOffset, int aPositionOffsetPixels) {
			
			}
		
			public void onPageSelected(int aPosition) {
				// Previous is enabled on every page but the first, and Next on every page but the
				// last; with 4 pages, position 3 gives 3 < 3, which is false, so Next is disabled.
				findViewById(fRes.getIdentifier("mic_previous_page_button", "id", fPkgNm)).setEnabled(aPosition > 0);
	        	findViewById(fRes.getIdentifier("mic_next_page_button", "id", fPkgNm)).setEnabled(aPosition < fPagerAdapter.getCount()-1);
	        	SettingsActivity.this.setTitle(fPagerAdapter.getTitleId(aPosition));
				// The page position is persisted on every selection, independent of whether Done
				// is ever pressed.
				SettingsManager.defaultManager.setLastSelectedSettingsPage(SettingsActivity.this, aPosition);
			}
		};
		thePager.setOnPageChangeListener(theListener);
		int theLastPage = SettingsManager.defaultManager.getLastSelectedSettingsPage(this);
		// Falls back to the first page for a stored value out of range, e.g. -1 or 4 with four
		// pages.
		if (theLastPage < 0 || theLastPage >= this.fPagerAdapter.getCount()) theLastPage = 0;
		thePager.setCurrentItem(theLastPage, false);
		// Stays RESULT_CANCELED unless onDoneButtonClick replaces it, so leaving by Back reports a
		// cancel and writes no settings.
		this.setResult(RESULT_CANCELED);
	}
	
	/**
	 * Moves one page back with animation; does nothing on page 0.
	 */
	public void onPreviousPageButtonClick(View aSender) {
		this.fPager = (ViewPager)findViewById(fIdStgsPgr);
    	int thePage = this.fPager.getCurrentItem();
    	if (thePage > 0) {
    		fPager.setCurrentItem(thePage-1, true);
    	}
	}
	
	/**
	 * Moves one page forward with animation; does nothing on the last page, index getCount()-1 =
	 * 3.
	 */
	public void onNextPageButtonClick(View aSender) {
		this.fPager = (ViewPager)findViewById(fIdStgsPgr);
    	int thePage = fPager.getCurrentItem();
    	if (thePage < this.fPagerAdapter.getCount()-1) {
    		fPager.setCurrentItem(thePage+1, true);
    	}
	}
	
	/**
	 * storeData must run before finish: it first saves any live page view into its manager, then
	 * writes all managers' values to SettingsManager.
	 */
	public void onDoneButtonClick(View aSender) {
		fPagerAdapter.storeData();
		this.setResult(RESULT_OK);
		this.finish();
	}
	
	/**
	 * Uses each PageViewManager itself as the pager's key object; the manager inflates and caches
	 * at most one view, so the adapter only attaches and detaches that view.
	 */
	private static class SettingsPagerAdapter extends PagerAdapter {
		
		private final LayoutInflater fInflater;
		
		private final PageViewManager[] fPages;
		
		public SettingsPagerAdapter(Context aContext) {
			this.fInflater = LayoutInflater.from(aContext);
			
			// The array order fixes the page positions 0 to 3, and with them the titles and the
			// navigation bounds.
			this.fPages = new PageViewManager[] {
				new GeneralSettingsPageManager(aContext),
				new TimerSettingsPageManager(aContext),
				new ImageSettingsPageManager(aContext),
				new MetricValuesPageManager(aContext)
			};
		}
		
		/**
		 * The inflater's context is the one given to the constructor, here the activity, so
		 * SettingsManager gets the same context that was used for reading.
		 */
		public void storeData() {
			Context theContext = this.fInflater.getContext();
			for (PageViewManager thePage : this.fPages) {
				thePage.storeData(theContext);
			}
		}
		
		/**
		 * No bounds check; callers pass 0 or a position the pager reported.
		 */
		public int getTitleId(int aPageNumber) {
			return this.fPages[aPageNumber].getTitleId();
		}
		
		@Override
		public int getCount() {
			return fPages.length;
		}
	
		@Override
		public boolean isViewFromObject(View aView, Object anObject) {
			// Matches only when the view is the very instance the manager currently caches; after
			// destroyView that is null.
			return aView == ((PageViewManager)anObject).getView();
		}
	
		/**
		 * Uses the View-based overload of PagerAdapter; the page view is inserted at child index 0
		 * and the manager is returned as the key.
		 */
		@Override
		public Object instantiateItem(View aCollection, int aPosition) {
			PageViewManager thePage = fPages[aPosition];
			View theView = thePage.createView(this.fInflater);
			((ViewPager) aCollection).addView(theView, 0);
			return thePage;
		}
		
		@Override
	    public void destroyItem(View aPager, int aPosition, Object anObject) {
			// Removes the view before destroyView, which saves the view's values into the
			// manager's fields and then drops the view, so edits on off-screen pages are kept
			// until Done.
			PageViewManager thePage = (PageViewManager)anObject;
			((ViewPager)aPager).removeView(thePage.getView());
			thePage.destroyView();
	    }
	}
	
	/**
	 * Base for one settings page: keeps the layout and title ids plus at most one inflated view,
	 * and calls the subclass hooks loadValues after inflation and saveValues before the view is
	 * dropped.
	 */
	private static class PageViewManager {

		/**
		 * Null whenever the page is not inflated; the text-field helpers then hit a
		 * NullPointerException that their catch blocks swallow.
		 */
		private View fView = null;
		
		private final int fLayoutId;
		
		private final int fTitleId;
		
		public PageViewManager(Context aContext, int aLayoutId, int aTitleId) {
			this.fLayoutId = aLayoutId;
			this.fTitleId = aTitleId;
		}
		
		public int getTitleId() {
			return this.fTitleId;
		}
		
		/**
		 * Inflates without a parent, and calls loadValues only on the first inflation; later calls
		 * return the same view without reloading it.
		 */
		public View createView(LayoutInflater anInflater) {
			if (fView == null) {
				fView = anInflater.inflate(this.fLayoutId, null);
				this.loadValues(anInflater.getContext());
			}
			return fView;
		}
		
		/**
		 * saveValues runs while fView is still set, because the subclasses read from getView();
		 * clearing fView first would make them fail.
		 */
		public void destroyView() {
			if (fView != null) {
				this.saveValues();
				fView = null;
			}
		}
		
		public View getView() {
			return fView;
		}
		
		/**
		 * Saves only a live view; for a page never inflated or already destroyed, the fields
		 * already hold the initial or last saved values.
		 */
		public void storeData(Context aContext) {
			if (this.getView() != null) {
				this.saveValues();
			}
		}
		
		protected void loadValues(Context aContext) {}
		
		protected void saveValues() {}
		
		/**
		 * Empty text and any parse failure keep the default: "85" gives 85, but "" or "12a" gives
		 * aDefaultValue, as does "99999999999", which overflows int and throws
		 * NumberFormatException.
		 */
		protected final int getIntFromTextField(int aResourceId, int aDefaultValue) {
			int aResult = aDefaultValue;
			try {
				EditText theText = (EditText)this.getView().findViewById(aResourceId);
				String theString = theText.getText().toString();
				if (theString != null && theString.length() > 0) {
					aResult = Integer.parseInt(theString);
				}
			} catch (Exception e) {
			}
			return aResult;
		}
		
		/**
		 * Any failure, such as an id missing from this layout or a view that is not an EditText,
		 * is ignored and leaves the field as it was.
		 */
		protected final void putIntToTextField(int aResourceId, int aValue) {
			try {
				EditText theText = (EditText)this.getView().findViewById(aResourceId);
				theText.setText(Integer.toString(aValue));
			} catch (Exception e) {
			}
		}
		
		/**
		 * An empty field returns the default, so clearing a field keeps the previous value rather
		 * than storing an empty string.
		 */
		protected final String getStringFromTextField(int aResourceId, String aDefaultValue) {
			String aResult = aDefaultValue;
			try {
				EditText theText = (EditText)this.getView().findViewById(aResourceId);
				String theString = theText.getText().toString();
				if (theString != null && theString.length() > 0) {
					aResult = theString;
				}
			} catch (Exception e) {
			}
			return aResult;
		}
		
		/**
		 * A null or empty value leaves the field untouched, so it keeps whatever text the layout
		 * defines.
		 */
		protected final void putStringToTextField(int aResourceId, String aValue) {
			if (aValue != null && aValue.length() > 0) {
				try {
					EditText theText = (EditText)this.getView().findViewById(aResourceId);
					theText.setText(aValue);
				} catch (Exception e) {
				}
			}
		}
		
		/**
		 * Same rules as the int version: "0.5" gives 0.5f, while "" or "abc" returns
		 * aDefaultValue.
		 */
		protected final float getFloatFromTextField(int aResourceId, float aDefaultValue) {
			float aResult = aDefaultValue;
			try {
				EditText theText = (EditText)this.getView().findViewById(aResourceId);
				String theString = theText.getText().toString();
				if (theString != null && theString.length() > 0) {
					aResult = Float.parseFloat(theString);
				}
			} catch (Exception e) {
			}
			return aResult;
		}
		
		/**
		 * Float.toString renders 0.5f as "0.5", which getFloatFromTextField parses back to the
		 * same value.
		 */
		protected final void putFloatToTextField(int aResourceId, float aValue) {
			try {
				EditText theText = (EditText)this.getView().findViewById(aResourceId);
				theText.setText(Float.toString(aValue));
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * General page: server URL and the flash, high-resolution and autofocus modes, the last three
	 * shown as radio groups.
	 */
	private static class GeneralSettingsPageManager extends PageViewManager {
		
		/**
		 * Cached in loadValues and read in saveValues, so both refer to the radio groups of the
		 * view inflated most recently.
		 */
		RadioGroup fHighResGroup;
		
		RadioGroup fAutofocusGroup;
		
		private String fServerURL;
		
		private SettingsManager.FlashMode fFlashMode;
		
		private SettingsManager.HighResMode fHighResMode;
		
		private SettingsManager.AutofocusMode fAutofocusMode;
		
		
		private String fPkgNm;
	    
	    private Resources fRes;
		
		public GeneralSettingsPageManager(Context aContext) {
			super(aContext,
					aContext.getResources().getIdentifier("mic_settings_page_general", "layout", aContext.getPackageName()),
					aContext.getResources().getIdentifier("mic_general_settings_page_title", "string", aContext.getPackageName()));
			this.fServerURL = SettingsManager.defaultManager.getVerificationServerURL(aContext);
			this.fFlashMode = SettingsManager.defaultManager.getFlashMode(aContext);
			this.fHighResMode = SettingsManager.defaultManager.getHighResMode(aContext);
			this.fAutofocusMode = SettingsManager.defaultManager.getAutofocusMode(aContext);
			fPkgNm = aContext.getPackageName();
			fRes = aContext.getResources();
			// The high-res ids are resolved here, but the flash and autofocus ids only in
			// loadValues; saveValues needs both and only runs on a view that loadValues has
			// already filled.
			this.fIdHiResMdOn = fRes.getIdentifier("mic_hi_res_mode_on", "id", fPkgNm);
			this.fIdHiResMdOff = fRes.getIdentifier("mic_hi_res_mode_off", "id", fPkgNm);
		}
		
		public void storeData(Context aContext) {
			// super.storeData copies any live view into the fields first, so the values written
			// below include unsaved edits.
			super.storeData(aContext);
			SettingsManager.defaultManager.setVerificationServerURL(aContext, this.fServerURL);
			SettingsManager.defaultManager.setFlashMode(aContext, this.fFlashMode);
			SettingsManager.defaultManager.setHighResMode(aContext, this.fHighResMode);
			SettingsManager.defaultManager.setAutofocusMode(aContext, this.fAutofocusMode);
		}
		
		private int fIdHiResMdOn;
		private int fIdHiResMdOff;
		
		private int fIdFlshMdAlt;
		private int fIdFlshMdOn;
		private int fIdFlshMdOff;
	    
		private int fIdAutoFocus;
		private int fIdAutoFocusSensor;
		private int fIdAutoFocusTime;
		
		@Override
		protected void loadValues(Context aContext) {
			this.putStringToTextField(fRes.getIdentifier("mic_server_url", "id", fPkgNm), this.fServerURL);
			fIdFlshMdOn = fRes.getIdentifier("mic_flash_mode_on", "id", fPkgNm);
			fIdFlshMdOff = fRes.getIdentifier("mic_flash_mode_off", "id", fPkgNm);
			fIdFlshMdAlt = fRes.getIdentifier("mic_flash_mode_alternate", "id", fPkgNm);
			RadioGroup theFlashGroup = (RadioGroup) this.getView().findViewById(fRes.getIdentifier("mic_flash_mode_switch", "id", fPkgNm));
			// A flash or high-res mode without a case leaves its group unchecked, while autofocus
			// below falls back to the sensor button.
			switch (this.fFlashMode) {
            	case kFLASH_ON:
            		theFlashGroup.check(fIdFlshMdOn);
            		break;
            	case kFLASH_OFF:
            		theFlashGroup.check(fIdFlshMdOff);
            		break;
            	case kFLASH_ALTERNATE:
            		theFlashGroup.check(fIdFlshMdAlt);
            		break;
            	default:
            		break;
            }
            fHighResGroup = (RadioGroup) this.getView().findViewById(fRes.getIdentifier("mic_hi_res_mode_switch", "id", fPkgNm));
            switch (this.fHighResMode) {
            	case kHIGHRES_ON:
            		fHighResGroup.check(fIdHiResMdOn);
            		break;
            	case kHIGHRES_OFF:
            		fHighResGroup.check(fIdHiResMdOff);
            		break;
            	default:
            		break;
            }
            
            fIdAutoFocus = fRes.getIdentifier("mic_autofocus_switch", "id", fPkgNm);
            fIdAutoFocusSensor = fRes.getIdentifier("mic_autofocus_sensor", "id", fPkgNm);
            fIdAutoFocusTime = fRes.getIdentifier("mic_autofocus_time", "id", fPkgNm);
            fAutofocusGroup = (RadioGroup) this.getView().findViewById(fIdAutoFocus);
            switch (this.fAutofocusMode) {
            	case kTIMED:
            		fAutofocusGroup.check(fIdAutoFocusTime);
            		break;
            	case kSENSOR:
            		fAutofocusGroup.check(fIdAutoFocusSensor);
            		break;
            	default:
            		fAutofocusGroup.check(fIdAutoFocusSensor);
            		break;
            }
            
		}
		
		@Override
		protected void saveValues() {
			// An emptied URL field keeps the previous URL.
			this.fServerURL = this.getStringFromTextField(fRes.getIdentifier("mic_server_url", "id", fPkgNm), this.fServerURL);
			
			RadioGroup theFlashGroup = (RadioGroup) this.getView().findViewById(fRes.getIdentifier("mic_flash_mode_switch", "id", fPkgNm));
			// getCheckedRadioButtonId returns -1 when nothing is checked; no branch then matches
			// and fFlashMode keeps its value, and the same holds for the high-res group.
			int checkedRadioButtonId = theFlashGroup.getCheckedRadioButtonId();
			if (checkedRadioButtonId == fIdFlshMdOn) {
		        fFlashMode = SettingsManager.FlashMode.kFLASH_ON;
			} else if (checkedRadioButtonId == fIdFlshMdOff) {
		        fFlashMode = SettingsManager.FlashMode.kFLASH_OFF;
			} else if (checkedRadioButtonId == fIdFlshMdAlt) {
				fFlashMode = SettingsManager.FlashMode.kFLASH_ALTERNATE;
			}
			
			int checkedRadioButtonIdHiResGrp = fHighResGroup.getCheckedRadioButtonId();
			if (checkedRadioButtonIdHiResGrp == fIdHiResMdOn) {
		        fHighResMode = SettingsManager.HighResMode.kHIGHRES_ON;
			} else if (checkedRadioButtonIdHiResGrp == fIdHiResMdOff) {
		        fHighResMode = SettingsManager.HighResMode.kHIGHRES_OFF;
			}
			
			// Every state except the timed button, including none checked, maps to kSENSOR.
			int checkedRadioButtonIdAutoFocusGrp = fAutofocusGroup.getCheckedRadioButtonId();
			if (checkedRadioButtonIdAutoFocusGrp == fIdAutoFocusTime) {
				fAutofocusMode = SettingsManager.AutofocusMode.kTIMED;
			} else {
				fAutofocusMode = SettingsManager.AutofocusMode.kSENSOR;
			}
		}
	}
	
	/**
	 * Timer page: three integer settings, the capture sample count and two durations, edited as
	 * text fields.
	 */
	private static class TimerSettingsPageManager extends PageViewManager {
		
		private int fSamplesToCapture;
		private int fSessionDuration;
		private int fOverallDuration;
		
		private String fPkgNm;
	    
	    private Resources fRes;
		
		public TimerSettingsPageManager(Context aContext) {
			super(aContext,
					aContext.getResources().getIdentifier("mic_settings_page_timers", "layout", aContext.getPackageName()),
					aContext.getResources().getIdentifier("mic_timer_settings_page_title", "string", aContext.getPackageName()));
			this.fSamplesToCapture = SettingsManager.defaultManager.getCaptureSamplesCount(aContext);
			this.fSessionDuration = SettingsManager.defaultManager.getMaxSessionDuration(aContext);
			this.fOverallDuration = SettingsManager.defaultManager.getOverallCaptureDuration(aContext);
			fPkgNm = aContext.getPackageName();
			fRes = aContext.getResources();
			// These ids are resolved in the constructor, so loadValues and saveValues only use the
			// stored values.
			fIdSmplCnt = fRes.getIdentifier("mic_samples_count", "id", fPkgNm);
			fIdMaxSesDuration = fRes.getIdentifier("mic_max_duration", "id", fPkgNm);
			fIdMaxOvrallDuration = fRes.getIdentifier("mic_max_overall_duration", "id", fPkgNm);
		}
		
		public void storeData(Context aContext) {
			super.storeData(aContext);
			SettingsManager.defaultManager.setCaptureSamplesCount(aContext, this.fSamplesToCapture);
			SettingsManager.defaultManager.setMaxSessionDuration(aContext, this.fSessionDuration);
			SettingsManager.defaultManager.setOverallDuration(aContext, this.fOverallDuration);
		}
	    
		private int fIdSmplCnt;
		private int fIdMaxSesDuration;
		private int fIdMaxOvrallDuration;
		
		@Override
		protected void loadValues(Context aContext) {
			this.putIntToTextField(fIdSmplCnt, this.fSamplesToCapture);
			this.putIntToTextField(fIdMaxSesDuration, this.fSessionDuration);
			this.putIntToTextField(fIdMaxOvrallDuration, this.fOverallDuration);
		}
		
		@Override
		protected void saveValues() {
			// Each value keeps its prior setting when its field is empty or does not parse as an
			// int.
			this.fSamplesToCapture = this.getIntFromTextField(fIdSmplCnt, this.fSamplesToCapture);
			
			this.fSessionDuration = this.getIntFromTextField(fIdMaxSesDuration, this.fSessionDuration);
			
			this.fOverallDuration = this.getIntFromTextField(fIdMaxOvrallDuration, this.fOverallDuration);
		}
	}
	
	/**
	 * Image page: crop flag, two JPEG quality values, and the end-user file save and server
	 * timings file modes.
	 */
	private static class ImageSettingsPageManager extends PageViewManager {
		
		private boolean fCropToSecurityLabel;
		private int fJPEGQuality;
		private int fJPEGQualityHiRes;
		
		private SettingsManager.EUFileSaveMode fEndUserFileSave;
		
		private SettingsManager.ServerTimingsFileMode fServerFileMode;
		
		private String fPkgNm;
	    
		RadioGroup fEUFileSaveGroup;
		
		RadioGroup fServerFileModeGroup;
		
		public ImageSettingsPageManager(Context aContext) {
			super(aContext,
					aContext.getResources().getIdentifier("mic_settings_page_image", "layout", aContext.getPackageName()),
					aContext.getResources().getIdentifier("mic_image_settings_page_title", "string", aContext.getPackageName()));
			this.fCropToSecurityLabel = SettingsManager.defaultManager.getCropToSecurityLabel(aContext);
			this.fJPEGQuality = SettingsManager.defaultManager.getJPEGQuality(aContext);
			this.fJPEGQualityHiRes = SettingsManager.defaultManager.getJPEGQualityHiRes(aContext);
			this.fEndUserFileSave = SettingsManager.defaultManager.getEUFileSaveMode(aContext);
			this.fServerFileMode = SettingsManager.defaultManager.getServerFileMode(aContext);
			
			// Resources are only needed here, so they stay local; all ids are resolved once in the
			// constructor.
			Resources aRes = aContext.getResources();
			
			fPkgNm = aContext.getPackageName();
			
			fIdCropRot = aRes.getIdentifier("mic_crop_and_rotate", "id", fPkgNm);
			fIdJPEGQuality = aRes.getIdentifier("mic_jpeg_quality", "id", fPkgNm);
			fIdJPEGQualityHiRes = aRes.getIdentifier("mic_jpeg_quality_hi_res", "id", fPkgNm);
			fIdEUFileSaveMdSwtch = aRes.getIdentifier("mic_end_user_file_save_mode_switch", "id", fPkgNm);
			fIdEUFileSaveMdPrvt = aRes.getIdentifier("mic_private_EU_file_save_mode", "id", fPkgNm);
			fIdEUFileSaveMdPub = aRes.getIdentifier("mic_public_EU_file_save_mode", "id", fPkgNm);
			fIdServerFileSave = aRes.getIdentifier("mic_end_user_timings_file_save_switch", "id", fPkgNm);
			fIdServerFileSaveOn = aRes.getIdentifier("mic_end_user_timings_file_save_on", "id", fPkgNm);
			fIdServerFileSaveOff = aRes.getIdentifier("mic_end_user_timings_file_save_off", "id", fPkgNm);
		}
		
		public void storeData(Context aContext) {
			super.storeData(aContext);
			SettingsManager.defaultManager.setCropToSecurityLabel(aContext, this.fCropToSecurityLabel);
			SettingsManager.defaultManager.setJPEGQuality(aContext, this.fJPEGQuality);
			SettingsManager.defaultManager.setJPEGQualityHiRes(aContext, this.fJPEGQualityHiRes);
			SettingsManager.defaultManager.setEUFileSaveMode(aContext, this.fEndUserFileSave);
			SettingsManager.defaultManager.setServerFileMode(aContext, this.fServerFileMode);
		}

		private int fIdCropRot;
		private int fIdJPEGQuality;
		private int fIdJPEGQualityHiRes;
		private int fIdEUFileSaveMdSwtch;
		private int fIdEUFileSaveMdPrvt;
		private int fIdEUFileSaveMdPub;
		private int fIdServerFileSave;
		private int fIdServerFileSaveOn;
		private int fIdServerFileSaveOff;
		
		@Override
		protected void loadValues(Context aContext) {
			CheckBox theCropCheckBox = (CheckBox)this.getView().findViewById(fIdCropRot);
			theCropCheckBox.setChecked(this.fCropToSecurityLabel);
			this.putIntToTextField(fIdJPEGQuality, this.fJPEGQuality);
			this.putIntToTextField(fIdJPEGQualityHiRes, this.fJPEGQualityHiRes);

			this.fEUFileSaveGroup = (RadioGroup) this.getView().findViewById(fIdEUFileSaveMdSwtch);
            // An unknown end-user save mode shows as public, and an unknown server file mode shows
            // as off.
            switch (this.fEndUserFileSave) {
            	case kPUBLIC:
            		fEUFileSaveGroup.check(fIdEUFileSaveMdPub);
            		break;
            	case kPRIVATE:
            		fEUFileSaveGroup.check(fIdEUFileSaveMdPrvt);
            		break;
            	default:
            		fEUFileSaveGroup.check(fIdEUFileSaveMdPub);
            		break;
            }
            this.fServerFileModeGroup = (RadioGroup) this.getView().findViewById(fIdServerFileSave);
            switch (this.fServerFileMode) {
            	case kServerFile_ON:
            		fServerFileModeGroup.check(fIdServerFileSaveOn);
            		break;
            	case kServerFile_OFF:
            		fServerFileModeGroup.check(fIdServerFileSaveOff);
            		break;
            	default:
            		fServerFileModeGroup.check(fIdServerFileSaveOff);
            		break;
            }
		}
		
		@Override
		protected void saveValues() {
			CheckBox theCropCheckBox = (CheckBox)this.getView().findViewById(fIdCropRot);
			this.fCropToSecurityLabel = theCropCheckBox.isChecked();
			
			this.fJPEGQuality = this.getIntFromTextField(fIdJPEGQuality, this.fJPEGQuality);
			
			this.fJPEGQualityHiRes = this.getIntFromTextField(fIdJPEGQualityHiRes, this.fJPEGQualityHiRes);
			
			// In the fallback branch only the view is reset; fEndUserFileSave keeps its earlier
			// value, and the server file mode below works the same way.
			int theEUFileSaveGrp = this.fEUFileSaveGroup.getCheckedRadioButtonId();
			if (theEUFileSaveGrp == fIdEUFileSaveMdPub) {
		        fEndUserFileSave = SettingsManager.EUFileSaveMode.kPUBLIC;
			} else if (theEUFileSaveGrp == fIdEUFileSaveMdPrvt) {
		        fEndUserFileSave = SettingsManager.EUFileSaveMode.kPRIVATE;
			} else {
				// We shouldn't get here, but this will clean up the invalid option
				fEUFileSaveGroup.check(fIdEUFileSaveMdPub);
			}
			
			int theServerFileSaveGrp = this.fServerFileModeGroup.getCheckedRadioButtonId();
			if (theServerFileSaveGrp == fIdServerFileSaveOn) {
		        fServerFileMode = SettingsManager.ServerTimingsFileMode.kServerFile_ON;
			} else if (theServerFileSaveGrp == fIdServerFileSaveOff) {
		        fServerFileMode = SettingsManager.ServerTimingsFileMode.kServerFile_OFF;
			} else {
				// We shouldn't get here, but this will clean up the invalid option
				fServerFileModeGroup.check(fIdServerFileSaveOff);
			}
		}
	}
	
	/**
	 * Metric page: thresholds edited as text, and two skip checkboxes that disable their matching
	 * field and reroute keyboard focus.
	 */
	private static class MetricValuesPageManager extends PageViewManager 
		implements CompoundButton.OnCheckedChangeListener {
		
		private Context aContext;
		private int fMinQRSize;
		private float fMinSharpness;
		private boolean fSkipSharpness;
		private int fMaxLuminance;
		private boolean fSkipLuminance;
		private int fMaxECCError;
		
		private String fPkgNm;
		private Resources fRes;
		
		public MetricValuesPageManager(Context aContext) {
            
			super(aContext,
					aContext.getResources().getIdentifier("mic_settings_page_metric_values", "layout", aContext.getPackageName()),
					aContext.getResources().getIdentifier("mic_metrics_values_dialog_title", "string", aContext.getPackageName()));
			
			SettingsManager theManager = SettingsManager.defaultManager;
			this.aContext = aContext;
			this.fMinQRSize = theManager.getMinQRSize(aContext);
			this.fMinSharpness = theManager.getMinSharpness(aContext);
			this.fSkipSharpness = theManager.getSkipSharpnessFlag(aContext);
			this.fMaxLuminance = theManager.getMaxLuminance(aContext);
			this.fSkipLuminance = theManager.getSkipLuminanceFlag(aContext);
			this.fMaxECCError = theManager.getMaxECCError(aContext);
			fPkgNm = aContext.getPackageName();
			fRes = aContext.getResources();
			fIdMinQRSize = fRes.getIdentifier("mic_min_barcode_size", "id", fPkgNm);
			fIdMinSharpness = fRes.getIdentifier("mic_min_sharpness", "id", fPkgNm);
			fIdMaxLum = fRes.getIdentifier("mic_max_luminiance", "id", fPkgNm);
			fIdMaxEcc = fRes.getIdentifier("mic_max_ecc", "id", fPkgNm);
			fIdSkipSharpness = fRes.getIdentifier("mic_skip_sharpness_checkbox", "id", fPkgNm);
			fIdSkipLum = fRes.getIdentifier("mic_skip_luminances_checkbox", "id", fPkgNm);
			
		}
		
		/**
		 * Sharpness is written as a float; the other four thresholds are written as ints.
		 */
		public void storeData(Context aContext) {
			super.storeData(aContext);
			SettingsManager theManager = SettingsManager.defaultManager;
			theManager.setMinQRSize(aContext, this.fMinQRSize);
			theManager.setMinSharpness(aContext, this.fMinSharpness);
			theManager.setSkipSharpnessFlag(aContext, this.fSkipSharpness);
			theManager.setMaxLuminance(aContext, this.fMaxLuminance);
			theManager.setSkipLuminanceFlag(aContext, this.fSkipLuminance);
			theManager.setMaxECCError(aContext, this.fMaxECCError);
		}
		
		private int fIdMinQRSize;
		private int fIdMinSharpness;
		private int fIdMaxLum;
		private int fIdMaxEcc;
		private int fIdSkipSharpness;
		private int fIdSkipLum;
		
		@Override
		protected void loadValues(Context aContext) {
			this.putIntToTextField(fIdMinQRSize, this.fMinQRSize);
			this.putFloatToTextField(fIdMinSharpness, this.fMinSharpness);
			this.putIntToTextField(fIdMaxLum, this.fMaxLuminance);
			this.putIntToTextField(fIdMaxEcc, this.fMaxECCError);
			// The listener is attached after setChecked, so setting the initial state does not
			// fire it; updateUI at the end applies that state once.
			CheckBox theCheckBox = (CheckBox)this.getView().findViewById(fIdSkipSharpness);
			theCheckBox.setChecked(this.fSkipSharpness);
			theCheckBox.setOnCheckedChangeListener(this);
			theCheckBox = (CheckBox)this.getView().findViewById(fIdSkipLum);
			theCheckBox.setChecked(this.fSkipLuminance);
			theCheckBox.setOnCheckedChangeListener(this);
			this.updateUI();
		}
		
		@Override
		protected void saveValues() {
			// Disabled fields are still read, so a value entered before its skip box was checked
			// is kept and saved.
			this.fMinQRSize = this.getIntFromTextField(fIdMinQRSize, this.fMinQRSize);
			this.fMinSharpness = this.getFloatFromTextField(fIdMinSharpness, this.fMinSharpness);
			this.fMaxLuminance = this.getIntFromTextField(fIdMaxLum, this.fMaxLuminance);
			this.fMaxECCError = this.getIntFromTextField(fIdMaxEcc, this.fMaxECCError);
			CheckBox theCheckBox = (CheckBox)this.getView().findViewById(fIdSkipSharpness);
			this.fSkipSharpness = theCheckBox.isChecked();
			theCheckBox = (CheckBox)this.getView().findViewById(fIdSkipLum);
			this.fSkipLuminance = theCheckBox.isChecked();
		}
		
		/**
		 * A toggle only updates enabled state and focus order; the checkbox values reach the
		 * fields in saveValues.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			this.updateUI();
		}
		
		/**
		 * Disables min sharpness when its skip box is checked and max luminance likewise, then
		 * sets the focus-down chain from min barcode size across the enabled fields to max ECC.
		 */
		private void updateUI() {
			CheckBox theCheckBox = (CheckBox)this.getView().findViewById(fIdSkipSharpness);
			this.getView().findViewById(fIdMinSharpness).setEnabled(!theCheckBox.isChecked());
			CheckBox theCheckBox1 = (CheckBox)this.getView().findViewById(fIdSkipLum);
			this.getView().findViewById(fIdMaxLum).setEnabled(!theCheckBox1.isChecked());
			
			// These names match the ids resolved into the fId fields in the constructor, so they
			// give the same values.
			int etId = fRes.getIdentifier("mic_min_barcode_size", "id", fPkgNm);
			int maxEccId = fRes.getIdentifier("mic_max_ecc", "id", fPkgNm);
			int maxLumId = fRes.getIdentifier("mic_max_luminiance", "id", fPkgNm);
			int minSharpId = fRes.getIdentifier("mic_min_sharpness", "id", fPkgNm);
			// Both skipped: barcode size goes straight to max ECC. Only sharpness skipped: barcode
			// size goes to max luminance. Only luminance skipped: barcode size goes to sharpness,
			// then to max ECC. Neither skipped: barcode size, sharpness, luminance, then max ECC.
			if (theCheckBox.isChecked() && theCheckBox1.isChecked()) {
				EditText eText = (EditText)this.getView().findViewById(etId);
				eText.setNextFocusDownId(maxEccId);
			}
			else if (theCheckBox.isChecked() && !theCheckBox1.isChecked()) {
				EditText eText = (EditText)this.getView().findViewById(etId);
				eText.setNextFocusDownId(maxLumId);
			}
			else if (!theCheckBox.isChecked() && theCheckBox1.isChecked()) {
				EditText eText = (EditText)this.getView().findViewById(etId);
				eText.setNextFocusDownId(minSharpId);
				eText = (EditText)this.getView().findViewById(minSharpId);
				eText.setNextFocusDownId(maxEccId);
			}
			else {
				EditText eText = (EditText)this.getView().findViewById(etId);
				eText.setNextFocusDownId(minSharpId);
				eText = (EditText)this.getView().findViewById(minSharpId);
				eText.setNextFocusDownId(maxLumId);
				eText = (EditText)this.getView().findViewById(maxLumId);
				eText.setNextFocusDownId(maxEccId);
			}
		}
	}
}
