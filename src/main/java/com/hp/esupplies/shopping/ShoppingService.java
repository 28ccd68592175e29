/*
 * Keeps a cart of selected supply colors for each printer key in memory, saves it as a JSON array
 * in a file under the app's private files folder, and turns it into reseller offers and a single
 * order. The constructor reloads the saved file, the add and remove methods publish a bus event
 * when the cart changes, and saveCart must be called to write changes back to disk. fetchOffers
 * copies the cart, maps each key to supply SKUs, asks the reseller service for offers and builds
 * ShoppingOptions on a background executor, reporting through a callback. addOrder creates or
 * extends one current order, and resolveShoppingURI then completes that order.
 */
package com.hp.esupplies.shopping;

import android.content.Context;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Callback;
import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.dalmelia.util.SimpleObserver;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.InvalidateOrderCallback;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.reseller.ResellerInfoAware;
import com.hp.esupplies.reseller.impl.RequestParams;
import com.hp.esupplies.shoppingCart.BaseSuppliesOrder;
import com.hp.esupplies.shoppingCart.CISuppliesOrder;
import com.hp.esupplies.shoppingCart.EzBuySuppliesOrder;
import com.hp.esupplies.shoppingCart.ISuppliesOrder;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;
import com.hp.esupplies.util.AppExecutors;
import com.hp.esupplies.util.UIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import rx.Observable;

public class ShoppingService implements IShoppingService {
    private static final L sLog = new L(ShoppingService.class, 3);
    /**
     * Only switches the log lines in saveCart on or off.
     */
    private static final boolean DEBUG = true  ;
    private static final String SHOPPING_CART_FILE_NAME = "hpshoppingcart.json";
    /**
     * getTargetFile picks between the two file names by isSelNoShoppingService, so instances with
     * different flags keep separate saved carts in the same folder.
     */
    private static final String SHOPPING_CART_FILE_NAME_FOR_SEL_NO = "hpshoppingcart_selno.json";
    private static final String SHOPPING_CART_FOLDER_NAME = "hpshoppingcart";
    // Bus event id published whenever the cart content changes
    private static final int SHOPPING_CART_MODIFIED_EVENT = 8;
    private final Context mCtx;
    private final ExecutorService mExecutor = AppExecutors.stdPrio();
    private Collection<HPShoppingInfo> lastResponse;
    /**
     * When true, fetchOffers asks for sel-no SKUs as well as printer SKUs for each cart key.
     */
    boolean isSelNoShoppingService = false;
    protected Serializer mSerializer = new Persister();
    private ShoppingOptions mCurrentShoppingOptions;
    /**
     * Maps a printer key to its selected colors. The add and remove methods never leave an empty
     * list behind, and jsonToCart skips entries with no colors.
     */
    private HashMap<String, List<CatalogSupply.Color>> mSelectedColorForPrinter = new HashMap<String, List<CatalogSupply.Color>>();
    /**
     * Filled only by the three-argument addColorToCart and cleared for a printer when its last
     * color is removed.
     */
    private HashMap<String, CompatibleSupplies> mCompatibleSuppliesForPrinterById = new HashMap<String, CompatibleSupplies>();
    private ArrayList<String> mPromotionsCode = new ArrayList<>();
    private ShoppingListViewCreator mShoppingAdapter;
    protected Context getContext() {
        return mCtx;
    }

    public ShoppingListViewCreator getShoppingAdapter() {
        return mShoppingAdapter;
    }

    public void setShoppingAdapter(ShoppingListViewCreator mShoppingAdapter) {
        this.mShoppingAdapter = mShoppingAdapter;
    }

    /**
     * Returns a copy, so callers cannot change the cart without going through the add and remove
     * methods and their bus events.
     */
    public HashMap<String,List<CatalogSupply.Color>> getCartInfo(){
        return copyCart(mSelectedColorForPrinter);
    }

    public ShoppingOptions getCurrentShoppingOptions(){
        return mCurrentShoppingOptions;
    }

    /**
     * Returns the live list itself, so callers that add codes change this service's state
     * directly.
     */
    public ArrayList<String> getPromotionsCode(){
        return mPromotionsCode;
    }

