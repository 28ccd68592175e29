/*
 * Holds the catalog supplies that fit one printer. Instances are built through from() or restored
 * from a Parcel through CREATOR. suppliesForColor filters that list by one ink color and orders
 * the matches using the cartridge preference read from AppServices. writeToParcel and
 * readFromParcel carry the printer identifier and then the supply list, in that fixed order.
 */
package com.hp.esupplies.shopping;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalmelia.util.Lists;
import com.dalmelia.util.Predicate;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.printers.InkToCartridgeMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CompatibleSupplies implements Parcelable {
	private Context mCtx;

	private List<CatalogSupply> mCompatibles = new ArrayList<CatalogSupply>();

	private String mPrinterIdentificator = "";

	/**
	 * Copies the given list into a new ArrayList, so later changes to the caller's list do not
	 * reach this instance. The application context is kept instead of ctx, so an Activity passed
	 * in is not held.
	 */
	public static CompatibleSupplies from(Context ctx, String printerIdentificator, List<CatalogSupply> supplies) {
		CompatibleSupplies result = new CompatibleSupplies();
		result.mCtx = ctx.getApplicationContext();
		result.mPrinterIdentificator = printerIdentificator;
		result.mCompatibles = new ArrayList<CatalogSupply>(supplies);

		return result;
	}
	
	public List<CatalogSupply> suppliesForColor(final CatalogSupply.Color color) {
		Iterator<CatalogSupply> iter = Lists.filter(mCompatibles, new Predicate<CatalogSupply>() {
			@Override public boolean apply(CatalogSupply unit) {
				// A supply matches if its own colors list the color, or if
				// InkToCartridgeMatcher.flattenToColors, run on that single supply, yields it.
				return unit.colors().contains(color) || InkToCartridgeMatcher.flattenToColors(Collections.singletonList(unit)).contains(color);
			}
		});
		List<CatalogSupply> result = Lists.pour(iter);

		// The preference is read once and handed to every compareTo call. Reversing after the
		// ascending sort puts the supply that compareTo ranks highest first.
		final int pref = AppServices.i().getLocalPreferenceManager().getCartridgePreferences();
		Collections.sort(result, new Comparator<CatalogSupply>() {
			@Override public int compare(CatalogSupply catalogSupply, CatalogSupply catalogSupply2) {
				return catalogSupply.compareTo(catalogSupply2, pref);
			}
		});
		Collections.reverse(result);

		return result;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(mPrinterIdentificator);
		parcel.writeParcelableArray(mCompatibles.toArray(new CatalogSupply[0]), i);
	}

	public static final Parcelable.Creator<CompatibleSupplies> CREATOR = new Parcelable.Creator<CompatibleSupplies>() {
		@Override
		public CompatibleSupplies createFromParcel(final Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public CompatibleSupplies[] newArray(final int size) {
			return new CompatibleSupplies[size];
		}

	};

	private static CompatibleSupplies readFromParcel(Parcel parcel) {

		CompatibleSupplies result = new CompatibleSupplies();
		// read in the same order as writeToParcel writes
		result.mPrinterIdentificator = parcel.readString();

		// Elements come back typed as Parcelable. The copy into a CatalogSupply[] needs every
		// element to be a CatalogSupply, or Arrays.copyOf throws ArrayStoreException.
		Parcelable[] parcelables = parcel.readParcelableArray(CompatibleSupplies.class.getClassLoader());
		CatalogSupply[] array = Arrays.copyOf(parcelables, parcelables.length, CatalogSupply[].class);

		// Arrays.asList returns a fixed-size list backed by the array, so add and remove on the
		// restored mCompatibles throw UnsupportedOperationException.
		result.mCompatibles = Arrays.asList(array);

		return result;
	}
}
