/*
 * A ListView adapter over printer candidates keyed by identificator, with at most one row expanded
 * at a time. Callers fill it through upsert/bulkUpsert, which replace an entry with the same id in
 * place or append it, reset that row to closed and hide the invalid-text view; clear empties list
 * and open-state map together. A row click closes all rows, toggles the clicked one and scrolls so
 * an opened row's bottom is visible; clicks inside a PrinterLine close every row through
 * mListener. The constructors set the tracking page name ("wifi" or "catalog"), and the catalog
 * form also gives the search field whose text each row receives.
 */
package com.hp.esupplies.printers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.CuratedCandidate;
import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DetectedPrinterAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private TextView mInvalidText;
    private EditText mSearchEdit;
    private Context mCtx;
    private LayoutInflater mInflater;
    private final List<CuratedCandidate> mSearchedList = new ArrayList<CuratedCandidate>();
    /**
     * Open state per identificator; every listed item must have an entry, because getView and
     * toggleOpenAt unbox the value and a missing one throws.
     */
    private final HashMap<String, Boolean> mOpenItems = new HashMap<String, Boolean>();
    private String mTrackingPageName;
    private ICuratedPrinterList mCuratedList;

    private PrinterLine.OnClickSomethingListener mListener = new PrinterLine.OnClickSomethingListener() {
        @Override
        public void somethingClicked() {
            closeAll();
        }
    };

    private ListView mList;

    DetectedPrinterAdapter(Context ctx) {
        this.mCtx = ctx;
        this.mInflater = LayoutInflater.from(ctx);
        mCuratedList = AppServices.i().getCuratedPrinterList();
        mTrackingPageName = "wifi";
    }

    DetectedPrinterAdapter(Context ctx, EditText editText, TextView textView) {
        this.mCtx = ctx;
        this.mSearchEdit = editText;
        this.mInvalidText = textView;
        this.mInflater = LayoutInflater.from(ctx);
        mCuratedList = AppServices.i().getCuratedPrinterList();
        mTrackingPageName = "catalog";
    }

    private void doUpsert(CuratedCandidate pr) {
        boolean loc_found = false;
        // The scan runs on after a match, so every entry with that id is replaced.
        for (int i = 0; i < mSearchedList.size(); i++) {
            if (mSearchedList.get(i).identificator().equals(pr.identificator())) {
                mSearchedList.set(i, pr);
                loc_found = true;
            }
        }
        if (!loc_found) mSearchedList.add(pr);
        if (mInvalidText != null) mInvalidText.setVisibility(View.INVISIBLE);
        // An upserted row is always closed, even if it was open before.
        mOpenItems.put(pr.identificator(), false);
    }

    void bulkUpsert(Iterator<? extends CuratedCandidate> iter) {
        CuratedCandidate cd;
        while (iter.hasNext()) {
            cd = iter.next();
            doUpsert(cd);
        }
        notifyDataSetChanged();
    }

    void upsert(CuratedCandidate pr) {
        doUpsert(pr);
        notifyDataSetChanged();
    }

    /**
     * Skips notifyDataSetChanged, so the caller must notify before the list redraws.
     */
    void clearNoNotify() {
        mSearchedList.clear();
        mOpenItems.clear();
    }

    void clear() {

        clearNoNotify();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSearchedList.size();
    }

    @Override
    public CuratedCandidate getItem(int i) {
        return mSearchedList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Stable ids come from the identificator's hash, so rows keep their ids across upserts;
        // different identificators can still share a hash.
        return getItem(i).identificator().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (ListView.class.isAssignableFrom(viewGroup.getClass())) {
            mList = (ListView) viewGroup;
        }

        // Recycled views are reused; the printer_line layout's root must be a PrinterLine for the
        // cast below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.printer_line, viewGroup, false);
        }

        final PrinterLine printerLine = (PrinterLine) convertView;
        printerLine.setTrackingPageName(mTrackingPageName);
        printerLine.setEnabled(isEnabled(position));
        printerLine.setOnClickSomethingListener(mListener);


        CuratedCandidate printer = getItem(position);
        if (mSearchEdit != null)
            printerLine.setTarget(printer, mSearchEdit.getText().toString());
        else
            printerLine.setTarget(printer, null);

        boolean open = mOpenItems.get(printer.identificator());
        // A non-null result from contains means the printer is already in the curated list, which
        // the open row is told.
        boolean alreadyAdded = mCuratedList.contains(printer) != null;
        if (open) {
            printerLine.animateToOpen(alreadyAdded);
        } else {
            printerLine.animateToClose();
        }
        return convertView;
    }

    @SuppressWarnings("ConstantConditions")
    private void closeAll() {
        boolean changed = false;
        for (int i = 0, size = mSearchedList.size(); i < size; i++) {
            String otherId = mSearchedList.get(i).identificator();
            // put returns the previous state; once an open row is found, short-circuiting skips
            // the remaining puts, which is enough only because at most one row is open.
            if (changed || mOpenItems.put(otherId, false)) changed = true;
        }
        if (changed) notifyDataSetChanged();
    }

    private boolean toggleOpenAt(int position) {
        String id = getItem(position).identificator();
        // Example: a closed row reads false, so open becomes true; after all rows close it is set
        // open and true is returned, letting onItemClick scroll.
        boolean open = !mOpenItems.get(id);
        this.closeAll();
        mOpenItems.put(id, open);
        this.notifyDataSetChanged();
        return open;
    }

    @Override
    public boolean isEnabled(int position) {
        // Network printers with no part number are disabled, so they can never be expanded.
        Class<INetworkPrinter> c = INetworkPrinter.class;
        CuratedCandidate item = getItem(position);
        if (c.isAssignableFrom(item.getClass())) {
            INetworkPrinter cast = (INetworkPrinter) item;
            return !TextUtils.isEmpty(cast.getPartNumber());
        }
        return true;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, int position, long l) {

        final ListView list = (ListView) adapterView;

        if (mSearchEdit != null)
            ViewUtils.hideSoftKeyboard(mSearchEdit);

        // Header rows shift positions: with one header, position 3 is item 2; header clicks give a
        // negative index and are ignored.
        int reducedPosition = position - list.getHeaderViewsCount();
        if (reducedPosition >= 0 && isEnabled(reducedPosition) && toggleOpenAt(reducedPosition))
            adapterView.post(new Runnable() {
                @Override
                public void run() {
                    int bottom_end = view.getTop() + view.getHeight();
                    int diff = bottom_end - adapterView.getHeight();
                    if (diff > 0) list.smoothScrollBy(diff, DURATION_SCROLL);
                }
            });
    }

    private static final int DURATION_SCROLL = 250;

    public List<CuratedCandidate> getContent() {
        // The live backing list is returned, so changes made through it bypass
        // notifyDataSetChanged and the open-state map.
        return mSearchedList;
    }
}
