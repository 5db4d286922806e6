/*
 * Checks SavedActivity, the screen shown after a save, using one image added to the gallery whose
 * bytes are also copied to the preview path. It expects the preview to be decoded into the
 * ImageView and the share button to start a chooser around a send intent carrying the image uri.
 * The delete button must ask first, keep its question across recreation of the activity, remove
 * the image and finish. A second activity built from the same intent stays open until its back
 * button is pressed.
 */
package com.pridatix.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.pridatix.phed.R;

@RunWith(RobolectricTestRunner.class)
public class SavedActivityTest {

    @Test
    public void showsThePreviewSharesAndDeletesTheSavedImage() throws Exception {
        Application app = TestSupport.freshApp();
        Uri uri = TestSupport.addImage("Photo Editor", "saved.jpg", Color.CYAN, 1000);
        // Files.copy is given no replace option, so it throws if a file already exists at the
        // preview path.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            Files.copy(in, Paths.get(ImageUtils.getPreviewPath(app)));
        }
        // The intent carries the image uri as text and the preview file path, the two extras
        // SavedActivity is started with.
        Intent intent = new Intent(app, SavedActivity.class).putExtra("uri", uri.toString())
                .putExtra("previewPath", ImageUtils.getPreviewPath(app));
        ActivityController<SavedActivity> controller =
                Robolectric.buildActivity(SavedActivity.class, intent).setup();
        SavedActivity saved = controller.get();
        ImageView image = saved.findViewById(R.id.image);
        // addImage writes a 40 by 30 bitmap, so a width of 40 shows the preview file was decoded
        // without scaling.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        saved.findViewById(R.id.but_share).performClick();
        Intent chooser = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        saved.findViewById(R.id.but_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(saved.getString(R.string.msg_delete), TestSupport.dialogMessage());
        // A rotation recreates the dialog with the same question, answered to the new screen.
        saved = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(saved.getString(R.string.msg_delete), TestSupport.dialogMessage());
        TestSupport.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Zero images listed for a null bucket shows that the only image added above was removed.
        assertEquals(0, MediaStoreHelper.listImagesInBucket(app, null).size());
        assertTrue(saved.isFinishing());

        // The same intent still gives an open screen after the delete; only the back button
        // finishes it.
        SavedActivity again = Robolectric.buildActivity(SavedActivity.class, intent).setup().get();
        assertFalse(again.isFinishing());
        again.findViewById(R.id.but_back).performClick();
        assertTrue(again.isFinishing());
    }
}
