/*
 * Shows a list of reseller stores from a stores data collection and reports a tapped store to the
 * hosting activity. A collection can be handed in through setStoresCollection at any time. Before
 * the view exists it is only stored, and the adapter built in onCreateView picks it up; after
 * that, the adapter switches to it and the list is redrawn. onAttach binds the activity as the
 * click listener, and the inner adapter fills each row with name, address, distance,
 * preferred-reseller marker and logo.
 */
package com.hp.esupplies.storelocator.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.util.UIUtils;
import com.hp.esupplies.wheretobuy.CI.CIResellerStoreInfo;
import com.hp.esupplies.wheretobuy.CI.CIStoresDataCollection;
import com.squareup.picasso.Picasso;

public class StoreListFragment extends SureFragment {

    /**
     * Set in onAttach from the host activity; the click handler checks it for null before using
     * it.
     */
    private StoreClickedListener mStoreClickedListener;

    /**
     * The instance of the main list adapter.
     */
    private StoreListAdapter mStoreListAdapter;

    /**
     * Last collection handed in; it may be null, which the adapter treats as an empty list.
     */
    private CIStoresDataCollection mStoresCollection;

    /**
     * Looks up the tapped store through the adapter by row position, so the position always refers
     * to the adapter's current collection.
     */
    private final AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final CIResellerStoreInfo storeinfo = (CIResellerStoreInfo) mStoreListAdapter.getItem(position);
            if (mStoreClickedListener != null) {
                mStoreClickedListener.storeClicked(storeinfo);
            }
        }
    };

    /**
     * Sets the stores data collection.
     *
     * @param storesCollection The stores data collection.
     */
    public void setStoresCollection(final CIStoresDataCollection storesCollection) {
        this.mStoresCollection = storesCollection;
        // Before onCreateView the adapter is null, so the collection is only kept here and read
        // when the adapter is created; isAdded keeps the adapter from being touched while the
        // fragment is not on an activity.
        if (mStoreListAdapter != null & isAdded()) {
            mStoreListAdapter.updateList(mStoresCollection);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host activity must implement StoreClickedListener; otherwise this cast throws
        // ClassCastException at attach time.
        mStoreClickedListener = (StoreClickedListener) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.store_list_fragment_view, container, false);

        final ListView mStoreListView = (ListView) view.findViewById(R.id.store_list);
        // A new adapter is made each time the view is created, taking whatever collection was set
        // before; it also reads the preferred reseller id at this point.
        mStoreListAdapter = new StoreListAdapter(getActivity(), mStoresCollection);
        mStoreListView.setAdapter(mStoreListAdapter);
        mStoreListView.setOnItemClickListener(mListClickListener);
        // The ListView shows this view whenever getCount is 0, for example after resetList or
        // while no collection has been set.
        mStoreListView.setEmptyView(view.findViewById(R.id.empty_store_list_view));
        return view;
    }

    /**
     * Clearing goes through setStoresCollection(null), so the adapter reports 0 rows and the empty
     * view appears.
     */
    public void resetList() {
        setStoresCollection(null);
    }

    /**
     * Specific list adapter for the stores list UI.
     */
    private class StoreListAdapter extends BaseAdapter {

        private final Context mContext;

        private final LayoutInflater mInflater;

        /**
         * Null means no rows; getItem assumes it is non-null and is only reached for positions
         * below getCount.
         */
        private CIStoresDataCollection storesDataCollection;

        private final String mResellerID;

        public StoreListAdapter(final Context context, final CIStoresDataCollection storesDataCollection) {
            this.mContext = context;
            this.storesDataCollection = storesDataCollection;
            mInflater = LayoutInflater.from(mContext);
            // Read once per adapter, so a preferred reseller changed later only shows after the
            // view, and with it the adapter, is rebuilt.
            mResellerID = getServices().getLocalPreferenceManager().getPreferredResellerId();
        }

        public void updateList(final CIStoresDataCollection storesDataCollection) {
            this.storesDataCollection = storesDataCollection;
            // Invalidation makes the ListView drop its current rows and rebind them from the new
            // collection.
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return storesDataCollection != null ? storesDataCollection.getStores().size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            return storesDataCollection.getStores().get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final CIResellerStoreInfo storeinfo = (CIResellerStoreInfo) getItem(position);
            Holder holder;
            // Rows are recycled: a fresh row is inflated and its child views are cached in a
            // Holder tag once, and a reused row takes its Holder back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.location_store_list_view, null, false);
                holder = new Holder();
                holder.mSellerImage = (ImageView) convertView.findViewById(R.id.location_popup_image);
                holder.mSellerName = (TextView) convertView.findViewById(R.id.location_popup_seller_name);
                holder.mSellerAddress = (TextView) convertView.findViewById(R.id.location_popup_seller_address);
                holder.mSellerDistance = (TextView) convertView.findViewById(R.id.location_popup_distance);
                holder.mPreferredReseller = (ImageView) convertView.findViewById(R.id.preferred_reseller);
                convertView.setTag(holder);
            }
            else {
                holder = (Holder) convertView.getTag();
            }

            holder.mSellerName.setText(storeinfo.getDisplayName());
            holder.mSellerAddress.setText(storeinfo.getAddress());
            holder.mSellerDistance.setText("" + UIUtils.formatPrice(storeinfo.getDistance().doubleValue()));
            // Both branches set the marker's visibility because a recycled row may still show the
            // state of the store it held before.
            if (storeinfo.getDealerId().equals(mResellerID)) {
                holder.mPreferredReseller.setVisibility(View.VISIBLE);
            }
            else {
                holder.mPreferredReseller.setVisibility(View.GONE);
            }
            L.D(this, "let get logo for " + storeinfo.getLogo());
            // Only http and https logo URLs are loaded; null or other strings reset the row to the
            // layout's placeholder.
            if (URLUtil.isNetworkUrl(storeinfo.getLogo())) {
                Picasso.with(getActivity()).load(storeinfo.getLogo()).into(holder.mSellerImage);
            }
            else {
                // Cancelling stops a pending load started for this view's previous row from
                // replacing the placeholder later.
                Picasso.with(getActivity()).cancelRequest(holder.mSellerImage);
                holder.mSellerImage.setImageResource(R.drawable.placeholder_resellerthumb);
            }

            return convertView;
        }

        /**
         * Caches a row's child views so findViewById runs only when the row is first inflated.
         */
        private class Holder {

            private ImageView mSellerImage;

            private TextView mSellerName;

            private TextView mSellerAddress;

            private TextView mSellerDistance;

            private ImageView mPreferredReseller;
        }
    }
}
