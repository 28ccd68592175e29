/*
 * Declares a store of curated printers. It offers lookups that return one printer by hash code,
 * candidate, id or part number, and load, reset, save and remove operations that emit their
 * results through Observables. It also keeps a separate printer chosen for shop-now.
 */
package com.hp.esupplies;

import com.hp.esupplies.printers.CuratedPrinter;

import java.util.List;

import rx.Observable;

public interface ICuratedPrinterList {

	int size();
	
	CuratedPrinter get(String aHashCode);
	
    CuratedPrinter contains(final CuratedCandidate aCandidate);

    CuratedPrinter containsByIdThenCatalog(final String aId);

	CuratedPrinter getUsingPartNumber(String aPartNumber);

	Observable<List<CuratedPrinter>> load();

	Observable<List<CuratedPrinter>> reset();

	Observable<CuratedPrinter> save(CuratedPrinter aPrinter);

	List<CuratedPrinter> all();

    CuratedPrinter getPrinterForShopNow();

    void savePrinterForShopNow(CuratedPrinter curatedPrinter);

    Observable<CuratedPrinter> remove(CuratedPrinter printer);

}