    /**
     * Null until the first successful addOrder, and null again after resetOrder.
     */
    private BaseSuppliesOrder mCurrentOrder;

    public ShoppingService(Context ctx, boolean isSelNoShoppingService) {
        this.isSelNoShoppingService = isSelNoShoppingService;
        // Keeps the application context, so the service does not hold on to the Activity or other
        // context passed in.
        mCtx = ctx.getApplicationContext();
        // Must run after the flag is set, because getTargetFile reads isSelNoShoppingService to
        // choose which file to load.
        loadSavedCart();
    }

    public ShoppingService(Context ctx) {
        this(ctx, false);
    }

    /**
     * Produces an array of objects shaped as {"printerID": key, "colors": [enum names]}. Colors
     * are stored by name() so that jsonToCart can rebuild them with valueOf.
     */
    private static String cartToJson(HashMap<String,List<CatalogSupply.Color>> selectedColorForPrinter){
        JSONArray root = new JSONArray();
        try {
            for (String s : selectedColorForPrinter.keySet()) {
                JSONObject obj = new JSONObject();
                obj.put("printerID",s);
                JSONArray array = new JSONArray();
                for (CatalogSupply.Color color : selectedColorForPrinter.get(s)) {
                    array.put(color.name());
                }
                obj.put("colors",array);
                root.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    /**
     * A JSONException stops parsing and returns the printers read so far. An unknown color name
     * makes valueOf throw IllegalArgumentException, which is not caught here and reaches
     * loadSavedCart's catch instead.
     */
    private static HashMap<String,List<CatalogSupply.Color>> jsonToCart(String json){
        HashMap<String,List<CatalogSupply.Color>> selectedColorForPrinter = new HashMap<String,List<CatalogSupply.Color>>();
        try {
            JSONArray root = new JSONArray(json);

            int size = root.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = root.getJSONObject(i);
                String printerID = obj.getString("printerID");
                JSONArray color = obj.getJSONArray("colors");
                if(color.length()>0){
                    selectedColorForPrinter.put(printerID,new ArrayList<CatalogSupply.Color>());
                    int jsize = color.length();
                    for(int j=0;j<jsize;j++){
                         selectedColorForPrinter.get(printerID).add(CatalogSupply.Color.valueOf(color.getString(j))) ;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return selectedColorForPrinter;
    }

    /**
     * Creates the folder on first use. The result of mkdirs is not checked.
     */
    private static File shoppingCartFolder(Context ctx) {
        File files = ctx.getFilesDir();
        File result = new File(files, SHOPPING_CART_FOLDER_NAME);
        if (!result.exists())
            result.mkdirs();
        return result;
    }

    @Override
    public void addColorToCart(String printerID, CatalogSupply.Color color){
        if(color != CatalogSupply.Color.UNKNOWN) {
            boolean printerIdAdded =  false;
            boolean colorAdded = false;
            if (!mSelectedColorForPrinter.containsKey(printerID)) {
                mSelectedColorForPrinter.put(printerID, new ArrayList<CatalogSupply.Color>());
                printerIdAdded = true;
            }

            if (!mSelectedColorForPrinter.get(printerID).contains(color)) {
                mSelectedColorForPrinter.get(printerID).add(color);
                colorAdded = true;
            }
            sLog.d("addColorToCart() " + color + " for printer " + printerID + " in cart " + mSelectedColorForPrinter.get(printerID));

            if (printerIdAdded || colorAdded)
                Bus.i().publish(SHOPPING_CART_MODIFIED_EVENT, this);
        }
    }

    @Override
    public void addColorToCart(String printerID, CatalogSupply.Color color,CompatibleSupplies comps){
        // Stores comps even when the color is UNKNOWN or already in the cart, so the cart itself
        // may not change.
        mCompatibleSuppliesForPrinterById.put(printerID,comps);
        addColorToCart(printerID,color);
    }

    @Override
    public void removeColorFromCart(String printerID, CatalogSupply.Color color){
        boolean removed = false;
        if (mSelectedColorForPrinter.containsKey(printerID)) {
            removed = mSelectedColorForPrinter.get(printerID).remove(color);
            if(mSelectedColorForPrinter.get(printerID).size() == 0) {
                mSelectedColorForPrinter.remove(printerID);
                mCompatibleSuppliesForPrinterById.remove(printerID);
            }
            sLog.d("removeColorFromCart() " + color + " for printer " + printerID + " in cart. cart is " + mSelectedColorForPrinter.get(printerID));

        }

        if(removed)
            Bus.i().publish(SHOPPING_CART_MODIFIED_EVENT,this);
    }

    @Override
    public void removePrinterFromCart(String printerID){
        List<CatalogSupply.Color> removed = null;
        sLog.d( "cart is  "+ mSelectedColorForPrinter+"  removing printer with id " + printerID);
        if (mSelectedColorForPrinter.containsKey(printerID)) {
            removed = mSelectedColorForPrinter.remove(printerID);
            sLog.d("removePrinterFromCart() for printer " + printerID + " in cart. cart is " + mSelectedColorForPrinter);
        }

        if(removed != null)
            Bus.i().publish(SHOPPING_CART_MODIFIED_EVENT,this);
    }

    @Override
    public boolean isColorInCart(String printerID, CatalogSupply.Color color){
        return mSelectedColorForPrinter.containsKey(printerID) && mSelectedColorForPrinter.get(printerID).contains(color);
    }

    private File getTargetFile(){
      return   this.isSelNoShoppingService ? new File(shoppingCartFolder(mCtx), SHOPPING_CART_FILE_NAME_FOR_SEL_NO) : new File(shoppingCartFolder(mCtx), SHOPPING_CART_FILE_NAME);
    }

    /**
     * On a missing file or any failure, mSelectedColorForPrinter keeps its current value, which is
     * the empty initial map when called from the constructor.
     */
    private void loadSavedCart() {
        FileInputStream fis = null;
        try {
            File targetFile = getTargetFile();

            sLog.d("let see if shopping cart file exists " + targetFile.exists());
            if (targetFile.exists()) {
                fis = new FileInputStream(targetFile);
                sLog.d(("ok so shopping cart file exists now let open it and parse it"));
                mSelectedColorForPrinter = jsonToCart(IOUtils.readAll(fis));
                sLog.d("hey what do you know we opened it resurrected the shopping cart " + mSelectedColorForPrinter);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Deletes the old file, then writes the whole cart again. Any failure is only printed and is
     * not reported to the caller.
     */
    public void saveCart() {
        FileOutputStream fo = null;
        try {
            if (DEBUG) sLog.d("let first remove old cart if any");
            removeSavedShoppingCart();
            if (DEBUG) sLog.d("create new file");
            File targetFile = getTargetFile();
            targetFile.createNewFile();
            fo = new FileOutputStream(targetFile);

            if (DEBUG) sLog.d("lets now convert object to json and write to file " + mSelectedColorForPrinter);

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fo.write(cartToJson(mSelectedColorForPrinter).getBytes());
            fo.flush();
            if (DEBUG) sLog.d("oh wow it worked.. awesome");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fo);
        }
    }

    /**
     * Returns null when no CompatibleSupplies was stored for the printer.
     */
    public CompatibleSupplies getCompatibleForPrinterWithId(String printerId){
         return mCompatibleSuppliesForPrinterById.get(printerId);
    }

    /**
     * All work runs on mExecutor. Every outcome reaches callback.done: options on success, or an
     * exception from a null observable, an observer error or a thrown exception.
     */
    public void fetchOffers(final InvalidateOrderCallback<ShoppingOptions> callback) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A snapshot, so cart edits made while the request is in flight do not change
                    // what is priced or processed.
                    final HashMap<String,List<CatalogSupply.Color>> selectedColorFromPrinterLocal = copyCart(mSelectedColorForPrinter);

                    // Cleared first, so getCurrentShoppingOptions returns null while a fetch is
                    // running and after it fails.
                    mCurrentShoppingOptions = null;
                    List<String> skuIDs = new ArrayList<>();

                    // In sel-no mode each key adds the results of both lookups. Duplicate SKUs are
                    // not removed in either mode.
                    if (ShoppingService.this.isSelNoShoppingService) {
                        for (String sku : selectedColorFromPrinterLocal.keySet()) {
                            List<String> skus = AppServices.i().getSureService().getSuppliesSkuForSelNo(sku);
                            skuIDs.addAll(skus);
                            skus = AppServices.i().getSureService().getSuppliesSkuForPrinterWithSku(sku);
                            skuIDs.addAll(skus);
                        }
                    } else {
                        for (String sku : selectedColorFromPrinterLocal.keySet()) {
                            List<String> skus = AppServices.i().getSureService().getSuppliesSkuForPrinterWithSku(sku);
                            skuIDs.addAll(skus);
                        }
                    }

                    sLog.d(this, "sku for shopping list is " + skuIDs);
                    // Uses the express program only for a user enrolled in express lite. The
                    // reseller id can still be null if that user has no enrollment object.
                    String program = isExpress()? RequestParams.Program.express.name() : RequestParams.Program.core.name();
                    String expressResellerId = isExpress() ? getExpressResellerId() : null;
                    Observable<ResellerInfoAware> observable = AppServices.i().getResellerService().getResellerInfoBySKU(skuIDs,program, expressResellerId);
                    if (observable != null) {
                        observable.subscribe(new SimpleObserver<ResellerInfoAware>() {
                            @Override
                            public void onCompleted(ResellerInfoAware resellerInfoAware) {
                                sLog.d(this, "parse done lets populate data model  ");
                                int pref = AppServices.i().getLocalPreferenceManager().getCartridgePreferences();
                                ShoppingOptions shoppingOptions =  new ShoppingOptions(resellerInfoAware,pref, UIUtils.getLocaleCurrency());
                                lastResponse = resellerInfoAware.getParsedShoppingInfos();
                                // Receives the same snapshot that produced the SKUs, so the
                                // options match the request.
                                shoppingOptions.processShoppingInfoNew(ShoppingService.this, selectedColorFromPrinterLocal);
                                // Set only after processing, so other callers never see partly
                                // built options.
                                mCurrentShoppingOptions = shoppingOptions;
                                callback.done(shoppingOptions, null, null);
                            }

                            @Override
                            public void onError(final Throwable e) {
                                callback.done(null, null, new Exception(e));
                            }
                        });
                    } else {
                        sLog.d(this, "error network response  ");
                        callback.done(null, null, new Exception("UnKnown error"));
                    }
                } catch (Exception e) {
                    L.E(this, "Error!", e);
                    callback.done(null, null, e);
                }
           }
        });
    }

    /**
     * The return value is always true.
     */
    private boolean removeSavedShoppingCart() {
        shoppingCartFolder(mCtx);
        File targetFile = getTargetFile();
        if(targetFile.exists())
             targetFile.delete();
        return true;
    }

    /**
     * Needs addOrder to have created an order first. An EzBuy order is handed back unchanged after
     * a fixed two-second wait. Any other order is cast to CISuppliesOrder and gets its shipping
     * URL resolved, and a failure there is reported as callback.done(null, e).
     */
    public void resolveShoppingURI(final Callback<ISuppliesOrder> callback) {
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                sLog.d("let resolve shipping URI");
                if (mCurrentOrder instanceof EzBuySuppliesOrder) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    callback.done(mCurrentOrder, null);
                } else {
                    try {
                        mCurrentOrder.setShippingURL(CIShoppingURIResolver.getShippingURL((CISuppliesOrder) mCurrentOrder));
                        sLog.d("and the URI is "+mCurrentOrder.getShippingURL());
                        callback.done(mCurrentOrder, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.done(null, e);
                    }
                }
            }
        });
    }

