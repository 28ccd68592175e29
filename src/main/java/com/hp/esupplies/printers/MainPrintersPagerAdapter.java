/*
 * Feeds the printers ViewPager, where page n (n ≥ 1) shows the curated printer at index n − 1 of
 * the shared list taken from AppServices. The page count comes from setCuratedCount rather than
 * from the list, so the caller must keep the two in step; a count larger than the list makes
 * getItem throw. getItemId, getItemPosition and instantiateItem all look printers up in the list,
 * so reordering or removing printers moves or drops their pages.
 */
package com.hp.esupplies.printers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dalmelia.util.L;
import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.application.AppServices;

import java.util.List;

/**
 * An adapter for the ViewPager in Printers tab.
 * This adapter is responsible for displaying the {@link SelectAPrinterFragment} and the Printer Cards {@link PrinterPageFragment}.
 * The {@link #mCuratedCount} is the number of curated printers in the {@link #mCuratedList}.
 * {@link SelectAPrinterFragment} is the first element.
 */
public class MainPrintersPagerAdapter extends FragmentPagerAdapter {

    private static final L sLog = new L(MainPrintersPagerAdapter.class, 6);
    /**
     * Used only for page 0; printer pages use the hash code of their printer id instead.
     */
    private static final long ITEM_ID_ADD_A_PRINTER = 1638; //random id for the SelectAPrinterFragment Page.
    private int mCuratedCount = 0; //Has to be set before the Adapter is asked for a count
    private final ICuratedPrinterList mCuratedList;
    private SelectAPrinterFragment mSelectAPrinterFragment =  new SelectAPrinterFragment();

    public MainPrintersPagerAdapter(Context context, FragmentManager childFrag) {
        super(childFrag);
        mCuratedList = AppServices.i().getCuratedPrinterList();
        // Failing fast here lets every later all() call go without a null check.
        if (mCuratedList == null) {
            throw new RuntimeException("Curated List is null!");
        }
        sLog.i("created");
    }

    public void setCuratedCount(int c) {
        mCuratedCount = c;
        sLog.i("new curated count " + mCuratedCount);
    }

    @Override
    public int getItemPosition(Object object) {
        // Fragments of an unknown type, and printer pages whose printer is no longer in the list,
        // report POSITION_NONE, which makes the ViewPager destroy them when the data set changes.
        int toreturn = POSITION_NONE;
        if (SelectAPrinterFragment.class.isAssignableFrom(object.getClass())) {
            toreturn = 0;
        } else if (PrinterPageFragment.class.isAssignableFrom(object.getClass())) {
            PrinterPageFragment frag = (PrinterPageFragment) object;
            CuratedPrinter cp = frag.getCuratedPrinter();
            if (cp != null) {
                int indexof = mCuratedList.all().indexOf(cp);
                if (indexof >= 0) {
                    // A printer at list index k sits on page k + 1, and the fragment's stored
                    // position is refreshed to match; for example, index 2 becomes page 3.
                    frag.setPos(indexof + 1);
                    toreturn = indexof + 1;
                }
            }
        }
        sLog.d("getItemPosition for " + object + ": " + toreturn);
        return toreturn;
    }

    @Override
    public long getItemId(int position) {
        long toreturn = ITEM_ID_ADD_A_PRINTER;
        String cpid = null;
        // Other pages shift down by one to index the list, so page 3 uses the printer at index 2.
        // Hashing the printer id keeps the id stable when the printer moves, which lets
        // FragmentPagerAdapter find the fragment it tagged with that id.
        if (position > 0) {
            position --;
            CuratedPrinter cp = mCuratedList.all().get(position);
            cpid = cp.getId();
            toreturn = cpid.hashCode();
        }
        sLog.d("getItemId for " + position + ": " + toreturn + ", from: " + cpid);
        return toreturn;
    }

    @Override
    public int getCount() {
        int count = mCuratedCount + 1;
        sLog.d("getCount() :" + count);
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back an existing fragment found by its item id instead of
        // calling getItem, so the stored page position is refreshed here in case the printer has
        // moved in the list.
        Object result = super.instantiateItem(container, position);
        if (PrinterPageFragment.class.isAssignableFrom(result.getClass())) {
            PrinterPageFragment frag = (PrinterPageFragment) result;
            CuratedPrinter cp = frag.getCuratedPrinter();
            if (cp != null) {
                int indexof = mCuratedList.all().indexOf(cp);
                if (indexof >= 0) {
                    frag.setPos(indexof + 1);
                }
            }
        }
        sLog.d("instantiateItem() for " + position + " : " + result);
        return result;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment toreturn = null;
        if (i == 0) {
            // Every request for page 0 returns the same SelectAPrinterFragment instance, created
            // with the adapter.
            toreturn = mSelectAPrinterFragment;
        } else {
            i--;
            List<CuratedPrinter> list = mCuratedList.all();
            if (i < list.size()) {
                CuratedPrinter cp = list.get(i);
                // The new printer page receives the list index, already shifted down by one from
                // the page number.
                toreturn = PrinterPageFragment.newInstance(cp, i);
            } else {
                throw new RuntimeException("No CP for position " + i);
            }

        }
        sLog.d("getItem() for " + i + " : " + toreturn);
        return toreturn;
    }
}
