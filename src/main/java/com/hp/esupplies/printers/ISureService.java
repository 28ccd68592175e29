package com.hp.esupplies.printers;

import com.dalmelia.util.Callback;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.network.CatalogPrinter;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;

import java.util.Iterator;
import java.util.List;

import rx.Observable;

/**
 * waitForReady, printerBySku and matchingWith block and must stay off the UI thread. supplyBySku
 * does not wait, so it needs loading to be finished first.
 */
public interface ISureService {

    /**
     * Called by owner to init service
     *
     * @return this service (chaining)
     */
    ISureService initAsync();

    /**
     * Called by owner to restart service
     */
    void reset();

    /**
     * Supplies the service through an Observable instead of blocking.
     */
    Observable<ISureService> ensureLoaded();

    /**
     * Forces reload of data.
     */
    void downloadPrinters();

    void downloadSuppliesForPrinter(String printerSku);

    /**
     * Return all available supplies for printer with sku.
     *
     * @param sku The sku of the selected printer.
     * @return List of supplies compatible with the given printer.
     */
    List<CatalogSupply> downloadSuppliesForSKU(String sku);

    List<CatalogSupply> downloadSuppliesForSelNo(String selNo);
    void suppliesForSelNo(String selNo, Callback<List<CatalogSupply>> callback);


    /**
     * Wait for the sure cache to be populated.
     * <p>
     * - Do not call from ui thread
     *
     * @return true if sure have been loaded fruitfully
     */
    boolean waitForReady();

    /**
     * Search Sure cache for a printer with a given Sku.
     * <p>
     * - Do not call from ui thread
     *
     * @param sku String containing SKU of desired printer
     * @return printer from database with matching SKU or null if no printer is found
     */
    CatalogPrinter printerBySku(String sku);

    /**
     * Not waiting, should only be called by components that know the API is already loaded
     */
    CatalogSupply supplyBySku(String sku);

    Observable<Iterator<CatalogPrinter>> searchPrinterBy(String text);

    /**
     * Search for printers that match the given network printer.
     * <p>
     * DO NOT use in UI thread, as it can be slow.
     *
     * @param networkPrinter network printer to search a match for
     * @return observable emitting the matching printers
     */
    Observable<List<CatalogPrinter>> matchingWith(INetworkPrinter networkPrinter);

    /**
     * The callback methods return nothing and deliver their result to the callback. Their download
     * counterparts return the list directly.
     */
    void suppliesForPrinter(String selected, Callback<List<CatalogSupply>> cb);

    void suppliesForSKU(String selected, Callback<List<CatalogSupply>> cb);

    CatalogSupply supplyByShoppingInfo(HPShoppingInfo shoppingInfo);

    void dumpSupplies();

    List<String> getSuppliesSkuForSelNo(String selNo);

    CatalogSupply getSelectedCatalogSupplyForSelNo(List<String> skuList, CatalogSupply.Color color, int generation);

    List<String> getSuppliesSkuForPrinterWithSku(String printerSku, CatalogSupply.Color color);

    List<String> getSuppliesSkuForPrinterWithSku(String printerSku);

    void clearCache();
}
