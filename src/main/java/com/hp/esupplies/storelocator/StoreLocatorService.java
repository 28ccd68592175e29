/*
 * Finds stores near a place by turning coordinates or a country name into a US postal code, then
 * fetching and parsing an XML store list for that code and a radius. Each public method queues its
 * work on a background executor and reports through a Callback: a success gives the parsed
 * collection with a null error, and every failure gives null with the exception. The two
 * nearbyStore paths share findAddressWithZipCode and getStoreResponse. findAddress keeps its last
 * Future so that a new search cancels one still pending.
 */
package com.hp.esupplies.storelocator;

import android.content.Context;
import android.location.Address;

import com.dalmelia.util.Callback;
import com.dalmelia.util.HttpUrlConnector;
import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.util.AppExecutors;
import com.hp.esupplies.util.ServiceEndpoint;
import com.hp.esupplies.wheretobuy.CI.CIStoresDataCollection;
import com.hp.esupplies.wheretobuy.CI.CIStoresDataParsingHandler;
import com.hp.esupplies.wheretobuy.GeocoderWrapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class StoreLocatorService {
	private final ExecutorService mExecutor;
	private final GeocoderWrapper mGeocoderWrapper;

	private static final String REQUEST_FORMAT_LOCATION = "https://wtb.channelintelligence.com/pages/ppxml.asp?nrgid=3348&sZip=%s&nradius=%d";

	private static StoreLocatorService sInstance;
	private final L sLog = new L(this, 3);
	/**
	 * Holds the most recent findAddress task so that the next call can cancel it. It is set and
	 * read on the calling thread only.
	 */
	private Future mFindAddressFuture = null;

	private StoreLocatorService(Context context) {
		mExecutor = AppExecutors.stdPrio();
		// The application context is kept rather than the given one, so the long-lived instance
		// holds no reference to an activity.
		mGeocoderWrapper = new GeocoderWrapper(context.getApplicationContext());
	}

	/**
	 * The application context of the first call's context is the one kept; contexts passed on later
	 * calls are ignored.
	 */
	public static StoreLocatorService i(Context context) {
		if (sInstance == null) {
			sInstance = new StoreLocatorService(context);
		}
		return sInstance;
	}

	/**
	 * The callback runs on the executor thread, not the caller's thread. maxResult caps how many
	 * reverse-geocoded addresses are scanned for a US postal code, and radius goes unchanged into
	 * the store request.
	 */
	public void nearbyStore(final double latitude, final double longitude, final int maxResult, final int radius,
			final Callback<CIStoresDataCollection> callback) {
		mExecutor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					Collection<? extends Address> addresses = mGeocoderWrapper.getFromLocation(latitude, longitude, maxResult);
					Address address = findAddressWithZipCode(addresses);
					if (address != null) {
						sLog.e(" final zipCode : " + address.getPostalCode()); //$NON-NLS-1$
						// An exception from the request or the parser reaches the catch below, so
						// the callback is still called once, with the error.
						CIStoresDataCollection response = getStoreResponse(address.getPostalCode(), radius);
						sLog.e(" parsed data size: " + response.getStores()); //$NON-NLS-1$
						callback.done(response, null);
					} else {
						callback.done(null, new LocationNotFoundException("Location not found")); //$NON-NLS-1$
					}
				} catch (Exception e) {
					sLog.e("nearbyStore Exception : " + e); //$NON-NLS-1$
					callback.done(null, e);
				}

			}
		});
	}

	/**
	 * Only the first geocoding match for the name is used. Its coordinates are then
	 * reverse-geocoded to get nearby addresses that carry postal codes, because a country-level
	 * match may not have one itself.
	 */
	public void nearbyStore(final String countryName, final int maxResult, final int radius,
			final Callback<CIStoresDataCollection> callback) {
		mExecutor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					List<? extends Address> addresses = mGeocoderWrapper.getFromLocationName(countryName, maxResult);
					if (addresses != null && addresses.size() > 0) {
						Address countryAddress = addresses.get(0);
						Collection<? extends Address> countryAddresses = mGeocoderWrapper.getFromLocation(countryAddress.getLatitude(),
								countryAddress.getLongitude(), maxResult);
						Address address = findAddressWithZipCode(countryAddresses);
						if (address != null) {
							sLog.e(" final zipCode : " + address.getPostalCode()); //$NON-NLS-1$
							CIStoresDataCollection response = getStoreResponse(address.getPostalCode(), radius);
							sLog.e(" parsed data size: " + response.getStores()); //$NON-NLS-1$
							callback.done(response, null);
						} else {
							callback.done(null, new LocationNotFoundException("Location not found")); //$NON-NLS-1$
						}
					} else {
						// Reached when geocoding returns null or an empty list; the exception
						// message ends with the searched name.
						callback.done(null,
								new LocationNotFoundException("Could not find the data for" + countryName)); //$NON-NLS-1$
					}
				} catch (Exception e) {
					sLog.e("nearbyStore Exception : " + e); //$NON-NLS-1$
					callback.done(null, e);
				}

			}
		});
	}

	/**
	 * The callback runs on the executor thread and gets the geocoder's list as returned. If that
	 * list is null, the size call in the log line throws, and the catch passes that exception to
	 * the callback.
	 */
	public void findAddress(final String searchString, final int maxResult, final Callback<List<?extends Address>> callback) {

		// Done to rectify sudden zipcode search we need to cancel previous operation
		if (mFindAddressFuture != null && !mFindAddressFuture.isDone() && !mFindAddressFuture.isCancelled()) {
			// cancel(true) stops a task that has not started, so its callback never runs. A task
			// that is already running only gets its thread interrupted.
			mFindAddressFuture.cancel(true);
			mFindAddressFuture = null;
		}
		mFindAddressFuture = mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					sLog.d("Finding address for " + searchString); //$NON-NLS-1$
					List<?extends Address> addresses = mGeocoderWrapper.getFromLocationName(searchString, maxResult);
					sLog.d("search term " + searchString + " no of address found are " + addresses.size() //$NON-NLS-1$
							+ "  and the data is " + addresses); //$NON-NLS-1$
					callback.done(addresses, null);
				} catch (Exception e) {
					sLog.e("nearbyStore Exception : " + e); //$NON-NLS-1$
					callback.done(null, e);
				}
			}
		});

	}

	/**
	 * The status check happens before the body is read, so a non-200 reply never reaches the
	 * parser. Every exception is logged and rethrown to the caller's catch, which reports it
	 * through the callback.
	 */
	private CIStoresDataCollection getStoreResponse(String zipCode, int radius) throws Exception {
		InputStream is = null;
		try {
			// String.format puts the postal code into the %s slot and the radius into the %d slot,
			// which is why radius must be an int.
			URL url = new URL(ServiceEndpoint.of(String.format(REQUEST_FORMAT_LOCATION, zipCode, radius)));
			HttpURLConnection conn = HttpUrlConnector.getDefault().openConnection(url);
			if (conn.getResponseCode() != 200) {
				throw new Exception("Http failure: status code" + conn.getResponseCode()); //$NON-NLS-1$
			}
			is = conn.getInputStream();
			SAXParserFactory factory = IOUtils.getParserFactory();
			SAXParser theParser = factory.newSAXParser();
			CIStoresDataParsingHandler theHandler = new CIStoresDataParsingHandler();
			// The handler collects the store data from the SAX events; getData is read only after
			// parse returns.
			theParser.parse(is, theHandler);
			CIStoresDataCollection data = theHandler.getData();
			return data;
		} catch (Exception e) {
			sLog.e("getStoreResponse Exception : " + e); //$NON-NLS-1$
			throw e;
		} finally {
			// The stream stays null if the failure happens before getInputStream, so closing must
			// tolerate null there.
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Returns the first address, in iteration order, that has a non-empty postal code and a US
	 * country code. It returns null for a null or empty input or when nothing matches.
	 */
	private Address findAddressWithZipCode(Iterable<?extends Address> addressList) {
		if (addressList != null) {
			Iterator<? extends Address> iterator = addressList.iterator();
			while (iterator.hasNext()) {
				Address address = iterator.next();
				String zipCode = address.getPostalCode();
				String countryCode = address.getCountryCode();
				sLog.e("zipCode : " + zipCode); //$NON-NLS-1$
				// The country code is compared ignoring case, so "us" matches. For example, [CA
				// with code, us with code] returns the second address, and [US with "" code]
				// returns null.
				if (zipCode != null && zipCode.length() > 0 && countryCode != null && countryCode.compareToIgnoreCase("US") == 0) //$NON-NLS-1$
					return address;
			}
		}
		return null;
	}

	/**
	 * Both constructors are private, so only this service creates it; callers tell a failed lookup
	 * apart from I/O or parse errors by checking for this type.
	 */
	public static class LocationNotFoundException extends Exception {
		private LocationNotFoundException() {
		}

		private LocationNotFoundException(String s) {
			super(s);
		}
	}
}
