/*
 * Shows the user's saved printers in a pager where page 0 is a selection page and page n shows the
 * n-1th printer of the curated list, with a supply view that slides in over printer pages. Bus
 * events drive the screen: event 6 reloads the list and selects a printer, event 7 adds a
 * candidate, event 277 opens the cartridge preference popup. The current page is written to UI
 * preferences on pause and read back by syncCurrentPage on resume. Supply refresh runs in two
 * steps: updateSupplyBars fades the view out, then doUpdateSupplyBar starts a network supply-state
 * load and a catalog supply load, whose callbacks apply only if their printer is still current.
 */
package com.hp.esupplies.printers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmelia.util.BaseActivity;
import com.dalmelia.util.Bus;
import com.dalmelia.util.Callback;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.dalmelia.util.WifiDetector;
import com.hp.esupplies.C;
import com.hp.esupplies.CuratedCandidate;
import com.hp.esupplies.HPPageIndicator;
import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.settings.fragments.PreferredCartridgePopupFragment;
import com.hp.esupplies.shopping.ShoppingActionItemView;
import com.hp.esupplies.shopping.ShoppingCartActivity;
import com.hp.esupplies.util.GalleryViewPager2;
import com.hp.esupplies.wifidiscover.DiscoveryAwareFragment;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.util.functions.Action1;

public class PrintersFragment extends DiscoveryAwareFragment {

	private static final L log = new L(PrintersFragment.class, 3);

	private MainPrintersPagerAdapter mMainPrintersPagerAdapter;
	private GalleryViewPager2 mMainPrintersPager;
	private HPPageIndicator mTitleIndicator;

	private static final String BUNDLE_KEY_CURR_PAGE = "curr_page";
	/**
	 * Static, so every instance shares it and currentPage() can read it without an instance; it
	 * changes only when a page is selected, not when the pager is moved back to a saved page.
	 */
	private static int mCurrentPage = 0;
	
	
	private PreferredCartridgePopupFragment mPreferredCartridgePopupFragment;
	/**
	 * Once the adapter reports more pages than this, the page indicator is hidden rather than
	 * drawn.
	 */
	private static final int EXCEED_ADD_PRINTER_LIMIT = 20;

	public static int currentPage() {
		return mCurrentPage;
	}
	
