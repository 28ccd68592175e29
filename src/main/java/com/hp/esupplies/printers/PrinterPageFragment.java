/*
 * Hosts one PrinterPageView for a curated printer that it keeps in its arguments only by id and
 * position. onAttach reads the printer list and a 1-based position, and subscribes to Bus event
 * 1024. onActivityCreated then looks the printer up by id. In the fragment lifecycle that comes
 * after onCreateView, so the view is first filled in onResume. Later events carrying a printer
 * with the same id replace the stored printer and refresh the view, until onDetach unsubscribes.
 */
package com.hp.esupplies.printers;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.R;
import com.hp.esupplies.wifidiscover.DiscoveryAwareFragment;

public class PrinterPageFragment extends DiscoveryAwareFragment {

	private static final String EXTRA_CURATED_PRINTER_ID = "extra_curated_printer_id";
	private static final String EXTRA_CURATED_PRINTER_POS = "extra_curated_printer_pos";

	private ICuratedPrinterList mCpList;

	private PrinterPageView mPageView;
	private CuratedPrinter mCuratedPrinter;
	private int mPos;

	public static PrinterPageFragment newInstance(final CuratedPrinter cp, final int pos) {
		PrinterPageFragment result = new PrinterPageFragment();
		result.setDebugLifecycle(false);

		Bundle args = new Bundle();

		args.putString(EXTRA_CURATED_PRINTER_ID, cp.getId());
		args.putInt(EXTRA_CURATED_PRINTER_POS, pos);

		result.setArguments(args);

		return result;
	}

	public CuratedPrinter getCuratedPrinter() {
		return mCuratedPrinter;
	}

	@Override
	public void onAttach(Activity aA) {
		super.onAttach(aA);

		mCpList = getServices().getCuratedPrinterList();
		// The stored position is one more than the argument, so argument 0 becomes mPos 1 and the
		// tag "PAGE1".
		setPos(getArguments().getInt(EXTRA_CURATED_PRINTER_POS) + 1);
		Bus.i().subscribe(mViewUpdater, 1024);
	}

	@Override
	public void onDetach() {
		Bus.i().unsubscribe(mViewUpdater);
		super.onDetach();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final String id = getArguments().getString(EXTRA_CURATED_PRINTER_ID);
		mCuratedPrinter = mCpList.get(id);
	}

	@Override
	public View onCreateView(LayoutInflater aInf, ViewGroup aC, Bundle aSis) {
		logLifecycle("onCreateView()");
		mPageView = (PrinterPageView) aInf.inflate(R.layout.printer_page, aC, false);

		// Only mPos 1 (position 0) is shown fully opaque and focused. Every other page is drawn at half alpha.
		if (mPos == 1) {
			mPageView.setAlpha(1f);
			mPageView.focus();
		} else {
			mPageView.setAlpha(0.5f);
		}

		mPageView.setClickable(true);
		mPageView.setTag("PAGE" + mPos);

		return mPageView;
	}

	@Override
	public void onDestroyView() {
		mPageView = null;
		super.onDestroyView();
	}

	private void updateView() {
		// Does nothing before the printer has been looked up or after onDestroyView clears the
		// view.
		if(mCuratedPrinter != null) {
			logLifecycle("updateView " + mCuratedPrinter);

			if (mPageView != null) {
				mPageView.update(getActivity(), mCuratedPrinter);
			}
		}
	}

	private final Invokable mViewUpdater = new Invokable() {
		@Override
		public void invoke(int aId, Object aVoid) {
			if(mCuratedPrinter != null){
				// Payloads of this event must be CuratedPrinter instances; events for other ids
				// are ignored.
				final CuratedPrinter cp = (CuratedPrinter) aVoid;

				if (cp.getId().equals(mCuratedPrinter.getId())) {
					mCuratedPrinter = cp;
					updateView();
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		updateView();
	}

	/**
	 * Re-tags an existing view so lookups by "PAGE" plus position stay in step; before
	 * onCreateView, only the field changes.
	 */
	public void setPos(int pos) {
		mPos = pos;

		if (mPageView != null) {
			mPageView.setTag("PAGE" + mPos);
		}
	}

	@Override
	public String toString() {
		return "PrinterPageFragment{" +
					", mPos=" + mPos +
					", mCuratedPrinter=" + mCuratedPrinter +
					'}';
	}
}