    /**
     * Returns false for a null offer or supply, or for a quantity of zero. Negative quantities are
     * not rejected. The first valid call creates the order and returns true. Later calls return
     * whatever the existing order's addOrder reports.
     */
    public boolean addOrder(HPShoppingInfo anOffer, HPShoppingOffer aSupply, int aQuantity) {
        boolean theResult;
        if ((anOffer == null) || (aSupply == null) || (aQuantity ==0))
            theResult = false;
        else {
            if (mCurrentOrder != null)
                theResult = mCurrentOrder.addOrder(aSupply, anOffer, aQuantity);
            else {
                mCurrentOrder = createOrder(aSupply, anOffer, aQuantity);
                theResult = true;
            }
        }

        return  theResult;
    }

    /**
     * The order type comes from isCIOffers on the first offer. Every later addOrder goes into that
     * same order until resetOrder. Only a CI order needs the request data format prepared with the
     * context.
     */
    private BaseSuppliesOrder createOrder(HPShoppingOffer anOffer, HPShoppingInfo aSupply, int aQuantity) {
        BaseSuppliesOrder theResult;

        if (anOffer.isCIOffers()) {
            theResult = new CISuppliesOrder(anOffer, aSupply,aQuantity);
            CISuppliesOrder.prepareRequestDataFormat(mCtx);
        }
        else {
            theResult = new EzBuySuppliesOrder(anOffer, aSupply,aQuantity);
        }

        return theResult;
    }