	private ViewPager.OnPageChangeListener mRelayListener = new ViewPager.SimpleOnPageChangeListener() {
		public void onPageSelected(int position) {
			ViewUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
			mCurrentPage = position;
			getActivity().setTitle(getTitle());
		}

		public void onPageScrollStateChanged(int state) {
			if (ViewPager.SCROLL_STATE_IDLE == state) {
				Bus.i().publish(166, mMainPrintersPager.getCurrentItem(), -1);
				// Page p maps to list index p-1, so with 3 printers pages 1 to 3 refresh the
				// supply bars and page 0 skips them.
				if (mCurrentPage > 0 &&  getServices().getCuratedPrinterList().size() >= mCurrentPage ) {
					updateSupplyBars();
					mSupplyView.setError(false);
				} 

				trackCurrentPrinter(mCurrentPage);
				Bus.i().publish(197, null);
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			Bus.i().publish(169, position, -1);
			// While dragging from page 0 to page 1, positionOffset grows from 0 to 1, so the view
			// slides in from the right edge; on a 720-pixel-wide pager an offset of 0.25 puts it
			// at 540.
			if (position == 0) {
				mSupplyView.setVisibility(View.VISIBLE);
				mSupplyView.setTranslationX((1 - positionOffset) * mMainPrintersPager.getWidth());
			} else {
				mSupplyView.setVisibility(View.VISIBLE);
				mSupplyView.setTranslationX(0);

			}
		}
	};

	private Subscription mSupplyStateLoader;

	private CuratedPrinter mCurrentPrinter;

	private PrinterSupplyView mSupplyView;
	
	public PrintersFragment() {
		super();
		setDebugLifecycle(true);
	}

	/**
	 * Page 0 and pages past the list end log nothing, which also covers the -1 that
	 * syncCurrentPage returns when not resumed.
	 */
	private void trackCurrentPrinter(int page) {
		if (page > 0 && getServices().getCuratedPrinterList().size() >= page) {
			CuratedPrinter cp = getServices().getCuratedPrinterList().all().get(page - 1);
			if (cp.isNetworkBacked()) {
				getServices().getUsageTracker().logMyPrinterWifi();
			} else {
				getServices().getUsageTracker().logMyPrinterCatalog();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logLifecycle("onCreateView()");
		
		View root = inflater.inflate(R.layout.activity_printers, container, false);

		// Set Adapter
		mMainPrintersPagerAdapter = new MainPrintersPagerAdapter(getActivity(), getChildFragmentManager());
		mMainPrintersPager = (GalleryViewPager2) root.findViewById(R.id.printers_pager);
		mMainPrintersPager.setAdapter(mMainPrintersPagerAdapter);

		// Connect page indicator and listen for changes
		mTitleIndicator = (HPPageIndicator) root.findViewById(R.id.titles);
		mTitleIndicator.setFirstPositionAsPlus(true);
		mTitleIndicator.setViewPager(mMainPrintersPager);
		mTitleIndicator.setOnPageChangeListener(mRelayListener);
		
		// Runs on every notifyDataSetChanged, so the indicator's visibility follows the page count
		// each time the list size is pushed into the adapter.
		mMainPrintersPagerAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (mMainPrintersPagerAdapter.getCount() > EXCEED_ADD_PRINTER_LIMIT) {
					mTitleIndicator.setVisibility(View.INVISIBLE);
				} else {
					mTitleIndicator.setVisibility(View.VISIBLE);
				}
			}
		});

		mSupplyView = (PrinterSupplyView) root.findViewById(R.id.printer_supply_view);
		// Keeps the supply view hidden to the right until a scroll off page 0 pulls it in.
		mSupplyView.setTranslationX(1280); // move off screen
		mMainPrintersPager.setDelegate(mSupplyView);
		
		// initial setup
		getActivity().setTitle(getTitle());
		// A null identificator only loads the list and refreshes the pager, without changing the
		// selected page.
		refreshAndSelectPrinterRelatedTo(null);

		mPreferredCartridgePopupFragment = new PreferredCartridgePopupFragment();
		mPreferredCartridgePopupFragment.setTitle(getString(R.string.cartridge_pref_popup_title_2));
		// The popup's "no" button saves the choice as 1 for high-capacity and 0 otherwise, marks
		// the popup as shown, and then opens the shopping cart.
		mPreferredCartridgePopupFragment.setNo(getString(R.string.save_preference_button_text),
				new Callback<PopupFragment>() {
					@Override
					public void done(PopupFragment result, Exception error) {
						getServices().getLocalPreferenceManager().setCartridgePreferences(mPreferredCartridgePopupFragment.isHighSelected() ? 1 : 0);
						getServices().getLocalPreferenceManager().setCartRidgeShownPreference(true);
						mPreferredCartridgePopupFragment.dismiss();
						startActivity(new Intent(getActivity(), ShoppingCartActivity.class));
					}
				});


		return root;
	}

