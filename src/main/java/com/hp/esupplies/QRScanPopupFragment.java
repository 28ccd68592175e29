/*
 * Shows a popup that cannot be cancelled, reporting that the printer could not be identified. Its
 * single "try again" button dismisses the popup and announces the choice on the app bus.
 */
package com.hp.esupplies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Callback;

public class QRScanPopupFragment extends PopupFragment {

    /**
     * Event id that this popup publishes on the bus when "try again" is pressed.
     */
    public static final int EVENT_DIALOG_OK = 74565;


    public QRScanPopupFragment() {
        super(false, true, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.select_printer_cannot_identify));
        // Cancelling is disabled, so the popup stays until its button is pressed.
        setCancelable(false);
        setYes(getString(R.string.try_again), new Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception error) {
                result.dismiss();
                // The popup is dismissed first and the event is published after, so subscribers
                // react once the popup is gone.
                Bus.i().publish(EVENT_DIALOG_OK, 0, -1);
            }
        });


    }


    @Override
    protected View onCreatePopupContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreatePopupContent(inflater, container, savedInstanceState);
        mYesButton.setBackgroundResource(R.drawable.bg_hp_button_primary);
        // only the single "try again" button is shown
        mNoButton.setVisibility(View.GONE);
        return v;
    }
}
