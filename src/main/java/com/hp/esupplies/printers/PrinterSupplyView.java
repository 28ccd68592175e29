/*
 * A frame that shows a printer's supply bars and lets the user toggle cartridge colors in or out
 * of a shopping cart. update(CuratedPrinter) builds bars from the printer's last supplies state,
 * and update(List) stores the compatible catalog supplies; both end in updateIfPossible. That
 * method picks the mode: measured levels when they can be read, otherwise one selectable bar per
 * compatible color. It then sizes the section and calls syncInfoSection, which shows the tap
 * prompt, the can't-read text or the continue button from the cart count and Wi-Fi state. Bus
 * messages 8, 13 and 21 trigger the same refresh while the view is attached.
 */
package com.hp.esupplies.printers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.dalmelia.util.WifiDetector;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.shopping.CompatibleSupplies;
import com.hp.esupplies.shopping.IShoppingService;
import com.hp.esupplies.shopping.ShoppingCartActivity;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyLevelInfo;
import com.hp.esupplies.util.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The child views and the bar pool are only set up in onFinishInflate, so every update path
 * assumes inflation has already finished.
 */
public class PrinterSupplyView extends FrameLayout {

    /**
     * Five minutes in milliseconds: when in error or off Wi-Fi, a supplies state older than this
     * is reported with its age.
     */
    private static final long THRESHOLD_BEFORE_UNABLE = TimeUnit.MINUTES.toMillis(5);
    private static L                   sLog               = new L(PrinterSupplyView.class, 3);
    /**
     * Keys are the supply name in online mode and the color's toString in offline mode; it is
     * cleared whenever the pool is reset, so it only holds bars that are currently handed out.
     */
    private final Map<String, SupplyStateBar> mStateBarForSupplyLevel    = new HashMap<String, SupplyStateBar>();
    private CuratedPrinter             mPrinter           = null;
    /**
     * Last levels list taken from updateSupplyLevel; updateIfPossible reads it in the online
     * branch.
     */
    private List<SupplyLevelInfo>      mLevels            = null;
    private List<CatalogSupply>        mCompatibleSupplies= null;
    private SupplyBarsPool             mPool              = new SupplyBarsPool();
    private View                       mTapPrompt;
    private TextView                   mCantReadLevels;
    private Button                     mButtonContinueToShopping;
    private ViewGroup                  mBarContainer;
    private ViewGroup                  mInkLevelNamesContainer;
    /**
     * Key passed to every cart call; set by setSelNo, or to the printer's part number by
     * update(CuratedPrinter).
     */
    private String                     mIDForShopping;
    private View                       mInkLevelDisclaimerText;
    private boolean                    mError;
    private boolean isSelNoShopping = false;   // control whether the this objection belongs to normal shopping or selno/html printers shopping
    private IShoppingService mShopping;
    /**
     * Message 8 re-syncs the info section and redraws from stored data; 13 and 21 rebuild
     * everything from the current printer's last supplies state.
     */
    private Invokable mWifiScanRestarter = new Invokable() {
        @Override
        public void invoke(int message, Object id) {
            switch (message) {
                case 8:
                    syncInfoSection();
                    updateIfPossible();
                    break;
                case 13:
                case 21:
                    // Messages can arrive before any printer is set; they are ignored then.
                    if (mPrinter != null) {
                        update(mPrinter);
                    }
                    break;
            }
        }
    };

    /**
     * Read from styled attribute index 1; in cart mode prompts, button and spacers are hidden and
     * only bars and names remain.
     */
    private boolean isInShoppingCart = false;

