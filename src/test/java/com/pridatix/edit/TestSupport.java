package com.pridatix.edit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.BillingShadow;
import stubs.MediaProviderStub;

/** What the tests share: a fresh app state, the gallery, and waiting for the app's threads. */
class TestSupport {

    /** Robolectric keeps static fields between tests; the app's singletons start anew here. */
    static Application freshApp() throws Exception {
        // These fields are found by name through reflection, so renaming one fails here only at
        // run time.
        setStatic(AppSettings.class, "instance", null);
        setStatic(Edit.class, "instance", null);
        // The library's own private singleton field, cleared so no receiver from an earlier test
        // stays registered.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        AlbumStore.instance = null;
        PurchaseManager.factory.setCurrentInstance(null);
        BillingShadow.reset();
        // Each run gets a new media provider under the "media" authority, so no image from an
        // earlier test is seen.
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        return RuntimeEnvironment.getApplication();
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSION_STORAGE);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Adds a solid image to the gallery as a camera app would: pending row, file, then done. */
    static Uri addImage(String album, String name, int color, long dateModified) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + album);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateModified);
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Quality 90 matters only for JPEG; PNG output is lossless and ignores it.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses a button of the dialog shown last and lets its answer run. */
    static void answerDialog(int button) {
        // getButton gives null for a button the dialog lacks, and the click then throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s, before the assertion below fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
