/*
 * A reusable dialog for choosing a cart quantity. The constructor builds one AlertDialog around a
 * NumberPicker, and each show call sets the start value, swaps in a new listener and displays the
 * dialog. The picker runs from 0 to MAX_QUANTITY with 0 labelled as removal, and only OK reports
 * the chosen value.
 */
package com.hp.esupplies.shopping;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.hp.esupplies.R;

class QuantityPicker {
	private static final int MAX_QUANTITY = 5;
	private Listener mListener;
	private AlertDialog mAlertDialog;
	private NumberPicker mNumberPicker;

	QuantityPicker(final Context context) {
		
		View customV = LayoutInflater.from(context).inflate(R.layout.shopping_cart_quantity, null, false);
		
		mNumberPicker = (NumberPicker)customV.findViewById(R.id.number_picker);
		initNumberPicker(context);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.select_quantity).setView(customV);
		alertDialogBuilder.setCancelable(false).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Reports the raw picker value; 0 means the remove label was chosen.
				QuantityPicker.this.mListener.onQuantityPicked(mNumberPicker.getValue());
			}
		}).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancel closes the dialog without calling the listener. setCancelable(false)
				// keeps back presses and outside touches from closing it, so OK and Cancel are the
				// only ways out.
				dialog.cancel();

			}
		});
		mAlertDialog = alertDialogBuilder.create();
	}

	void show(int currentQuantity, Listener list) {
		mListener = list;
		// With a null listener the dialog is not shown, so OK never fires without a listener.
		if(mListener != null) {
			mNumberPicker.setValue(currentQuantity);
			mAlertDialog.show();
		}
	}

	interface Listener {
		void onQuantityPicked(int quantity);
	}

	private final void initNumberPicker(Context context) {
		mNumberPicker.setMaxValue(MAX_QUANTITY);
		mNumberPicker.setMinValue(0);
		mNumberPicker.setValue(1);
		mNumberPicker.setDisplayedValues(createLabels(context));
	}
	
	private String[] createLabels(Context ctx) {
		// The picker needs one label per value: MAX_QUANTITY + 1 = 6 labels for 0 through 5. Index
		// 0 holds the remove text and each index i from 1 up holds the digit i.
		String[] labels = new String[MAX_QUANTITY + 1];

		labels[0] = ctx.getString(R.string.remove_from_list);
		
		for (int i = 1 ; i <= MAX_QUANTITY ; i++) {
			labels[i] = Integer.toString(i);
		}
		
		return labels;
	}
}
