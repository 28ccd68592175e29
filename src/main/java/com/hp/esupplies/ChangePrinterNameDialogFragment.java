package com.hp.esupplies;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Popup for renaming a printer. A YES result means the user confirmed; the entered text is then
 * available from getPrinterName().
 */
public class ChangePrinterNameDialogFragment extends PopupFragment {
    /**
     * Private Fields
     */
    private EditText mEditText;
    private String mInitialPrinterName;
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

            boolean handled = false;
            // Done saves only while the yes button is enabled, meaning the trimmed text is
            // non-empty. Otherwise it returns false, and the keyboard handles the action as usual.
            if (mYesButton.isEnabled()) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    savePrinterName();
                    handled = true;
                }
            }
            return handled;
        }
    };

    /**
     * Public Methods
     */
    public ChangePrinterNameDialogFragment() {
        super(false, true, 0);
    }

    public ChangePrinterNameDialogFragment(String aPrinterName) {
        this();
        mInitialPrinterName = aPrinterName;
    }

    /**
     * Valid only after onCreatePopupContent has created mEditText.
     */
    public String getPrinterName() {
        return mEditText.getText().toString();
    }

    /**
     * Public Methods - Fragment
     */
    public PopupFragment setSetName(String aLabel) {
        // The label is applied in setYesNoButton during content creation, so it must be set before
        // the popup is shown. Returns this for chaining.
        mYesLabel = aLabel;
        return this;
    }

    /**
     * Shows the soft keyboard once the dialog is set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Inflates the popup content and wires up the name field and the buttons.
     *
     * @param inflater           LayoutInflater used to inflate the layout.
     * @param container          ViewGroup the content is attached to.
     * @param savedInstanceState Bundle with the saved state, if any.
     * @return View the newly created view.
     */
    @Override
    protected View onCreatePopupContent(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.change_printer_name_popup, container, false);
        mYesButton = (Button) v.findViewById(R.id.yes_button);
        mNoButton = (Button) v.findViewById(R.id.no_button);
        mEditText = (EditText) v.findViewById(R.id.printer_name);
        mEditText.setOnEditorActionListener(mEditorActionListener);

        // A null or empty initial name leaves the field as the layout defines it.
        if (!TextUtils.isEmpty(mInitialPrinterName)) {
            mEditText.setText(mInitialPrinterName);
        }

        // The watcher is added after the prefill, so the prefill does not change the yes button's
        // enabled state.
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only input counts as empty and disables saving.
                mYesButton.setEnabled(!TextUtils.isEmpty(editable.toString().trim()));
            }
        });

        setYesNoButton();

        return v;
    }

    /**
     * Called to do initial creation of a fragment.
     * <p>
     * This is called after onAttach(Activity) and before onCreateView(LayoutInflater, ViewGroup,
     * Bundle).
     * <p>
     * Note that this can be called while the fragment's activity is still in the process of being
     * created.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state,
     *                           this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged on every onCreate, including when the fragment is re-created.
        getServices().getUsageTracker().logPrinterSettingsChangeName();
    }

    /**
     * Gives focus to the name field when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        mEditText.requestFocus();
    }

    /**
     * Private Methods
     */
    private void savePrinterName() {
        // Both the Done key and the yes button end here. The dialog closes before YES is reported.
        dismiss();
        onPopupFragmentResult(Result.YES);
    }

    /**
     * Initializes both of the buttons on this fragment and assigns the yes/no labels and listeners
     * respectively.
     */
    private void setYesNoButton() {
        mYesButton.setText(mYesLabel);
        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePrinterName();
            }
        });
        // An empty no label keeps the button text from the layout.
        if (!TextUtils.isEmpty(mNoLabel)) {
            mNoButton.setText(mNoLabel);
        }
        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                onPopupFragmentResult(Result.CANCEL);
            }
        });
    }
}
