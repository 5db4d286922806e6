/*
 * onCreate sets up the settings store, the analytics instance (with collection switched on) and
 * the purchase manager, and later calls depend on them: logEvent needs analytics, and
 * openSubActivity needs purchaseManager. The message helpers wrap a string in a MessageDialog
 * fragment shown under a tag. Closing it through Dismiss, Settings or a cancel calls
 * onDialogDismissed with that same tag. Subclasses can override onDialogDismissed; here it does
 * nothing.
 */
package com.pridatix.edit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatix.phed.R;

// base for activities: message dialogs, analytics and the subscription screen
public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * These three fields are assigned in onCreate and are null before it runs.
     */
    AppSettings configStore;
    FirebaseAnalytics analytics;
    PurchaseManager purchaseManager;

    // finds a button and binds its click handler, if one is given
    Button bindButton(int id, @Nullable View.OnClickListener onClickListener) {
        // If the id is not in the current layout, b is null. Passing a listener then throws;
        // passing none returns null.
        Button b = findViewById(id);
        if (onClickListener != null) b.setOnClickListener(onClickListener);
        return b;
    }

    // displays error message with a dismiss button
    public static class MessageDialog extends androidx.fragment.app.DialogFragment {

        /**
         * Flags of 0 mean the dialog has no Settings button.
         */
        public static MessageDialog newInstance(String msg) {
            return newInstance(msg, 0);
        }

        /**
         * Bit flag that, when set in flags, adds a neutral button opening this app's system
         * settings page.
         */
        public static final int F_SETTINGS = 1;

        public static MessageDialog newInstance(String msg, int flags) {
            MessageDialog frag = new MessageDialog();
            Bundle args = new Bundle();
            // The message and flags go into the arguments Bundle rather than fields, so they
            // survive when the framework re-creates the fragment.
            args.putString("message", msg);
            args.putInt("flags", flags);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Only reports the closing to the activity; the AlertDialog closes itself after a button
         * click.
         */
        private void onDismissClicked(BaseActivity base, DialogInterface dlg, int id) {
            base.onDialogDismissed(getTag());
        }

        private void onSettingsClicked(BaseActivity base, DialogInterface d, int id) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI built from this app's package name selects which app's details page
            // the settings screen opens.
            Uri uri = Uri.fromParts("package", base.getPackageName(), null);
            intent.setData(uri);
            base.startActivity(intent);
            // Reported with the same tag as Dismiss, so onDialogDismissed cannot tell which button
            // closed the dialog.
            base.onDialogDismissed(getTag());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast requires the hosting activity to be a BaseActivity; any other host throws
            // ClassCastException.
            BaseActivity base = (BaseActivity)getActivity();
            AlertDialog.Builder builder =
                // Use the Builder class for convenient dialog construction
                new AlertDialog.Builder(base)
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.dismiss, (dlg, id) -> onDismissClicked(base, dlg, id));
            // Tests the F_SETTINGS bit; for example, flags 1 add the button and flags 0 do not.
            if ((getArguments().getInt("flags") & F_SETTINGS) != 0) {
                builder.setNeutralButton(R.string.settings, (d, i) -> onSettingsClicked(base, d, i));
            }
            return builder.create();
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            // A back press or outside touch cancels instead of clicking a button, and this reports
            // it to the activity just as Dismiss does.
            BaseActivity base = (BaseActivity)getActivity();
            base.onDialogDismissed(getTag());
        }

        @Override
        public void onStart() {
            super.onStart();

            // set the button text color explicitly
            int buttoncolor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.alert_button);
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttoncolor); // positive
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(buttoncolor); // negative
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(buttoncolor);  // neutral
        }
    }

    void showMessage(@StringRes int id) {
        String msg = getString(id);
        MessageDialog frag = MessageDialog.newInstance(msg);
        frag.show(getSupportFragmentManager(), "");
    }

    /**
     * The tag is handed back to onDialogDismissed when the dialog closes, so a subclass can react
     * to one particular message.
     */
    void showMessageWithTag(String tag, @StringRes int messageId) {
        String msg = getString(messageId);
        MessageDialog frag = MessageDialog.newInstance(msg);
        frag.show(getSupportFragmentManager(), tag);
    }

    void showMessage(String tag, String message) {
        MessageDialog frag = MessageDialog.newInstance(message);
        frag.show(getSupportFragmentManager(), tag);
    }

    /**
     * Does nothing by default; a subclass can override it to act on a given tag.
     */
    void onDialogDismissed(String tag) {}

    /**
     * Same as showMessageWithTag, but adds the Settings button through F_SETTINGS.
     */
    void showMessageWithSettings(String tag, @StringRes int id) {
        String msg = getString(id);
        MessageDialog frag = MessageDialog.newInstance(msg, MessageDialog.F_SETTINGS);
        frag.show(getSupportFragmentManager(), tag);
    }

    /**
     * Returns false and starts nothing while the purchase manager has no price. Otherwise the
     * price and the caller name go as extras to SubActivity, and the method returns true.
     */
    boolean openSubActivity(String caller) {
        String price = purchaseManager.getPrice();
        if (price == null) return false;
        Intent subActivityIntent = new Intent(this, SubActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("price", price);
        bundle.putString("caller", caller);
        subActivityIntent.putExtras(bundle);
        startActivity(subActivityIntent);
        return true;
    }

    protected void logButtonClick(String text) {
        // For example, logButtonClick("Save") logs the event "wom_button" with data "Save".
        logEvent("button", text);
    }

    protected void logError(String message) {
        logEvent("error", message);
    }

    protected void logGlInfo() {
        GlInfo glInfo = GlInfo.getInstance();
        // Logs only after GlInfo reports ready. checked is set before logging, so later calls on
        // the same GlInfo instance skip it.
        if (glInfo.ready && !glInfo.checked) {
            // only report it once
            glInfo.checked = true;
            logEvent("gl", glInfo.describe());
        }
    }

    public void logEvent(String event, String message) {
        Bundle params = new Bundle();
        params.putString("data", message);
        // Every event name gets the "wom_" prefix, and the message travels as the single "data"
        // parameter.
        analytics.logEvent("wom_" + event, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configStore = AppSettings.getInstance(this);
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        purchaseManager = PurchaseManager.factory.getBillingManager(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
