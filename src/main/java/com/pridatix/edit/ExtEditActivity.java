/*
 * Accepts an image passed in through the intent's data uri, copies it on a background thread to
 * original.jpg in the app files directory, then opens EditActivity and closes itself. Opening
 * waits until the copy has succeeded and the activity is resumed, whichever happens last, and then
 * needs the storage permission for the running Android version. A missing uri or a denied
 * permission closes the activity, and a failed copy shows a dialog that closes it on dismissal.
 */
package com.pridatix.edit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pridatix.phed.R;

public class ExtEditActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    String outputPath;
    /**
     * loaded means the copy succeeded, resumed is true between onResume and onPause, and
     * pendingOpen stops the editor from being opened twice.
     */
    boolean loaded, resumed, pendingOpen;

    /**
     * Android 10 and later ask for read access, older versions for write access.
     */
    static final String storagePermission =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?
                    Manifest.permission.READ_EXTERNAL_STORAGE:
                    Manifest.permission.WRITE_EXTERNAL_STORAGE;

    void openEditor()
    {
        pendingOpen = false;
        Intent editIntent = new Intent(this, EditActivity.class);
        startActivity(editIntent);
        finish();
    }

    @Override
    void onDialogDismissed(String dialogId)
    {
        // The id is compared by reference against the same literal that was passed to
        // showMessageWithTag.
        if (dialogId == "dlgErrOpen") finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ext_edit);

        outputPath = String.format("%s/%s", ImageUtils.getFilesDirPath(this), "original.jpg");
        Intent intent = getIntent();
        Uri intentUri = intent.getData();
        if (intentUri == null)
        {
            finish();
            return;
        }

        // Load image from media storage on another thread
        new Thread(() ->
        {
            final boolean noError = MediaStoreHelper.copyFromMediaStore(this, intentUri, outputPath);
            runOnUiThread(() -> onOpenResult(noError, intentUri));
        }).start();
    }

    /**
     * Runs on the UI thread through runOnUiThread.
     */
    private void onOpenResult(boolean noError, Uri intentUri)
    {
        if (!noError)
        {
            // Error loading input image
            Log.e("ExtEditActivity", String.format("Cannot open %s", intentUri.toString()));
            showMessageWithTag("dlgErrOpen", R.string.msg_err_file_open);
            logError("FILE_READ_OPEN_EXT");
            return;
        }
        loaded = true;
        pendingOpen = true;

        // Open editor after loading image
        if (resumed) requestStoragePermission();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
        // Covers the case where the copy finished while the activity was paused.
        if (loaded) requestStoragePermission();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    private void requestStoragePermission()
    {
        // openEditor clears pendingOpen, so later resumes do nothing.
        if (!pendingOpen) return;
        if (ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{storagePermission}, 1);
        else openEditor();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so the first result decides; an empty result, e.g. a
        // cancelled request, also closes.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) openEditor();
        else finish();
    }
}
