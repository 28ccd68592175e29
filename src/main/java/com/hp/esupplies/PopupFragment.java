/*
 * Shows a configurable popup dialog: a title, optional info text, error image, spinner, radio
 * group, list and up to two buttons. The constructors put the layout flags into the arguments
 * bundle, and onAttach reads them back. The fluent setters hold the text and callbacks in fields,
 * and onCreatePopupContent reads those fields once when it builds the view, so they must be set
 * before the dialog is shown. A button press or a cancel ends in onPopupFragmentResult, which
 * notifies the attached activity, then the target fragment, then the matching Callback.
 */
package com.hp.esupplies;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalmelia.util.Callback;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.application.ServicesSource;

public class PopupFragment extends DialogFragment {

	/**
	 * CANCEL is reported from onCancel, for example on back press; touches outside the dialog do
	 * not cancel it.
	 */
	public enum Result {
		YES, NO, CANCEL
	}

	public interface PopupFragmentListener {
		/**
		 * No-op listener, so fActivityListener is never null and callers invoke it without a
		 * check.
		 */
		public static PopupFragmentListener NULL = new PopupFragmentListener() {
			@Override
			public void onPopupFragmentResult(PopupFragment aPopupFragment, Result aResult) {
			}
		};

		public void onPopupFragmentResult(PopupFragment aPopupFragment, Result aResult);
	};

	/**
	 * Argument-bundle keys for the layout flags, written by the constructors and read in onAttach.
	 */
	private static final String HAS_BUTTONS = "has_button";
	private static final String LOADING = "loading";
	private static final String ORIENTATION = "orientation";
	private static final String RADIO_BUTTON = "radio_button";
	private static final String LIST_VIEW = "list_view";

	/**
	 * Saved-state keys. Only these four strings are kept across recreation.
	 */
	private static final String TITLE_STRING_KEY = "TitleStringKey";
	private static final String INFO_STRING_KEY = "InfoStringKey";
	private static final String YES_LABEL_KEY = "YesLabelKey";
	private static final String NO_LABEL_KEY = "NoLabelKey";

	/**
	 * These defaults apply only when the fragment has no arguments, as with the no-arg
	 * constructor; otherwise onAttach overwrites them.
	 */
	private boolean mHasLoading = true;
	private boolean mHasButtons = true;
	private int mButtonOrientation = LinearLayout.VERTICAL;
	private boolean mShowYesButton = true;

	private String mTitleString = null;
	/**
	 * Shows the error image next to the title when set through setErrorImageVisible.
	 */
	private boolean bTitleErrorImage = false;
	private String mInfoString = null;

	protected Button mYesButton;
	protected String mYesLabel = null;
	private Callback<PopupFragment> mYesListener = null;
	protected Button mNoButton;
	protected String mNoLabel = null;
	protected Callback<PopupFragment> mNoListener = null;
	private Callback<PopupFragment> mCancelListener = null;
	protected ListView mListView;

	/**
	 * Controls the radio group; it is filled from the RADIO_BUTTON argument.
	 */
	private boolean mHasScrollView = false;
	private boolean mHasListview = false;
	
	private PopupFragmentListener fActivityListener = PopupFragmentListener.NULL;

	public PopupFragment() {
	}

