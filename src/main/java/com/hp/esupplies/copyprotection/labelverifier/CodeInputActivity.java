package com.hp.esupplies.copyprotection.labelverifier;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.esupplies.debugSupport.Logger;
import com.hp.esupplies.util.ServiceEndpoint;
import com.hp.ibfs.copyprotection.utils.CopyProtectionFont;
import com.hp.ibfs.copyprotection.utils.CopyProtectionUtils;

/**
 * The activity for entering supply code manually.
 * 
 * 
 */
public class CodeInputActivity extends Activity implements TextWatcher {
	/**
	 * Every length check must agree with this value.
	 */
	private static final int kREQUIRED_CODE_LENGTH = 11;

	// Variables for verification request
	private static final String kVERIFICATION_URL_PREFIX = "https://supplies.example/go/qr?id=";

	// Constants used for intent identification and data retrieval
	private static final String kBASE_URL_KEY = "com.hp.esupplies.copyprotection.labelverifier.WebViewVerificationResultActivity.BASE_URL";
	private static final String kHTML_PAGE_KEY = "com.hp.esupplies.copyprotection.labelverifier.WebViewVerificationResultActivity.HTML_PAGE";

	private EditText fCodeEditField = null;
	private Button fVerifyButton = null;
	private Button fCancelButton = null;
	private String fCode = null;
	private Resources fRes = null;
	private ProgressBar fProgressBar = null;
	private String fPkgNm = null;
	private Dialog fMessageDialog = null;
	private Typeface fHPFont;
	private String fLanguage = null;
	private String fLocation = null;

