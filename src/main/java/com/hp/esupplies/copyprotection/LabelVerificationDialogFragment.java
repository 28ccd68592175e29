/*
 * Shows one of several alert dialogs chosen by an id, with an optional message and title passed as
 * fragment arguments, and reports the user's choice to the hosting activity through EventListener.
 * newInstance has to be used so that onCreateDialog finds those arguments. The positive listener
 * reports a positive result and clears fNotifyDismiss before dismissing. Any other dismissal that
 * is not part of a configuration change reports a negative result from onDismiss.
 */
package com.hp.esupplies.copyprotection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.hp.esupplies.R;

/** A simple popup for the scanned QR code. */
public class LabelVerificationDialogFragment extends DialogFragment {

  // Dialog display mode switches.
  // If you update these make sure to update switch in onCreateDialog as well!!!
  static final int kNON_URL_CODE_DIALOG = 0;
  /**
   * Each id is mapped to a builder in onCreateDialog; the error and result ids share the same
   * message dialog.
   */
  static final int kNON_VERIFICATION_URL_DIALOG = 1;
  static final int kCODE_NOT_RECOGNIZED_DIALOG = 2;
  static final int kVERIFICATION_ERROR_DIALOG = 3;
  static final int kVERIFICATION_RESULT_DIALOG = 4;

  private static final String kDIALOG_ID_ARGUMENT_KEY = "DialogID";
  private static final String kMESSAGE_DATA_ARGUMENT_KEY = "MessageData";
  private static final String kMESSAGE_TITLE_ARGUMENT_KEY = "MessageTitle";

  /**
   * A null message or title is left out of the arguments and is read back as null. The dialog
   * cannot be cancelled, so it closes only through a button.
   */
  static LabelVerificationDialogFragment newInstance(int aDialogID, String aMessageData, String aMessageTitle) {
    LabelVerificationDialogFragment theFragment = new LabelVerificationDialogFragment();
    Bundle args = new Bundle();
    args.putInt(kDIALOG_ID_ARGUMENT_KEY, aDialogID);
    if (aMessageData != null) {
      args.putString(kMESSAGE_DATA_ARGUMENT_KEY, aMessageData);
    }
    if (aMessageTitle != null) {
      args.putString(kMESSAGE_TITLE_ARGUMENT_KEY, aMessageTitle);
    }
    theFragment.setArguments(args);
    theFragment.setCancelable(false);
    return theFragment;
  }


