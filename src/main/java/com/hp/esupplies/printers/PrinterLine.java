/*
 * Renders one printer row in a list: a name label with the part matching a search filter in bold,
 * a Picasso thumbnail, and an open state that shows either an already-added section or a button
 * section. Clicks on the add button, the shop-now button and the added link publish Bus events or
 * start a shop-now flow, then notify an optional listener. Shop now may first ask for a cartridge
 * preference. It then resolves the target through promote(), fetches that printer's supplies,
 * refills the shopping cart and launches ShoppingCartActivity while a shared loading popup is up.
 */
package com.hp.esupplies.printers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.util.BaseActivity;
import com.dalmelia.util.Bus;
import com.dalmelia.util.Callback;
import com.dalmelia.util.TypeFaceProvider;
import com.hp.esupplies.CuratedCandidate;
import com.hp.esupplies.ILocalPreferenceManager;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.settings.fragments.PreferredCartridgePopupFragment;
import com.hp.esupplies.shopping.CompatibleSupplies;
import com.hp.esupplies.shopping.IShoppingService;
import com.hp.esupplies.shopping.ShoppingCartActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

import rx.Observer;

public class PrinterLine extends RelativeLayout implements View.OnClickListener, MainActivity.OnSignedInListener {
	/**
	 * One loading popup per row, reused across shop-now attempts; it is shown when the cart build
	 * starts and dismissed on error, after launch, or when the window visibility changes.
	 */
	private final PopupFragment                 mPopulateShoppingCartLoading = new PopupFragment(true, false);

	private Button								mAddToListButton;
	private Button								mShopNowButton;
	private View								mPrinterAddedLink;
	private View								mSectionAlreadySection;
	private View								mSectionButton;
	private ImageView							mPrinterImage;
	private TextView							mLabel;
	/**
	 * Guards animateToOpen and animateToClose so each acts only on a real change of state.
	 */
	private boolean								mOpen = false;
	private CuratedCandidate							mTarget;
	private float 								mHeight = 0;
	private float 								mHeightWButtons = 0;
	private float 								mHeightWAlreadyAdded = 0;
	private ISureService						mSureService;
	private OnClickSomethingListener mOnClickSomething = null;
	/**
	 * Passed to the usage tracker with click logs; it stays null unless setTrackingPageName is
	 * called.
	 */
	private String mTrackingPageName;

	public PrinterLine(Context context)
	{
		super(context);
		init();
	}

	public PrinterLine(Context context, AttributeSet aSet)
	{
		super(context, aSet);
		init();
	}

	public PrinterLine(Context context, AttributeSet aSet, int aDetStyle)
	{
		super(context, aSet, aDetStyle);
		init();
	}

	private final void init()
	{
		Resources r = this.getResources();

		mHeight = r.getDimension(R.dimen.printers_wifi_discover_height);
		mHeightWButtons = r.getDimension(R.dimen.printers_wifi_discover_height_w_buttons);
		mHeightWAlreadyAdded = r.getDimension(R.dimen.printers_wifi_discover_height_w_already_added);

		mSureService = AppServices.i().getSureService();
		// The title is set once here, before the popup can ever be shown.
		mPopulateShoppingCartLoading.setTitle(getContext().getString(R.string.loading_compatible_supply));
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Child views exist only after inflation, so lookups and listener wiring happen here
		// rather than in init(); the row must be inflated from a layout containing these ids.
		mAddToListButton = (Button)findViewById(R.id.bn_add_to_list);
		mShopNowButton = (Button)findViewById(R.id.bn_shop_now);
		mPrinterAddedLink = findViewById(R.id.printer_added_link);

		mSectionAlreadySection = findViewById(R.id.already_added_section);
		mSectionButton = findViewById(R.id.button_section);


		mPrinterImage = (ImageView)findViewById(R.id.printer_image);
		mPrinterImage.setImageResource(R.drawable.placeholder_printerthumb);

		mLabel = (TextView)findViewById(R.id.printer_name);

		mAddToListButton.setOnClickListener(this);

		mShopNowButton.setOnClickListener(this);

		mPrinterAddedLink.setOnClickListener(this);
	}

	@Override
	protected void onWindowVisibilityChanged(int aVisibility)
	{
		super.onWindowVisibilityChanged(aVisibility);

		// Any visibility change, such as the cart activity covering this window, dismisses the
		// loading popup if it is still attached, so it is gone when the user returns.
		if (mPopulateShoppingCartLoading.isAdded())
			mPopulateShoppingCartLoading.dismiss();
	}