    public void resetOrder(){
         mCurrentOrder = null;
    }

    /**
     * Empties the cart in memory and deletes the saved file. Unlike the per-color methods, it
     * publishes no bus event.
     */
    public void clearCart(){
        mSelectedColorForPrinter.clear();
        removeSavedShoppingCart();
    }

    /**
     * Counts colors, not printers. For example, one printer with two colors plus another with one
     * color gives 3.
     */
    public int noOfItemInCart(){
        int noOfItem = 0;
        for (String s : mSelectedColorForPrinter.keySet()) {
            noOfItem += mSelectedColorForPrinter.get(s).size();
        }

        return noOfItem;
    }

    /**
     * Skips printers whose list is null or empty and copies each list, so the copy can be changed
     * freely. The Color values themselves are shared.
     */
    private HashMap<String,List<CatalogSupply.Color>> copyCart(HashMap<String,List<CatalogSupply.Color>> selectedColorForPrinter){
        HashMap<String,List<CatalogSupply.Color>> cart = new HashMap<>();

        for (String s : selectedColorForPrinter.keySet()) {
            if(selectedColorForPrinter.get(s)!= null && selectedColorForPrinter.get(s).size()>0){
                ArrayList<CatalogSupply.Color> color = new ArrayList<>();
                for (CatalogSupply.Color cartColor : selectedColorForPrinter.get(s)) {
                    color.add(cartColor);
                }
                cart.put(s,color);
            }
        }
        L.D(this, "copied cart is " + cart);
        return cart;
    };

