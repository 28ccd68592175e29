/*
 * Shows a popup with a password field and two buttons, the inherited mYesButton and mNoButton, and
 * reports which one was clicked through optional callbacks. A text watcher enables the yes button
 * only once the trimmed input is non-empty. Either click first dismisses the popup, then calls its
 * callback with this fragment and a null second argument, so the callback reads the input through
 * getPassword(). Callbacks must be set before the click, since each handler reads its field when
 * it runs.
 */
package com.hp.esupplies.settings.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalmelia.util.Callback;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.R;

/**
 * This is DialogFragment to prompt the user to input a password
 */
public class PasswordDialogFragment extends PopupFragment {

	/**
	 * Called after a yes click with this fragment as the result and null as the error, so it can
	 * call getPassword().
	 */
	protected Callback<PasswordDialogFragment> mYesListener = null;
	protected Callback<PasswordDialogFragment> mNoListener = null;
	private EditText mEditText;
	
	/**
	 * Returns this, typed as PopupFragment, so the setters can be chained after construction.
	 */
	public PopupFragment setListener(Callback<PasswordDialogFragment> li) {
		mYesListener = li;
		return this;
	}
	
	public PopupFragment setNoListener(Callback<PasswordDialogFragment> li) {
		mNoListener = li;	
		return this;
	}
	
	/**
	 * mEditText is only assigned in onCreatePopupContent, so calling this before the content view
	 * exists throws a NullPointerException.
	 */
	public String getPassword() {
		return mEditText.getText().toString();
	}
	
	/**
	 * Public so the framework can recreate the fragment; create instances with newInstance().
	 */
	public PasswordDialogFragment() {
		super(false,true,0);
	}
	

	static PasswordDialogFragment newInstance() {
		PasswordDialogFragment f = new PasswordDialogFragment();
		return f;
	}

	@Override
	protected View onCreatePopupContent(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_password_popup, container, false);
		mYesButton=(Button)v.findViewById(R.id.yes_button);
		mNoButton=(Button)v.findViewById(R.id.no_button);
		mEditText = (EditText)v.findViewById(R.id.password_field);
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only input counts as empty: "  " trims to "" and leaves yes disabled,
				// while " a " enables it. This runs only after an edit, so the state before the
				// first keystroke comes from the layout or the base class.
				mYesButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
			}
		});

		// Must follow the findViewById calls, because it dereferences both buttons.
		setYesNoButton();
		return v;
	}
	
	private void setYesNoButton(){

		mYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The popup is dismissed before the callback runs, but mEditText keeps its
				// reference, so the callback can still read the password.
				dismiss();
				if (mYesListener != null)
					mYesListener.done(PasswordDialogFragment.this, null);
			}
		});

		// A null or empty mNoLabel keeps the text the layout gives the no button.
		if (!TextUtils.isEmpty(mNoLabel))
			mNoButton.setText(mNoLabel);

		mNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				if (mNoListener != null)
					mNoListener.done(PasswordDialogFragment.this, null);			}
		});
	}

}