	/**
	 * Creating function for the dialog with information about code
	 * recognization issues
	 * 
	 * @param aContext
	 *            context of calling activity
	 * @param anOpenInputHandler
	 *            Task to handle/implement when needing to go to code input
	 *            screen. Null if none.
	 * @param aCancelHandler
	 *            Task to handle/implement when cancelling code input for later
	 *            input. Null if none.
	 * @return A prepared and configured dialog ready to be displayed
	 */
	public static Dialog newCodeNotRecognizedDialog(final Context aContext,
			final Runnable anOpenInputHandler, final Runnable aCancelHandler) {
		// Resources are looked up by name at runtime, so these string names must exist in the
		// calling context's package.
		Resources theRes = aContext.getResources();
		String thePkgNm = aContext.getPackageName();
		AlertDialog.Builder theBuilder = new AlertDialog.Builder(aContext);

		theBuilder
				.setMessage(theRes.getIdentifier(
						"mic_eu_code_not_recognized_message", "string",
						thePkgNm));
		theBuilder.setNegativeButton(
				aContext.getString(theRes.getIdentifier("mic_eu_try_again_title", "string", thePkgNm)),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface aDialog, int anId) {
						// The dialog is cancelled before the handler runs, so the handler may show
						// another dialog.
						aDialog.cancel();

						if (aCancelHandler != null) {
							aCancelHandler.run();
						}
					}
				});
		theBuilder.setPositiveButton(aContext.getString(theRes.getIdentifier(
				"mic_eu_enter_code_title", "string", thePkgNm)),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface aDialog, int anId) {
						aDialog.dismiss();

						// Opening the code input screen
						Intent theIntent = new Intent().setClass(aContext,
								CodeInputActivity.class);

						if (theIntent != null) {
							// The caller's handler runs after the input screen has been started.
							aContext.startActivity(theIntent);
						}

						if (anOpenInputHandler != null) {
							anOpenInputHandler.run();
						}
					}
				});
		// Back and outside touches do not close the dialog; the user must pick one of the two
		// buttons.
		theBuilder.setCancelable(false);
		return theBuilder.create();
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		CopyProtectionFont cpf = new CopyProtectionFont();
		fHPFont = cpf.getFontReg(getAssets());

		fRes = getApplicationContext().getResources();
		String thePkgNm = getPackageName();

		fPkgNm = getPackageName();
		setActionBarTitlePadding(getString(fRes.getIdentifier(
				"mic_eu_validate_title", "string", fPkgNm)));
		setContentView(fRes.getIdentifier("mic_code_input", "layout",
				thePkgNm));

		// Shows the keyboard as soon as the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Each view is looked up and wired only while its field is still unset.
		if (fCodeEditField == null) {
			fCodeEditField = (EditText) findViewById(fRes.getIdentifier(
					"mic_enter_code_to_verify_field", "id", thePkgNm));
			// Limits input to 11 letters or digits and upper-cases letters as they arrive.
			InputFilter[] theFilters = new InputFilter[] { new SupplyCodeFilter() };
			fCodeEditField.setFilters(theFilters);

			// The visible-password variation with no suggestions keeps the keyboard from
			// autocorrecting or completing the code.
			fCodeEditField
					.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_CLASS_TEXT);

			fCodeEditField.addTextChangedListener(this);
			fCodeEditField
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView aTextView,
								int anActionId, KeyEvent anEvent) {
							boolean wasHandled = false;

							// The keyboard's Go key takes the same path as the Verify button.
							// Returning false for other actions leaves them to default handling.
							if (anActionId == EditorInfo.IME_ACTION_GO) {
								// Triggering SupplyVerification
								launchVerification();

								wasHandled = true;
							}

							return wasHandled;
						}
					});
		}

		if (fCancelButton == null) {
			fCancelButton = (Button) findViewById(fRes.getIdentifier(
					"mic_enter_code_cancel", "id", thePkgNm));
			fCancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View aView) {
					finish();
				}
			});
		}

		if (fVerifyButton == null) {
			fVerifyButton = (Button) findViewById(fRes.getIdentifier(
					"mic_enter_code_verify_button", "id", thePkgNm));
			fVerifyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View aView) {
					launchVerification();
				}
			});
			// The button starts disabled until exactly 11 characters are entered.
			updateVerifyButton();
		}
		
		setActionBarFont();
		
        fCodeEditField.setTypeface( fHPFont );  
        
        // Captures the current language and country so setLocale can reapply them before the
        // result screen opens.
        getLocale();

	}
	
    
    private void getLocale()
    {
    	Configuration conf = fRes.getConfiguration();
    	fLanguage = conf.locale.getLanguage();
    	fLocation = conf.locale.getCountry();
    }

	private void setActionBarTitlePadding( String aTitle )
    {
        ActionBar actionBar = getActionBar();
        CopyProtectionUtils theCpUtils = new CopyProtectionUtils();
        actionBar.setTitle( theCpUtils.formatActionBarTitle(aTitle) );
    }  
	
    private void setActionBarFont() 
    {
         // The title view is found through the framework's own id name, not one from this package.
         int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
         TextView actBrTtl = (TextView) findViewById( titleId );
         // Since Android 5 the action bar title has no such id; the font is then left as it is.
         if (actBrTtl != null) actBrTtl.setTypeface(fHPFont);
    }

	@Override
	protected void onPause() {
		super.onPause();

		if (fCodeEditField != null) {
			InputMethodManager theInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			theInputManager.hideSoftInputFromWindow(
					fCodeEditField.getWindowToken(), 0);

			// Collapses the selection to the start when the screen is paused.
			fCodeEditField.setSelection(0, 0);
		}
	}

	public void afterTextChanged(Editable anEditable) {
		// Nothing to do here
	}

	public void beforeTextChanged(CharSequence aSequence, int aStart, int aCount, int anAfter) {
		// Nothing to do here
	}

	public void onTextChanged(CharSequence aSequence, int aStart, int aBefore, int aCount) {
		// The button is updated before cropping. The setText in cropInputCodeText fires this
		// callback again, and the second pass sees at most 11 characters.
		updateVerifyButton();
		cropInputCodeText();	
	}

	// // // // // // // // // // // // // // // // // // // // // // // // //

	/**
	 * Doing all necessary check issues before actual launching verification
	 */
	private void launchVerification() {
		CopyProtectionUtils cpUtils = new CopyProtectionUtils();
		Context context = getApplicationContext();
		// With no connection, only the error dialog is shown and no verification starts.
		boolean connectExists = cpUtils.netWorkConnectionCheck( context );

		if(connectExists) {
			CharSequence code = null;

			if (fCodeEditField != null) {
				code = fCodeEditField.getText();
			}

			// A code of any other length is ignored without a message.
			if (code != null && code.length() == kREQUIRED_CODE_LENGTH) {
				fCode = code.toString();
				requestVerificationLaunching();
			}  
		} else {
			Resources theRes = context.getResources();
			String thePkgNm = context.getPackageName();

			String connectIssueMsg = context.getString(theRes.getIdentifier(
					"mic_eu_connection_issue", "string", thePkgNm));

			displayErrorMessage(connectIssueMsg);
		}
	}

	/**
	 * Starting verification with given parameters
	 */
	private void requestVerificationLaunching() {
		if (fCode != null) {

			// Hiding keyboard
			InputMethodManager theInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before leaving for the result screen.
			theInputManager.hideSoftInputFromWindow(fCodeEditField
					.getWindowToken(), 0);

			if (fCodeEditField != null) {
				fCodeEditField.setSelection(0, 0);	
			}

			String theCode = fCode;
			// fCode now holds the full request URL instead of the code. launchVerification refills
			// it from the field each time. The filter allows only letters and digits, so
			// "ABC12345678" is appended unchanged.
			fCode = ServiceEndpoint.of(kVERIFICATION_URL_PREFIX + Uri.encode(theCode));

			try {
				// Launching detail screen
				displayResultHTML(null, Uri.parse(fCode).toString());
			} catch (Exception theException) {
				// On failure the exception is only logged and this screen stays open.
				Logger.trace(theException.toString());
			}
		}
	}


	/**
	 * Displaying HTML page got as a result of verification
	 * 
	 * @param aHTML
	 *            the HTML which should be presented. If null shows HTML got by
	 *            perform request to aBaseURL
	 * @param aBaseURL
	 *            WebView baseURL aka target URL for verification request.
	 */
	private void displayResultHTML(String aHTML, String aBaseURL) {
		// Reapplies the locale captured in onCreate before the result screen starts.
		setLocale();
		setActionBarFont();
		
		// Starting verification result launching
		Intent theIntent = WebViewVerificationResultActivity.newIntent(aHTML,
				aBaseURL, this);
		startActivity(theIntent);
	}

	private void setLocale()
	{
        CopyProtectionUtils cpu = new CopyProtectionUtils();
        cpu.setLocale(fLanguage, fLocation, fRes);
	}
	
	/**
	 * Reporting of currently opened page loading progress.
	 * 
	 * @param aProgress
	 *            Actual opened page loading progress. It is number near to
	 *            [0,100]. If > 50 then hiding progress bar.)
	 */
	private void reportProgress(int aProgress) {
		fProgressBar.setVisibility(aProgress > 50 ? View.INVISIBLE : View.VISIBLE);
	}


	/**
	 * Updating Verify button state according to entered code
	 */
	private void updateVerifyButton() {
		if (fVerifyButton != null) {
			fVerifyButton.setEnabled(fCodeEditField.getText().length() == kREQUIRED_CODE_LENGTH);
		}
	}


	/**
	 * Special routine to crop entered text if it exceeds the required code
	 * length
	 */
	private void cropInputCodeText() {
		if (fCodeEditField.getText().length() > kREQUIRED_CODE_LENGTH) {
			fCodeEditField.setText(fCodeEditField.getText().subSequence(0,
					kREQUIRED_CODE_LENGTH));
		}
	}
	
	private void displayErrorMessage( String aMessage )
	{
		String message = null;
		
		if( aMessage != null )
			message = aMessage;
		
        
		// The dialog cannot be cancelled; only OK closes it, and OK drops the reference.
		fMessageDialog = new AlertDialog.Builder(this)
                   .setMessage(message)
                   .setCancelable(false) 
                   .setPositiveButton(getString(fRes.getIdentifier("mic_eu_okBtn", "string", fPkgNm)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						fMessageDialog = null;
					}					
                   }).create();
		
		fMessageDialog.show();
		
		// The dialog's views exist only after show(), so the font is applied after it.
		TextView tv = (TextView) fMessageDialog.findViewById(getResources().getIdentifier("message", "id", "android"));  
		tv.setTypeface(fHPFont);  
		
		Button btn1 = (Button) fMessageDialog.findViewById(getResources().getIdentifier("button1", "id", "android"));  
		btn1.setTypeface(fHPFont);  
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) 
	{
		boolean handled;
		switch ( item.getItemId() ) 
		{
			case android.R.id.home:
				// Up navigation closes this screen
				finish();
				handled = true;
				break;
	
			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	// // // // // // // // // // // // // // // // // // // // // // // // //

	/**
	 * Filter class which is used for accepting only capital
	 * latin alphabetical and digital symbols satisfying given
	 * code length
	 * 
	 */
	private static class SupplyCodeFilter implements InputFilter {	    
		// The header part of supply code may contain alphabetical
		// symbols. Always only capital letters
	    private final static String kLatinAlphabet = 
	        "abcdefghijklmnopqrstuvwxyz" + 
	        "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	        
	    /**
	     * Returning null keeps the source text as typed, and returning an empty string rejects it.
	     */
	    public CharSequence filter(CharSequence aSource, int aStart, int anEnd, 
	                               Spanned aDestination, int aDestinationStart, int aDestinationEnd) 
	    {
	        CharSequence xResult = null;
	        
	        // Deletions pass through unchanged
	        if(aStart < anEnd) 
	        {
	            // Counts the characters left once the replaced range is removed. For example, 9
	            // characters with 2 selected leaves 7 present, so up to 4 may be inserted.
	            int thePresentCharactersCount = aDestination.length() - Math.abs(aDestinationEnd - aDestinationStart);
	            int theMaxCharactersCount = kREQUIRED_CODE_LENGTH - thePresentCharactersCount;
	            String theString = "";
	            
	            // When the field is already full, the empty string rejects the insertion.
	            if( theMaxCharactersCount > 0)
	            {
	                StringBuilder theStringBuilder = new StringBuilder();
	                int i = aStart;
	                int theInsertedCount = 0;
	                
	                // Characters that are neither letters nor digits are dropped and do not count
	                // toward the limit.
	                while(i < anEnd && theInsertedCount < theMaxCharactersCount)
	                {
	                    char theChar = aSource.charAt(i);
	                    
	                    // Character.isDigit also accepts Unicode digits outside 0-9.
	                    if(Character.isDigit(theChar))
	                    {
	                        theStringBuilder.append(theChar);
	                        theInsertedCount++;
	                    }
	                    else if(kLatinAlphabet.contains(aSource.subSequence(i, i + 1)))
	                    {
	                        // Pasted text is not capitalized by the keyboard,
	                        // so letters are made capital explicitly here
	                        theStringBuilder.append(Character.toUpperCase(theChar));
	                        
	                        theInsertedCount++;
	                    }
	                    
	                    i++;
	                }
	                
	                theString = theStringBuilder.toString();
	            }
	            
	            // Proper return sequence type
	            xResult = (aSource instanceof Spanned) ? new SpannableString(theString) :
	                (CharSequence) theString;
	        }   
	        
	        return xResult;
	    }
	}
}
