package com.pridatix.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.pridatix.phed.R;

public class InfoDialog extends androidx.fragment.app.DialogFragment {

    public static void showInfoDialog(BaseActivity parent) {
        InfoDialog frag = new InfoDialog();
        frag.show(parent.getSupportFragmentManager(), "dlgInfo");
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        // app name and copyright with a dismiss button
        Activity parent = getActivity();
        AlertDialog.Builder builder =
            new AlertDialog.Builder(parent);

        Resources r = parent.getResources();
        String text = String.format("%s\n%s", r.getString(R.string.app_name), r.getString(R.string.copyright));

        builder.setMessage(text)
            .setCancelable(true)
            .setNegativeButton(r.getString(R.string.dismiss), (dialog, whichButton) -> {
                dialog.cancel();
            });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Colouring happens here because the AlertDialog's buttons can be fetched only after the
        // dialog is shown.
        int buttoncolor = ContextCompat.getColor(getContext(), R.color.alert_button);
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttoncolor); // positive
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(buttoncolor); // negative
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(buttoncolor);  // neutral
    }

}