	@Override
	public void setEnabled(boolean aEnabled)
	{
		super.setEnabled(aEnabled);
		// Reads mLabel, so it needs onFinishInflate to have run; disabled rows get the italic
		// typeface name.
		String a = this.isEnabled() ? "HPSimplified_Lt" : "HPSimplified_LtIt";
		mLabel.setTypeface(TypeFaceProvider.getTypeFace(getContext(), a));
	}

	public void onClick(View aV)
	{
		// With no target set, clicks do nothing and the listener is not notified.
		if (mTarget != null) {

			if (aV == mAddToListButton){
				AppServices.i().getUsageTracker().logClickAddPrinter(mTarget, mTrackingPageName);
				// Event 7 carries the whole candidate, while the added-link event 6 below carries
				// only its identificator().
				Bus.i().publish(7, mTarget);
			}else if(aV == mShopNowButton){

				AppServices.i().getUsageTracker().logClickShopNow(mTarget, mTrackingPageName);

				AppServices.i().getUserService().get();
				final ILocalPreferenceManager localPreferenceManager = AppServices.i()
							.getLocalPreferenceManager();

				// The preference popup appears only until it has been saved once. Saving stores 1
				// for the high option and 0 otherwise, marks the popup as shown and continues to
				// the cart build, so both branches end in buildShoppingCartAndLaunchShoppingFor.
				if(!localPreferenceManager.getCartRidgeShownPreference()){
					final PreferredCartridgePopupFragment popupFragment = new PreferredCartridgePopupFragment();
					popupFragment.setTitle(getResources().getString(R.string.cartridge_pref_popup_title_2));
					popupFragment.setNo(getResources().getString(R.string.save_preference_button_text), new Callback<PopupFragment>() {
						@Override
						public void done(PopupFragment result, Exception e) {
							localPreferenceManager.setCartridgePreferences(popupFragment.isHighSelected() ? 1 : 0);
							localPreferenceManager.setCartRidgeShownPreference(true);
							popupFragment.dismiss();
							buildShoppingCartAndLaunchShoppingFor(mTarget);

						}
					});
					((BaseActivity)getContext()).showDialogFragment(popupFragment,"PreferredCartridgePopupFragment");
					AppServices.i().getUsageTracker().logTypeOfCartridge("add printer");
				} else {
					buildShoppingCartAndLaunchShoppingFor(mTarget);
				}
			}else if (aV == mPrinterAddedLink){
				Bus.i().publish(6, mTarget.identificator());
			}

			// Runs after any of the three handled views is clicked, once its action has been
			// started.
			if (mOnClickSomething != null) {
				mOnClickSomething.somethingClicked();
			}
		}
	}

	public void setTarget(CuratedCandidate cp, String aNameFilter)
	{
		mTarget = cp;
		// Cancelling first keeps a slower load for a previous target from landing in this image
		// after the row is reused.
		Picasso.with(getContext()).cancelRequest(mPrinterImage);
		mPrinterImage.setImageResource(R.drawable.placeholder_printerthumb);
		Context ctx = getContext();
		String tmpPrinterName = cp.readableName(ctx);

		SpannableString spanString = new SpannableString(tmpPrinterName);

		if(aNameFilter != null){
			// Matching ignores case. For the name "OfficeJet 4650" and the filter "jet", index is
			// 6 and characters 6 to 9 become bold; a filter that is not found leaves the name
			// plain.
			int index = tmpPrinterName.toLowerCase().indexOf(aNameFilter.toLowerCase());
			if(index != -1){
				spanString.setSpan(new StyleSpan(Typeface.BOLD), index, aNameFilter.length() + index ,0);
			}
		}

		mLabel.setText(spanString);

		String imageUrl = cp.imageUrl(ctx);

        // With no image URL, the placeholder set above stays.
        if(!TextUtils.isEmpty(imageUrl)){
            Picasso.with(getContext()).load(imageUrl).placeholder(R.drawable.placeholder_printerthumb).into(mPrinterImage);
        }
	}

	public void setOnClickSomethingListener(OnClickSomethingListener ocsl) {
		mOnClickSomething = ocsl;
	}

