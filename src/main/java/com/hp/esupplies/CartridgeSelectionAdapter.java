/*
 * Binds one grid row per cartridge: colour dots, name, capacity, page yield, formatted price with
 * currency symbol, and an out-of-stock look for unavailable items. The data arrives as parallel
 * arrays plus a list, all indexed by position. Rows are recycled through a holder stored in the
 * view's tag.
 */
package com.hp.esupplies;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.shopping.Dots;
import com.hp.esupplies.util.UIUtils;

import java.util.List;

public class CartridgeSelectionAdapter extends BaseAdapter {

    private final Context mContext;
    private final String[] mPrices;

    private final String mCurrencySymbol;

    private final List<CatalogSupply> mSupplies;
    /**
     * Indexed like mPrices; false marks the item at that position as unavailable.
     */
    private final boolean[] mAvailable;

    /**
     * When true, every row hides its price info line; in this code only the constructor sets it.
     */
    private boolean mIsExpress;

    public CartridgeSelectionAdapter(Context context,
                                     String[] prices,
                                     String currencySymbol,
                                     List<CatalogSupply> supplies,
                                     boolean[] available,
                                     boolean isExpress) {
        mContext = context;
        mPrices = prices;
        mCurrencySymbol = currencySymbol;
        mSupplies = supplies;
        mAvailable = available;
        mIsExpress = isExpress;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        GridItemHolder holder;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cartridge_list, parent, false);
            holder = new GridItemHolder();

            holder.cartridgeIcon = (Dots) convertView.findViewById(R.id.cartridge_color);
            holder.cartridgeName = (TextView) convertView.findViewById(R.id.cartridge_name);
            holder.cartridgeType = (TextView) convertView.findViewById(R.id.cartridge_type);
            holder.cartridgePage = (TextView) convertView.findViewById(R.id.page);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.priceSymbol = (TextView) convertView.findViewById(R.id.price_symbol);
            holder.stockInfo = (TextView) convertView.findViewById(R.id.stock_info);
            holder.mPriceInfo = (TextView) convertView.findViewById(R.id.price_info);
            // The layout's original text colours and stock visibility are captured once per
            // inflated row. A recycled row that last showed an unavailable item can then be put
            // back to normal.
            holder.defaultPriceColors = holder.price.getTextColors();
            holder.defaultPriceSymbolColors = holder.priceSymbol.getTextColors();
            holder.defaultStockInfoVisibility = holder.stockInfo.getVisibility();
            convertView.setTag(holder);
        } else {
            holder = (GridItemHolder) convertView.getTag();
        }

        final CatalogSupply cs = mSupplies.get(position);

        holder.cartridgeIcon.setForColors(cs.colors());
        holder.cartridgeName.setText(cs.name());
        UIUtils.setBackgroundDrawableAndRetainPadding(convertView, UIUtils.getDrawable(cs.colors()));

        holder.cartridgePage.setText(cs.yieldString(mContext));
        holder.cartridgeType.setText(cs.getCapacityTitle(mContext));

        final String price = mPrices[position];
        holder.price.setText(UIUtils.formatPrice(price));
        holder.priceSymbol.setText(mCurrencySymbol);

        // Unavailable items get grey price text and the stock message. Available items get the
        // layout's original colours and stock message visibility back.
        if (!mAvailable[position]) {
            holder.priceSymbol.setTextColor(convertView.getResources().getColor(R.color.choose_cartridge_subhead_bg_gray_light));
            holder.price.setTextColor(convertView.getResources().getColor(R.color.choose_cartridge_subhead_bg_gray_light));
            holder.stockInfo.setVisibility(View.VISIBLE);
        } else {
            holder.priceSymbol.setTextColor(holder.defaultPriceSymbolColors);
            holder.price.setTextColor(holder.defaultPriceColors);
            holder.stockInfo.setVisibility(holder.defaultStockInfoVisibility);
        }
        // The price info is hidden here and not shown again in this method. Because mIsExpress is
        // fixed for the adapter, recycled rows stay consistent.
        if (mIsExpress) {
            holder.mPriceInfo.setVisibility(View.INVISIBLE);

        }
        return convertView;
    }

    @Override
    public int getCount() {
        // The row count comes only from the prices array, so supplies and availability must have
        // at least as many entries. For example, 3 prices with 2 supplies makes the third row
        // throw from mSupplies.get(2).
        return mPrices.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers have to read row data from their own list by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    /**
     * Caches a row's child views plus the default colours and visibility, so findViewById runs
     * only when a row is inflated.
     */
    class GridItemHolder {
        Dots cartridgeIcon;
        TextView cartridgeName;
        TextView cartridgeType;
        TextView cartridgePage;
        TextView price;
        TextView priceSymbol;
        TextView stockInfo;
        TextView mPriceInfo;
        ColorStateList defaultPriceColors;
        ColorStateList defaultPriceSymbolColors;
        int defaultStockInfoVisibility;
    }
}
