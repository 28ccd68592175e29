/*
 * Asks the user to confirm a printer found by a SKU passed in the intent, and adds it to the saved
 * printer list on "yes". The SKU is looked up in the catalog; confirming promotes the catalog
 * printer, saves it, closes the screen and publishes event 6 with the saved id so the printers
 * screen selects it. Promotion or save failures show a toast and close the screen; an unknown SKU
 * shows no name or image, and "yes" then just closes the screen.
 */
package com.hp.esupplies.printers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.util.Bus;
import com.dalmelia.util.FrogLoadingView;
import com.hp.esupplies.R;
import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.network.CatalogPrinter;
import com.squareup.picasso.Picasso;

import rx.Observer;
import rx.util.functions.Action1;

public class ScannerPrinterVerificationActivity extends SureActivity {
	
	private static String EXTRA_PRINTER_SKU = "EXTRA_PRINTER_SKU";
	
	private ImageView confirmationImageView;
	private CatalogPrinter mCatalogPrinter;
	private View addingOverView;
	
	public static void startNewInstance(Context context, String printerSKU){
		Intent intent = new Intent(context, ScannerPrinterVerificationActivity.class);
		intent.putExtra(EXTRA_PRINTER_SKU, printerSKU);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_scanned_printer);
		String printerSKU = getIntent().getStringExtra(EXTRA_PRINTER_SKU);
		// Null when the SKU is not in the catalog, which every later use checks.
		mCatalogPrinter = getServices().getSureService().printerBySku(printerSKU);
		
		confirmationImageView = (ImageView)findViewById(R.id.confirm_printer_image);
		addingOverView = findViewById(R.id.adding_printer_overlay);
		
		if (null != mCatalogPrinter) {
			((TextView)findViewById(R.id.printer_name)).setText(mCatalogPrinter.modelName());
		} 
		
		findViewById(R.id.confirmation_yes_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == mCatalogPrinter) {
					finish();
					return;
				}
				// The overlay is never hidden, because each outcome below finishes the activity.
				addingOverView.setVisibility(View.VISIBLE);
				mCatalogPrinter.promote(ScannerPrinterVerificationActivity.this).subscribe(new Observer<CuratedPrinter>() {
					@Override
					public void onCompleted() {}

					@Override
					public void onError(Throwable e) {
						Toast.makeText(ScannerPrinterVerificationActivity.this, "Failed to add printer: "+e.getMessage(), Toast.LENGTH_LONG).show();
						finish();
					}

					@Override
					public void onNext(CuratedPrinter curatedPrinter) {
						getServices().getCuratedPrinterList().save(curatedPrinter).subscribe(new Action1<CuratedPrinter>() {
							@Override
							public void call(CuratedPrinter cp) {
								finish();
								// Event 6 with the saved id is what makes the printers pager
								// reload the list and select the new printer.
								Bus.i().publish(6, cp.getId());
							}
						}, new Action1<Throwable>() {
							@Override
							public void call(Throwable e) {
								Toast.makeText(ScannerPrinterVerificationActivity.this, "Failed to add printer: "+e.getMessage(), Toast.LENGTH_LONG).show();
								finish();
							}
						});
						// Logged as soon as promotion emits, before the save has completed.
						getServices().getUsageTracker().logClickAddPrinter(mCatalogPrinter, "qrcode");
					}
				});

			}
		});
		
		findViewById(R.id.confirmation_no_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		FrogLoadingView adding = (FrogLoadingView)findViewById(R.id.adding_loading);
		adding.setOnBlack();
		
		setupUI();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.printers, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void setupUI(){
		if (mCatalogPrinter != null) {
			// The placeholder shows until the catalog image arrives, and no image is requested for
			// an unknown SKU.
			Picasso.with(this).load(mCatalogPrinter.bigImageUrl().toString()).placeholder(R.drawable.placeholder_printer).into(confirmationImageView);
		}
		setTitle(getString(R.string.printer_qr_scan_title));
	}

	
	
}