	/**
	 * Does nothing while detached; otherwise hands the current list size to the adapter and
	 * notifies it, which also triggers the indicator observer.
	 */
	private void ensureMainPagerIsUpdated() {
		if (getActivity() != null) {
			int clistSize = getServices().getCuratedPrinterList().size();
			L.D("PAGER notify "+clistSize);
			mMainPrintersPagerAdapter.setCuratedCount(clistSize);
			mMainPrintersPagerAdapter.notifyDataSetChanged();
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ensureMainPagerIsUpdated();
	}

	private void refreshAndSelectPrinterRelatedTo(final String identificator) {
		log.d("refreshAndSelectPrinterRelatedTo()");
		// Each emitted list publishes event 14 and refreshes the pager before any selection, so
		// the page index computed below matches the adapter.
		final Observable<List<CuratedPrinter>> obs = getServices().getCuratedPrinterList().load();
		obs.subscribe(new Observer<List<CuratedPrinter>>() {

			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				log.e("Error loading curated list ", e);
			}

			@Override
			public void onNext(List<CuratedPrinter> curatedPrinters) {
				Bus.i().publish(14, curatedPrinters);
				ensureMainPagerIsUpdated();
				log.i("refreshed");
				if (identificator != null) {
					ICuratedPrinterList list = getServices().getCuratedPrinterList();
					// Looks up by id first, then by catalog; a match selects page index+1, and no
					// match opens the verification screen with the identificator as the SKU.
					CuratedPrinter cp = list.containsByIdThenCatalog(identificator);
					
					if (cp != null) {
						int idx = list.all().indexOf(cp);
						setCurrentPage(idx + 1);
					} else {
						
						ScannerPrinterVerificationActivity.startNewInstance(getActivity(), identificator);

					}
				}
			}

		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.i("onActivityResult " + requestCode + " " + resultCode);
		// Result 14 only retitles the screen from the printer on the current page; result 13
		// refreshes the pager, returns to page 0 and parks the supply view off screen.
		if (123 == requestCode) {
			if (14 == resultCode) {
				log.i("Refreshing Curated Printer Data!");
				String name = getServices().getCuratedPrinterList().all().get(mMainPrintersPager.getCurrentItem() - 1).friendlyName();
				getActivity().setTitle(name);
			} else if (13 == resultCode) {
				log.i("delete has been deleted!");
				ensureMainPagerIsUpdated();
				setCurrentPage(0);
				mSupplyView.setVisibility(View.GONE);
				mSupplyView.setTranslationX(1280);
			}
		}
		// Any request code other than 200, including 123, is also passed to the superclass.
		if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				showDialogFragment(mPreferredCartridgePopupFragment);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns the applied page, or -1 without moving the pager when not resumed; in that case a
	 * page stored by setCurrentPage is applied on the next onResume.
	 */
	private int syncCurrentPage() {
		if (isResumed()) {
			int page = C.UIPrefs(getActivity()).getInt(BUNDLE_KEY_CURR_PAGE, 0);
			mMainPrintersPager.setCurrentItem(page);
			return page;
		}
		return -1;
	}

	private void setCurrentPage(int page) {
		C.UIPrefs(getActivity()).edit().putInt(BUNDLE_KEY_CURR_PAGE, page).commit();
		syncCurrentPage();
	}

	/**
	 * Returns an empty string before the pager exists or while detached; otherwise page 0 gets the
	 * selection prompt and page n gets printer n-1's name.
	 */
	public String getTitle() {
		if (getActivity() == null || mMainPrintersPager == null) {
			return "";
		}
		final int position = mMainPrintersPager.getCurrentItem();
		return (position == 0) ? getActivity().getString(R.string.select_a_printer) : getServices().getCuratedPrinterList().all().get(position - 1).friendlyName();
	}

	private  void addCuratedPrinter(final CuratedCandidate cc) {
		// The promoted printer is saved first; only after saving are event 15 and event 6
		// published, and event 6 makes mPrinterShower reload the list and select the new printer.
		cc.promote((BaseActivity)getActivity()).subscribe(new Observer<CuratedPrinter>() {

			@Override
			public void onCompleted() {
				L.D("DISAMB","onCompleted");
			}

			@Override
			public void onError(Throwable e) {
				L.D("DISAMB","onError",e);
			}

			@Override
			public void onNext(CuratedPrinter curatedPrinter) {
				L.D("DISAMB","onNext");
				getServices().getCuratedPrinterList().save(curatedPrinter).subscribe(new Action1<CuratedPrinter>() {

					@Override
					public void call(CuratedPrinter cp) {
						L.D("DISAMB","Saved");
						Bus.i().publish(15, cp);
						Bus.i().publish(6, cc.identificator());
						
						getServices().getRulesEngine().printerAdd(cp, getServices().getUserService().get());
						getServices().getRulesEngine().checkPrinterReplenishmentProgram(cp, getServices().getUserService().get());
					}
				});
				// Runs right after subscribing to the save, not inside the save callback.
				ensureMainPagerIsUpdated();
			}

		});

	}

	/**
	 * These handlers are subscribed in onAttach and unsubscribed in onDetach, each acting only on
	 * its own event id.
	 */
	private Invokable mPrinterShower = new Invokable() {

		public void invoke(int id, Object payload) {
			if (6 == id) {
				refreshAndSelectPrinterRelatedTo((String) payload);
			}
		};
	};

	private Invokable mListAdder = new Invokable() {

		public void invoke(int id, Object payload) {
			if (7 == id) {
				final CuratedCandidate cc = (CuratedCandidate) payload;
				addCuratedPrinter(cc);
			}
		};
	};

	private Invokable mShowCartridgeDialogForFirstRun = new Invokable() {

		public void invoke(int id, Object payload) {
			if (277 == id) {
				getServices().getUserService().get();
				showDialogFragment(mPreferredCartridgePopupFragment);
				getServices().getUsageTracker().logTypeOfCartridge("my printers");
			}
		};
	};
	
	/**
	 * Subscribed to event 1 by doUpdateSupplyBar whenever Wi-Fi is not connected, and reruns the
	 * supply update on any event it receives; it is removed only in onDetach.
	 */
	private Invokable mWifiScanRestarter = new Invokable () {
		@Override
		public void invoke(int id, Object payload) {
			doUpdateSupplyBar();
		}
	};

	
	
	public void onPause() {
		WifiDetector.getInstance(getActivity()).stopListeningWifiChangeEvent();

		// Saving the pager position here is what lets syncCurrentPage restore it on the next
		// resume.
		C.UIPrefs(getActivity()).edit().putInt(BUNDLE_KEY_CURR_PAGE, mMainPrintersPager.getCurrentItem()).commit();
		super.onPause();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		MainActivity attached = (MainActivity)getActivity();
		// A pending SKU from the activity is turned into an event 6, so the list is reloaded and
		// that printer selected or verified.
		String sku = attached.getAndNullifySkyToOpen();
		if (sku != null) {
			Bus.i().publish(6,sku);
		}

		Intent intent = getActivity().getIntent();

		WifiDetector.getInstance(getActivity()).startListeningWifiChangeEvent();

		// The extra is removed only when the printer is known, so a known id is not handled again
		// on the next resume while an unknown one stays in the intent.
		String printerId = intent.getStringExtra("EXTRA_PRINTER_ID");
		if (printerId != null) {
			Log.d("notifications main", "FRAGMENT got extra from printer " + printerId);
			CuratedPrinter printer = getServices().getCuratedPrinterList().get(printerId);
			if (printer != null) {
				Log.d("notifications main", "FRAGMENT show " + printer);
				Bus.i().publish(6, printerId);
				intent.removeExtra("EXTRA_PRINTER_ID");
			}
		}
		ensureMainPagerIsUpdated();
		int page = syncCurrentPage();

		trackCurrentPrinter(page);

		updateSupplyBars();
		
	}
	

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bus.i().subscribe(mListAdder, 7);
		Bus.i().subscribe(mPrinterShower,6);
		Bus.i().subscribe(mShowCartridgeDialogForFirstRun,277);
	}

	public void onDetach() {
		super.onDetach();
		Bus.i().unsubscribe(mListAdder);
		Bus.i().unsubscribe(mPrinterShower);
		Bus.i().unsubscribe(mShowCartridgeDialogForFirstRun);
		Bus.i().unsubscribe(mWifiScanRestarter);
	}

	/**
	 * Assumes the pager is on a printer page; page 0 would give index -1, which is why
	 * updateSupplyBars checks the page first.
	 */
	private void updateCurrentPrinter() {
		final int page = mMainPrintersPager.getCurrentItem();
		mCurrentPrinter = getServices().getCuratedPrinterList().all().get(page - 1);
	}

	/**
	 * Needs mCurrentPrinter set by updateCurrentPrinter; starts two independent loads, and only
	 * the network one is kept in mSupplyStateLoader so it can be cancelled.
	 */
	private void doUpdateSupplyBar() {
		log.d("inside doUpdateSupplyBar" + mMainPrintersPager.getCurrentItem());
		if (!WifiDetector.getInstance(getActivity()).isConnected()) {
			Bus.i().subscribe(mWifiScanRestarter, 1);
		} 
		if (mMainPrintersPager.getCurrentItem() > 0) {
			mSupplyView.setTranslationX(0);
			mSupplyView.setVisibility(View.VISIBLE);
		}

		mSupplyView.update(mCurrentPrinter);
		Observable<INetworkPrinter> obs = serv().retrieveSupplyStateFor(mCurrentPrinter.getNetworkPrinter());
		mSupplyStateLoader = obs.subscribe(new OnSupplyStateRetrieved(mCurrentPrinter));

		String partNumber = mCurrentPrinter.getPartNumber();
		getServices().getSureService().suppliesForPrinter(partNumber, new OnSupplyRetrieved(mCurrentPrinter));
	}
	
	/**
	 * Captures the printer at request time; a response for a printer the user has since swiped
	 * away fails the id check and is dropped, and an error only marks the view as failed.
	 */
	private class OnSupplyStateRetrieved implements Observer<INetworkPrinter> {
		private final CuratedPrinter closured;

		private OnSupplyStateRetrieved(CuratedPrinter target) {
			super();
			this.closured = target;
		}

		public void onCompleted() {
		}

		public void onError(Throwable e) {
			if (closured.getId().equals(mCurrentPrinter.getId())) {
				mSupplyView.setError(true);
				mSupplyView.update(mCurrentPrinter);
				mSupplyView.setAlpha(1);
			}
		}

		public void onNext(INetworkPrinter state) {
			L.D("supply state recieved");
			if (closured.getId().equals(mCurrentPrinter.getId())) {
				mSupplyView.setError(false);
				mSupplyView.update(mCurrentPrinter);
				mSupplyView.setAlpha(1);
			}

		}
	}
	
	/**
	 * Same id check as the supply-state observer, with a null guard because the current printer
	 * may not be set yet when the catalog reply arrives.
	 */
	private class OnSupplyRetrieved implements Callback<List<CatalogSupply>> {

		private final CuratedPrinter closured;

		private OnSupplyRetrieved(CuratedPrinter target) {
			super();
			this.closured = target;
		}

		@Override
		public void done(List<CatalogSupply> result, Exception error) {
			L.D("supply retrived "+error+"  current printer is " + mCurrentPrinter+"  closured is " + closured);
			if (mCurrentPrinter == null) {
				return;
			}
			if (closured.getId().equals(mCurrentPrinter.getId())) {
				L.D("lets update supply level with "+result);
				mSupplyView.update(result);
				mSupplyView.setAlpha(1);

			}
		}
	}

	@Override
	protected void onDiscoveryServiceConnected() {
		super.onDiscoveryServiceConnected();
		
		updateSupplyBars();

		
	}

	/**
	 * Acts only on printer pages with the discovery service connected; it cancels any pending
	 * state load, fades the view to transparent and reloads when the fade ends, and the callbacks
	 * restore the alpha to 1.
	 */
	void updateSupplyBars() {
		if (mMainPrintersPager.getCurrentItem() != 0) {
			log.d("indisde " + serv() + mCurrentPrinter);
			if (serv() != null) {
				updateCurrentPrinter();
				if (mCurrentPrinter != null) {
					if (mSupplyStateLoader != null) {
						mSupplyStateLoader.unsubscribe();
					}
					mSupplyView.clearAnimation();
					mSupplyView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// The fade can end after the fragment is detached, and then no reload
							// is started.
							if (getActivity() != null) {
							doUpdateSupplyBar();
							}
						}
					});
				}
			}
		}

	}
	

	@Override
	protected View getTopRightActionBarView() {
		return new ShoppingActionItemView(getActivity().getApplicationContext());
	}
}