    public PrinterSupplyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public PrinterSupplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PrinterSupplyView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Reads the two flags from styled attribute indexes 0 and 1, with false as the default for
     * each. The shopping service is chosen from the selno flag here; setSelNo changes only the
     * flag later, and the service stays until setShoppingService replaces it.
     */
    private final void init(AttributeSet attrs) {
        Context ctx = getContext();
        if(attrs != null) {
            final TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.PrinterSupplyView, 0, 0);
            try {
                isSelNoShopping = a.getBoolean(0, false);
                isInShoppingCart = a.getBoolean(1, false);
            } finally {
                // Recycling in finally returns the TypedArray even when a read throws.
                a.recycle();
            }
        }
        mShopping = AppServices.i().getShoppingService(isSelNoShopping);
        // bus messages that trigger a refresh of this view
        Bus.i().subscribe(mWifiScanRestarter, 13, 21, 8);

    }

    /**
     * The layout choice in onFinishInflate sees this flag only if it is set before that runs;
     * afterwards it still switches the offline decision and syncInfoSection to selno behaviour.
     */
    public void setSelNo(String selNo) {
        this.mIDForShopping = selNo;
        this.isSelNoShopping = true;
    }

    /**
     * Inflates the layout for the current mode into this frame and caches its children, then
     * creates the bar pool inside the chosen container.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        final Context ctx = getContext();
        int layoutId;
        if (isSelNoShopping) {
            layoutId = R.layout.printer_supply_view_selno;
        } else {
            layoutId = R.layout.printer_supply_view;
        }
        LayoutInflater.from(ctx).inflate(layoutId, this, true);
        mTapPrompt = findViewById(R.id.tap_prompt);
        mCantReadLevels = (TextView) findViewById(R.id.cant_read_levels);
        // Starts fully transparent; syncInfoSection fades it in or out later.
        mCantReadLevels.setAlpha(0);
        mButtonContinueToShopping = (Button) findViewById(R.id.bn_continueToShopping);
        // Guest users see a sign-in label instead; updateIfPossible repeats this because the guest
        // status can change after inflation.
        mButtonContinueToShopping.setText(getResources().getString(AppServices.i().getUserService().get().isRSSIGuest() ? R.string.sign_in_to_checkout : R.string.continue_to_shopping));
        mButtonContinueToShopping.setOnClickListener(new OnClickListener() {
            public void onClick(final View view) {
                final boolean result = AppServices.i().getLocalPreferenceManager()
                        .getCartRidgeShownPreference();
                // While the stored preference is false, only bus message 277 is published and no
                // activity is started.
                if(!result) {
                    Bus.i().publish(277, null);
                } else {
                    Intent intent = new Intent(view.getContext(),
                            ShoppingCartActivity.class);
                    intent.putExtra("EXTRA_IS_FOR_SELNO_SHOPPING", isSelNoShopping);
                    if (isSelNoShopping) {
                        intent.putExtra("EXTRA_SELLNO", mIDForShopping);
                        // Wrapped in an ArrayList so the whole compatible list can go into a
                        // single extra; this path reads mCompatibleSupplies, so a supplies list
                        // must have been given first.
                        ArrayList<CatalogSupply> arrayList = new ArrayList<>();
                        arrayList.addAll(mCompatibleSupplies);
                        intent.putExtra("EXTRA_SELLNO_SUPPLY", arrayList);
                        intent.putExtra("EXTRA_SELLNO_IMAGE", R.drawable.placeholder_inkcartridge);
                    }
                    ctx.startActivity(intent);
                }
            }
        });
        // Cart mode uses its own pair of bar and name containers from the same layout.
        mBarContainer = (ViewGroup) findViewById( isInShoppingCart ? R.id.ink_levels_shopping_cart : R.id.ink_levels);
        mBarContainer.setVisibility(VISIBLE);
        // All pooled bars share one Controller as their click listener.
        mPool.init(mBarContainer, new Controller());
        mInkLevelNamesContainer = (ViewGroup) findViewById( isInShoppingCart? R.id.ink_levels_names_shopping_cart : R.id.ink_levels_names);
        mInkLevelNamesContainer.setVisibility(VISIBLE);
        mInkLevelDisclaimerText = findViewById(R.id.ink_levels_disclaimer);
        if (isInShoppingCart) {
            findViewById(R.id.cant_read_levels).setVisibility(GONE);
            findViewById(R.id.top_space).setVisibility(GONE);
            mTapPrompt.setVisibility(GONE);
            mButtonContinueToShopping.setVisibility(GONE);
            mCantReadLevels.setVisibility(GONE);

            // These views are looked up and hidden only when the inflated layout contains them.
            if (findViewById(R.id.top_controls_container) != null) {
                findViewById(R.id.top_controls_container).setVisibility(GONE);
            }
            if (findViewById(R.id.bottom_space) != null) {
                findViewById(R.id.bottom_space).setVisibility(GONE);
            }
            if (findViewById(R.id.bottom_space_2) != null) {
                findViewById(R.id.bottom_space_2).setVisibility(GONE);
            }
        }
    }

    /**
     * A null printer is ignored. For network-backed printers the bars are rebuilt from the last
     * supplies state before the redraw; other printers go straight to updateIfPossible, which
     * treats them as offline.
     */
    public void update(final CuratedPrinter printer) {
        if(printer != null) {
            mPrinter = printer;
            mIDForShopping = mPrinter.getPartNumber();
            if(mPrinter.isNetworkBacked()) {
                final SuppliesState ss = printer.getLastSuppliesState();
                updateSupplyLevel(ss);
            }
            updateIfPossible();
        }
    }

    /** look for printer supplies and update */
    private void updateSupplyLevel(SuppliesState ss) {
        sLog.d(this, "updating supply level" + ss);
        // A null state leaves the previous levels and bars in place.
        if (ss != null) {
            mLevels = ss.getLevelsInfo();
            mStateBarForSupplyLevel.clear();
            // Rewinds the pool to bar 0; with ten pooled bars, one rebuild can place at most ten
            // distinct supply names.
            mPool.resetAndClear();
            //update supply info for levels
            for (SupplyLevelInfo sli : ss.getLevelsInfo()) {
                // A supply name listed twice reuses the same bar, and the later entry's level
                // overwrites the earlier one.
                SupplyStateBar pb = mStateBarForSupplyLevel.get(sli.getSupplyName());
                if (pb == null) {
                    pb = mPool.fetchAndIncrease();
                    // Bars start unselected and unclickable; updateIfPossible makes clickable only
                    // those whose ink maps to a compatible catalog color.
                    pb.setSelected(false);
                    pb.setClickable(false);
                    mStateBarForSupplyLevel.put(sli.getSupplyName(), pb);
                }
                pb.setVisibility(View.VISIBLE);
                pb.setVizMode(SupplyStateBar.VizMode.ONLINE);
                pb.setSupplyLevel(sli);
                sLog.d(this, "Added supplies state " + sli);
            }
        }
    }


    private void dumpInkTimestamp(SuppliesState ss) {
        final Date tstamp = ss.getCreationDate();
        sLog.i("TSTAMP " + tstamp.toString());
    }

    /**
     * Redrawing on becoming visible picks up the current cart and Wi-Fi state.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            updateIfPossible();
            syncInfoSection();
        }
    }

    /**
     * True in selno mode, for a printer that is not network-backed, or for a network-backed
     * printer with no supplies state. Outside selno mode mPrinter must be set; in selno mode the
     * short-circuit never touches it.
     */
    private boolean shouldWeShowOffline() {
        final boolean offline = !isSelNoShopping && mPrinter.isNetworkBacked() && mPrinter.getLastSuppliesState() == null;
        return isSelNoShopping || !mPrinter.isNetworkBacked() || offline;
    }

    private void updateIfPossible() {
        // Outside selno mode nothing can be drawn until a printer is set.
        if ((!isSelNoShopping && mPrinter == null) ) {
            return;
        }
        mButtonContinueToShopping.setText(getResources().getString(AppServices.i().getUserService().get().isRSSIGuest() ? R.string.sign_in_to_checkout : R.string.continue_to_shopping));

        int columns = 0;
        // Labels are rebuilt on every call so that they stay in the same order and count as the
        // bars.
        mInkLevelNamesContainer.removeAllViews();
        sLog.d("updateIfPossible ");
        if (shouldWeShowOffline()) {
            sLog.d("show offline message " + mCompatibleSupplies);
            mInkLevelDisclaimerText.setVisibility(INVISIBLE);
            mPool.resetAndClear();
            mStateBarForSupplyLevel.clear();
            // bring the ink level bars
            if(mCompatibleSupplies != null && mCompatibleSupplies.size() > 0) {
                L.I("compatible " + mCompatibleSupplies);
                List<CatalogSupply.Color> colors = InkToCartridgeMatcher.flattenToColors(mCompatibleSupplies);
                L.I("colors " + colors);
                for(CatalogSupply.Color c : colors) {
                    // For example, compatible colors forming the list (A, B, A, UNKNOWN) produce
                    // two bars, two labels and columns = 2: UNKNOWN is skipped, and the second A
                    // is skipped by its map key.
                    if (c == CatalogSupply.Color.UNKNOWN) {
                        continue;
                    }
                    if (mStateBarForSupplyLevel.containsKey(c.toString())) {
                        continue;
                    }
                    L.I(c.toString());
                    final SupplyStateBar ssb = mPool.fetchAndIncrease();
                    ssb.setVisibility(VISIBLE);
                    ssb.setVizMode(SupplyStateBar.VizMode.OFFLINE);
                    // The color tag is what Controller reads when the bar is tapped.
                    ssb.setTag(c);
                    ssb.setClickable(true);
                    ssb.setAlpha(1.0f);
                    sLog.d("let set the selected status for the color for id " + mIDForShopping + "  for color " + c + mShopping.isColorInCart(mIDForShopping, c));
                    // The selection is restored from the cart, so colors already added show as
                    // selected.
                    ssb.setSelected(mShopping.isColorInCart(mIDForShopping, c)); // was there an item on the cart before?
                    mStateBarForSupplyLevel.put(c.toString(), ssb);
                    // add ink text label
                    mInkLevelNamesContainer.addView(getColorNameLabel(c));
                    columns++;
                }
            }
        } else if (mCompatibleSupplies != null && mLevels != null) {
            sLog.d( "show supply level size " + mLevels.size());
            mInkLevelDisclaimerText.setVisibility(VISIBLE);
            L.D(this, "supplies " + mCompatibleSupplies.size());
            List<CatalogSupply.Color> colors = InkToCartridgeMatcher.flattenToColors(mCompatibleSupplies);
            for(SupplyLevelInfo sli : mLevels) {
                final CatalogSupply.Color matching = InkToCartridgeMatcher.forInkColor(sli);
                SupplyStateBar ssb = mStateBarForSupplyLevel.get(sli.getSupplyName());
                if (ssb != null) {
                    sLog.d( "catalog supply for " + sli + " is " + matching);
                    // Inks whose catalog color is not among the compatible colors are dimmed to
                    // 0.1 alpha and stay unclickable and untagged from the pool reset.
                    if (colors.contains(matching) ) {
                        ssb.setClickable(true);
                        ssb.setTag(matching);
                        ssb.setSelected(mShopping.isColorInCart(mIDForShopping, matching));
                        ssb.setAlpha(1.0f);
                    } else {
                        ssb.setAlpha(0.1f);
                        sLog.i( this, "no catalog supply could be found for ink " + sli.getSupplyName());
                    }
                    // A label is added for every bar, even an unmatched one, so names stay aligned
                    // with bars; a null color leaves the label with its layout text.
                    mInkLevelNamesContainer.addView(getColorNameLabel(matching));
                    columns++;
                }
            }
        }
        calculateWidth(columns);
        syncInfoSection();
    }

    /**
     * Updates the width of the levels section depending on the number of columns,
     * falling back to match the parent when the configured width exceeds the display width.
     *
     * @param columns
     */
    private void calculateWidth(int columns) {
        // Takes the width for the column count from supply_view_widths, with -1 meaning match
        // parent. For example, with a five-entry array, 3 columns take entry 3 in pixels, unless
        // that is wider than the display; 5 or more columns always give -1. The view's context
        // must be an Activity, as the cast requires.
        Resources res = getResources();
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int maxWidth = size.x;
        TypedArray icons = res.obtainTypedArray(R.array.supply_view_widths);
        int width = -1;
        if (columns < icons.length()) {
            width = icons.getDimensionPixelSize(columns, -1);
            if (width > maxWidth) {
                width = -1;
            }
        }
        icons.recycle();

        View container = findViewById(R.id.levels_section);
        ViewGroup.LayoutParams containerWidth = container.getLayoutParams();
        containerWidth.width = width;
        container.setLayoutParams(containerWidth);
    }

    /** get the name of the color levels that is displayed under the supply */
    private TextView getColorNameLabel(CatalogSupply.Color cs) {
        // Inflated without a parent, so its layout params are set explicitly below.
        final TextView colorNameLabel = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.ink_level_name, null);
        if ( cs != null ) {
            String colorname = cs.getColorName(getContext());
            colorNameLabel.setText(colorname);
        }
        // Zero width with weight 1 makes the labels share the row equally, in the same way as the
        // bars above them; the height is 36dp.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) UIUtils.convertDpToPixel(36f, getContext()), 1.0f);
        colorNameLabel.setLayoutParams(params);
        colorNameLabel.setGravity(isInShoppingCart ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
        return colorNameLabel;
    }

    /**
     * A null list is ignored; otherwise the list reference is stored and the view redraws.
     */
    public void update(List<CatalogSupply> supplies) {
        if (supplies != null) {
            mCompatibleSupplies = supplies;
           updateIfPossible();
        }
    }

    /**
     * Toggles the selection first and then acts on the new state: selected adds the color to the
     * cart with its CompatibleSupplies for the current ID, and deselected removes it. Bars without
     * a color tag only change their look.
     */
    private class Controller implements OnClickListener {
        public void onClick(View view) {
            view.setSelected(!view.isSelected());

            final CatalogSupply.Color cs = (CatalogSupply.Color) view.getTag();

            if(cs != null) {
                if(view.isSelected()) {
                    // compute the corresponding cart stuff for that supply
                    CompatibleSupplies comps = CompatibleSupplies.from(getContext(), mIDForShopping, mCompatibleSupplies);
                    mShopping.addColorToCart(mIDForShopping, cs, comps);
                } else {
                    mShopping.removeColorFromCart(mIDForShopping, cs);
                }
            }
        }
    }

    /**
     * Ten bars are created once and added to the container, then reused by index: fetchAndIncrease
     * hands them out in order, and resetAndClear hides them all and rewinds.
     */
    private static class SupplyBarsPool {
        private static final int MAX_BARS = 10;
        private final List<SupplyStateBar> mBars           = new ArrayList<>();
        private int                        mCurrentBar     = 0;

        private void init(ViewGroup container, OnClickListener onclick) {
            final Context ctx = container.getContext();
            int mBarSpacing = (int) ctx.getResources().getDimension(R.dimen.bar_spacing);
            for (int i = 0; i < MAX_BARS; i++) {
                final SupplyStateBar pb = new SupplyStateBar(ctx);
                pb.setOnClickListener(onclick);
                ((LinearLayout.LayoutParams) pb.getLayoutParams()).setMargins(mBarSpacing, 0, mBarSpacing, 0);
                mBars.add(pb);
                container.addView(pb);
            }
            // Every bar starts hidden until a rebuild fetches it.
            resetAndClear();
        }

        private void resetAndClear() {
            mCurrentBar = 0;
            for (SupplyStateBar ssb : mBars) {
                ssb.setClickable(false);
                ssb.setVisibility(View.GONE);
                // Clearing the tag and mode keeps a color from an earlier offline pass from
                // reaching Controller after a rebuild.
                ssb.setVizMode(SupplyStateBar.VizMode.ONLINE);
                ssb.setTag(null);
            }
        }

        private SupplyStateBar fetchAndIncrease() {
            // Hands out bars 0, 1, 2 and so on; an eleventh fetch without a reset would make
            // List.get throw IndexOutOfBoundsException.
            SupplyStateBar ssb = mBars.get(mCurrentBar);
            mCurrentBar++;
            return ssb;
        }
    }

    private void syncInfoSection() {
        // Skipped in cart mode, and outside selno mode until a printer is set.
        if ( !isInShoppingCart && (isSelNoShopping || mPrinter != null) ) {
            // With an empty cart the prompt and, outside selno mode, the can't-read text are shown
            // and the continue button hidden; with items in the cart the button appears and the
            // prompt stays only in selno mode.
            if (mShopping.noOfItemInCart() == 0) {
                ViewUtils.fadeIn(mTapPrompt);
                if (!isSelNoShopping ) {
                    ViewUtils.fadeIn(mCantReadLevels);
                }
                ViewUtils.fadeOut(mButtonContinueToShopping);
            } else {
                if (! isSelNoShopping ) {
                    ViewUtils.fadeOut(mTapPrompt);
                }
                // fade out cant rea levels at the end
                ViewUtils.fadeOut(mCantReadLevels);
                ViewUtils.fadeIn(mButtonContinueToShopping);
            }
            if (mShopping.noOfItemInCart() == 0 && !WifiDetector.getInstance(getContext()).isConnected()) {
                // With an empty cart and no Wi-Fi, any running animation on the text is cleared
                // before it fades in again.
                mCantReadLevels.clearAnimation();
                if (! isSelNoShopping ) {
                    ViewUtils.fadeIn(mCantReadLevels);
                }
            }
            if (shouldWeShowOffline() ) {
                mCantReadLevels.setText(R.string.cant_read_levels);
            } else {
                // Reached only in the non-offline case, which implies a printer with a supplies
                // state.
                final SuppliesState ss = mPrinter.getLastSuppliesState();
                final String cantTxt = getCurrentLevelNotFoundString(ss);
                mCantReadLevels.setText(cantTxt);
            }
        }
    }

    /**
     * Empty unless the error flag is set or Wi-Fi is off. Then a null state gives the fixed
     * can't-read text, and an older state gives its relative age. For example, a state created 12
     * minutes ago exceeds the 5-minute threshold (720000 > 300000 ms) and gives a span like "12
     * minutes ago"; a 2-minute-old state gives an empty string.
     */
    private String getCurrentLevelNotFoundString(SuppliesState ss) {
        String cantString = "";
        if (mError || !WifiDetector.getInstance(getContext()).isConnected()) {
            if (ss != null) {
                final long updateTime = ss.getCreationDate().getTime();
                final long time = System.currentTimeMillis() - ss.getCreationDate().getTime();
                if (time > THRESHOLD_BEFORE_UNABLE) {
                    final String cant = (String) DateUtils
                            .getRelativeTimeSpanString(updateTime);
                    cantString = getContext().getString(R.string.current_lavel_not_found, cant);
                }
            } else {
                cantString = getContext().getString(R.string.cant_read_levels);
            }
        }
        return cantString;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Again after a detach, which ends the subscription made in init.
        Bus.i().subscribe(mWifiScanRestarter, 13, 21, 8);
        // Brings the info section up to date with the current cart count and Wi-Fi state on
        // attach.
        syncInfoSection();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The app-wide bus would otherwise keep this view, and refresh it, after its screen is gone.
        Bus.i().unsubscribe(mWifiScanRestarter);
    }

    /**
     * Only getCurrentLevelNotFoundString reads this flag; it does not redraw, so it takes effect
     * at the next syncInfoSection.
     */
    public void setError(boolean error) {
        mError = error;
    }

    /**
     * Replaces the service chosen in init without redrawing; later cart lookups and toggles use
     * the new service.
     */
    public void setShoppingService(IShoppingService shoppingService) {
        mShopping = shoppingService;
    }
}
