/*
 * Runs the shopping cart screen. It fetches reseller offers, lists the cart rows grouped under one
 * view per printer, lets the user pick a dealer, totals the price and, on Buy, builds an order and
 * opens the resulting shipping URL in a browser. init starts fetchOffers; callbackShoppingManager
 * builds the ShoppingListViewCreator and posts the logo and list UI. Buy runs buyCartridge, then
 * resolveShoppingURI, then callbackISuppliesOrder, which opens the browser; its result sets
 * isPurchase, and onResume turns that into the finish alert. Loading popups go through
 * processDialoginPauseState, which queues requests while the activity is not alive; executePopUps
 * replays them later.
 */
package com.hp.esupplies.shopping;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.InvalidateOrderCallback;
import com.hp.esupplies.express.proto.Errors;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.settings.fragments.SelectPreferredReSellerPopupFragment;
import com.hp.esupplies.shopping.view.ShoppingCartPrinterSupplyHolder;
import com.hp.esupplies.shoppingCart.ISuppliesOrder;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;
import com.hp.esupplies.util.UIUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ShoppingCartActivity extends SureActivity implements View.OnClickListener {

    private static final L sLog = new L(ShoppingCartActivity.class.getSimpleName(), Log.DEBUG);
    /**
     * State codes passed to processDialoginPauseState and stored in LoadingPopup; DISMISS hides a
     * popup and SHOW displays it.
     */
    private static final int DISMISS = 0;
    private static final int SHOW = 1;
    /**
     * Request code handled in onActivityResult, which reads the "cartridgeResult" extra as the
     * chosen option index for the current row.
     */
    public static final int RESULT_FOR_CARTRIDGE = 100;
    /**
     * Request code given to the browser launch; its result only sets isPurchase, which onResume
     * then consumes.
     */
    public static final int RESULT_FOR_PURCHASE = 101;
    /**
     * Boolean intent extras read in init; either one selects the alternate shopping service and
     * hides the "add another printer" control.
     */
    public static final String EXTRA_IS_FOR_SELNO_SHOPPING = "EXTRA_IS_FOR_SELNO_SHOPPING";
    public static final String EXTRA_IS_FOR_SHOP_NOW = "EXTRA_IS_FOR_SHOP_NOW";

    /**
     * Read only in refreshLayout when isForSelNo is set, to build the single printer holder from
     * the intent's name, supply list and image resource.
     */
    public static final String EXTRA_SELLNO = "EXTRA_SELLNO";
    public static final String EXTRA_SELLNO_SUPPLY = "EXTRA_SELLNO_SUPPLY";
    public static final String EXTRA_SELLNO_IMAGE = "EXTRA_SELLNO_IMAGE";

    /**
     * Keys in this activity's private preferences; storeSelectedReseller writes them when an order
     * resolves, and showShoppingFinishAlert reads them back.
     */
    private static final String PREF_RESELLER_ID_KEY = ShoppingCartActivity.class.getName()+ "PrefResellerId";
    private static final String PREF_RESELLER_NAME_KEY = ShoppingCartActivity.class.getName()+ "PrefResellerName";

    private static final String SHOW_SHOPPING_FINISH_ALERT_TAG = "ShoppingFinishAlertTag";

    /**
     * Base for the view ids of the dealer logos: each logo gets this value plus its dealer index,
     * and onClick subtracts it to recover the index.
     */
    final private int RESELLER_LOGO_ID=(int)System.currentTimeMillis();
    private ImageView mPreferred_image;
    private Context mContext;
    private View mNoResellersFoundLayout;
    private Button mBuy;
    /**
     * Shown from a Buy tap until the order callback arrives; its cancel action sets
     * isPurchaseCancel so a late order result is ignored.
     */
    private final PopupFragment mCreateShoppingCartLoading = new PopupFragment(true,false);
    /**
     * Shown from init until the offers callback arrives; cancelling it finishes the activity.
     */
    private final PopupFragment mPopulateShoppingCartLoading = new PopupFragment(true,false);
    /**
     * Show or dismiss requests recorded while the activity was not alive, replayed one at a time
     * from the head by executePopUps.
     */
    private ArrayList<LoadingPopup> mPopupStack = new ArrayList<LoadingPopup>();
    private View mEmptyView;
    private RelativeLayout mSummaryLayout;
    private ViewGroup mListView;
    private ImageView[] mSellerLogo;
    private ScrollView mScrollView;

    private TextView mPriceSymbol;
    private TextView mFinalPrice;
    private TextView mPriceInfoLabel;
    private TextView mEstimatedTitle;
    private LinearLayout mSellerLogoLayout;
    private HorizontalScrollView mHorizontalScrollLogoLayout;
    private View mPreferLogoLayout;

    /**
     * Holds the id most recently assigned by createResellerLogoImageView.
     */
    private int RESELLER_LOGO_INC =0;
    private IShoppingService mShoppingService;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ShoppingOptions mShoppingOptions=null;
    private List<CIDealer> mDealers;
    private ShoppingListViewCreator mShoppingAdapter;
    private QuantityPicker mPicker;

    /**
     * Index into mDealers of the selected dealer; the Buy label, the price note and the order's
     * dealer all come from this entry.
     */
    private int mSellerIndex=0;

    private boolean isPurchase = false;
    public boolean isExpressLiteExperience;
    /**
     * Compared case-insensitively against dealer ids; the empty string counts as "no preferred
     * reseller" in the checks below. For ExpressLite users init replaces it with the enrollment's
     * reseller id.
     */
    private String mPreferredResellerId = "";
    /**
     * Index of the dealer that matched the preferred id, or 0 when none matched; used to load the
     * single preferred logo.
     */
    private int mSavedSellerIndex=0;
    private  User  mUser;

    /**
     * Set when the user cancels the order loading popup; callbackISuppliesOrder then drops the
     * result.
     */
    private boolean isPurchaseCancel=false;
    private boolean isSavedSellerdIdFound = false;
    /**
     * Chosen option per cart row, resized to the adapter's row count with missing entries padded
     * with 0, so a reload keeps earlier choices by position.
     */
    private int[] mSelectedCartridges;

    /**
     * Blocks repeat Buy taps. It is cleared by refreshLayout, onResume, the cancel action and a
     * failed order build.
     */
    private boolean isClicked =false;
    private boolean isForSelNo=false;
    private boolean isForShopNw=false;

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * The pending stack holds one request at most per popup. While alive, the loop sets bFound for
     * any queued entry, so the request is not posted directly when the stack is non-empty. It only
     * removes a queued opposite request for the same popup. Example: with [(loading, SHOW)]
     * queued, calling (loading, DISMISS) removes that entry, and neither show nor dismiss runs.
     * While not alive, a second request for a queued popup removes the first and is not added
     * itself. So a SHOW queued while paused, followed by a DISMISS, leaves nothing to replay.
     */
    public void processDialoginPauseState(final PopupFragment currentPopup, final int dismiss) {

        final boolean alive = isAlive();
        if(alive) {
            boolean bFound = false;
            if(mPopupStack.size() > 0) {
                LoadingPopup toRemove = null;
                for(LoadingPopup popup : mPopupStack) {
                    bFound = true;
                    if(currentPopup.equals(popup.getCurrentShowing()) && popup.getState() != dismiss) {
                        toRemove = popup;
                    }
                }

                if(toRemove!=null) {
                    mPopupStack.remove(toRemove);
                }

                // Replays whatever is still queued, one entry per 100 ms tick.
                if(mPopupStack.size()>0) {
                    executePopUps();
                }
            }

            if(!bFound) {
                // Posted to the main looper so fragment calls run on the UI thread even when the
                // callback arrives on another thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(dismiss==DISMISS) {
                            // Dismisses only a popup that is attached, so a popup that was never
                            // shown is left alone.
                            if (currentPopup.isAdded() || currentPopup.isResumed()){
                                currentPopup.dismiss();
                            }
                        }else{
                            showDialogFragment(currentPopup);
                        }
                    }
                });
            }

        }else {
            boolean bFound = false;
            if(mPopupStack.size() > 0) {
                LoadingPopup toRemove = null;
                for(LoadingPopup popup : mPopupStack) {
                    if(currentPopup.equals(popup.getCurrentShowing())){
                        bFound = true;
                        toRemove = popup;
                    }
                }

                if(toRemove!=null) {
                    mPopupStack.remove(toRemove);
                }

            }

            if(!bFound) {
                // Nothing matched, so the request is appended and waits for onPostResume or the
                // next alive call.
                mPopupStack.add(new LoadingPopup(currentPopup,dismiss));
            }

        }

    }

    // To dismiss and show the popups if the execution is paused in the previous level
    private void executePopUps() {
        // Each tick handles only the head entry; the loop breaks after the first item. It
        // dismisses the head if that popup is added or resumed, or shows it, then removes it and
        // reschedules while entries remain. Two queued entries therefore finish about 200 ms
        // later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadingPopup toRemove = null;
                for(LoadingPopup popup : mPopupStack) {
                    toRemove=popup;
                    if(popup.getState()==DISMISS){
                        if(popup.getCurrentShowing().isAdded()||popup.getCurrentShowing().isResumed()) {
                            popup.getCurrentShowing().dismiss();
                        }
                    }else{
                        showDialogFragment(popup.getCurrentShowing());
                    }
                    break;
                }

                if(toRemove!=null) {
                    mPopupStack.remove(toRemove);
                }

                if(mPopupStack.size() > 0){
                    executePopUps();
                }

            }
        },100);
    }

    // To call back SuppliesOrder object request

    private com.dalmelia.util.Callback<ISuppliesOrder> callbackISuppliesOrder=new com.dalmelia.util.Callback<ISuppliesOrder>(){
        @Override
        public void done(final ISuppliesOrder aISuppliesOrder, final Exception e) {

            // The loading popup is dismissed before the result is examined, so it goes away on
            // both success and failure.
            processDialoginPauseState(mCreateShoppingCartLoading, DISMISS);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A cancel during the request makes the returned order be dropped silently.
                    if(!isPurchaseCancel) {
                        if (aISuppliesOrder != null) {
                            sLog.d("ISuppliesOrder Shipping URL  :" + aISuppliesOrder.getShippingURL());
                            // Saves the dealer before leaving for the browser so
                            // showShoppingFinishAlert can name it on return.
                            storeSelectedReseller(aISuppliesOrder.getDealerID(), aISuppliesOrder.getDealerName());
                            UIUtils.launchNativeWebBrowser(ShoppingCartActivity.this, aISuppliesOrder.getShippingURL(), RESULT_FOR_PURCHASE);
                        } else {
                            sLog.d("ISuppliesOrder Call back Exception :" + e);
                            L.TOAST(mContext,getString(R.string.network_error));
                        }

                    }
                }
            });
        }
        };

    /**
     * A response is unusable when it has a null or empty dealer list, or a count of 0. Example:
     * two dealers but count 0 still counts as invalid.
     */
    private boolean isInvalidResponse(ShoppingOptions so) {
        boolean invalidResponse = false;
        final List<CIDealer> dealers = so.getDealers();

        invalidResponse = (dealers == null) || (dealers.size() == 0);
        invalidResponse = invalidResponse || (so.getCount() == 0);

        return invalidResponse;
    }

    // To call back Shopping Options object request

    private InvalidateOrderCallback<ShoppingOptions> callbackShoppingManager = new InvalidateOrderCallback<ShoppingOptions>() {
        @Override
        public void done(final ShoppingOptions aShoppingManager, Errors aErrors, final Exception e) {

            // An array so the posted runnable can write it. The guard after the post repeats the
            // null and validity tests itself, so the error branches and the build below are
            // mutually exclusive whenever the runnable runs.
            final boolean[] finished = new boolean[]{false};
            processDialoginPauseState(mPopulateShoppingCartLoading, DISMISS);
            ShoppingCartActivity.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    L.D("Value of error " + e);
                    L.D("Value of result " + aShoppingManager);

                    // An exception with no result shows a non-cancelable error popup. A null or
                    // invalid result shows a toast whose text depends on ExpressLite, then closes
                    // the screen.
                    if (e != null && aShoppingManager == null) {
                        sLog.d("Unable to fetch dealers ", e);
                        UnableFetchDealerPopupFragment unablePopupFragment = new UnableFetchDealerPopupFragment();
                        unablePopupFragment.setCancelable(false);
                        showDialogFragment(unablePopupFragment);
                        finished[0] = true;
                    } else if (aShoppingManager == null || isInvalidResponse(aShoppingManager)) {
                        if(isExpressLiteExperience){
                            Toast.makeText(mContext,R.string.reseller_doesnt, Toast.LENGTH_SHORT).show();
                            sLog.d("Your reseller is out of stock");
                        }
                        else {
                            Toast.makeText(mContext,R.string.shopping_cart_no_reseller, Toast.LENGTH_SHORT).show();
                            sLog.d("No reseller found for any of the item selected");
                        }
                        finish();
                        finished[0] = true;
                    }

                }
            });

            if (!isFinishing() && !finished[0] && aShoppingManager != null && !isInvalidResponse(aShoppingManager)) {

                if (aShoppingManager != null) {

                    mShoppingOptions = aShoppingManager;
                    mDealers = mShoppingOptions.getDealers();

                    // Builds the cart only for a non-empty dealer list; mSellerLogo gets one slot
                    // per dealer, and the posted UI code fills the slots.
                    if (mDealers.size() != 0) {


                        mSellerLogo = new ImageView[mDealers.size()];
                        int aSellerCount =0;
                        String tempSelerId = null;

                        sLog.d("dealers are : " + mDealers.size());
                        // Linear search for the preferred dealer by id, ignoring case. The flag is
                        // reset on each pass and set only on the matching pass before the break,
                        // so it ends false when nothing matches.
                        for (CIDealer tempCiDealer : mDealers) {
                            sLog.d("Https -> SellerLogo : " + tempCiDealer.getDealerLogoURL());
                            isSavedSellerdIdFound = false;
                            sLog.d("Saved Seller ID : " + mPreferredResellerId);

                            if (mPreferredResellerId.equalsIgnoreCase(tempCiDealer.getDealerID())) {
                                tempSelerId= mPreferredResellerId;
                                mSavedSellerIndex =aSellerCount;
                                isSavedSellerdIdFound=true;
                                mSellerIndex=aSellerCount;
                                break;
                            }
                            aSellerCount++;
                        }

                        // get first dealer, when there is no saved prefer seller, or
                        // last used seller is not available...
                        if (!mDealers.isEmpty() && tempSelerId == null) {
                            tempSelerId = mDealers.get(0).getDealerID();
                            mSavedSellerIndex = 0;
                        }


                        sLog.d("First Seller ID " + tempSelerId);

                        // A new adapter is built on each successful response. The previous
                        // adapter's getOrdered() result is passed in, or null on the first load.
                        mShoppingAdapter = new ShoppingListViewCreator(ShoppingCartActivity.this,aShoppingManager, tempSelerId,mPicker, mShoppingService,mShoppingAdapter!=null?mShoppingAdapter.getOrdered():null);
                        mShoppingService.setShoppingAdapter(mShoppingAdapter);


                        // Resizes the per-row choices to the new row count and pushes each into
                        // mShoppingOptions. Example: old [2,1] with three new rows becomes
                        // [2,1,0].
                        if(mSelectedCartridges==null || mSelectedCartridges.length==0){

                            mSelectedCartridges = new int[mShoppingAdapter.getSelectedQuantities().length];

                            for(int i=0,size=mSelectedCartridges.length;i<size;++i){
                                mSelectedCartridges[i]=0;
                            }
                        }else{

                            int[] temp = new int[mShoppingAdapter.getSelectedQuantities().length];

                            for(int i=0,size=temp.length;i<size;++i){

                                temp[i]=i<mSelectedCartridges.length?mSelectedCartridges[i]:0;
                                mShoppingOptions.setSelectedOptionFor(i,temp[i]);
                            }
                            mSelectedCartridges=temp;
                        }

                        sLog.i("--> mSelectedCartridges" + Arrays.toString(mSelectedCartridges));

                        getServices().getUsageTracker().logShoppingCartDefault(aShoppingManager,isExpressLiteExperience);

                        // UI building is posted to the main thread. The layout is refreshed once
                        // before the logos exist and once after, so the Buy label reflects the
                        // final seller index.
                        boolean outcome = mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                refreshLayout();
                                sLog.d("isSavedSellerdIdFound : " + isSavedSellerdIdFound);
                                // A preferred reseller was set but is not among the dealers.
                                // ExpressLite users cannot switch, so the screen closes; others
                                // get PreferredPopupFragment.
                                if (!isSavedSellerdIdFound && !mPreferredResellerId.equalsIgnoreCase("")) {

                                    if(isExpressLiteExperience) {
                                        Toast.makeText(mContext,R.string.reseller_doesnt, Toast.LENGTH_SHORT).show();
                                        sLog.d("Your reseller is out of stock");
                                        finish();
                                        return;
                                    }
                                    else{
                                        sLog.i("Loading V: " + mPopulateShoppingCartLoading.isVisible()
                                        +", A: " + mPopulateShoppingCartLoading.isAdded());
                                        if(mPopulateShoppingCartLoading.isAdded())
                                            mPopulateShoppingCartLoading.dismiss();

                                        // Forces the dismissal to be applied before the next
                                        // dialog is shown on the same fragment manager.
                                        getSupportFragmentManager().executePendingTransactions();

                                        CIDealer tempCiDealer = mDealers.get(mSellerIndex);
                                        PreferredPopupFragment mPreferredPopupFragment = new PreferredPopupFragment();
                                        showDialogFragment(mPreferredPopupFragment);
                                    }
                                }

                                sLog.d("lets create view in ui thread.. ");
                                // One logo per dealer, loaded by Picasso with a placeholder. Ids
                                // come from createResellerLogoImageView so onClick can map a tap
                                // back to its dealer index.
                                for (int local = 0; local < mDealers.size(); local++) {
                                    sLog.d("creating image view ");
                                    mSellerLogo[local] = createResellerLogoImageView(local);
                                    Picasso.with(ShoppingCartActivity.this).load(mDealers.get(local).getDealerLogoURL()).
                                            placeholder(R.drawable.placeholder_resellerthumb)
                                            .into(mSellerLogo[local]);
                                    mSellerLogoLayout.addView(mSellerLogo[local]);

                                    if (mPreferredResellerId.equals("") && local == 0) {
                                        mSellerLogo[local].setSelected(true);
                                    }
                                    sLog.d("dealer logo view are  " + mSellerLogoLayout.getChildCount());
                                }

                                // With a matched preference, a single preferred logo replaces the
                                // scrollable strip. Tapping it opens ResellerPopup, except for
                                // ExpressLite users, who get no click handler.
                                if (isSavedSellerdIdFound && !mPreferredResellerId.equalsIgnoreCase("")) {
                                    mPreferLogoLayout.setVisibility(View.VISIBLE);
                                    mHorizontalScrollLogoLayout.setVisibility(View.GONE);
                                   findViewById(R.id.select_seller_text).setVisibility(View.GONE);

                                    Picasso.with(ShoppingCartActivity.this).
                                            load(mDealers.get(mSavedSellerIndex).getDealerLogoURL()).
                                            placeholder(R.drawable.ic_android_launcher)
                                            .into(mPreferred_image);
                                    if(!isExpressLiteExperience){
                                        mPreferLogoLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                showSelectPreferredResellerPopup();
                                            }
                                        });
                                    }

                                } else {
                                    mPreferLogoLayout.setVisibility(View.GONE);
                                    mHorizontalScrollLogoLayout.setVisibility(View.VISIBLE);
                                    // Highlights the current seller in the strip; mSellerIndex is
                                    // the matched index or its earlier value.
                                    mSellerLogo[mSellerIndex].setSelected(true);
                                }

                                refreshLayout();
                            }
                        });
                        sLog.d("handler UI thread.. " + outcome);
                    }
                }
            }else{
             sLog.d("if activity is not alive than no need to create UI");
            }
        }
    };


    // To show selected seller popup

    private void showSelectPreferredResellerPopup(){

        // ResellerPopup calls changeReseller when dismissed, which re-reads the preferred id from
        // the local preference manager.
        showDialogFragment(new ResellerPopup());

    }

    /** Like the settings' popup, it refreshes the cart only while it is still in it. */
    public static class ResellerPopup extends SelectPreferredReSellerPopupFragment {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The isAdded check also guards the cast of getActivity() before changeReseller is
            // called.
            super.onDismiss(dialog);
            if (isAdded()) {
                ((ShoppingCartActivity) getActivity()).changeReseller();
            }
        }
    }

    /**
     * Binds every view the offer callbacks touch before fetchOffers is issued at the end, so a
     * fast response finds its fields set. The loading popup is requested through the pause-aware
     * queue.
     */
    private void init(){
        mEmptyView =findViewById(R.id.clear_layout);
        mEmptyView.setVisibility(View.GONE);
        mScrollView=(ScrollView) findViewById(R.id.shopping_cart_scrollview);
        mPicker =new QuantityPicker(this);
        mContext=this;

        mUser = getServices().getUserService().get();
        mPreferredResellerId = getServices().getLocalPreferenceManager().getPreferredResellerId();
        // ExpressLite applies only with a non-null enrolled user; such users get the enrollment's
        // reseller, and the change and select labels are hidden.
        isExpressLiteExperience = mUser!=null&&mUser.isEnrolledWithExpressLite();

        if (isExpressLiteExperience) {
            mPreferredResellerId = mUser.getExpressLiteEnrollment().getResellerId();
            findViewById(R.id.change_label).setVisibility(View.GONE);
            findViewById(R.id.select_seller_text).setVisibility(View.GONE);
        }
        sLog.d("onCreate : Preferences Seller Id " + mPreferredResellerId);
        mHorizontalScrollLogoLayout=(HorizontalScrollView) findViewById(R.id.seller_logo_scroll);
        mNoResellersFoundLayout=findViewById(R.id.no_resellers_found);
        mPreferLogoLayout = findViewById(R.id.seller_prefer_logo_layout);
        mPreferred_image =(ImageView)findViewById(R.id.preffereed_image);
        mPreferred_image.setBackgroundDrawable(null);
        mSummaryLayout=(RelativeLayout)findViewById(R.id.summary_layout);

        mPopulateShoppingCartLoading.setTitle(getString(R.string.loading_shoping_cart));
        mPopulateShoppingCartLoading.setCancel(new com.dalmelia.util.Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment aPopupFragment, Exception e) {
                finish();
            }
        });

        sLog.d("show loading  dialog +++ " +mPopulateShoppingCartLoading);

        processDialoginPauseState(mPopulateShoppingCartLoading,SHOW);

        isPurchase = false;

        isForSelNo = getIntent().getBooleanExtra(EXTRA_IS_FOR_SELNO_SHOPPING, false);
        isForShopNw = getIntent().getBooleanExtra(EXTRA_IS_FOR_SHOP_NOW, false);
        // Either the Sell-No flag or the Shop-Now flag selects the alternate service variant; the
        // same choice also hides "add another printer" below.
        mShoppingService = getServices().getShoppingService(isForSelNo || isForShopNw);
        mSellerLogoLayout = (LinearLayout)findViewById(R.id.seller_logo_layout);
        mPriceSymbol = (TextView) findViewById(R.id.price_symbol);
        mEstimatedTitle = (TextView) findViewById(R.id.estimated_title);
        mBuy = (Button) findViewById(R.id.buy_button);
        mBuy.setOnClickListener(this);
        if(isForShopNw || isForSelNo)
            findViewById(R.id.add_another_printer).setVisibility(View.GONE);
        else
            findViewById(R.id.add_another_printer).setOnClickListener(this);
        mPriceInfoLabel = (TextView) findViewById(R.id.price_info_text);
        mFinalPrice = (TextView) findViewById(R.id.price);
        findViewById(R.id.price_info).setVisibility(View.GONE);
        mListView = (ViewGroup) findViewById(R.id.cartridge_list);
        mShoppingService.fetchOffers(callbackShoppingManager);

        TextView selectASellerStore = (TextView) findViewById(R.id.select_seller_text);
        // A non-breaking space is appended after the label text.
        selectASellerStore.setText(getString(R.string.select_a_store)+"\u00a0");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init resolves every view with findViewById.
        setContentView(R.layout.shopping_cart_layout);
        init();
        // dump user state
        dumpUserState();
    }
    /**
     * Logs the current user's profile and ExpressLite enrollment; guests and a null user produce a
     * single line.
     */
    private void dumpUserState() {
        User user = getServices().getUserService().get();
        L.I(this, "-----> User State");
        if (user == null || user.isGuest()) {
            L.I(this, "Guest or null user");
        } else {
            L.I(this, "user.profileId => "+user.getProfileId());
            L.I(this, "user.username => "+user.getUsername());
            L.I(this, "user.isEnrolledWithExpressLite => "+user.isEnrolledWithExpressLite());
            if (user.isEnrolledWithExpressLite()) {
                L.I(this, "resellerId =>"+user.getExpressLiteEnrollment().getResellerId());
                L.I(this, "resellerName =>"+user.getExpressLiteEnrollment().getResellerName());
            }
        }
        L.I(this, "<----- User State");
    }

    /**
     * Reads the dealer saved by storeSelectedReseller and shows the tagged finish popup. When the
     * saved id is missing or blank, nothing is shown.
     */
    private void showShoppingFinishAlert() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String sellerID= prefs.getString(PREF_RESELLER_ID_KEY, null);
        String sellerName= prefs.getString(PREF_RESELLER_NAME_KEY,"");

        if(sellerID==null|| sellerID.trim().isEmpty()){
        }
        else {
            FinishPopupFragment newFinishShoppingFragment = FinishPopupFragment.newInstance(sellerName, sellerID, isExpressLiteExperience);
            showDialogFragment(newFinishShoppingFragment, SHOW_SHOPPING_FINISH_ALERT_TAG);
        }

    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Replays popup requests queued while paused, now that the activity is resumed.
        executePopUps();
    }

    /**
     * Bus handler for cart changes. It rebuilds the options from the service's cart info, resizes
     * the choice array and pushes the options to the adapter before redrawing; the invoke
     * arguments are not used.
     */
    private Invokable mCartChangedInvokable = new Invokable() {

        @Override
        public void invoke(int args0, Object args1) {
            L.D(ShoppingCartActivity.this, "cart changed");
            if (mShoppingOptions != null) {
                mShoppingOptions.processShoppingInfoNew(mShoppingService, mShoppingService.getCartInfo());
                adaptSelectedCartridgesArray();
            }
            if (mShoppingAdapter != null) {
                mShoppingAdapter.updateShoppingOption(mShoppingOptions);
            }
            refreshLayout();

            L.I("Selected Cartridges: " + Arrays.toString(mSelectedCartridges));
            L.I("mShoppingOptions: " + (mShoppingOptions != null ? String.valueOf(mShoppingOptions.getCount()) : "null"));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribes on each resume and unsubscribes in onStop, so cart events are received only
        // while the screen is started.
        Bus.i().subscribe(mCartChangedInvokable, 8);
        isClicked=false;
        sLog.d("OnResume isPurchase +++ "+isPurchase);
        // isPurchase is set by onActivityResult for the browser return, which runs before
        // onResume. The flag is cleared at once so the finish alert appears once per purchase.
        if(isPurchase) {
            sLog.d("inside OnResume isPurchase +++ "+isPurchase);
            isPurchase =false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showShoppingFinishAlert();
                }
            });
        }
        else{
            // On a plain resume a still-visible cart loading popup is dismissed.
            if(mPopulateShoppingCartLoading.isVisible()) {
                processDialoginPauseState(mPopulateShoppingCartLoading, DISMISS);
            }
        }


    }

    //To call Shopping cart Manager for selected cartridges.

    private void buyCartridge() {
          sLog.d("Buy Cartridge");
        final IShoppingService aShoppingCart = getServices().getShoppingService();
        aShoppingCart.resetOrder();
        try{
            String resellerId = mShoppingAdapter.resellerId();

            List<String> snos = new ArrayList<String>();

            LinkedHashMap<String,Pair<Integer,Float> > tracked_cart=new LinkedHashMap<String,Pair<Integer,Float> >();

            for (int i = 0; i < mShoppingOptions.getCount(); i++) {
            HPShoppingInfo hpsi = mShoppingOptions.getSelectedShoppingOptionFor(i);
                if(hpsi == null) continue;

            HPShoppingOffer offer = mShoppingOptions.getSelectedOfferFor(i);
                if(offer == null) continue;

                L.I("ShoppingOption " + i + ", " + hpsi + ", " + offer);
                aShoppingCart.addOrder(hpsi,offer, mShoppingAdapter.getSelectedQuantity(i));

                String sno="";

                // Shop-Now uses the single saved Shop-Now printer; other carts look up the printer
                // by each row's printer id.
                if(!isForSelNo) {
                    CuratedPrinter cp;

                    if(isForShopNw) {
                        cp = getServices().getCuratedPrinterList().getPrinterForShopNow();
                    }
                    else{
                         String printerID = mShoppingAdapter.getPrinterID(i);
                         cp = getServices().getCuratedPrinterList().getUsingPartNumber(printerID);
                    }

                    if( cp.isNetworkBacked() ) {
                        sno = cp.getNetworkPrinter().getSerialNumber();
                    }
                }
                snos.add(sno);

                tracked_cart.put(hpsi.getPartNumber(), new Pair<Integer, Float>(mShoppingAdapter.getSelectedQuantity(i), new Float(offer.getPrice())));
            }
            getServices().getUsageTracker().logTransfer(resellerId,snos,tracked_cart);
            }
        catch(Throwable t){
            sLog.d("Unable to build order ", t);
            processDialoginPauseState(mCreateShoppingCartLoading, DISMISS);
            isClicked = false;
            L.TOAST(mContext,getString(R.string.network_error));
            return;
        }

        aShoppingCart.resolveShoppingURI(callbackISuppliesOrder);
    }
    /**
     * True when any row's selected offer exists and is available; false when no options are
     * loaded.
     */
    private boolean isThereAtLeastOneOfferAvailable(){
        boolean available = false;

        if(mShoppingOptions != null) {
            for(int i=0; i<mShoppingOptions.getCount(); i++) {
                HPShoppingOffer offer = mShoppingOptions.getSelectedOfferFor(i);

                if(offer!=null && offer.isAvailable()) {
                    available = true;
                    break;
                }
            }
        }

        return available;
    }

    /**
     * Shows the empty view for zero rows. The final Buy enablement comes from offer availability,
     * which overrides the earlier setEnabled in both branches.
     */
    private void refreshEmpty(){
        L.I(this,"refreshEmpty()   "+mShoppingOptions+", "+mShoppingAdapter.size());

        if(mShoppingAdapter.size()==0){
            mBuy.setEnabled(false);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        else{
            mBuy.setEnabled(true);
            mEmptyView.setVisibility(View.GONE);
        }

        mBuy.setEnabled(isThereAtLeastOneOfferAvailable());
        L.I(this, "" + isThereAtLeastOneOfferAvailable());
    }

    /**
     * Does nothing until the adapter exists. Otherwise it clears the option views in each printer
     * holder and re-adds one view per row under that row's printer, creating and caching a holder
     * on first sight. Then it recomputes the total and the dealer labels.
     */
    public void refreshLayout() {

        if(mShoppingAdapter!=null) {
            sLog.d("refreshLayout Called  shopping adapter size " + mShoppingAdapter.size());
            isClicked = false;
            // Re-runs onPrepareOptionsMenu so Share and Clear follow the current row count.
            invalidateOptionsMenu();


            refreshEmpty();

            for (ShoppingCartPrinterSupplyHolder  shoppingCartPrinterSupplyHolder : mPrinterCartViewHolder.values()) {
                shoppingCartPrinterSupplyHolder.resetCartridgeViews();
            }

             for(int i = 0,size=mShoppingAdapter.size();i<size;i++){
                String printerID = mShoppingAdapter.getPrinterID(i);
                 L.E(this, "OrderCart PrinterID : " + printerID);

                 CuratedPrinter cp;
                 if(isForShopNw)
                     cp = getServices().getCuratedPrinterList().getPrinterForShopNow();
                 else
                    cp = getServices().getCuratedPrinterList().getUsingPartNumber(printerID);

                ShoppingCartPrinterSupplyHolder shoppingCartPrinterSupplyHolder= mPrinterCartViewHolder.get(printerID);

                 if(shoppingCartPrinterSupplyHolder==null){
                     // Sell-No carts build their holder from the intent extras, using the
                     // ink-cartridge placeholder when no image extra is given.
                     if(isForSelNo){
                         List<CatalogSupply> supply = getIntent().getParcelableArrayListExtra(EXTRA_SELLNO_SUPPLY);
                         shoppingCartPrinterSupplyHolder =new ShoppingCartPrinterSupplyHolder(this,getIntent().getStringExtra(EXTRA_SELLNO),supply,getIntent().getIntExtra(EXTRA_SELLNO_IMAGE,R.drawable.placeholder_inkcartridge));
                     }
                     else {
                         shoppingCartPrinterSupplyHolder =new ShoppingCartPrinterSupplyHolder(this);
                     }
                     shoppingCartPrinterSupplyHolder.addPrinterView(printerID,mShoppingService);
                     mPrinterCartViewHolder.put(printerID,shoppingCartPrinterSupplyHolder);
                     mListView.addView(shoppingCartPrinterSupplyHolder);
                 }

                 View v = mShoppingAdapter.createView(i, mListView);
                 shoppingCartPrinterSupplyHolder.addOptionView(v);
             }

            double totalPrice = 0.0;

            // Sums quantity times price over available selected offers only. Example: 2 × 19.99
            // plus 1 × 5.00 gives 44.98, formatted by UIUtils.formatPrice.
            for(int i=0;i<mShoppingAdapter.size();i++){
                if(mShoppingOptions != null) {
                    HPShoppingOffer bestOffer = mShoppingOptions.getSelectedOfferFor(i);

                    if( bestOffer != null && bestOffer.isAvailable()) {
                        totalPrice += mShoppingAdapter.getSelectedQuantity(i)*bestOffer.getPrice();
                        String desc = bestOffer.getDescription();
                    }
                }
            }
            String currencySymbol= "";
            if(mShoppingOptions != null)
                currencySymbol = mShoppingOptions.getCurrencySymbol();

            mPriceSymbol.setText(currencySymbol);
            mFinalPrice.setText(UIUtils.formatPrice(totalPrice));
            mBuy.setVisibility(View.VISIBLE);

            if(mDealers.isEmpty()){
                mBuy.setVisibility(View.GONE);
                mPriceInfoLabel.setVisibility(View.GONE);
                mNoResellersFoundLayout.setVisibility(View.VISIBLE);
            }else {
                CIDealer tempCiDealer = mDealers.get(mSellerIndex);
                sLog.d("Dealer Name: " + tempCiDealer.getDealerName());
                mBuy.setText(getString(R.string.buy_button, tempCiDealer.getDealerName()));
                mPriceInfoLabel.setText(getString(R.string.price_info, tempCiDealer.getDealerName())+"\u00a0");
                sLog.d("Dealer Name: " + tempCiDealer.getDealerName());
            }
        }
    }

    /**
     * Ids are the base plus the dealer index. Example: with base B the third dealer's logo gets
     * B+2, and onClick maps it back to index 2. ExpressLite logos get no click listener, so those
     * users cannot switch seller from the strip.
     */
    private  ImageView createResellerLogoImageView(int aId) {
        RESELLER_LOGO_INC = RESELLER_LOGO_ID + aId;
        final ImageView v = (ImageView) LayoutInflater.from(this).inflate(R.layout.shopping_reseller_logo, mSellerLogoLayout, false);
        v.setClickable(true);
        v.setId(RESELLER_LOGO_INC);
        if(!isExpressLiteExperience) {
            v.setOnClickListener(this);
        }


        return v;
    }

    /**
     * Moves the highlight to the given index and points the adapter at that dealer; the Buy label
     * changes on the next refreshLayout.
     */
    private void setSellerLogo(int aViewID) {

         for (int local = 0; local < mSellerLogo.length; local++) {
            mSellerLogo[local].setSelected(false);
         }

         mSellerLogo[aViewID].setSelected(true);
         mSellerIndex = aViewID;
        CIDealer tempCiDealer = mDealers.get(mSellerIndex);
        sLog.d("set SellerLogo Called  "+tempCiDealer.getDealerName());
        mShoppingAdapter.setSellerID(tempCiDealer.getDealerID());

    }


    /**
     * commit writes the preferences synchronously, before the browser is launched.
     */
    private void storeSelectedReseller(String aId, String aName) {
        getPreferences(MODE_PRIVATE).edit().
                putString(PREF_RESELLER_ID_KEY, aId).
                putString(PREF_RESELLER_NAME_KEY,aName).commit();
    }

    @Override
    public void onClick(View view) {
        sLog.d("On Clicked Called ");
        // For Shop-Now the cart is cleared before returning to the previous screen.
        if (view.getId()==R.id.add_another_printer) {
            if(isForShopNw)
                mShoppingService.clearCart();
            super.onBackPressed();
        }
        else if (view.getId()==R.id.buy_button) {
            // Without a connection only a network-error popup is shown, and isClicked stays false
            // so the user can retry.
            if (!isClicked) {
                if (!ViewUtils.isConnectionAvailable(getApplicationContext()))
                    showDialogFragment(ViewUtils.getNetworkErrorPopUp(getApplicationContext()));
                else {
                    isClicked = true;
                    isPurchaseCancel = false;
                    CIDealer tempCiDealer = mDealers.get(mSellerIndex);
                    String dealerName = tempCiDealer == null ? "" : tempCiDealer.getDealerName();
                    mCreateShoppingCartLoading.setTitle(getString(R.string.shopping_cart_text, dealerName));
                    mCreateShoppingCartLoading.setCancel(new com.dalmelia.util.Callback<PopupFragment>() {
                        @Override
                        public void done(PopupFragment popupFragment, Exception e) {
                            isPurchaseCancel = true;
                            isClicked = false;
                        }
                    });
                    // The loading popup is requested before the order is built, so a build failure
                    // in buyCartridge can dismiss it.
                    processDialoginPauseState(mCreateShoppingCartLoading, SHOW);
                    buyCartridge();
                }
            }
        }else{
            sLog.d("On Clicked Called dealer ");
            // Any other clicked view is taken to be a dealer logo; subtracting the base id gives
            // its dealer index.
            setSellerLogo(view.getId()-RESELLER_LOGO_ID);
        }

    }

    /**
     * Runs after the preferred-reseller popup closes. A dealer matching the new preferred id
     * becomes the selected one and its logo is shown. Otherwise, if the id is non-empty,
     * PreferredPopupFragment is shown after 300 ms, and the screen goes back to the logo strip
     * with the first dealer selected. The adapter seller is updated and the layout refreshed in
     * both cases.
     */
    private void changeReseller() {

        int mChangeSellerIndex=0;
        boolean isFound = false;
        final String changedDealer = getServices().getLocalPreferenceManager().getPreferredResellerId();

        for (CIDealer dealer : mDealers) {
            if(changedDealer.equals(dealer.getDealerID())) {
                isFound = true;
                break;
            }
            mChangeSellerIndex++;
        }

        if(isFound) {
            mSellerIndex = mChangeSellerIndex;
            Picasso.with(this).
                    load(mDealers.get(mSellerIndex).getDealerLogoURL()).
                    placeholder(R.drawable.ic_android_launcher)
                    .into(mPreferred_image);
        }
        else {
            if(!changedDealer.equals("")) {
                final PreferredPopupFragment aSCPreferredPopupFragment =new PreferredPopupFragment();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDialogFragment(aSCPreferredPopupFragment);
                    }
                }, 300);
            }
            mSellerIndex = 0;
            mPreferLogoLayout.setVisibility(View.GONE);
            mHorizontalScrollLogoLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.select_seller_text).setVisibility(View.VISIBLE);
            mSellerLogo[mSellerIndex].setSelected(true);
        }

        mShoppingAdapter.setSellerID(mDealers.get(mSellerIndex).getDealerID());
        refreshLayout();

    }

    /**
     * Drops the options, hides the summary and list areas, and empties both the service's cart and
     * the adapter. Share and Clear turn disabled on the next menu preparation.
     */
    private void clearCart(){
        mShoppingOptions=null;
        System.gc();
        mBuy.setEnabled(false);
        mEstimatedTitle.setVisibility(View.GONE);
        mPriceSymbol.setVisibility(View.GONE);
        mFinalPrice.setVisibility(View.GONE);
        mSummaryLayout.setVisibility(View.GONE);
        mPriceInfoLabel.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        findViewById(R.id.cartridge_list_info).setVisibility(View.GONE);
        findViewById(R.id.add_another_printer).setVisibility(View.GONE);
        findViewById(R.id.shopping_cart_gray_line).setVisibility(View.GONE);
        mShoppingService.clearCart();
        mShoppingAdapter.clear();
         L.I(this, "clearCart()" + mShoppingOptions);
    }

    /**
     * One holder per printer id. It persists across refreshLayout calls, so rows are regrouped
     * without adding duplicate printer sections to mListView.
     */
    private HashMap<String,ShoppingCartPrinterSupplyHolder> mPrinterCartViewHolder =new HashMap<String,ShoppingCartPrinterSupplyHolder>();

    @Override public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.shopping_cart, menu);
        return true;
    }

    /**
     * Share and Clear are enabled only when the adapter has rows; the order item is always hidden.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu){
        boolean hasItems = mShoppingAdapter !=null && mShoppingAdapter.size()>0;
        sLog.d("onPrepare "+hasItems+mShoppingAdapter);
        menu.findItem(R.id.menuShareCart).setEnabled(hasItems);
	    menu.findItem(R.id.menuClearCart).setEnabled(hasItems);
        menu.findItem(R.id.menuOrderCart).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case R.id.menuClearCart:
                clearCart();
                break;

            case R.id.menuShareCart:
                // Shares the cart through ShareCartMailer, built from the current options and
                // adapter.
                new ShareCartMailer(this,mShoppingOptions, mShoppingAdapter).shareCartridge();
                break;

            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Bus.i().unsubscribe(mCartChangedInvokable);
    }

    /**
     * Only for regular carts: each distinct printer id among the options is looked up once. The
     * rules engine gets a post-purchase call for network-backed printers. Example: rows for
     * printers A, A and B give at most two calls.
     */
    void purchaseCompleted() {
        // post purchase
        if(!isForSelNo && !isForShopNw) {
            List<String> notified = new ArrayList<String>();
            for (int i = 0; i < mShoppingOptions.getCount(); i++) {
                String printerId = mShoppingOptions.getKeyFor(i).printerId;
                if (!notified.contains(printerId)) {
                    notified.add(printerId);
                    CuratedPrinter cp = getServices().getCuratedPrinterList().getUsingPartNumber(printerId);
                    if (cp != null && cp.isNetworkBacked()) {
                        getServices().getRulesEngine().postPurchase(cp, getServices().getUserService().get());
                    }
                }
            }
        }
    }
    /**
     * Same resize as in the offers callback: the array matches the adapter's row count, keeps
     * values by position and pads with 0. Unlike the callback, it does not push the values into
     * mShoppingOptions.
     */
    private void adaptSelectedCartridgesArray(){
        if(mSelectedCartridges==null || mSelectedCartridges.length==0){

            mSelectedCartridges = new int[mShoppingAdapter.getSelectedQuantities().length];

            for(int i=0,size=mSelectedCartridges.length;i<size;++i){
                mSelectedCartridges[i]=0;
            }
        }else{

            int[] temp = new int[mShoppingAdapter.getSelectedQuantities().length];

            for(int i=0,size=temp.length;i<size;++i){

                temp[i]=i<mSelectedCartridges.length?mSelectedCartridges[i]:0;
            }
            mSelectedCartridges=temp;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any return from the purchase browser marks a purchase, whatever the result code;
        // onResume consumes the flag.
        if (requestCode == RESULT_FOR_PURCHASE) {
            sLog.d("onActivityResult "+isPurchase);
            isPurchase =true;
        }
        else if (requestCode == RESULT_FOR_CARTRIDGE) {

            int loop;
            // Applies the option index returned by the picker, defaulting to 0, to the adapter's
            // current row. The array is resized first so that index exists, and the adapter and
            // layout are then refreshed from the updated options.
            if (resultCode == RESULT_OK) {
                loop = data.getIntExtra("cartridgeResult", 0);
                sLog.d("Cartridge Number Select : " + loop);
                int idx = mShoppingAdapter.mCurrentIndex;
                HPShoppingInfo hpsi = mShoppingOptions.getSelectedShoppingOptionFor(idx);
                HPShoppingOffer offer = mShoppingOptions.getSelectedOfferFor(idx);
                int selectedQuantity = mShoppingAdapter.getSelectedQuantity(idx);
                adaptSelectedCartridgesArray();

                mSelectedCartridges[idx] = loop;
                mShoppingOptions.setSelectedOptionFor(idx, loop);

                hpsi = mShoppingOptions.getSelectedShoppingOptionFor(idx);
                offer = mShoppingOptions.getSelectedOfferFor(idx);

                mShoppingAdapter.updateShoppingOption(mShoppingOptions);

                String currencySymbol= "";
                if(mShoppingOptions != null)
                    currencySymbol = mShoppingOptions.getCurrencySymbol();

                    refreshLayout();
            }


        }else {
        // Request codes other than the two above go to the base class.
        super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the saved Shop-Now printer so a later cart does not pick it up.
        getServices().getCuratedPrinterList().savePrinterForShopNow(null);
    }

    /**
     * Pairs a popup with its requested state, DISMISS or SHOW, while the request waits in
     * mPopupStack.
     */
    private class LoadingPopup {

        private PopupFragment mCurrentShowing;
        private int state;

        public LoadingPopup( PopupFragment currentPopup,int aDismiss) {
            mCurrentShowing  = currentPopup;
            state=aDismiss;
        }


        public PopupFragment getCurrentShowing() {
            return mCurrentShowing;
        }

        public int getState() {
            return state;
        }

    }
}
