/*
 * Shows a field where the user types a supply code, and launches label verification for it. An
 * input filter keeps only digits and Latin letters (upper-cased), capped at the required length,
 * and each text change enables the verify button only at exactly that length. Pressing the Go key
 * or the button copies the text into mCode and requests a launch, which starts
 * LabelVerificationActivity and clears mCode. onCreateView also runs that request, so a code still
 * held in mCode is launched when the view is rebuilt. Pausing hides the keyboard and shows a
 * dimmer overlay, and resuming hides the overlay again.
 */
package com.hp.esupplies.copyprotection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;

public class CodeInputFragment extends SureFragment implements TextWatcher
{
	//------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent; the root is returned for the fragment to attach.
		View theRootView = inflater.inflate(R.layout.code_input, null);

		// keep the soft keyboard shown for code entry
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		mDimmerOverlay = theRootView.findViewById(R.id.dimmer_overlay);

		mCodeEditField = (EditText) theRootView.findViewById(R.id.enter_code_to_verify_field);
		// Replaces any filters set in the layout, so this filter is the only one on the field.
		InputFilter[] theFilters;
		theFilters = new InputFilter[] { new SupplyCodeFilter() };
		mCodeEditField.setFilters(theFilters);
		// The fragment itself watches the text, refreshing the button and cropping the text after
		// every edit.
		mCodeEditField.addTextChangedListener(this);
		mCodeEditField.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView aTextView, int anActionId, KeyEvent anEvent)
			{
				boolean theResult = false;
				
				// Only the Go action is consumed; other actions return false so that the editor
				// handles them as usual.
				if (anActionId == EditorInfo.IME_ACTION_GO)
				{
					launchVerification();
					theResult = true;
				}
				
				return theResult;
			}
		});

		mVerifyButton = (Button) theRootView.findViewById(R.id.enter_code_verify_button);
		mVerifyButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				launchVerification();
			}
		});
		// Sets the starting enabled state, since no text change has fired yet.
		updateVerifyButton();

		// deal with a pending verification request
		requestVerificationLaunching();

		return theRootView; 
	}
	
	//------------------------------------------------------------------------

	@Override
	public void onPause()
	{
		if (mCodeEditField != null)
		{
			// Hides the keyboard before pausing, because the window was told to keep it always
			// visible.
			InputMethodManager theInputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			theInputManager.hideSoftInputFromWindow(mCodeEditField.getWindowToken(), 0);
		}
		
		if (mDimmerOverlay != null)
		{
			// Covers the content while paused; onResume hides it again.
			mDimmerOverlay.setVisibility(View.VISIBLE);
		}
		
		super.onPause();
	}
	
	//------------------------------------------------------------------------

	@Override
	public void onResume()
	{
		super.onResume();
		
		if (mDimmerOverlay != null)
		{
			mDimmerOverlay.setVisibility(View.GONE);
		}

		// Tracking
		getServices().getUsageTracker().logVerifyCartridgeEnterCode();
	}
	
	//------------------------------------------------------------------------
	// Interface TextWatcher
	//------------------------------------------------------------------------
	
	@Override
	public void afterTextChanged(Editable anEditable)
	{
		// nothing
	}

	//------------------------------------------------------------------------

	@Override
	public void beforeTextChanged(CharSequence aSequence, int aStart, int aCount, int anAfter)
	{
		// nothing
	}

	//------------------------------------------------------------------------

	@Override
	public void onTextChanged(CharSequence aSequence, int aStart, int aBefore, int aCount)
	{
		// The button is updated before cropping. Cropping calls setText, which fires this callback
		// again with the shortened text, so the button ends up matching the final length.
		updateVerifyButton();
		cropInputCodeText();
	}

	//------------------------------------------------------------------------
	// Private Variables
	//------------------------------------------------------------------------
	
	private EditText mCodeEditField = null;
	private Button mVerifyButton = null;
	private View mDimmerOverlay;

	/**
	 * Holds a code waiting to be sent to verification; it is non-null only between
	 * launchVerification and requestVerificationLaunching.
	 */
	private String mCode = null;
	/**
	 * The length a code must have to enable verification; the filter and the cropping also cap
	 * input at this many characters.
	 */
	private final static int REQUIRED_CODE_LENGTH = 11;

	//------------------------------------------------------------------------
	// Private Methods
	//------------------------------------------------------------------------
	
	private void launchVerification()
	{
		CharSequence theText = mCodeEditField != null ? mCodeEditField.getText() : null;
		// Shorter or longer text does nothing here, so the Go key with an incomplete code is
		// consumed but otherwise ignored.
		if (theText != null && theText.length() == REQUIRED_CODE_LENGTH)
		{
			mCode = theText.toString();
			requestVerificationLaunching();
		}
	}

	//------------------------------------------------------------------------

	private void requestVerificationLaunching()
	{
		if (mCode != null && mCode.length() != 0)
		{
			// The second argument is passed as null; the intent is built from the code and this
			// fragment's activity.
			Intent theIntent = LabelVerificationActivity.newEnteredCodeStartingIntent(mCode, null, getActivity());
			startActivity(theIntent);
			// Clearing the code keeps it from being launched again when onCreateView runs the
			// request later.
			mCode = null;
		}
	}

	//------------------------------------------------------------------------

	private void updateVerifyButton()
	{
		if (mVerifyButton != null)
		{
			// Reads mCodeEditField without a null check; it is set before the button is looked up
			// in onCreateView, and text changes only come from that field.
			mVerifyButton.setEnabled(mCodeEditField.getText().length() == REQUIRED_CODE_LENGTH);
		}
	}

	//------------------------------------------------------------------------

	private void cropInputCodeText()
	{
		// A second cap beyond the filter for text that reaches the field over the limit; for
		// example, a 13-character value keeps its first 11 characters.
		if (mCodeEditField.getText().length() > REQUIRED_CODE_LENGTH)
		{
			mCodeEditField.setText(mCodeEditField.getText().subSequence(0, REQUIRED_CODE_LENGTH));
		}
	}
	
	//------------------------------------------------------------------------
	// nested types
	//------------------------------------------------------------------------
	
	private static class SupplyCodeFilter implements InputFilter
	{
	
		//------------------------------------------------------------------------
		// Public Methods
		//------------------------------------------------------------------------
		
		@Override
		public CharSequence filter(CharSequence aSource, int aStart, int anEnd,	Spanned aDestination, int aDestinationStart, int aDestinationEnd) {
			// Returning null tells the framework to accept the source unchanged; this happens only
			// when nothing is inserted, as with deletions.
			CharSequence theResult = null;
			
			final int theInsertedLength = anEnd - aStart;
			if (theInsertedLength > 0) {
				final int theReplacedLength = aDestinationEnd - aDestinationStart;
				// Counts the characters that remain after the replaced range is removed; the room
				// left is the required length minus these. For example, a 9-character destination
				// with 2 being replaced leaves 7, so at most 4 new characters are kept.
				final int thePresentCharactersCount = aDestination.length() - Math.abs(theReplacedLength);
				final int theMaxCharactersCount = REQUIRED_CODE_LENGTH - thePresentCharactersCount;
				// An empty string blocks the insertion entirely when there is no room left.
				theResult = "";
				if (theMaxCharactersCount > 0) {
					int theInsertedCount = 0;
					StringBuilder theString = new StringBuilder();
					for(int i = aStart; i < anEnd; ++i) {
						if (theInsertedCount >= theMaxCharactersCount) {
							break;
						}
						char theChar = aSource.charAt(i);
						// Character.isDigit also accepts non-ASCII digits, while letters must
						// appear in kLatinAlphabet. Any other character is dropped without
						// counting toward the limit.
						if (Character.isDigit(theChar)) {
							theString.append(theChar);
							++theInsertedCount;
						} else {
							if (kLatinAlphabet.contains(aSource.subSequence(i, i + 1))) {
								theString.append(Character.toUpperCase(theChar));
								++theInsertedCount;
							}
						}
					}

					theResult = theString.toString();
				}
				
				// Spanned input gets a SpannableString back, but without the source's spans.
				if (aSource instanceof Spanned) {
					theResult = new SpannableString(theResult);
				}
			}
			
			return theResult;
		}
		
		//------------------------------------------------------------------------
		// Private Constants
		//------------------------------------------------------------------------
		
		private static final String kLatinAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	}
}
