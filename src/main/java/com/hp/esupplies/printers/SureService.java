/*
 * Keeps a printer and supplies catalogue fetched over HTTP, with JSON copies in a per-locale
 * folder under the app's files directory and lookups served from in-memory maps. initAsync runs on
 * a background executor: it loads the printers file, loads every cached supplies file, and
 * downloads the printer list again if the file is missing or more than a day old. A count-down
 * latch opens only once a non-empty printer list has been parsed. Background tasks and
 * ensureLoaded wait on that latch for up to 30 seconds before reading the maps. Callback results
 * are posted through a Handler made in the constructor, and Rx results are delivered through
 * observeOn.
 */
package com.hp.esupplies.printers;

import android.content.Context;
import android.os.Handler;
import android.util.MalformedJsonException;

import com.dalmelia.util.AndroidScheduler;
import com.dalmelia.util.Callback;
import com.dalmelia.util.Func;
import com.dalmelia.util.HttpUrlConnector;
import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.dalmelia.util.Lists;
import com.dalmelia.util.Predicate;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.network.CatalogPrinter;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.network.SureServiceRequest;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.util.AppExecutors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

public class SureService implements ISureService {

	private static L sLog = new L(SureService.class, 3);
	private static final String FILENAME_ALLPRINTERS = "allPrinter";
	private static final String EXT_JSON = ".json";
	private static final String FILENAME_SUPPLIES_FOLDER = "suppliesForPrinter";
	/**
	 * waitForReady gives up after this many seconds and returns false, which ensureLoaded turns
	 * into an error.
	 */
	private static final int TIMEOUT_TO_READY_SEC = 30;

	/**
	 * Maps printer SKU to catalogue printer; only loadFromDisk writes it, while lookups,
	 * matchingWith and searchPrinterBy read it.
	 */
	private final Map<String, CatalogPrinter> mPrinters = new ConcurrentHashMap<String, CatalogPrinter>();
	// The background downloads fill these while the main thread reads them.
	private final Map<String, List<String>> mPrinterToSuppliesSKU = Collections.synchronizedMap(new HashMap<String, List<String>>());
	/**
	 * Maps a selNo, or the SKU given to suppliesForSKU, to the supply SKUs last fetched for it;
	 * each fetch replaces the earlier list.
	 */
	private final Map<String, List<String>> mSelNoToSuppliesSKU = Collections.synchronizedMap(new HashMap<String, List<String>>());
	/**
	 * Holds every supply parsed from any file or download, keyed by supply SKU; a later parse
	 * overwrites an entry with the same SKU.
	 */
	private final Map<String, CatalogSupply> mSupplies = Collections.synchronizedMap(new HashMap<String, CatalogSupply>());
	private final ExecutorService mExecutor = AppExecutors.highPrio();
	private final Scheduler asyncScheduler = AppExecutors.schedulerHighPrio();
	private final Context mCtx;
	private final PrinterSearcher mSearcher = new PrinterSearcher();
	/**
	 * Held only by downloadPrinters while it swaps the printers file.
	 */
	private final Object mPrintersLock = new Object();
	private final Handler mHandler;
	/**
	 * Opened only by loadFromDisk after a non-empty parse; it is not final because reset swaps in
	 * a fresh one.
	 */
	private CountDownLatch mReady;

	public SureService(Context ctx) {
		this.mCtx = ctx.getApplicationContext();
		// A Handler built with no arguments binds to the calling thread's Looper, so the
		// constructor must run on a Looper thread, and every callback below runs on that thread.
		mHandler = new Handler();
		mReady = new CountDownLatch(1);
	}

	@Override
	public void reset() {
		// Later waits block until loadFromDisk counts down this new latch; threads already waiting
		// still hold the old one.
		mReady = new CountDownLatch(1);
	}

