/*
 * Shows one store's name, address, phone, distance, preferred-reseller badge and logo. Tapping the
 * phone places a call, and the maps button opens the store's coordinates in another app.
 * setStoreInfo may be called before or after the view exists: the store is kept and applied in
 * onCreateView, or applied at once when the view is already there.
 */
package com.hp.esupplies.storelocator.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.util.UIUtils;
import com.hp.esupplies.wheretobuy.CI.CIResellerStoreInfo;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class StoreDetailFragment extends SureFragment {
	private View mRootView;
	private CIResellerStoreInfo mStoreInfo;
	private String mResellerID;

	public void setStoreInfo(CIResellerStoreInfo storeInfo) {
		mStoreInfo = storeInfo;
		// Before onCreateView the view is null, so the store is only kept, and onCreateView
		// applies it.
		if (mRootView != null && isAdded()) {
			setupView(mRootView, storeInfo);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.location_store_detail_view, container, false);
		// The preferred ID is read before setupView, because setupView compares the store's dealer
		// ID against it to show or hide the badge.
		mResellerID = getServices().getLocalPreferenceManager().getPreferredResellerId();
		setupView(mRootView, mStoreInfo);
		return mRootView;
	}

	private void setupView(View mRootView, final CIResellerStoreInfo storeInfo) {
		if (mRootView != null && storeInfo != null) {
			((TextView) mRootView.findViewById(R.id.location_popup_seller_name)).setText(storeInfo.getDisplayName());
			((TextView) mRootView.findViewById(R.id.location_popup_seller_address)).setText(storeInfo.getAddress());
			((TextView) mRootView.findViewById(R.id.location_popup_seller_phone)).setText(storeInfo.getPhone());
			((TextView) mRootView.findViewById(R.id.location_popup_distance)).setText(UIUtils.formatPrice(storeInfo.getDistance()));

			// A null preferred ID never equals a dealer ID, so the badge is hidden.
			if (storeInfo.getDealerId().equals(mResellerID)) {
				mRootView.findViewById(R.id.preferred_reseller).setVisibility(View.VISIBLE);
			} else {
				mRootView.findViewById(R.id.preferred_reseller).setVisibility(View.GONE);
			}

			mRootView.findViewById(R.id.location_popup_seller_phone).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// ACTION_CALL dials directly rather than opening the dialer. Any failure
						// to start is caught, printed and reported to the user.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + storeInfo.getPhone())); //$NON-NLS-1$
						startActivity(callIntent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "Unable to place the call.", Toast.LENGTH_SHORT).show();
					}
				}
			});
			mRootView.findViewById(R.id.location_popup_seller_open_in_maps).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					launchNativeMapForStore(storeInfo);
				}
			});

			if (URLUtil.isNetworkUrl(storeInfo.getLogo())) {
				Picasso.with(getActivity()).load(storeInfo.getLogo()).into(
						(ImageView) mRootView.findViewById(R.id.location_popup_image));
			} else {
				// Cancelling first stops an earlier logo load for a previously shown store from
				// finishing later and replacing the placeholder.
				Picasso.with(getActivity()).cancelRequest((ImageView) mRootView.findViewById(R.id.location_popup_image));
				((ImageView) mRootView.findViewById(R.id.location_popup_image)).setImageResource(R.drawable.placeholder_resellerthumb);
			}
		}
	}

	private void launchNativeMapForStore(CIResellerStoreInfo store) {
		try {
			String format = "geo:%f,%f?q=%f,%f"; //$NON-NLS-1$
			// Locale.ENGLISH keeps the decimal point in %f, so the URI parses in every device
			// locale. For example, a latitude of 45.5 becomes "45.500000". The q part repeats the
			// point so that a pin is dropped there.
			String geoUri = String.format(Locale.ENGLISH, format, store.getLatitude(), store.getLongitude(),
					store.getLatitude(), store.getLongitude());
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Unable to open the map.", Toast.LENGTH_SHORT).show();
		}
	}
}
