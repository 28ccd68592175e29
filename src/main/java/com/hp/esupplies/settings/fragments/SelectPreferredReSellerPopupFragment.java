/*
 * Shows a dialog that lists resellers fetched from the shopping service, with a "no preference"
 * row at the top whose dealer ID is empty. Tapping a row only moves the adapter's selection index.
 * Done stores the selected dealer's ID and name in local preferences, notifies the user profile
 * service, and logs a usage event only when the ID differs from the stored one. Cancel just
 * dismisses. The fetch runs on every onStart. Its result is posted through mHandler and applied
 * only while the fragment is still added, and a selection survives a refresh by matching dealer
 * IDs.
 */
package com.hp.esupplies.settings.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.application.ServicesSource;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SelectPreferredReSellerPopupFragment extends DialogFragment {
    /**
     * Bound to the looper of the thread that constructs the fragment; fetch results are posted
     * through it so the adapter and error view are updated on that thread.
     */
    private Handler mHandler = new Handler();
    private StoreListAdapter mStoreListAdapter;
    private TextView mErrorView;

    /**
     * Shared by both buttons. Any view whose ID is not cancel_button is handled as the done
     * button.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if ((R.id.cancel_button == view.getId())) {
                dismiss();
            }
            else {
                // With no selection (index -1), Done dismisses without saving. Picking the
                // placeholder row stores an empty ID with the localized "no preference" name.
                if (mStoreListAdapter.getSelectedIndex() >= 0) {
                    CIDealer ciDealer = (CIDealer) mStoreListAdapter.getItem(mStoreListAdapter.getSelectedIndex());
                    String currentReseller = getServices().getLocalPreferenceManager().getPreferredResellerId();
                    String dealerId= ciDealer.getDealerID();
                    String dealerName= ciDealer.getDealerName();
                    // Example: a stored ID of "" with the placeholder row picked is equal, so
                    // nothing is logged. A null stored ID never equals a dealer ID, so that case
                    // always logs.
                    if(!dealerId.equals(currentReseller)){
                        AppServices.i().getUsageTracker().logPreferredResellerUpdated(dealerId);
                    }
                    getServices().getLocalPreferenceManager().setPreferredReseller(dealerId, dealerName);
                    getServices().getUserProfileService().preferredResellerChanged(dealerId);
                }
                dismiss();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.DialogTheme_NoPadding);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getDialog() must be non-null here, so the fragment has to be shown as a dialog.
        Window window = getDialog().getWindow();
        getDialog().setCanceledOnTouchOutside(false);
        window.setGravity(Gravity.TOP | Gravity.CENTER);
        final float top_offset = getResources().getDimension(R.dimen.popup_top_offset);
        // With TOP gravity, y shifts the window down by the dimension in pixels; getDimension
        // returns a float, which is truncated to an int.
        window.getAttributes().y = (int) top_offset;

        View v = inflater.inflate(R.layout.select_prefered_reseller_layout, container, false);
        v.findViewById(R.id.cancel_button).setOnClickListener(mClickListener);
        v.findViewById(R.id.done_button).setOnClickListener(mClickListener);
        mErrorView = (TextView)v.findViewById(R.id.error);
        mErrorView.setVisibility(View.GONE);
        ListView listView = (ListView) v.findViewById(R.id.store_list);
        // Starts with a null list, so getCount() returns 0 and the empty view shows until the
        // first fetch completes.
        mStoreListAdapter = new StoreListAdapter(getActivity(), null);
        listView.setAdapter(mStoreListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mStoreListAdapter.setSelectedIndex(position);
            }
        });
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is fetched again on every onStart and replaces the adapter's list.
        // A pick made before stays on the same dealer, or is dropped if the new list lacks it.
        fetchReSellerList();
    }

    /**
     * Requires the activity's Application to implement ServicesSource and the fragment to be
     * attached, since getActivity() is dereferenced.
     */
    protected Services getServices() {
        return ((ServicesSource) getActivity().getApplication()).getServices();
    }

    private  void fetchReSellerList(){
        getServices().getShoppingService().fetchReSeller(new Callback<List<CIDealer>>() {

            @Override
            public void done(final List<CIDealer> result, final Exception error) {
                // The first check avoids posting for a detached fragment. The check inside run()
                // is still needed, because the fragment can detach between the post and the run.
                if (!isAdded())
                    return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        if (error != null || result ==null) {
                            // The text is the error's localized message plus a space, or a single
                            // space when the result is null without an error. The list is left as
                            // it was.
                            mErrorView.setText((error != null ? error.getLocalizedMessage() : "") + " ");
                            mErrorView.setVisibility(View.VISIBLE);
                            return;
                        }
                        CIDealer dummyCICiDealer = new CIDealer();
                        dummyCICiDealer.setDealerID("");
                        dummyCICiDealer.setDealerName(getString(R.string.preferred_reseller_popup_no_preference));
                        // Inserts the placeholder into the service's list in place, so that list
                        // must be mutable.
                        result.add(0, dummyCICiDealer);
                        L.D(this, "got the list of re seller " + result);
                        mErrorView.setVisibility(View.GONE);
                        mStoreListAdapter.updateList(result);
                    }

                });
            }
        });
    }

    private class StoreListAdapter extends BaseAdapter {

        private final Context mContext;
        private final LayoutInflater mInflater;
        private List<CIDealer> mDealerList;
        /**
         * -1 means no row is selected; otherwise it is a position in mDealerList.
         */
        private int mSelectedIndex = -1;

        public StoreListAdapter(Context context, List<CIDealer> dealerList) {
            this.mContext = context;
            this.mDealerList = dealerList;
            mInflater = LayoutInflater.from(mContext);
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        public void setSelectedIndex(int mSelectedIndex) {
            this.mSelectedIndex = mSelectedIndex;
            notifyDataSetChanged();
        }

        public void updateList(List<CIDealer> dealerList) {
            // Carries the selection across list replacements by dealer ID. Example: old list
            // [none, A, B] with index 2 (B), new list [none, B, C] gives index 1; if B is missing,
            // the index stays -1. The loop does not break, so with duplicate IDs the last match
            // wins.
            String selectedId = mSelectedIndex >= 0 ? mDealerList.get(mSelectedIndex).getDealerID() : null;
            this.mDealerList = dealerList;
            this.mSelectedIndex = -1;
            for (int i = 0; selectedId != null && i < dealerList.size(); i++) {
                if (selectedId.equals(dealerList.get(i).getDealerID()))
                    this.mSelectedIndex = i;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDealerList != null ? mDealerList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mDealerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; the item click handler uses the position, not the ID.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CIDealer storeInfo = (CIDealer) getItem(position);
            L.D(this, "getting store info for position" + position + "  store is " + storeInfo);
            Holder holder = null;
            View view = convertView;

            // New rows cache their child views in a Holder tag. A recycled row reuses that holder,
            // and every field is rewritten below, so content from the row's previous position does
            // not remain.
            if (view == null) {
                view = mInflater.inflate(R.layout.select_preferred_reseller_list_view, parent, false);
                holder = new Holder();
                holder.mSellerImage = (ImageView) view.findViewById(R.id.reseller_image);
                holder.mSellerName = (TextView) view.findViewById(R.id.reseller_name);
                holder.mOnOff = (RadioButton) view.findViewById(R.id.on_off);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            holder.mSellerName.setText(storeInfo.getDealerName());
            // The radio button mirrors mSelectedIndex, not its own clicks. setSelectedIndex calls
            // notifyDataSetChanged, so every visible row redraws and only one stays checked.
            holder.mOnOff.setChecked(mSelectedIndex == position);
            // Only http or https logo URLs are loaded. For any other value the row's image is
            // reset to the layout's placeholder.
            if (URLUtil.isNetworkUrl(storeInfo.getDealerLogoURL())) {
                Picasso.with(mContext).load(storeInfo.getDealerLogoURL()).into(holder.mSellerImage);
            } else {
                // Cancels any load still pending from the row's previous position on this recycled
                // view, which would otherwise replace the placeholder when it finished.
                Picasso.with(mContext).cancelRequest(holder.mSellerImage);
                holder.mSellerImage.setImageResource(R.drawable.placeholder_resellerthumb);
            }
            return view;
        }

        private class Holder {
            private ImageView mSellerImage;
            private TextView mSellerName;
            private RadioButton mOnOff;
        }
    }
}