	public void animateToOpen(boolean aShowDone)
	{
		// Only visibility changes here, and aShowDone picks the already-added section over the
		// button section. While the row is already open, a second call is ignored even with a
		// different aShowDone.
		if (!mOpen)
		{
			mOpen = true;

			mLabel.setSelected(true);

			if (aShowDone)
			{
				mSectionAlreadySection.setVisibility(View.VISIBLE);
				mSectionButton.setVisibility(View.GONE);
			}
			else{
				mSectionAlreadySection.setVisibility(View.GONE);
				mSectionButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public void animateToClose()
	{
		if (mOpen)
		{
			mOpen = false;
			mLabel.setSelected(false);
			mSectionAlreadySection.setVisibility(View.GONE);
			mSectionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Requires the context to be a BaseActivity. The loading popup is shown first. Each printer
	 * that promote() emits starts a supplies lookup by part number, and OnSupplyRetrieved receives
	 * the result. An error from promote() only dismisses the popup, and onCompleted leaves it up
	 * for the supplies callback to close.
	 */
	private void buildShoppingCartAndLaunchShoppingFor(final CuratedCandidate printer){
		((BaseActivity)getContext()).showDialogFragment(mPopulateShoppingCartLoading);

		Observer<CuratedPrinter> curatedPrinterObserver = new Observer<CuratedPrinter>() {

				@Override
				public void onCompleted() {
				}

				@Override
				public void onError(Throwable e) {
					mPopulateShoppingCartLoading.dismiss();
				}

				@Override
				public void onNext(CuratedPrinter curatedPrinter) {
					AppServices.i().getSureService().suppliesForPrinter(curatedPrinter.getPartNumber(), new OnSupplyRetrieved(curatedPrinter));
				}
		};

		printer.promote((BaseActivity)getContext()).subscribe(curatedPrinterObserver);
	}

	public interface OnClickSomethingListener {
		void somethingClicked();
	}

	void setTrackingPageName(String trackingPageName) {
		mTrackingPageName = trackingPageName;
	}


	/**
	 * Handles supplies lookups for one printer. completed blocks any further cart building once
	 * the cart has been built or the loading popup cancelled; got records that one empty result
	 * was already seen.
	 */
	private class OnSupplyRetrieved implements Callback<List<CatalogSupply>>{

		private CuratedPrinter mCP;

		private boolean got = false;
		private boolean completed = false;

		/**
		 *@param cp printer to check for
		 */
		public OnSupplyRetrieved(CuratedPrinter cp){
			mCP = cp;

			// Cancelling the loading popup marks this lookup completed, so a result arriving later
			// neither fills the cart nor starts the activity.
			mPopulateShoppingCartLoading.setCancel(new Callback<PopupFragment>() {
				@Override
				public void done(PopupFragment popupFragment, Exception e) {
					completed = true;
				}
			});
		}

		@Override
		public void done(List<CatalogSupply> result, Exception error) {

			// A network error shows a toast and closes the popup without touching the cart.
			if(error != null){
				Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
				mPopulateShoppingCartLoading.dismiss();
			}else if(!completed){


				// The first empty result is skipped and only sets got, and the next call goes
				// ahead even if it is empty. For example, an empty result followed by three
				// supplies builds the cart from those three, while two empty results launch the
				// cart with nothing added.
				if(got || !result.isEmpty()){
					completed = true;

					IShoppingService shoppingService = AppServices.i().getShoppingService(true);
					// The cart is emptied first so it holds only this printer's supplies. Each
					// color of each supply is then added under the printer's part number, with
					// compatibility data built from the full result.
					shoppingService.clearCart();

					CompatibleSupplies comps = CompatibleSupplies.from(getContext(), mCP.getPartNumber(), result);

					for(CatalogSupply supply : result){
						for(CatalogSupply.Color c : supply.colors()){
							shoppingService.addColorToCart(mCP.getPartNumber(), c, comps);
						}
					}

					Intent i = new Intent(getContext(), ShoppingCartActivity.class);
					i.putExtra("EXTRA_IS_FOR_SHOP_NOW", true);
					AppServices.i().getCuratedPrinterList().savePrinterForShopNow(mCP);

					// Zero enter and exit animations make the cart screen appear without a
					// transition.
					getContext().startActivity(i);
					((Activity)getContext()).overridePendingTransition(0,0);

					// Dismissed here only when resumed; otherwise onWindowVisibilityChanged
					// dismisses it while it is still added.
					if(mPopulateShoppingCartLoading.isResumed())
						mPopulateShoppingCartLoading.dismiss();
				}else {
					got = true;
				}
			}


		}
	}

	@Override
	public void onSignedIn() {
		// Relies on setTarget having been called, since it rebuilds the cart for mTarget.
		buildShoppingCartAndLaunchShoppingFor(mTarget);
	}
}
