/*
 * Shows the supplies found for a searched cartridge number and leads into a preference dialog and
 * then the shopping cart. startNewActivity packs the result list and the number into the intent,
 * and onCreate reads both back, passes them to the supply view and bolds the number in the
 * heading. The preference dialog opens in two ways: through a bus event received while the screen
 * is resumed, or through a Runnable queued in onActivityResult and run on the next onResume. The
 * dialog's button saves the choice and forwards the same number and list to ShoppingCartActivity.
 */
package com.hp.esupplies;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Callback;
import com.dalmelia.util.Invokable;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.printers.PrinterSupplyView;
import com.hp.esupplies.settings.fragments.PreferredCartridgePopupFragment;
import com.hp.esupplies.shopping.ShoppingCartActivity;

import java.util.ArrayList;
import java.util.List;

public class SupplySearchDetailsActivity extends SureActivity {
	private static final String SUPPLY_LIST_KEY = "SUPPLY_LIST_KEY";
	private static final String SUPPLY_ID_KEY = "SUPPLY_ID_KEY";

	/**
	 * The caller's list is copied into a new ArrayList so the extra holds a concrete list type
	 * whatever List implementation the caller passed.
	 */
	public static void startNewActivity(List<CatalogSupply> result, String selNo, Context context) {
		Intent intent = new Intent(context, SupplySearchDetailsActivity.class);
		ArrayList<CatalogSupply> supplies = new ArrayList<CatalogSupply>();
		supplies.addAll(result);
		intent.putExtra(SUPPLY_LIST_KEY,supplies);
		intent.putExtra(SUPPLY_ID_KEY, selNo);
		context.startActivity(intent);
	}

	private PrinterSupplyView mSupplyView;
	private String mSelNo;
	private List<CatalogSupply> mResult;
	private PreferredCartridgePopupFragment mPreferredCartridgePopupFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_search_details_main);
		mSupplyView = (PrinterSupplyView) findViewById(R.id.printer_supply_view);
		// The number must be present in the intent; startNewActivity always supplies it, and a
		// null value would throw on trim.
		mSelNo = getIntent().getStringExtra(SUPPLY_ID_KEY).trim();

		mResult = getIntent().getParcelableArrayListExtra(SUPPLY_LIST_KEY);
		mSupplyView.setSelNo(mSelNo);

		String searchStr = getString(R.string.search_cartridge_info, mSelNo);
		SpannableString spanString = new SpannableString(searchStr);
		// Only the first occurrence is bolded. For example, a number of length 3 found at index 12
		// gets a bold span over indices 12 to 15. If the formatted text does not contain the
		// number, indexOf gives -1 and no span is set.
		int index = searchStr.indexOf(mSelNo);
        if(index != -1)
            spanString.setSpan(new StyleSpan(Typeface.BOLD), index, index + mSelNo.length(), 0);
		TextView textView = (TextView) findViewById(R.id.search_cartridge_info);
        textView.setText(spanString);
        textView.setVisibility(View.VISIBLE);

		mPreferredCartridgePopupFragment = new PreferredCartridgePopupFragment();
		mPreferredCartridgePopupFragment.setTitle(getString(R.string.cartridge_pref_popup_title_2));
		// The button stores 1 when the high option is selected and 0 otherwise, and marks the
		// dialog as shown. It then dismisses the dialog and opens the cart with the same number
		// and supply list used on this screen.
		mPreferredCartridgePopupFragment.setNo(
				getString(R.string.save_preference_button_text), new Callback<PopupFragment>() {
					@Override
					public void done(PopupFragment result, Exception error) {
						getServices().getLocalPreferenceManager().setCartridgePreferences(
								mPreferredCartridgePopupFragment.isHighSelected() ? 1 : 0);
						getServices().getLocalPreferenceManager().setCartRidgeShownPreference(true);
						mPreferredCartridgePopupFragment.dismiss();
						Intent intent = new Intent(SupplySearchDetailsActivity.this,
								ShoppingCartActivity.class);
						intent.putExtra("EXTRA_SELLNO", mSelNo);
						ArrayList<CatalogSupply> supplies = new ArrayList<CatalogSupply>();
						supplies.addAll(mResult);
						intent.putExtra("EXTRA_SELLNO_SUPPLY", supplies);
						intent.putExtra("EXTRA_SELLNO_IMAGE", R.drawable.placeholder_inkcartridge);
						intent.putExtra("EXTRA_IS_FOR_SELNO_SHOPPING", true);
						startActivity(intent);
					}
				});
	}

	/**
	 * The list is pushed to the view on every resume, and the view is faded to full opacity.
	 */
	private void updateUI(){
		mSupplyView.update(mResult);
		mSupplyView.animate().alpha(1f);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return false;
		}
	}

	/**
	 * This Runnable is set by onActivityResult. It runs once on the next onResume and is then
	 * cleared.
	 */
	private Runnable onResumeRunnable;

	@Override
	protected void onResume() {
		super.onResume();
		// The subscription is tied to the resumed state and removed in onPause, so the bus event
		// can only open the dialog while this screen is in the foreground.
		Bus.i().subscribe(mShowCartridgeDialogForFirstRun, 277);
		updateUI();
		// onActivityResult is delivered before onResume, so work queued there runs here after the
		// activity is active again.
		if (onResumeRunnable != null) {
			onResumeRunnable.run();
			onResumeRunnable = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Bus.i().unsubscribe(mShowCartridgeDialogForFirstRun);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for request code 200 with RESULT_OK schedules the dialog. Request 200 with any
		// other result does nothing, and every other request code is passed to the superclass.
		switch (requestCode) {
			case 200: {
				if (resultCode == RESULT_OK) {
					// Show the cartridge preference dialog once the activity is resumed
					onResumeRunnable = new Runnable() {
						@Override
						public void run() {
							showDialogFragment(mPreferredCartridgePopupFragment);
							getServices().getUsageTracker()
									.logTypeOfCartridge("search for cartridges");
						}
					};
				}
			}
			break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private final Invokable mShowCartridgeDialogForFirstRun = new Invokable() {
		@Override
		public void invoke(int code, Object nothing) {
			// Only the event code used in the subscription opens the dialog and logs the usage
			// event; any other code is ignored.
			if (277 == code) {
				showDialogFragment(mPreferredCartridgePopupFragment);
				getServices().getUsageTracker().logTypeOfCartridge(
						"search for cartridges");
			}
		}
	};
}
