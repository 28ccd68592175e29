/*
 * An activity with no layout of its own that shows the data collection text in a popup whenever it
 * resumes. The popup has a single dismiss button. Dismissing or cancelling the popup finishes the
 * activity, which then fades out.
 */
package com.hp.esupplies;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelia.util.FontHelper;
import com.hp.esupplies.application.SureActivity;

/**
 * Shows the data collection information in a popup.
 */
public class DataCollectionInformation extends SureActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Called on every resume, so the popup is shown again each time the activity returns to
        // the foreground.
        showDialog(getString(R.string.data_collection_information_data),getString(R.string.email_dismiss_button));
    }



    @Override
    public void finish()
    {
        super.finish();

        // Replaces the exit animation with a fade; 0 means the revealed activity has no enter
        // animation.
        overridePendingTransition(0, R.anim.express_fade_out);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        // FontHelper gets the first chance to build each view; platform inflation is used only
        // when it returns null.
        View v = FontHelper.i().onCreateView(name, context, attrs);
        if (v == null)
        {
            v = super.onCreateView(name, context, attrs);
        }
        return v;
    }

    /**
     * Show popup with a single dismiss button; dismissing or cancelling it finishes the activity
     *
     * @param message text shown as the popup title
     * @param btnText text of the dismiss button
     */

    public void showDialog(String message,String btnText)
    {
        PopupFragment errorPopup = new LeftAlignedPopupFragment();
        String dialogMsg = message;
        errorPopup.setTitle(dialogMsg);
        // Hides the positive button, so the "no" button becomes the only dismiss control.
        errorPopup.setDontShowYesButton();
        errorPopup.setNo(btnText,new com.dalmelia.util.Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception ignore) {
                result.dismiss();
                finish();
            }
        });
        // Cancelling, for example with back, also finishes the activity, so the screen never
        // remains without its popup.
        errorPopup.setCancel(new com.dalmelia.util.Callback<PopupFragment>() {
            @Override
            public void done(PopupFragment result, Exception ignore) {

                finish();
            }
        });
        showDialogFragment(errorPopup);
    }

    /**
     * A named class with a public constructor, so that the system can recreate the popup.
     */
    public static class LeftAlignedPopupFragment extends PopupFragment {
        public LeftAlignedPopupFragment() {
            super(false,true);
        }

        @Override
        protected View onCreatePopupContent (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // Builds the standard popup content, then left-aligns the title view, which holds the
            // long message text.
            final View v = super.onCreatePopupContent (inflater, container, savedInstanceState);
            final TextView titleTextView = (TextView) v.findViewById (R.id.alert_title);
            titleTextView.setGravity (Gravity.LEFT);
            return v;
        }
    }

}
