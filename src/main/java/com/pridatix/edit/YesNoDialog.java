/*
 * Shows a yes/no question as a dialog fragment and reports the answer to the hosting activity.
 * show stores the message resource id in the fragment arguments, and onAttach takes the host as
 * the Observer. The Yes button, the No button and cancelling each call onAnswer, and onDetach
 * drops the observer reference.
 */
package com.pridatix.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.pridatix.phed.R;

/** This is a dialog that shows a message and two buttons with Yes and No **/
public class YesNoDialog extends androidx.fragment.app.DialogFragment  {
  public interface Observer {
    void onAnswer(boolean yes);
  }

  int messageResId;
  Observer observer;

  public static void show(BaseActivity activity, int messageResId) {
    YesNoDialog dlg = new YesNoDialog();
    // Kept in the arguments, so a fragment recreated after a rotation shows the same message.
    Bundle args = new Bundle();
    args.putInt("messageResId", messageResId);
    dlg.setArguments(args);
    dlg.show(activity.getSupportFragmentManager(), "dlgYesNo");
  }

  private void onPositiveClicked(DialogInterface dialog, int which) {
    observer.onAnswer(true);
  }

  private void onNegativeClicked(DialogInterface dialog, int which) {
    observer.onAnswer(false);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement Observer fails at attach time rather than at the first click.
    if (! (context instanceof Observer))
      throw new ClassCastException("Activity must implement YesNoDialog.Observer");

    observer = (Observer) context;
  }

  @Override
  public void onDetach() {
    // Clearing this reference keeps the fragment from holding the activity after detach.
    observer = null;
    super.onDetach();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String msg, yesText = "Yes", noText = "No";

    Activity activity = getActivity();
    messageResId = getArguments().getInt("messageResId");

    // If the message id is not a valid resource, the exception is logged and the fixed English
    // message is used. Yes and No keep any texts already loaded, or else fall back to their
    // English defaults.
    try {
      Resources res = activity.getResources();
      yesText = res.getString(R.string.yes);
      noText = res.getString(R.string.no);
      msg = res.getString(messageResId);
    } catch (Exception ex) {
      Log.e("dlgYesNo", "getString", ex);
      msg = "Leave without saving?";
    }


    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setMessage(msg)
        .setPositiveButton(yesText, (dialog, which) -> onPositiveClicked(dialog, which))
        .setNegativeButton(noText, (dialog, which) -> onNegativeClicked(dialog, which));

    return builder.create();
  }


  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Dismissing without a button, for example by pressing back, counts as No.
    observer.onAnswer(false);
  }


  @Override
  public void onStart() {
    super.onStart();

    // After super.onStart the dialog has been shown, so getButton returns the created buttons to
    // recolor.
    int color = androidx.core.content.ContextCompat.getColor(getContext(), R.color.alert_button);
    ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
    ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
    ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(color);
  }
}
