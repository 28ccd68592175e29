/*
 * Settings screen for one curated printer: it shows the printer's image and name, lets the user
 * toggle LOI, and offers rename and remove. Callers build the launch intent with
 * openPrinterSettingsForPrinter, and onCreate looks the id up in the curated printer list, failing
 * hard if it is missing. Rename uses a ChangePrinterNameDialogFragment, whose YES result comes
 * back through onPopupFragmentResult. Remove uses a PopupFragment whose Yes Callback runs the
 * deletion. The activity result tells the caller what happened: RESULT_CANCELED unless a rename
 * sets RESULT_EDITED or a completed removal sets RESULT_DELETED.
 */
package com.hp.esupplies;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.loi.LOINotificationHelper;
import com.hp.esupplies.printers.CuratedPrinter;
import com.squareup.picasso.Picasso;

import rx.Observer;

public class PrinterSettingsActivity extends SureActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
	PopupFragment.PopupFragmentListener {

	/**
	 * Custom result codes returned to the caller alongside the standard RESULT_CANCELED.
	 */
	public static final int RESULT_DELETED = 13;
	public static final int RESULT_EDITED = 14;
    private static final String EXTRA_CURATED_ID = "extra_curatedprinter_id";
    /**
     * Request code callers can use when starting this screen for a result.
     */
    public static final int REQ_CODE_EDIT_CURATED_PRINTER = 123;
    /**
     * Tag for the rename dialog. onPopupFragmentResult uses it to tell that dialog's results apart
     * from others.
     */
    private static final String CHANGE_PRINTER_NAME_DIALOG_TAG = PrinterSettingsActivity.class.getName()+".CHANGE_PRINTER_NAME_DIALOG_TAG";

    private Button mRemovePrinter;
    private Button mRenamePrinter;
    private CuratedPrinter mTarget;
    private ICuratedPrinterList mCuratedPrinterList;


    /**
     * Only the printer id travels in the intent; onCreate fetches the current object from the
     * curated list.
     */
    public static Intent openPrinterSettingsForPrinter(Context ctx, CuratedPrinter cp){
        Intent intent = new Intent(ctx, PrinterSettingsActivity.class);
        intent.putExtra(EXTRA_CURATED_ID, cp.getId());
        return intent;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default result, so leaving without changes reports a cancel.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.printer_remove_list);
		mRenamePrinter = (Button) findViewById(R.id.change_printer);
		mRemovePrinter = (Button) findViewById(R.id.remove_printer);
        LinearLayout mLoiLayout = (LinearLayout) findViewById(R.id.loi_layout);
        TextView mLoiTxt = (TextView)findViewById(R.id.loi_txt);
        TextView mDetectPrinterMessage = (TextView)findViewById(R.id.detect_printer_mesg);
        mDetectPrinterMessage.setVisibility(View.GONE);
        Switch mToggleButton = (Switch) findViewById(R.id.tgbutton);
        ImageView mImage = (ImageView)findViewById(R.id.printer_image);


        mCuratedPrinterList = getServices().getCuratedPrinterList();
        String printerId = getIntent().getStringExtra(EXTRA_CURATED_ID);
        // A missing id, or one with no matching curated printer, throws and ends the screen.
        if(TextUtils.isEmpty(printerId))
            throw new RuntimeException("Printer Id is null!");
        mTarget = mCuratedPrinterList.get(printerId);
        if(mTarget==null)
            throw new RuntimeException("Printer id:"+printerId+" corresponds to no CuratedPrinter");

        // Printers that are not network-backed hide the LOI row but keep its space (INVISIBLE),
        // show the detection message, and log a different usage event.
        if (!mTarget.isNetworkBacked()) {
            mLoiLayout.setVisibility(View.INVISIBLE);
            mLoiTxt.setVisibility(View.INVISIBLE);
            mDetectPrinterMessage.setVisibility(View.VISIBLE);

            getServices().getUsageTracker().logPrinterSettingsCatalog();
        } else {
            getServices().getUsageTracker().logPrinterSettingsWifi();
        }

        // The initial state is set before the listener is attached below, so it does not trigger
        // onCheckedChanged.
        mToggleButton.setChecked(mTarget.isLOIEnabled());

        // Stays empty when the printer has no image URL, and Picasso is then skipped. Otherwise
        // the placeholder shows while the image loads.
        String urlToReq = "";
        if(mTarget.imageUrl()!=null)
            urlToReq = mTarget.imageUrl().toString();
        L.I("url to req " + urlToReq);
        if(!TextUtils.isEmpty(urlToReq)) {
            Picasso.with(this).load(urlToReq).placeholder(R.drawable.placeholder_printer).into(mImage);
        }

        // Falls back to the printer id when the friendly name is null or empty.
        setTitle(TextUtils.isEmpty(mTarget.friendlyName())?mTarget.getId():mTarget.friendlyName());

		mRemovePrinter.setOnClickListener(this);
		mRenamePrinter.setOnClickListener(this);
		mToggleButton.setOnCheckedChangeListener(this);
        getActionBar().setDisplayHomeAsUpEnabled(false);

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hppurchase, menu);
        // A custom action view does not forward its clicks as item selections. Calling
        // performIdentifierAction routes the click to onOptionsItemSelected.
        final MenuItem item = menu.findItem(R.id.action_done);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(item.getItemId(), 0);
            }
        });
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
        switch (itemId) {
            // Up, Done and back all close the screen the same way.
            case android.R.id.home:
            case R.id.action_done:
                closeWithAnimation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	private void printerRenameDialog() {
        // The dialog starts with the current name and is tagged, so its YES result can be
        // recognised on return.
        ChangePrinterNameDialogFragment changePrinterNameDialogFragment = new ChangePrinterNameDialogFragment(mTarget.friendlyName());
        changePrinterNameDialogFragment.setSetName(getString(R.string.set_name));
		showDialogFragment(changePrinterNameDialogFragment, CHANGE_PRINTER_NAME_DIALOG_TAG);
	}

	private void printerRemoveDialog() {
		// No spinner, buttons shown, vertical layout by default.
		final PopupFragment popupFragment = new PopupFragment(false, true);
		popupFragment.setTitle(getString(R.string.remove_printer_message));
		// PopupFragment has already dismissed itself before this runs; the Callback only logs and
		// starts the removal.
		popupFragment.setYes(getString(R.string.yes), new Callback<PopupFragment>() {
			@Override
			public void done(PopupFragment result, Exception error) {
                getServices().getUsageTracker().logClickYesRemovePrinter(mTarget);
                doRemovePrinter();
			}

		});
		popupFragment.setNo(getString(R.string.no), new Callback<PopupFragment>() {
			@Override
			public void done(PopupFragment result, Exception error) {
				popupFragment.dismiss();
			}
		});
        getServices().getUsageTracker().logPrinterSettingsRemove();
        showDialogFragment(popupFragment);
	}
    private void doRemovePrinter(){
        // On completion it clears any LOI notification for the backing network printer, removes
        // the part from the cart, sets RESULT_DELETED and closes. An error is only logged and the
        // screen stays open.
        mCuratedPrinterList.remove(mTarget).subscribe(new Observer<CuratedPrinter>() {
            @Override
            public void onCompleted() {
                if(mTarget.getNetworkPrinter()!=null){
                    LOINotificationHelper.clearNotificationFor(PrinterSettingsActivity.this, mTarget.getNetworkPrinter());}
                L.I(this, "Curated Printer delete process done for printer with id " + mTarget.getId() + ".. ");
                getServices().getShoppingService().removePrinterFromCart(mTarget.getPartNumber());
                setResult(RESULT_DELETED);
                L.I(this, "Result " + RESULT_DELETED);
                closeWithAnimation();
            }

            @Override
            public void onError(Throwable e) {
                L.I(this,"Error in deleting Curated Printer!",e);
            }

            @Override
            public void onNext(CuratedPrinter curatedPrinter) {
                L.I(this, "Curated Printer Deleted.");
            }
        });
    }

	private void saveTarget(){
		// Saves without waiting; success and failure are only logged, and the caller goes on at
		// once.
		mCuratedPrinterList.save(mTarget).subscribe(new Observer<CuratedPrinter>() {
            @Override
            public void onCompleted() {
                L.I(this, "Curated Printer save process done.");
            }

            @Override
            public void onError(Throwable e) {
                L.I(this,"Error in saving Curated Printer!",e);
            }

            @Override
            public void onNext(CuratedPrinter curatedPrinter) {
                L.I(this, "Curated Printer saved.");
            }
        });
	}

	private void doRenamePrinter(String newname) {
		// Empty names and unchanged names are ignored. For example, renaming to the current
		// friendly name saves nothing and leaves the result as it was.
		if(!TextUtils.isEmpty(newname)&&!newname.equals(mTarget.friendlyName())){
			mTarget.setFriendlyName(newname);
            setTitle(newname);
            saveTarget();
			// RESULT_EDITED is set without waiting for the save to finish.
			setResult(RESULT_EDITED);
		}
	}

    @Override
    public void onBackPressed() {
        closeWithAnimation();
    }

    private void closeWithAnimation(){
        // The transition override must follow finish() to take effect: there is no enter
        // animation, and the exit is slide_down.
        finish();
        overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
	public void onClick(View view) {
		if (mRemovePrinter == view) {
			printerRemoveDialog();
		} else if (mRenamePrinter == view) {
			printerRenameDialog();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Saves only on a real change, so a repeated callback with the stored value writes
		// nothing.
		if(isChecked!=mTarget.isLOIEnabled()){
			mTarget.setLOIEnabled(isChecked);
			saveTarget();
		}		
	}


	@Override
	public void onPopupFragmentResult(PopupFragment aPopupFragment, PopupFragment.Result aResult) {
		String tag = aPopupFragment.getTag();
		// Only the rename dialog is handled here; the remove dialog reports through its Callbacks
		// instead.
		if(CHANGE_PRINTER_NAME_DIALOG_TAG.equals(tag)){
			if(aResult == PopupFragment.Result.YES){
				// The cast is valid because only the rename dialog carries this tag.
				String name = ((ChangePrinterNameDialogFragment)aPopupFragment).getPrinterName();
				doRenamePrinter(name);
            }
		}
	}
}
