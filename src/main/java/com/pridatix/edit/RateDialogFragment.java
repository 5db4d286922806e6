/*
 * Asks the user to rate the app with three buttons and reports the choice as an option code to the
 * hosting activity, which must implement Observer. The observer is taken in onAttach and dropped
 * in onDetach. The buttons are recoloured once the dialog is shown.
 */
package com.pridatix.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pridatix.phed.R;

/**
 * Rate Us dialog
 */
public class RateDialogFragment extends DialogFragment {
    public interface Observer {
        void onRateOptionSelected(int option); // option: 1 = rate, 2 = not now, 3 = never
    }

    Observer listener;

    /**
     * Shows a new instance under the tag "dlgRate"; the hosting activity becomes the observer when
     * the fragment attaches.
     */
    public static void show(BaseActivity activity) {
        final RateDialogFragment frag = new RateDialogFragment();
        //noinspection ConstantConditions
        frag.show(activity.getSupportFragmentManager(), "dlgRate");
    }

    private void onRateClicked(DialogInterface dialog, int which) {
        listener.onRateOptionSelected(1);
    }

    private void onNeverClicked(DialogInterface dialog, int which) {
        listener.onRateOptionSelected(3);
    }

    private void onNotNowClicked(DialogInterface dialog, int which) {
        listener.onRateOptionSelected(2);
    }

    @CallSuper
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A host that does not implement Observer fails at attach time rather than on the first
        // button press.
        if (!(context instanceof Observer)) {
            throw new ClassCastException("Activity must implement RateDialog.Observer");
        }
        listener = (Observer)context;
    }

    @CallSuper
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final Resources res = activity.getResources();

        // The app name is passed as the argument to the message pattern.
        final String msg = String.format(res.getString(R.string.msg_rate_fmt),
                res.getString(R.string.app_name));

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Positive maps to 1 (rate), neutral to 3 (never) and negative to 2 (not now). Cancelling
        // with back or an outside touch calls none of these, so the observer hears nothing.
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(res.getString(R.string.ok), (dialog, which) -> onRateClicked(dialog, which))
                .setNeutralButton(res.getString(R.string.never), (dialog, which) -> onNeverClicked(dialog, which))
                .setNegativeButton(res.getString(R.string.not_now), (dialog, which) -> onNotNowClicked(dialog, which))
        ;

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only after super.onStart() has shown the dialog, so the colouring must
        // follow that call.
        final int ACTION_COLOR = ContextCompat.getColor(getContext(), R.color.alert_button);
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ACTION_COLOR);
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ACTION_COLOR);
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL)
                .setTextColor(ACTION_COLOR);
    }
}