	/**
	 * Flags go into the arguments and not into fields, because arguments survive when the system
	 * recreates the fragment through the empty constructor.
	 */
	public PopupFragment(boolean loading, boolean button, int orientation) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(LOADING, loading);
		bundle.putBoolean(HAS_BUTTONS, button);
		bundle.putInt(ORIENTATION, orientation);
		setArguments(bundle);
	}

	public PopupFragment(boolean loading, boolean button, int orientation, boolean radioButton) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(LOADING, loading);
		bundle.putBoolean(HAS_BUTTONS, button);
		bundle.putInt(ORIENTATION, orientation);
		bundle.putBoolean(RADIO_BUTTON, radioButton);
		setArguments(bundle);

	}

	public PopupFragment(boolean loading, boolean button, int orientation, boolean radioButton, boolean listview) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(LOADING, loading);
		bundle.putBoolean(HAS_BUTTONS, button);
		bundle.putInt(ORIENTATION, orientation);
		bundle.putBoolean(RADIO_BUTTON, radioButton);
		bundle.putBoolean(LIST_VIEW, listview);
		setArguments(bundle);

	}

	/**
	 * Vertical buttons. RADIO_BUTTON and LIST_VIEW are absent from the bundle, so onAttach reads
	 * them as false.
	 */
	public PopupFragment(boolean loading, boolean button) {
		this(loading, button, LinearLayout.VERTICAL);
	}

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
		if (aSavedInstanceState != null) {
			mTitleString = aSavedInstanceState.getString(TITLE_STRING_KEY);
			mInfoString = aSavedInstanceState.getString(INFO_STRING_KEY);
			mYesLabel = aSavedInstanceState.getString(YES_LABEL_KEY);
			mNoLabel = aSavedInstanceState.getString(NO_LABEL_KEY);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle aOutState) {
		super.onSaveInstanceState(aOutState);
		aOutState.putString(TITLE_STRING_KEY, mTitleString);
		aOutState.putString(INFO_STRING_KEY, mInfoString);
		aOutState.putString(YES_LABEL_KEY, mYesLabel);
		aOutState.putString(NO_LABEL_KEY, mNoLabel);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Runs before onCreateView, so the flags are ready when the content is built. The
			// LOADING fallback here is false, unlike the field default.
			mHasLoading = bundle.getBoolean(LOADING, false);
			mHasButtons = bundle.getBoolean(HAS_BUTTONS, true);
			mButtonOrientation = bundle.getInt(ORIENTATION, LinearLayout.VERTICAL);
			mHasScrollView = bundle.getBoolean(RADIO_BUTTON, false);
			mHasListview = bundle.getBoolean(LIST_VIEW, false);
		}
		
		// The activity is notified only if it implements the listener; otherwise the no-op is
		// used.
		if(activity instanceof PopupFragmentListener) {
			fActivityListener = (PopupFragmentListener) activity;
		} else {
			fActivityListener = PopupFragmentListener.NULL;
		}

	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    // Resetting the listener stops results from reaching an activity that is no longer
	    // attached.
	    fActivityListener = PopupFragmentListener.NULL;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Pins the dialog to the top centre. With TOP gravity, attributes.y is a downward offset,
		// taken from the popup_top_offset dimension.
		Window window = getDialog().getWindow();
		getDialog().setCanceledOnTouchOutside(false);
		window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		float top_offset = getResources().getDimension(R.dimen.popup_top_offset);
		window.getAttributes().y = (int) top_offset;
		return onCreatePopupContent(inflater, container, savedInstanceState);
	}

	/**
	 * Hook that subclasses can override to supply other content. The base version inflates
	 * popup_generic and binds the fields set beforehand.
	 */
	protected View onCreatePopupContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.popup_generic, container, false);
		TextView mTitle = (TextView) layout.findViewById(R.id.alert_title);
		TextView mTitleInfo = (TextView) layout.findViewById(R.id.alert_title_info);
		ImageView mTitleErrorImage = (ImageView) layout.findViewById(R.id.alert_error_image);
		LinearLayout mButtonBar = (LinearLayout) layout.findViewById(R.id.button_bar);
		mYesButton = (Button) layout.findViewById(R.id.yes_button);
		mNoButton = (Button) layout.findViewById(R.id.no_button);
		View mLoading = layout.findViewById(R.id.launch_spinner);
		RadioGroup mScrollRadio = (RadioGroup) layout.findViewById(R.id.inputType);
		mListView = (ListView) layout.findViewById(R.id.listview);

		mTitle.setText(mTitleString);
        // A null or empty info string hides the info line completely.
        if (TextUtils.isEmpty(mInfoString)){
            mTitleInfo.setVisibility(View.GONE);
        } else {
            mTitleInfo.setVisibility(View.VISIBLE);
            mTitleInfo.setText(mInfoString);
        }
		if(bTitleErrorImage)
			mTitleErrorImage.setVisibility(View.VISIBLE); 
	    else
			mTitleErrorImage.setVisibility(View.GONE);

		mListView.setVisibility(mHasListview ? View.VISIBLE : View.GONE);
		mLoading.setVisibility(mHasLoading ? View.VISIBLE : View.GONE);
		mScrollRadio.setVisibility(mHasScrollView ? View.VISIBLE : View.GONE);
		mButtonBar.setVisibility(mHasButtons ? View.VISIBLE : View.GONE);
		mButtonBar.setOrientation(mButtonOrientation);
		mYesButton.setText(mYesLabel);
		mYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dismiss first, then report. dismiss() does not call onCancel, so a button press
				// is reported once.
				dismiss();
				onPopupFragmentResult(Result.YES);
			}
		});

		// The No button appears only with a non-empty label. A null label hides it, leaving a
		// single Yes button.
		if (!TextUtils.isEmpty(mNoLabel)) {
			mNoButton.setText(mNoLabel);
			mNoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
					onPopupFragmentResult(Result.NO);
				}
			});
		} else {
			mNoButton.setVisibility(View.GONE);
		}

		// side by side buttons share the bar width equally
		if (mButtonOrientation == LinearLayout.HORIZONTAL) {
			mYesButton.getLayoutParams().width = 0;
			((LinearLayout.LayoutParams) mYesButton.getLayoutParams()).weight = 1;
			mNoButton.getLayoutParams().width = 0;
			((LinearLayout.LayoutParams) mNoButton.getLayoutParams()).weight = 1;
		}

		// Honours setDontShowYesButton if it was called before the view existed.
		if (!mShowYesButton) {
			mYesButton.setVisibility(View.GONE);
		}

		return layout;
	}

	public PopupFragment setTitle(String title) {
		mTitleString = title;
		return this;
	}

	public PopupFragment setInfo(String info) {
		mInfoString = info;
		return this;
	}
	
	@Deprecated
	public PopupFragment setYes(String label, Callback<PopupFragment> listener) {
		mYesLabel = label;
		mYesListener = listener;
		return this;
	}

	@Deprecated
	public PopupFragment setNo(String label, Callback<PopupFragment> listener) {
		mNoLabel = label;
		mNoListener = listener;
		return this;
	}

	@Deprecated
	public PopupFragment setCancel(Callback<PopupFragment> listener) {
		mCancelListener = listener;
		return this;
	}
	
	/**
	 * Dispatch order is: activity, then target fragment, then the Callback for the result. CANCEL
	 * falls to the default branch. The method is final, so subclasses cannot change this order.
	 */
	protected final void onPopupFragmentResult(Result aResult) {
		
		fActivityListener.onPopupFragmentResult(this, aResult);
		
		// With no target fragment, getTargetFragment returns null, the instanceof check fails, and
		// that step is skipped.
		Fragment frag = getTargetFragment();
		if(frag instanceof PopupFragmentListener) {
			((PopupFragmentListener)frag).onPopupFragmentResult(this, aResult);
		}

		switch (aResult) {
		case YES:
			if (mYesListener != null) {
				mYesListener.done(PopupFragment.this, null);
			}
			break;
			
		case NO:
			if (mNoListener != null) {
				mNoListener.done(PopupFragment.this, null);
			}
			break;
			
		default:
			if (mCancelListener != null) {
				mCancelListener.done(PopupFragment.this, null);
			}
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Reached only on a real cancel, such as back press, because the button handlers use
		// dismiss.
		onPopupFragmentResult(Result.CANCEL);
	}

	/**
	 * Works in both orders: before the view exists it sets the flag, and afterwards it also hides
	 * the live button.
	 */
	public void setDontShowYesButton() {
		mShowYesButton = false;
		if (mYesButton != null) {
			mYesButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Any exception from showing is printed and swallowed, for example an
		// IllegalStateException after the host saved its state. In that case the popup does not
		// appear and no result is sent.
		try {
			super.show(manager, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PopupFragment setErrorImageVisible(boolean bVisible) {
		bTitleErrorImage = bVisible;
		return this;
	}
	
	/**
	 * Needs an attached activity whose Application implements ServicesSource; before attach,
	 * getActivity() is null and this throws.
	 */
	protected Services getServices() {
        return ((ServicesSource) getActivity().getApplication()).getServices();
    }

}