  /**
   * Only dismisses; the negative report comes from onDismiss, because fNotifyDismiss is still
   * true.
   */
  private final DialogInterface.OnClickListener fNegativeClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface aDialog, int anId) {
      dismiss();
    }
  };

  /**
   * The order matters. Notify first, then clear the flag before dismiss, so onDismiss does not
   * also send a negative result.
   */
  private final DialogInterface.OnClickListener fPositiveClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface aDialog, int anId) {
      notifyPositiveSelection();
      fNotifyDismiss = false;
      dismiss();
    }
  };


  /**
   * Stays -1 until onCreateDialog reads the id from the arguments.
   */
  private int fDialogID = -1;
  private String fMessageData = null;
  private String fMessageTitle = null;

  /**
   * The default is true, so every dismissal not made by the positive button or by a configuration
   * change reports a negative result.
   */
  private boolean fNotifyDismiss = true;


  /** C'tor */
  public LabelVerificationDialogFragment() {
  }


  @Override
  public Dialog onCreateDialog(Bundle aSavedInstanceState) {
    Dialog theDialog = null;

    // Grab the information about what sort of dialog is to be shown
    Bundle theArguments = getArguments();
    // A missing id defaults to 0, which selects the non-URL dialog.
    fDialogID = theArguments.getInt(kDIALOG_ID_ARGUMENT_KEY, 0);
    fMessageData = theArguments.getString(kMESSAGE_DATA_ARGUMENT_KEY);
    fMessageTitle = theArguments.getString(kMESSAGE_TITLE_ARGUMENT_KEY);

    switch (fDialogID) {
      case kNON_URL_CODE_DIALOG:
        theDialog = newNonURLDialog();
        break;
      case kNON_VERIFICATION_URL_DIALOG:
        theDialog = newNonVerificationURLDialog();
        break;
      case kCODE_NOT_RECOGNIZED_DIALOG:
        theDialog = newCodeNotRecognizedDialog();
        break;
      case kVERIFICATION_ERROR_DIALOG:
      case kVERIFICATION_RESULT_DIALOG:
        theDialog = newMessageDialog();
        break;
      default:
        break;
    }

    return theDialog;
  }


  /**
   * A dismissal suppressed by the positive button resets the flag here, so later dismissals report
   * again.
   */
  @Override
  public void onDismiss(DialogInterface aDialog) {
    super.onDismiss(aDialog);
    Activity theActivity = getActivity();
    // During rotation the fragment is recreated and shown again, so reporting here would end the
    // flow early.
    if (theActivity != null && theActivity.isChangingConfigurations()) {
      // The dialog is closed by teardown and will be shown again, so nothing is reported.
      return;
    }
    if (fNotifyDismiss) {
      notifyNegativeSelection();
    }
    else {
      // OK, just reset the flag so that next destroy notification comes through
      fNotifyDismiss = true;
    }
  }


  private void notifyPositiveSelection() {
    Activity theActivity = getActivity();
    // Only a host that implements EventListener is notified; any other host gets no callback.
    if (theActivity != null && theActivity instanceof LabelVerificationDialogFragment.EventListener) {
      ((LabelVerificationDialogFragment.EventListener)theActivity).
          labelVerificationDialogDidReturnPositiveResult(fDialogID);
    }
  }

  private void notifyNegativeSelection() {
    Activity theActivity = getActivity();
    if (theActivity != null && theActivity instanceof LabelVerificationDialogFragment.EventListener) {
      ((LabelVerificationDialogFragment.EventListener)theActivity).
          labelVerificationDialogDidReturnNegativeResult(fDialogID);
    }
  }


  private Dialog newNonURLDialog() {
    AlertDialog.Builder theBuilder = new AlertDialog.Builder(getActivity());
    theBuilder.setCancelable(false);
    // A null message is shown as empty text.
    theBuilder.setMessage(String.format("%s", fMessageData != null ? fMessageData : ""));
    theBuilder.setNegativeButton(getString(R.string.ok_title), fNegativeClickListener);
    return theBuilder.create();
  }

  private Dialog newNonVerificationURLDialog() {
    AlertDialog.Builder theBuilder = new AlertDialog.Builder(getActivity());
    theBuilder.setCancelable(false);
    theBuilder.setTitle("Unrecognised URL");
    theBuilder.setMessage("Scanned QR code doesn't seem to be a HP Cartridge QR code.");
    theBuilder.setNegativeButton("Scan again", fNegativeClickListener);
    return theBuilder.create();
  }

  private Dialog newCodeNotRecognizedDialog() {
    AlertDialog.Builder theBuilder = new AlertDialog.Builder(getActivity());
    theBuilder.setCancelable(false);
    theBuilder.setMessage("Code was not recognized");
    theBuilder.setNegativeButton("Try Again", fNegativeClickListener);
    return theBuilder.create();
  }

  private Dialog newMessageDialog() {
    AlertDialog.Builder theBuilder = new AlertDialog.Builder(getActivity());
    theBuilder.setCancelable(false);
    if (fMessageTitle != null) {
      theBuilder.setTitle(fMessageTitle);
    }
    if (fMessageData != null) {
      theBuilder.setMessage(fMessageData);
    }
    else {
      // This is the same fallback text the activity uses for camera errors, shown when no message
      // argument was given.
      theBuilder.setMessage("Error in initialising the camera.");
    }
    theBuilder.setNegativeButton(getString(R.string.ok_title), fNegativeClickListener);
    return theBuilder.create();
  }


  /** Implement this interface to get notified about the user's input into the given fragment. */
  public static interface EventListener {
    public void labelVerificationDialogDidReturnPositiveResult(int aDialogID);
    public void labelVerificationDialogDidReturnNegativeResult(int aDialogID);
  }
}