	@Override
	public SureService initAsync() {
		// Printers load from disk first, so the latch can open quickly when a cache exists; a
		// stale file then triggers downloadPrinters, whose own loadFromDisk opens it. The returned
		// Future is not kept, so exceptions here reach no caller; waiters only see waitForReady
		// return false.
		mExecutor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				loadFromDisk();
				loadPrinterSupplies();
				if (isStale(allPrinterFile()))
					downloadPrinters();
				return true;
			}

		});
		return this;
	}

	private boolean isStale(File f) {
		// Stale means missing or last modified more than 86,400,000 ms (24 hours) ago; for
		// example, a file written 25 hours ago is stale.
		return !f.exists() || (System.currentTimeMillis() - f.lastModified()) > 1000 * 60 * 60 * 24;
	}

	@Override
	public Observable<ISureService> ensureLoaded() {
		// onSubscribe blocks in waitForReady, and makeAsync moves that wait onto asyncScheduler
		// and delivers on the Android scheduler.
		Observable<ISureService> observable = Observable.create(new Observable.OnSubscribeFunc<ISureService>() {
			@Override
			public Subscription onSubscribe(Observer<? super ISureService> observer) {
				boolean ready = waitForReady();
				if (ready) {
					observer.onNext(SureService.this);
					observer.onCompleted();
				} else {
					observer.onError(new RuntimeException("Unable to load catalog!"));
				}
				return Subscriptions.empty();
			}
		});

		return makeAsync(observable);
	}

	@Override
	public CatalogPrinter printerBySku(String sku) {
		return this.mPrinters.get(sku);
	}

	@Override
	public CatalogSupply supplyBySku(String sku) {
		return this.mSupplies.get(sku);
	}

	@Override
	public CatalogSupply supplyByShoppingInfo(HPShoppingInfo shoppingInfo) {
		// The part number is tried first and the manufacturer SKU second; the result is null if
		// neither is in mSupplies.
		String partNumber = shoppingInfo.getPartNumber();
		CatalogSupply supply = supplyBySku(partNumber);
		if (supply == null) {
			partNumber = shoppingInfo.getManufacturerSku();
			supply = supplyBySku(partNumber);
		}
		return supply;
	}

	/**
	 * Looks up each SKU in mSupplies when called, so unknown SKUs add null entries. A null list
	 * posts nothing and the callback is never called.
	 */
	private void returnSuppliesTo(List<String> skus, final Callback<List<CatalogSupply>> callback) {
		final ArrayList<CatalogSupply> toreturn = new ArrayList<CatalogSupply>();
		if (skus != null) {
			for (String sku : skus) {
				toreturn.add(mSupplies.get(sku));
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.done(toreturn, null);
				}
			});
		}
	}

	@Override
	public List<String> getSuppliesSkuForPrinterWithSku(String printerSku) {
		// Returns the list stored in the map rather than a copy, so callers see SKUs added later
		// by loadPrinterSupplies.
		List<String> got = mPrinterToSuppliesSKU.get(printerSku);
		List<String> emptyList = Collections.emptyList();
		return got != null ? got : emptyList;
	}

	@Override
	public List<String> getSuppliesSkuForPrinterWithSku(final String printerSku, final CatalogSupply.Color color) {
		List<String> got = getSuppliesSkuForPrinterWithSku(printerSku);
		// Each SKU maps to itself if its supply lists the colour and to null otherwise; every SKU
		// must have an entry in mSupplies.
		List<String> coloRestrictedList = Lists.map(got, new Func<String, String>() {
			@Override
			public String apply(String s) {
				CatalogSupply supply = supplyBySku(s);
				return supply.colors().contains(color) ? s : null;
			}
		});
		return coloRestrictedList;
	}

	@Override
	public List<String> getSuppliesSkuForSelNo(String selNo) {
		List<String> got = this.mSelNoToSuppliesSKU.get(selNo);
		List<String> emptyList = Collections.emptyList();
		return got != null ? got : emptyList;
	}

	@Override
	public CatalogSupply getSelectedCatalogSupplyForSelNo(List<String> skus, CatalogSupply.Color color, int pref) {
		CatalogSupply selectedCatalogSupply = null;
		CatalogSupply selectedBestCatalogSupply = null;
		for (String sku : skus) {
			// Resolves through the service registered in AppServices rather than this instance.
			CatalogSupply catalogSupply = AppServices.i().getSureService().supplyBySku(sku);
			if (catalogSupply.colors().size() == 1 && catalogSupply.colors().get(0).getColorName(mCtx).equals(color.getColorName(mCtx))) {
				if (catalogSupply.compareTo(selectedBestCatalogSupply, pref) < 0 || selectedBestCatalogSupply == null) {
					selectedBestCatalogSupply = catalogSupply;
				}
				continue;
			}

			// bundle lets try and pick the best one this do not allow selecting
			// monochrome supply in case color requested
			for (final CatalogSupply.Color skuColor : catalogSupply.colors()) {
				if (skuColor.getColorName(mCtx).equals(color.getColorName(mCtx))) {
					if (catalogSupply.compareTo(selectedCatalogSupply, pref) < 0 || selectedCatalogSupply == null) {
						selectedCatalogSupply = catalogSupply;
					}
				}
			}
		}
		return selectedBestCatalogSupply != null ? selectedBestCatalogSupply : selectedCatalogSupply;
	}

	@Override
	public void suppliesForPrinter(String printerSku, Callback<List<CatalogSupply>> callback) {
		// Answers from memory right away, then refreshes in the background when the printer's file
		// is stale, so the callback may fire twice.
		List<String> skus = getSuppliesSkuForPrinterWithSku(printerSku);
		returnSuppliesTo(skus, callback);

		// A missing per-printer file counts as stale, so the first request always triggers a
		// download.
		if (isStale(suppliesForPrinterWithSku(printerSku))) {
			final String sku = printerSku;
			final Callback<List<CatalogSupply>> c = callback;
			mExecutor.submit(new Runnable() {
				public void run() {
					try {
						// blocking...
						waitForReady();
						// A snapshot is needed because the list in the map is the same object that
						// downloadSuppliesForPrinter appends to.
						List<String> oldSkus = new ArrayList<String>(skus);
						// make sure you have them...
						downloadSuppliesForPrinter(sku);
						sLog.v(this, "Supplies downloaded ");
						// loadPrinterSupplies appends to the existing list and never replaces it,
						// so a second callback comes only when new SKUs arrived. Sorting reorders
						// the shared list in place.
						List<String> nskus = mPrinterToSuppliesSKU.get(sku);

						// are they different???
						Collections.sort(oldSkus);
						Collections.sort(nskus);

						if (!nskus.equals(oldSkus)) {
							returnSuppliesTo(nskus, c);
						}

					} catch (final Exception e) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								c.done(null, e);
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void suppliesForSKU(String sku, final Callback<List<CatalogSupply>> callback) {
		// Fetches from the cache file or the server, then records the resulting SKUs in the selNo
		// map under the given SKU.
		final String selNo = sku;
		final Callback<List<CatalogSupply>> c = callback;

		mExecutor.submit(new Runnable() {
			public void run() {
				try {
					// blocking...
					waitForReady();
					final List<CatalogSupply> catalogSupplies = downloadSuppliesForSKU(selNo);
					// Fill up the selNo to SKU map
					LinkedList<String> list = new LinkedList<String>();
					for (CatalogSupply catalogSupply : catalogSupplies) {
						list.add(catalogSupply.sku());
					}
					mSelNoToSuppliesSKU.put(selNo, list);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							c.done(catalogSupplies, null);
						}
					});

				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							c.done(null, e);
						}
					});
				}
			}
		});
	}

	@Override
	public void suppliesForSelNo(String selNo, final Callback<List<CatalogSupply>> callback) {
		final String s = selNo;
		final Callback<List<CatalogSupply>> c = callback;

		mExecutor.submit(new Runnable() {
			public void run() {
				try {
					// blocking...
					waitForReady();
					// Same flow as suppliesForSKU, but cache and request are keyed by selNo.
					final List<CatalogSupply> catalogSupplies = downloadSuppliesForSelNo(s);
					LinkedList<String> list = new LinkedList<String>();
					for (CatalogSupply catalogSupply : catalogSupplies) {
						list.add(catalogSupply.sku());
					}
					mSelNoToSuppliesSKU.put(s, list);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							c.done(catalogSupplies, null);
						}
					});

				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							c.done(null, e);
						}
					});
				}
			}
		});
	}

	@Override
	public boolean waitForReady() {
		// True only if the latch reached zero within 30 seconds; false on timeout or interruption.
		boolean waitForReady = false;
		try {
			L.D("is SureService Ready?" + (mReady.getCount() == 0));
			waitForReady = mReady.await(TIMEOUT_TO_READY_SEC, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that await cleared, so code above the executor can still
			// see it.
			Thread.currentThread().interrupt();
		}
		return waitForReady;
	}

	@Override
	public Observable<List<CatalogPrinter>> matchingWith(INetworkPrinter networkPrinter) {
		final INetworkPrinter printer = networkPrinter;
		Observable<List<CatalogPrinter>> toreturn = Observable.create(new Observable.OnSubscribeFunc<List<CatalogPrinter>>() {

			@Override
			public Subscription onSubscribe(final Observer<? super List<CatalogPrinter>> observer) {
				// Runs on the executor and calls the observer on that thread, since no observeOn
				// is applied; the readiness result is ignored, so matching uses whatever printers
				// are loaded.
				mExecutor.submit(new Runnable() {
					public void run() {
						waitForReady();
						final ArrayList<CatalogPrinter> toreturn = new ArrayList<CatalogPrinter>();
						final ModelNameInfo info = ModelNameInfo.obtain().init(printer.getModelName());
						ModelNameMatcher matcher = new ModelNameMatcher(info);
						final HashMap<String, Integer> scores = new HashMap<String, Integer>();
						for (CatalogPrinter cp : mPrinters.values()) {
							int score = matcher.matchModelName(cp.modelName() + " " + cp.modelNumber());
							if (score > 0) {
								scores.put(cp.sku(), score);
								toreturn.add(cp);
							}
						}
						// highest score first
						Collections.sort(toreturn, new Comparator<CatalogPrinter>() {
							@Override
							public int compare(CatalogPrinter cp, CatalogPrinter cp2) {
								// Sorts by descending score; with A=5 and B=9, compare(A,B) gives
								// 9-5=4 > 0, so B comes first.
								return scores.get(cp2.sku()) - scores.get(cp.sku());
							}
						});
						observer.onNext(toreturn);
						observer.onCompleted();
					}
				});
				return Subscriptions.empty();
			}
		});
		return toreturn;
	}

	@Override
	public void clearCache() {
		// Deletes the whole folder, every locale included; the in-memory maps are left as they
		// are.
		FileUtils.deleteQuietly(sureServiceFolder());
	}

	/**
	 * build a local folder where to store data for our application
	 */
	private File sureServiceFolder() {
		File files = mCtx.getFilesDir();
		File sureService = new File(files, "SureService");
		if (!sureService.exists()) {
			sureService.mkdirs();
		}
		return sureService;
	}

	private File sureServiceFolderWithLocale() {
		File ret = null;

		File sureServiceFolder = sureServiceFolder();
		// Uses a subfolder named by Locale.toString, such as en_US, so each locale keeps a
		// separate cache.
		ret = new File(sureServiceFolder, Locale.getDefault().toString());
		if (!ret.exists())
			ret.mkdirs();

		return ret;
	}

	private File allPrinterFile() {
		File sureServiceFolder = sureServiceFolderWithLocale();
		File allPrinter = new File(sureServiceFolder, FILENAME_ALLPRINTERS + EXT_JSON);
		return allPrinter;
	}

	private File suppliesFolder() {
		File sureServiceFolder = sureServiceFolderWithLocale();
		File suppliesFile = new File(sureServiceFolder, FILENAME_SUPPLIES_FOLDER);
		if (!suppliesFile.exists()) {
			suppliesFile.mkdirs();
		}
		return suppliesFile;
	}

	private File suppliesForSku(String sku) {
		File suppliesFolder = suppliesFolder();
		// SKU, selNo and per-printer files share one folder; only the prefix tells them apart.
		File suppliesFile = new File(suppliesFolder, "SKU_" + sku + EXT_JSON);
		return suppliesFile;
	}

	private File suppliesForSelNo(String sku) {
		File suppliesFolder = suppliesFolder();
		File suppliesFile = new File(suppliesFolder, "SELNO_" + sku + EXT_JSON);
		return suppliesFile;
	}

	private File suppliesForPrinterWithSku(String printerSku) {
		File suppliesFolder = suppliesFolder();
		File suppliesFile = new File(suppliesFolder, printerSku + EXT_JSON);
		return suppliesFile;
	}

	/**
	 * Loads the printer catalogue from disk and marks the service as ready.
	 */
	private void loadFromDisk() {
		// mPrinters is replaced only after a non-empty parse. An empty list or any error deletes
		// the file, so the next initAsync finds it stale and downloads again.
		File allPrinterFile = allPrinterFile();
		if (!allPrinterFile.exists()) {
			L.W("Printers file doesn't exist. Nothing to load.");
		} else {
			try {
				FileInputStream fis = new FileInputStream(allPrinterFile);
				List<CatalogPrinter> printers;
				try {
					printers = CatalogPrinter.JSONParser.parseCollection(fis);
				} finally {
					IOUtils.closeQuietly(fis);
				}
				if (printers.size() > 0) {
					// Cleared and refilled in place, so SKUs missing from the new file disappear.
					this.mPrinters.clear();
					for (CatalogPrinter cp : printers) {
						this.mPrinters.put(cp.sku(), cp);
					}
					// Counting down an open latch does nothing, so repeated loads are harmless.
					this.mReady.countDown();

					L.I(this, "Printers Size: {" + printers.size() + "}@" + allPrinterFile.getAbsoluteFile());
				} else {
					// just launch the exception
					throw new MalformedJsonException("No Printers Downloaded!");
				}
			} catch (MalformedJsonException malformed) {
				// No Problem if there was a problem parsing the printer file.
				// The file is deleted and downloaded again.
				L.E(this, "file is malformed, just delete", malformed);
				// Deleting the file makes isStale report it missing, which forces a new download.
				FileUtils.deleteQuietly(allPrinterFile());
			} catch (Exception e) {
				L.E(this, "Loading from Disk", e);
				FileUtils.deleteQuietly(allPrinterFile());
			}
		}
	}

	/**
	 * Loads the cached supplies of every printer from disk.
	 */
	private void loadPrinterSupplies() {
		try {
			// Load the supplies from the disk.
			File suppliesFolder = suppliesFolder();
			// Every file in the folder is read, SKU_ and SELNO_ caches included. If list returns
			// null, the exception is caught below and nothing loads.
			String[] strArray = suppliesFolder.list();
			for (String supplyForPrinterFile : strArray) {
				// For example, "X1.json" becomes "X1", and suppliesForPrinterWithSku adds ".json"
				// back.
				String skuTokenized = FilenameUtils.removeExtension(supplyForPrinterFile);
				loadPrinterSupplies(skuTokenized);
			}
		} catch (Exception e) {
			L.E(this, "Loading from Disk", e);
		}
	}

	/**
	 * Parses a supplies file, which is closed whatever the outcome.
	 */
	private static List<CatalogSupply> parseSupplies(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			return CatalogSupply.JSONParser.parseCollection(fis);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * Loads the cached supplies of a printer from disk.
	 */
	private void loadPrinterSupplies(String sku) {
		// Merges into the existing list, skipping duplicates, so SKUs the server no longer lists
		// stay in it; mSupplies entries are overwritten.
		File file = suppliesForPrinterWithSku(sku);
		try {
			List<CatalogSupply> supplies = parseSupplies(file);
			L.D("loading up supplies " + supplies.size());
			List<String> suppliesSkuForPrinter = mPrinterToSuppliesSKU.get(sku);
			if (suppliesSkuForPrinter == null) {
				// Copy-on-write, as readers may hold it while a download adds to it or sorts it.
				suppliesSkuForPrinter = new CopyOnWriteArrayList<String>();
				mPrinterToSuppliesSKU.put(sku, suppliesSkuForPrinter);
			}

			for (CatalogSupply placeFor : supplies) {
				CatalogSupply replaced = this.mSupplies.put(placeFor.sku(), placeFor);
				if (!suppliesSkuForPrinter.contains(placeFor.sku())) {
					suppliesSkuForPrinter.add(placeFor.sku());
				}
			}

			// Iterating a synchronizedMap view requires holding the map's own lock.
			synchronized (mPrinterToSuppliesSKU) {
				for (String k : mPrinterToSuppliesSKU.keySet()) {
					L.W("load (" + k + " -> " + String.valueOf(mPrinterToSuppliesSKU.get(k)));
				}
			}

		} catch (MalformedJsonException e) {
			// MalformedJsonException is an IOException subclass, so it must be caught before the
			// IOException clause.
			FileUtils.deleteQuietly(file); // the file maybe it was broken...
		} catch (IOException e) {
			// No Problems Found... the file doesn't exist
			FileUtils.deleteQuietly(file); // the file maybe it was broken...
		} catch (Exception e) {
			FileUtils.deleteQuietly(file); // the file maybe it was broken...
			L.E(this, "Loading from Disk", e);
			// Thrown upward, this stops the folder loop in loadPrinterSupplies(), so the remaining
			// files are not loaded.
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<CatalogSupply> downloadSuppliesForSKU(String sku) {
		try {
			// TRY-1 : Load from cache file, otherwise throw exception
			List<CatalogSupply> list = null;
			try {
				list = parseSupplies(suppliesForSku(sku));
				if (list != null && !list.isEmpty()) {
					for (CatalogSupply supply : list) {
						mSupplies.put(supply.sku(), supply);
					}
					return list;
				}
			} catch (FileNotFoundException e) {
				// TRY-2 the cache file does not exist. Let's try to load from
				// server.
			} catch (Exception e) {
				L.E(this, "Failed to load from cache. Loading from server.", e);
			}
			// TRY-2 Load from sureservice
			String urlString = SureServiceRequest.supplyForSKU(sku).toString();
			L.I(this, "Query SService " + urlString);
			URL url = new URL(urlString);
			HttpURLConnection conn = HttpUrlConnector.getDefault().openConnection(url);
			if (conn.getResponseCode() != 200) {
				throw new RuntimeException("Http failure: status code" + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();

			// The download goes to a temp file and is parsed before copying, so an unparsable
			// response never replaces the cached file.
			File tmp = File.createTempFile("suppliesFor_SKU_" + sku, null, mCtx.getCacheDir());
			FileOutputStream fos = new FileOutputStream(tmp);
			IOUtils.pump(is, fos);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(is);
			list = parseSupplies(tmp);
			for (CatalogSupply supply : list) {
				mSupplies.put(supply.sku(), supply);
			}

			File suppliesForSku = suppliesForSku(sku);
			FileUtils.copyFile(tmp, suppliesForSku, false);
			tmp.delete();
			return list;
		} catch (Exception failure) {
			L.E(this, "done", failure);
			throw new RuntimeException(failure);
		}
	}

	@Override
	public List<CatalogSupply> downloadSuppliesForSelNo(String selNo) {
		try {
			// TRY-1 : Load from cache file, otherwise throw exception
			List<CatalogSupply> list = null;
			try {
				list = parseSupplies(suppliesForSelNo(selNo));
				if (list != null && !list.isEmpty()) {
					for (CatalogSupply supply : list) {
						mSupplies.put(supply.sku(), supply);
					}
					return list;
				}
			} catch (FileNotFoundException e) {
				// TRY-2 the cache file does not exist. Let's try to load from
				// server.
			} catch (Exception e) {
				L.E(this, "Failed to load from cache. Loading from server.", e);
			}
			// TRY-2 Load from sureservice
			String urlString = SureServiceRequest.supplyForSelNo(selNo).toString();
			L.I(this, "Query SService " + urlString);
			URL url = new URL(urlString);
			HttpURLConnection conn = HttpUrlConnector.getDefault().openConnection(url);
			if (conn.getResponseCode() != 200) {
				throw new RuntimeException("Http failure: status code" + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();

			File tmp = File.createTempFile("suppliesFor_SELNO_" + selNo, null, mCtx.getCacheDir());
			FileOutputStream fos = new FileOutputStream(tmp);
			IOUtils.pump(is, fos);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(is);
			list = parseSupplies(tmp);
			for (CatalogSupply supply : list) {
				mSupplies.put(supply.sku(), supply);
			}

			File suppliesForSelNo = suppliesForSelNo(selNo);
			FileUtils.copyFile(tmp, suppliesForSelNo, false);
			tmp.delete();
			return list;
		} catch (Exception failure) {
			L.E(this, "done", failure);
			throw new RuntimeException(failure);
		}
	}

	@Override
	public void downloadSuppliesForPrinter(String sku) {
		try {
			sLog.d("Downloading printer supply for " + sku);
			URL url = new URL(SureServiceRequest.supplyForPrinter(sku).toString());
			sLog.d("URL to get supply is  " + url.toExternalForm());
			HttpURLConnection conn = HttpUrlConnector.getDefault().openConnection(url);
			if (conn.getResponseCode() != 200) {
				sLog.d("download failure ");
				throw new RuntimeException("Http failure: status code" + conn.getResponseCode());
			}
			sLog.d("download success ");
			InputStream is = conn.getInputStream();
			File tmp = File.createTempFile("suppliesFor" + sku, null, mCtx.getCacheDir());
			FileOutputStream fos = new FileOutputStream(tmp);
			IOUtils.pump(is, fos);

			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(is);

			File suppliesForPrinterSku = suppliesForPrinterWithSku(sku);
			// The copy happens before any parsing, so a response that fails to parse is still
			// saved; loadPrinterSupplies then deletes it.
			FileUtils.copyFile(tmp, suppliesForPrinterSku, false);

			tmp.delete();
			loadPrinterSupplies(sku);
		} catch (Exception failure) {
			L.E(this, "done", failure);
			throw new RuntimeException(failure);
		}
	}

	@Override
	public Observable<Iterator<CatalogPrinter>> searchPrinterBy(String searchTerm) {
		// This changes the one shared searcher when the method is called, not on subscribe, so a
		// later call also changes what earlier observables filter.
		mSearcher.setSearchString(searchTerm);
		Observable<Iterator<CatalogPrinter>> observable = Observable.create(new Observable.OnSubscribeFunc<Iterator<CatalogPrinter>>() {

			@Override
			public Subscription onSubscribe(Observer<? super Iterator<CatalogPrinter>> observer) {
				Iterator<CatalogPrinter> result = Lists.filter(mPrinters.values(), mSearcher);
				observer.onNext(result);
				observer.onCompleted();
				return Subscriptions.empty();
			}

		});

		// Filtering runs on the low-priority scheduler and results arrive on the Android
		// scheduler.
		return observable.subscribeOn(AppExecutors.schedulerLowPrio()).observeOn(AndroidScheduler.getInstance());
	}

	/**
	 * Matches a printer when its lowercased display name contains the normalized search string.
	 */
	private static class PrinterSearcher implements Predicate<CatalogPrinter> {

		private static final Pattern PATTERN = Pattern.compile("HP ");
		private static final int MIN_CHARS = 3;

		private String mSearchString;
		private boolean mActive;

		public void setSearchString(String searchString) {
			if (searchString == null) {
				throw new IllegalArgumentException("Null search string");
			}
			mSearchString = searchString.toLowerCase();
			mSearchString = PATTERN.matcher(mSearchString).replaceAll("").trim();
			// Fewer than three characters after trimming makes the searcher inactive, so it
			// rejects every printer; for example, "  ab " trims to "ab" and finds nothing.
			mActive = mSearchString.length() >= MIN_CHARS;
		}

		@Override
		public boolean apply(CatalogPrinter unit) {
			if (!mActive) {
				return false;
			}
			return unit.displayName().toLowerCase().contains(mSearchString);
		}

	}

	@Override
	public void downloadPrinters() {
		try {
			URL url = new URL(SureServiceRequest.allPrinters().toString());
			HttpURLConnection conn = HttpUrlConnector.getDefault().openConnection(url);
			if (conn.getResponseCode() != 200) {
				throw new RuntimeException("Http failure: status code" + conn.getResponseCode() + ", " + url);
			}
			L.D(this, "got http OK from printer API");
			InputStream is = conn.getInputStream();
			// The timestamp prefix keeps temp files from parallel downloads apart.
			File tmp = File.createTempFile(FILENAME_ALLPRINTERS + System.currentTimeMillis(), null, mCtx.getCacheDir());
			FileOutputStream fos = new FileOutputStream(tmp);
			IOUtils.pump(is, fos);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(is);
			// The lock covers only the delete and copy; loadFromDisk reads the file without it.
			synchronized (mPrintersLock) {
				File allPrinterFile = allPrinterFile();
				FileUtils.deleteQuietly(allPrinterFile);
				FileUtils.copyFile(tmp, allPrinterFile, false);
			}
			FileUtils.deleteQuietly(tmp);
			loadFromDisk();
		} catch (Exception failure) {
			L.E(this, "done", failure);
			throw new RuntimeException(failure);
		}
	}

	@Override
	public void dumpSupplies() {
		L.V("----------------");
		// Iterating the values view of a synchronizedMap requires holding its lock.
		synchronized (mSupplies) {
			for (CatalogSupply supply : this.mSupplies.values()) {
				L.V("Supply: " + supply);
			}
		}
		L.V("----------------");
	}

	private <T> Observable<T> makeAsync(Observable<T> obs) {
		// The Observable body runs on the high-priority scheduler, and observers are called on the
		// Android scheduler.
		return obs.subscribeOn(asyncScheduler).observeOn(AndroidScheduler.getInstance());
	}

}
