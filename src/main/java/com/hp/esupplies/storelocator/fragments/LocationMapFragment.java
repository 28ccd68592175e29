/*
 * Shows a store collection as markers on a map fragment: the preferred reseller gets its own pin,
 * and the device's GPS position can get a further marker. The host activity must implement
 * StoreClickedListener, because onAttach casts it. Markers are drawn only when data has been set,
 * the fragment is added and onStart has obtained the map. Each store marker is recorded in a map
 * from marker to store, and both the custom info window and the info-window click read that
 * record. After drawing, the camera first centres on the searched address and then fits all
 * stores.
 */
package com.hp.esupplies.storelocator.fragments;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.application.ServicesSource;
import com.hp.esupplies.util.UIUtils;
import com.hp.esupplies.wheretobuy.CI.CIResellerStoreInfo;
import com.hp.esupplies.wheretobuy.CI.CIStoresDataCollection;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class LocationMapFragment extends SupportMapFragment {
	/**
	 * Filled and cleared together with the map's markers. The GPS marker never has an entry, so
	 * lookups for it give null.
	 */
	private HashMap<Marker, CIResellerStoreInfo> mMarkerStoreMapper = new HashMap<Marker, CIResellerStoreInfo>();
	private CIStoresDataCollection mStoresDataCollection;
	private StoreClickedListener mStoreClickedListener;

	// Marker bitmaps loaded from resources
	private Bitmap mCurrentLocationMarker;
	private Bitmap mStoreMarker;
	private Bitmap mPreferredStoreMarker;

	private String mPreferredResellerID;
	private GoogleMap mMap;
	private Location mGpsLocation;
	/**
	 * Kept in a field so that the camera callback in resetMap can build it after the first
	 * animation ends. Each resetMap replaces it.
	 */
	private LatLngBounds.Builder bounds;

	public static final String TAG_DIALOG = "dialog";

	public void setStoresDataCollection(CIStoresDataCollection dataList) {
		mStoresDataCollection = dataList;
		resetMap();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The marker bitmaps must exist before resetMap, because drawing a store marker reads
		// them.
		loadBitmap();
		resetMap();
		mStoreClickedListener = (StoreClickedListener) activity;
		// This ID is read after resetMap above. When it is null, equals in resetMap returns false
		// for every store, so every store gets the regular pin.
		mPreferredResellerID = getServices().getLocalPreferenceManager().getPreferredResellerId();
	}

	private Services getServices() {
		return ((ServicesSource) getActivity().getApplication()).getServices();
	}

	/**
	 * Marker icons are built from bitmaps, so both pin drawables are rendered into ARGB bitmaps
	 * sized by the marker dimensions. The current-location icon is decoded directly from its
	 * resource.
	 */
	private void loadBitmap() {
		mCurrentLocationMarker = BitmapFactory.decodeResource(getResources(), R.drawable.your_location);

		int w = getResources().getDimensionPixelSize(R.dimen.location_popup_marker_width);
		int h = getResources().getDimensionPixelSize(R.dimen.location_popup_marker_height);

		// Render the store pin drawable into a marker bitmap
		Drawable myLayerDrawable = getActivity().getResources().getDrawable(R.drawable.location_pin_drawable);
		myLayerDrawable.setBounds(0, 0, w, h);
		mStoreMarker = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		myLayerDrawable.draw(new Canvas(mStoreMarker));

		// Render the preferred store pin drawable into a marker bitmap
		myLayerDrawable = getActivity().getResources().getDrawable(R.drawable.location_pin_drawable_preferred);
		myLayerDrawable.setBounds(0, 0, w, h);
		mPreferredStoreMarker = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		myLayerDrawable.draw(new Canvas(mPreferredStoreMarker));
	}

	private void resetMap() {
		// Does nothing unless all three conditions hold. onStart does not call this method, so
		// store markers appear on a call made after the map is obtained.
		if (mStoresDataCollection != null && isAdded() && mMap != null) {
			mMap.clear();
			mMarkerStoreMapper.clear();

			addGPSLocationMarker();
			bounds = new LatLngBounds.Builder();
			for (CIResellerStoreInfo storeInfo : mStoresDataCollection.getStores()) {
				bounds.include(new LatLng(storeInfo.getLatitude(), storeInfo.getLongitude()));

				Marker marker;
				// A store is the preferred one only when its dealer ID equals the stored preferred
				// reseller ID exactly.
				if (storeInfo.getDealerId().equals(mPreferredResellerID)) {
					marker = mMap.addMarker(new MarkerOptions().position(new LatLng(storeInfo.getLatitude(), storeInfo
							.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(mPreferredStoreMarker)));
				} else {
					marker = mMap.addMarker(new MarkerOptions().position(new LatLng(storeInfo.getLatitude(), storeInfo
							.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(mStoreMarker)));
				}
				mMarkerStoreMapper.put(marker, storeInfo);
			}
			// The second, bounds-fitting animation starts only once the centring animation
			// finishes. If the centring is cancelled, onCancel does nothing and the map stays
			// centred on the address.
			mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mStoresDataCollection.getAddressLatitude(),
					mStoresDataCollection.getAddressLongitude())), new GoogleMap.CancelableCallback() {

				@Override
				public void onFinish() {
					// LatLngBounds.Builder.build throws when no point was included, so fitting the
					// bounds is skipped for an empty store list.
					if (mStoresDataCollection.getStores() != null && mStoresDataCollection.getStores().size() > 0) {
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
								getResources().getDimensionPixelSize(R.dimen.location_map_zoom_padding)));
					}
				}

				@Override
				public void onCancel() {

				}
			});

		}
	}

	private void addGPSLocationMarker() {
		// All three must hold, so with GPS off or no known fix no marker is added. The marker has
		// a title but no mapper entry, so the adapter gives no custom window and the map's default
		// window shows that title.
		if (UIUtils.isGPSOn(getActivity()) && mGpsLocation != null && mMap != null) {
			mMap.addMarker(new MarkerOptions().position(new LatLng(mGpsLocation.getLatitude(), mGpsLocation
					.getLongitude())).title(getString(R.string.current_location)).icon(
					BitmapDescriptorFactory.fromBitmap(mCurrentLocationMarker)));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mMap = getMap();
		if (mMap != null) {
			// The custom adapter and click listener are installed here rather than in onAttach,
			// because the map object only exists after this point.
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.setInfoWindowAdapter(new HpMapInfoAdapter(getActivity()));
			mMap.setOnInfoWindowClickListener(mMapOnInfoWindowClickListener);
		} else {
			Toast.makeText(getActivity(), "Please configure google account ", Toast.LENGTH_LONG).show();
		}

	}

	private GoogleMap.OnInfoWindowClickListener mMapOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {
			CIResellerStoreInfo storeInfo = mMarkerStoreMapper.get(marker);
			if (mStoreClickedListener != null && storeInfo != null) {
				mStoreClickedListener.storeClicked(storeInfo);
			}

		}
	};

	private void addGoogleAccountPrompt() {
		final PopupFragment popupFragment = new PopupFragment(false, true);
		popupFragment.setTitle(getString(R.string.add_google_account_message));
		popupFragment.setYes(getString(R.string.yes), new Callback<PopupFragment>() {
			@Override
			public void done(PopupFragment result, Exception error) {
				result.dismiss();
				AccountManager accountMgr = AccountManager.get(getActivity());
				accountMgr.addAccount("com.google", "my_auth_token", null, null, getActivity(), null, null); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});

		popupFragment.setNo(getString(R.string.no), new Callback<PopupFragment>() {
			@Override
			public void done(PopupFragment result, Exception error) {
				result.dismiss();
			}
		});
		showDialogFragment(popupFragment);
	}

	/**
	 * Removes any dialog already shown under TAG_DIALOG in the same transaction, so at most one is
	 * visible. Adding to the back stack lets Back dismiss the new dialog.
	 */
	protected void showDialogFragment(DialogFragment frag) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(TAG_DIALOG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		frag.show(ft, TAG_DIALOG);
	}

	/**
	 * The marker is only added when the map exists and GPS is on, but the location is kept either
	 * way, so the next resetMap adds the marker.
	 */
	public void setGpsLocation(Location gpsLocation, boolean shouldMoveThere) {
		mGpsLocation = gpsLocation;
		addGPSLocationMarker();
		if (shouldMoveThere) {
			moveToGPSLocation();
		}
	}

	private void moveToGPSLocation() {
		if (mGpsLocation != null && mMap != null) {
			// Zoom level 12 is applied along with the move, unlike the store centring in resetMap,
			// which keeps the current zoom.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mGpsLocation.getLatitude(), mGpsLocation
					.getLongitude()), 12));
		}
	}

	/**
	 * Removes every marker, store pins included, and re-adds only the GPS marker when its
	 * conditions hold.
	 */
	public void reset() {
		if (mMap != null) {
			mMap.clear();
		}
		addGPSLocationMarker();
	}

	private class HpMapInfoAdapter implements GoogleMap.InfoWindowAdapter {
		private LayoutInflater mLayoutInflater;
		private final Context mContext;
		private String mResellerID;

		public HpMapInfoAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
			mContext = context;
			// Read once when the adapter is built in onStart, so a preferred reseller changed
			// later is not reflected in the windows until the adapter is rebuilt.
			mResellerID = getServices().getLocalPreferenceManager().getPreferredResellerId();
		}

		@Override
		public View getInfoWindow(final Marker marker) {
			View view = null;
			CIResellerStoreInfo storeInfo = mMarkerStoreMapper.get(marker);
			if (storeInfo != null) {
				view = mLayoutInflater.inflate(R.layout.location_map_popup_window_view, null, false);
				((TextView) view.findViewById(R.id.location_popup_seller_name)).setText(storeInfo.getDisplayName());
				((TextView) view.findViewById(R.id.location_popup_seller_address)).setText(storeInfo.getAddress());
				((TextView) view.findViewById(R.id.location_popup_distance)).setText("" //$NON-NLS-1$
						+ UIUtils.formatPrice(storeInfo.getDistance()));
				if (storeInfo.getDealerId().equals(mResellerID)) {
					view.findViewById(R.id.preferred_reseller).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.preferred_reseller).setVisibility(View.GONE);
				}

				L.D(this, "let get logo for " + storeInfo.getLogo()); //$NON-NLS-1$
				if (URLUtil.isNetworkUrl(storeInfo.getLogo())) {
					// A cached logo is set at once; a later one redraws the shown window.
					final boolean[] loading = { true };
					// The map shows an info window as a static snapshot, so an image that arrives
					// later must trigger showInfoWindow to be seen. The one-element array is a
					// mutable flag the anonymous callback can read. It is true only while into()
					// runs, so a synchronous cache hit does not call showInfoWindow again from
					// inside getInfoWindow.
					Picasso.with(mContext).load(storeInfo.getLogo()).into(
							((ImageView) view.findViewById(R.id.location_popup_image)), new com.squareup.picasso.Callback() {
								@Override
								public void onSuccess() {
									if (!loading[0] && marker.isInfoWindowShown()) {
										marker.showInfoWindow();
									}
								}

								@Override
								public void onError() {
								}
							});
					loading[0] = false;
				}

			}
			return view;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

	}

}
