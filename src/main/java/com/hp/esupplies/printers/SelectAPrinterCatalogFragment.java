/*
 * Searches a printer catalog as the user types and lists the matches. Each text change sends the
 * query to the service's searchPrinterBy, and the shared callbackLike observer replaces the
 * adapter's contents with each result batch. It shows mInvalidText only when a query longer than
 * MAX_LIMIT returns nothing. The search text is saved in onPause and put back in onResume, and
 * trackedSearch makes sure each typed query is logged at most once, either on pause or when the
 * bus delivers event 197.
 */
package com.hp.esupplies.printers;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.dalmelia.util.ViewUtils;
import com.hp.esupplies.C;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.network.CatalogPrinter;

import java.util.Iterator;

import rx.Observable;
import rx.Observer;

public class SelectAPrinterCatalogFragment extends SureFragment
{

	private ListView mCatalogPrinterList;
	private EditText mSearchField;
	private DetectedPrinterAdapter mCatalogPrinterAdapter;
	private TextView mInvalidText;
	/**
	 * Length threshold: with 3, the no-results text appears from four characters up, and a search
	 * is logged from three characters up.
	 */
	private int MAX_LIMIT = 3;

	public static final String BUNDLE_KEY_SEARCH_TEXT = "SEARCH_TEXT";

	/**
	 * Hides the soft keyboard on the editor actions that finish input.
	 */
	final private TextView.OnEditorActionListener mEditListener = new TextView.OnEditorActionListener()
	{

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent e)
		{
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_FLAG_NO_ENTER_ACTION || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_NONE)
			{
				ViewUtils.hideSoftKeyboard(getView());
				return true;
			}
			return false;
		}
	};

	/**
	 * Cleared by every text change and set once a query is logged or restored, so a query is not
	 * logged twice.
	 */
	private boolean trackedSearch = false;

	private final TextWatcher mTextWatcher = new TextWatcher()
	{

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(final CharSequence s, int start, int before, int count)
		{
			// Every keystroke starts a new query, including the setText call in onResume.
			searchCatalogFor("" + s);
			trackedSearch = false;
		}

		@Override
		public void afterTextChanged(Editable s)
		{

			// Deleting back to MAX_LIMIT characters or fewer hides the no-results text; for
			// example, going from "abcd" to "abc" hides it.
			if (mSearchField.getText().length() <= MAX_LIMIT)
			{
				mInvalidText.setVisibility(View.INVISIBLE);
			}

		}
	};

	final Observer<Iterator<CatalogPrinter>> callbackLike = new Observer<Iterator<CatalogPrinter>>()
	{

		@Override
		public void onCompleted()
		{

		}

		@Override
		public void onError(Throwable e)
		{

		}

		@Override
		public void onNext(Iterator<CatalogPrinter> catPrinter)
		{
			// Clearing first makes each batch replace the list instead of adding to results from
			// an earlier query.
			mCatalogPrinterAdapter.clearNoNotify();
			mCatalogPrinterAdapter.bulkUpsert(catPrinter);
			// Short queries never show the no-results text, even when empty; for example, "ab"
			// with no matches shows nothing but "abcd" with no matches does.
			if (mSearchField.getText().length() > MAX_LIMIT)
			{
				if (mCatalogPrinterAdapter.getCount() == 0)
				{
					mInvalidText.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setDebugLifecycle(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.select_a_printer_tab_content_catalog, container, false);
		mCatalogPrinterList = (ListView) v.findViewById(R.id.catalog_printer_list);
		mSearchField = (EditText) v.findViewById(R.id.catalog_search_field);
		mSearchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Clearing and then re-requesting focus makes a tap cause a focus change even when the
		// field already has focus.
		mSearchField.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				view.clearFocus();
				view.requestFocus();
			}
		});
		mSearchField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				L.I("NUMERIC RELEASE" + hasFocus);
			}
		});
		mInvalidText = (TextView) v.findViewById(R.id.tv);
		mInvalidText.setVisibility(View.INVISIBLE);

		mCatalogPrinterAdapter = new DetectedPrinterAdapter(getActivity(), mSearchField, mInvalidText);
		// The list shows search_network_layout whenever the adapter has no rows.
		mCatalogPrinterList.setEmptyView(v.findViewById(R.id.search_network_layout));
		// Keeps the list from taking focus away from the search field.
		mCatalogPrinterList.setFocusable(false);
		mCatalogPrinterList.setFocusableInTouchMode(false);
		mCatalogPrinterList.setAdapter(mCatalogPrinterAdapter);
		mCatalogPrinterList.setOnItemClickListener(mCatalogPrinterAdapter);
		LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.catalog_search_field_layout);
		// tapping outside the search field hides the soft keyboard
		linearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewUtils.hideSoftKeyboard(mSearchField);
			}
		});
		mSearchField.setOnEditorActionListener(mEditListener);
		mSearchField.addTextChangedListener(mTextWatcher);

		return v;
	}

	private void searchCatalogFor(String criteria)
	{
		// Each emission goes to callbackLike, which reuses the adapter and views created in
		// onCreateView.
		Observable<Iterator<CatalogPrinter>> vable = getServices().getSureService().searchPrinterBy(criteria);
		vable.subscribe(callbackLike);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mSearchField.requestFocus();
		String text = C.UIPrefs(getActivity()).getString(BUNDLE_KEY_SEARCH_TEXT, "");
		// Setting the text fires the watcher, which runs the search again and clears
		// trackedSearch.
		mSearchField.setText(text);
		mSearchField.setSelection(text.length());
		if (TextUtils.isEmpty(text))
		{
			ViewUtils.openSoftKeyboard(mSearchField);
		}
		Bus.i().subscribe(tracker, 197);
		// Set after setText so the restored query is not logged again until the user edits it.
		trackedSearch = true;
	}

	
	private void trackSearch()
	{
		// Logs only the first check after an edit, and only for queries of at least MAX_LIMIT
		// characters; the result count comes from whatever the adapter holds at that moment.
		if (!trackedSearch && mSearchField.length() >= MAX_LIMIT)
		{
			trackedSearch = true;
			int result = mCatalogPrinterAdapter.getCount();
			if (result == 0)
			{
				getServices().getUsageTracker().logAddPrinterCatalogNoResults(mSearchField.getText().toString());
			}else{
				getServices().getUsageTracker().logAddPrinterCatalogShowingResults(mSearchField.getText().toString(), result);
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Bus.i().unsubscribe(tracker);
		ViewUtils.hideSoftKeyboard(mSearchField);
		
		// must run before the search text is read and stored
		trackSearch();
		
		// Stored under BUNDLE_KEY_SEARCH_TEXT so that onResume can restore it.
		String text = mSearchField.getText().toString();
		C.UIPrefs(getActivity()).edit().putString(BUNDLE_KEY_SEARCH_TEXT, text).commit();
	}
	
	private Invokable tracker= new Invokable(){

		@Override
		public void invoke(int id, Object param) {
			// Logs only while this fragment is resumed and PrintersFragment.currentPage() is not
			// 0.
			if (isResumed() && PrintersFragment.currentPage() != 0){
				trackSearch();
			}
		}
		
	};


}
