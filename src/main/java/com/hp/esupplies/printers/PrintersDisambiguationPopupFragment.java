package com.hp.esupplies.printers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.dalmelia.util.BaseActivity;
import com.dalmelia.util.Callback;
import com.dalmelia.util.Func;
import com.dalmelia.util.Lists;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;
import com.hp.esupplies.network.CatalogPrinter;

import java.util.Collections;
import java.util.List;

/**
 * A dialog that displays a list of printers. Acts as a control that blocks the user from completing whatever action was started until
 * the user selects the printer they need from the list.
 */
public class PrintersDisambiguationPopupFragment extends PopupFragment {

    private List<CatalogPrinter>          mCatalogPrinters = Collections.emptyList();
    private Callback<CatalogPrinter>      mCallback        = null;

    /**
     * Used by the system to recreate the dialog, which then has neither printers nor callback.
     */
    public PrintersDisambiguationPopupFragment() {
        super(false, true, 1,false,true);
        setCancelable(false);
    }

    /**
     * Called only through newInstance, which checks both arguments first. The dialog is not
     * cancelable, so the user must pick a printer or press cancel.
     */
    private PrintersDisambiguationPopupFragment(List<CatalogPrinter> printers, Callback<CatalogPrinter> callback) {
        this();
        this.mCatalogPrinters = printers;
        this.mCallback =  callback;
    }

    /**
     * Throws IllegalArgumentException for a null or empty list or a null callback. ctx is only
     * used for the messages.
     */
    public static PrintersDisambiguationPopupFragment newInstance(List<CatalogPrinter> printers,  BaseActivity ctx,
            Callback<CatalogPrinter> callback) {
        if (printers == null || printers.size() == 0) {
            throw new IllegalArgumentException(ctx.getString(R.string.printer_list_invalid));
        }
        if (callback == null) {
            throw new IllegalArgumentException(ctx.getString(R.string.invalid_callback));
        }
        PrintersDisambiguationPopupFragment result = new PrintersDisambiguationPopupFragment(printers,callback);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated by the system has lost the printers and the callback: it closes.
        if (mCallback == null) {
            dismiss();
        }
        setTitle(getString(R.string.which_version));
        // The single visible button is the cancel action. It reports null to the callback, meaning
        // no printer was chosen.
        setYes(getString(R.string.cancel_dialog), new Callback<PopupFragment>() {
            public void done(PopupFragment result, Exception error) {
                result.dismiss();
                mCallback.done(null, error);
            }
        });
    }

    @Override
    protected View onCreatePopupContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreatePopupContent(inflater, container, savedInstanceState);
        mYesButton.setBackgroundResource(R.drawable.bg_hp_button_primary);
        mNoButton.setVisibility(View.GONE);
        // display everything that is needed to disambiguite
        final List<String> names = Lists.map(mCatalogPrinters, new Func<CatalogPrinter, String>() {
            public String apply(CatalogPrinter source) {
                return source.displayName();
            }
        });

        // Names keep the order of mCatalogPrinters, so a clicked position indexes the same
        // printer.
        String[] values = names.toArray(new String[names.size()]);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, values);

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The callback runs before the dialog is dismissed.
                mCallback.done(mCatalogPrinters.get(i), null);
                dismiss();
            }
        });
        return v;
    }
}
