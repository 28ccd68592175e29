/*
 * Shows one curated printer as a page: its display name, an express program label, a large catalog
 * image and a settings button. update() fills these from the printer and has to run before a click
 * has any effect, since onClick does nothing while mCuratedPrinter is null. focus() and unfocus()
 * toggle the name and status visibility together with clickability. A settings click starts
 * PrinterSettingsActivity through the fragment tagged with PrintersFragment's simple name, so the
 * result returns to that fragment.
 */
package com.hp.esupplies.printers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelia.util.L;
import com.hp.esupplies.PrinterSettingsActivity;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.network.CatalogPrinter;
import com.squareup.picasso.Picasso;

public class PrinterPageView extends LinearLayout implements View.OnClickListener {

	private Picasso mPicasso;
	private TextView mPrinterModel;
	private TextView mPrinterStatus;
	private ImageView mPrinterImage;
	private CuratedPrinter mCuratedPrinter;
	private Fragment mStartFragment;

	public PrinterPageView(Context context) {
		super(context);
	}

	public PrinterPageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public PrinterPageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	private final void init() {
		Picasso.Builder builder = new Picasso.Builder(getContext());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mPrinterModel = (TextView) findViewById(R.id.printer_model);
		// The model name starts hidden and appears only after focus().
		mPrinterModel.setVisibility(View.INVISIBLE);

		mPrinterStatus = (TextView) findViewById(R.id.printer_status);

		mPrinterImage = (ImageView) findViewById(R.id.printer_image);

		ImageView btn = (ImageView) findViewById(R.id.bn_printer_settings);
		btn.setOnClickListener(this);
	}

	public void focus() {
		mPrinterModel.setVisibility(View.VISIBLE);
		mPrinterStatus.setVisibility(View.VISIBLE);
		setClickable(true);
	}

	public void unfocus() {
		mPrinterModel.setVisibility(View.INVISIBLE);
		mPrinterStatus.setVisibility(View.INVISIBLE);
		setClickable(false);
	}

    private static boolean shouldShowExpressLabel(final User user, final CuratedPrinter curP) {
        // True only when both sides agree: the user is enrolled with express lite and chose
        // InAppExp.EXPRESS, and the printer's program contains "express" in lower case. A printer
        // with a null program never shows the label.
        final boolean expressUX = (user.isEnrolledWithExpressLite() && AppServices.i().getLocalPreferenceManager().getInAppExp() == InAppExp.EXPRESS);

        final boolean printerEnrolled = curP.replenishmentProgram() != null && curP.replenishmentProgram().contains("express");
        L.D("shouldShowExpressLabel[ expressUX=" + expressUX + ", printerEnrolled=" + printerEnrolled + "]");
        return expressUX && printerEnrolled;
    }

    public void update(final FragmentActivity act, final CuratedPrinter curP) {
        mCuratedPrinter = curP;
        mPrinterImage = (ImageView) findViewById(R.id.printer_image);
        mPrinterModel.setText(curP.displayName());

        final User user = AppServices.i().getUserService().get();

        if (shouldShowExpressLabel(user, curP)) {
            mPrinterStatus.setText(curP.replenishmentProgram());
        } else {
            // Cleared explicitly so a label from an earlier printer does not remain.
            mPrinterStatus.setText("");
        }

        final String sku = curP.getPartNumber();
        // The image is replaced only when a part number is set and the catalog has a printer for
        // it; otherwise the current image stays.
        if(sku != null){
            final CatalogPrinter cp = AppServices.i().getSureService()
                    .printerBySku(sku);
            if (cp != null) {
                String imageUrl = "" + cp.bigImageUrl();
                if(!TextUtils.isEmpty(imageUrl)){
                    Picasso.with(getContext()).load(imageUrl).placeholder(R.drawable.placeholder_printer).into(mPrinterImage);
                }

            }

        }

        // Looked up again on each update; onClick uses it to start the settings screen.
        mStartFragment = act.getSupportFragmentManager().findFragmentByTag(PrintersFragment.class.getSimpleName());
    }

	@Override
	public void onClick(View view) {
		if(mCuratedPrinter != null){
			Intent i = PrinterSettingsActivity.openPrinterSettingsForPrinter(getContext(), mCuratedPrinter);
			// Started from that fragment so its onActivityResult receives request code 123. The
			// settings screen slides up, with no exit animation for this one.
			mStartFragment.startActivityForResult(i, 123);
			mStartFragment.getActivity().overridePendingTransition(R.anim.slide_up, 0);
		}
	}
}
