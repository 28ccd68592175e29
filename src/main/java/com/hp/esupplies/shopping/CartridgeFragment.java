/*
 * Shows the cartridges that can replace the current one, in a grid, and returns the chosen one to
 * the calling screen. onCreateView reads the supplies, prices, availability, currency, key color
 * and express flag from the host activity's intent, builds the title from the current supply's
 * selection number and the key color's name, and checks the current supply's cell. Each tap checks
 * that cell and sets the activity result to the position and SKU of the tapped supply, replacing
 * any earlier result, then changes the prompt text.
 */
package com.hp.esupplies.shopping;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.hp.esupplies.CartridgeSelectionAdapter;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.util.UIUtils;

import java.util.List;

public class CartridgeFragment extends SureFragment implements AdapterView.OnItemClickListener {

    /**
     * The same list and order as the adapter's, so a grid position indexes it directly when
     * building the result.
     */
    private List<CatalogSupply> mSupplies;
    private GridView mGridView;
    private TextView mCartridgeTitle;
    private TextView mPrompt;

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle savedInstanceState) {

        final View view = aInflater.inflate(R.layout.cartridge_layout, null);
        mCartridgeTitle = (TextView) view.findViewById(R.id.printer_name);
        mGridView = (GridView) view.findViewById(R.id.cartridge_view);
        mPrompt = (TextView) view.findViewById(R.id.prompt);

        final Intent intent = getActivity().getIntent();

        mSupplies = intent.getParcelableArrayListExtra(CartridgeActivity.RELATED_SUPPLIES);
        final CatalogSupply current = intent.getParcelableExtra(CartridgeActivity.CURRENT_SUPPLY);
        final CatalogSupply.Color key = (CatalogSupply.Color) intent.getSerializableExtra(CartridgeActivity.KEY_COLOR);

        final String[] prices = intent.getStringArrayExtra(CartridgeActivity.CARTRIDGE_PRICES);
        final boolean[] available = intent.getBooleanArrayExtra(CartridgeActivity.CARTRIDGE_AVAILABLE);
        final String title = "HP " + current.selNo() + " " + key.getColorName(getActivity());
        mCartridgeTitle.setText(title);
        UIUtils.setSubheadStyle(getActivity(), mCartridgeTitle, key);
        final String currency_symbol = intent.getStringExtra(CartridgeActivity.CURRENCY_SYMBOL);
        mGridView.setAdapter(new CartridgeSelectionAdapter(getActivity(), prices, currency_symbol, mSupplies, available, intent.getBooleanExtra(CartridgeActivity.IS_EXPRESS, false)));
        mGridView.setOnItemClickListener(this);
        mGridView.setItemChecked(getCurrentIndex(mSupplies, current), true);
        return view;
    }

    /**
     * Returns the position of the first supply whose SKU equals the current one, or -1 when none
     * matches.
     */
    private int getCurrentIndex(List<CatalogSupply> related, CatalogSupply current) {
        for (CatalogSupply supply : related) {
            if (current.sku().equals(supply.sku())) {
                return related.indexOf(supply);
            }
        }
        return -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        mGridView.setItemChecked(position, true);
        final Intent returnIntent = new Intent();
        // The result position refers to the filtered list built by intentForSelectingOptions, so
        // it matches the position in the related-supplies list rather than in the original
        // options.
        returnIntent.putExtra(CartridgeActivity.CARTRIDGE_RESULT, mGridView.getCheckedItemPosition());
        returnIntent.putExtra(CartridgeActivity.CARTRIDGE_SKU, mSupplies.get(mGridView.getCheckedItemPosition()).sku());
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        // The activity is not finished here: the result waits until the user leaves, which the new
        // prompt text asks them to do.
        mPrompt.setText(R.string.cartridge_goback);
    }
}
