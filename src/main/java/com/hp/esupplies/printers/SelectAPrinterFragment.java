/*
 * Hosts a TabHost with Wi-Fi, catalog and QR tabs in that order, and shows a new child fragment
 * for whichever tab is selected. Each tab change goes through updateTab, which removes every
 * existing tab fragment and puts the new one into that tab's container under the tab's tag, then
 * logs the selection through trackTab. The selected tab's tag is saved in onStop and restored in
 * onStart, with Wi-Fi as the default. A touch released on the first tab publishes bus event 21,
 * and bus event 197 re-logs the current tab while the fragment is resumed.
 */
package com.hp.esupplies.printers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.hp.esupplies.C;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;

public class SelectAPrinterFragment extends SureFragment
{

	private LayoutInflater mInflater;

	private TabHost mTabHost;

	private static final String TAG_WIFI = "wifi";
	private static final String TAG_CATALOG = "catalog";
	private static final String TAG_QR = "qr";

	private static final String BUNDLE_KEY_CURR_TAB = "CURR_TAB";

	private String mTabTobeRestored;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setDebugLifecycle(false);
	}

	
	public int getCurrentTab()
	{
		// Returns 0 before onCreateView has created the TabHost.
		return (mTabHost == null) ? 0 : mTabHost.getCurrentTab(); 
	}
	
	
	
	
	
	
	
	// Called to have the fragment instantiate its user interface view.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logLifecycle("onCreateView()");

		// Kept for inflateIndicatorView, which runs only after this point.
		mInflater = inflater;

		View v = mInflater.inflate(R.layout.select_a_printer_page, container, false);
		mTabHost = (TabHost) v.findViewById(R.id.tabHost);
		mTabHost.setup();

		View indicatorForWifi = inflateIndicatorView(TAG_WIFI);
		mTabHost.addTab(mTabHost.newTabSpec(TAG_WIFI).setIndicator(indicatorForWifi).setContent(R.id.tab_wifi));

		View indicatorForCatalog = inflateIndicatorView(TAG_CATALOG);
		mTabHost.addTab(mTabHost.newTabSpec(TAG_CATALOG).setIndicator(indicatorForCatalog).setContent(R.id.tab_catalog));

		View indicatorForQR = inflateIndicatorView(TAG_QR);
		mTabHost.addTab(mTabHost.newTabSpec(TAG_QR).setIndicator(indicatorForQR).setContent(R.id.tab_qr));

		// Remove the divider drawable
		mTabHost.getTabWidget().setDividerDrawable(null);

		// Child 0 is the Wi-Fi indicator because it was added first; returning false lets the tab
		// still handle the touch normally.
		mTabHost.getTabWidget().getChildAt(0).setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent motion) 
			{
		        if(motion.getAction() == MotionEvent.ACTION_UP){
		        	Bus.i().publish(21, null);
		        }
				return false;
			}
		});
		
		// Listen for changes in the selected tab.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				updateTab(tabId);
				trackTab();
			}
		});

		v.setTag("FIRST");
		// A clickable root uses up touches that would otherwise reach views underneath.
		v.setClickable(true);

		return v;
	}

	


	/**
	 * Each tab uses its own container, so replace alone would not remove fragments left in the
	 * other tabs' containers.
	 */
	private void removeAllFragments(FragmentManager fm, FragmentTransaction trans)
	{
		if (fm.findFragmentByTag(TAG_WIFI) != null)
			trans.remove(fm.findFragmentByTag(TAG_WIFI));
		if (fm.findFragmentByTag(TAG_CATALOG) != null)
			trans.remove(fm.findFragmentByTag(TAG_CATALOG));
		if (fm.findFragmentByTag(TAG_QR) != null)
			trans.remove(fm.findFragmentByTag(TAG_QR));
	}

	private void updateTab(String tabId)
	{
		// Only the three known tags set a container and a fragment.
		int placeholder = 0;
		Fragment frag = null;

		if (TAG_WIFI.equals(tabId))
		{
			placeholder = R.id.tab_wifi;
			frag = new SelectAPrinterWifiFragment();
		}
		else if (TAG_CATALOG.equals(tabId))
		{
			placeholder = R.id.tab_catalog;
			frag = new SelectAPrinterCatalogFragment();
		}
		else if (TAG_QR.equals(tabId))
		{
			placeholder = R.id.tab_qr;
			frag = new SelectAPrinterQRFragment();
		}

		FragmentManager fm = getFragmentManager();
		
		logLifecycle("currFrag " + fm.findFragmentByTag(tabId) + " tabId");

		// Assume a different tab selected, so replace it
		FragmentTransaction trans = fm.beginTransaction();

		removeAllFragments(fm, trans);

		// The fragment is tagged with tabId, so the next removeAllFragments can find it.
		trans.replace(placeholder, frag, tabId).commit();
	}
	
	private void trackTab()
	{
		// Logs only when PrintersFragment.currentPage() is 0; indexes 0, 1 and 2 match the order
		// in which the tabs were added.
		if(mTabHost != null && PrintersFragment.currentPage()==0){
			switch(mTabHost.getCurrentTab()){
					case 0: getServices().getUsageTracker().logAddPrinterWifi(); break;
					case 1: getServices().getUsageTracker().logAddPrinterCatalog(); break;
					case 2: getServices().getUsageTracker().logAddPrinterQR(); break;
			}
		}
	}

	private View inflateIndicatorView(String tabId)
	{
		TextView indicatorView = null;

		Resources res = getResources();
		String indicatorText = null;
		Drawable indicatorIconDrawable = null;

		// Precondition: mInflater and mTabHost must already be set, as they are in onCreateView.
		indicatorView = (TextView) mInflater.inflate(R.layout.tab_layout, mTabHost.getTabWidget(), false);
		if (TAG_WIFI.equals(tabId))
		{
			indicatorText = res.getString(R.string.tab_label_wifi);
			indicatorIconDrawable = getResources().getDrawable(R.drawable.printer_wifi_selector);
		}
		else if (TAG_CATALOG.equals(tabId))
		{
			indicatorText = res.getString(R.string.tab_label_catalog);
			indicatorIconDrawable = getResources().getDrawable(R.drawable.printer_catalog_selector);
		}
		else if (TAG_QR.equals(tabId))
		{
			indicatorText = res.getString(R.string.tab_label_qr);
			indicatorIconDrawable = getResources().getDrawable(R.drawable.printer_qr_selector);
		}
		else
		{
			throw new RuntimeException("Unknown Tab! " + tabId);
		}

		indicatorView.setText(indicatorText);
		// The second argument places the icon above the label text.
		indicatorView.setCompoundDrawablesWithIntrinsicBounds(null, indicatorIconDrawable, null, null);

		return indicatorView;

	}

	@Override
	public void onStart()
	{
		super.onStart();
		// If the restored tag already matches the current tab, setCurrentTabByTag fires no change
		// event, so the tab is logged here instead.
		mTabTobeRestored = C.UIPrefs(getActivity()).getString(BUNDLE_KEY_CURR_TAB, TAG_WIFI);
		if (mTabTobeRestored.equals(mTabHost.getCurrentTabTag())){
			trackTab();
		}
		
		mTabHost.setCurrentTabByTag(mTabTobeRestored);
		// Called directly so the content fragment is built even when no tab change event fires.
		updateTab(mTabTobeRestored);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Bus.i().subscribe(tracker, 197);

	}
	@Override
	public void onPause(){
		// Unsubscribing before super.onPause keeps tracker from being called after pause.
		Bus.i().unsubscribe(tracker);
		super.onPause();
	}
	
	private Invokable tracker = new Invokable(){
		@Override
		public void invoke(int id, Object param) {

				if (isResumed()){
					trackTab();
				}
			
			
		}};

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the current tag so the next onStart restores the same tab.
		C.UIPrefs(getActivity()).edit().putString(BUNDLE_KEY_CURR_TAB, mTabHost.getCurrentTabTag()).commit();
	}
}