    @Override
    public void fetchReSeller(final Callback<List<CIDealer>> callback) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    sLog.d(this, "Let fetch the re seller list ");
                    Observable<List<CIDealer>> resellers = AppServices.i().getUserProfileService().getResellers();
                    if (resellers != null) {
                        resellers.subscribe(new SimpleObserver<List<CIDealer>>() {
                            @Override
                            public void onCompleted(List<CIDealer> ciDealers) {
                                callback.done(ciDealers,null);
                            }

                            @Override
                            public void onError(final Throwable e) {

                               callback.done(null,new Exception(e));
                            }
                        });
                    } else {
                        sLog.d(this, "error network response  ");
                        callback.done(null, new Exception("UnKnown error"));
                    }
                } catch (Exception e) {
                    L.E(this, "Error!", e);
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * False when no user is signed in.
     */
    private boolean isExpress() {
        final User user = AppServices.i().getUserService().get();
        return user != null && user.isEnrolledWithExpressLite();
    }

    /**
     * Null when there is no user or the user has no express lite enrollment.
     */
    private String getExpressResellerId() {
        String expressResellerId = null;
        final User user = AppServices.i().getUserService().get();
        if (user != null) {
            if (user.getExpressLiteEnrollment() != null)
                expressResellerId = user.getExpressLiteEnrollment().getResellerId();
        }

        return expressResellerId;
    }
}
