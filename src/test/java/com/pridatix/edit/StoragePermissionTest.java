/*
 * Checks how MainActivity and ExtEditActivity behave with the storage permission missing, refused
 * and granted. freshApp in setUp resets the shared singletons and grants nothing, so each test
 * grants the permission itself. Answers are delivered by calling onRequestPermissionsResult
 * directly with request code 1 and the one-element STORAGE array, as the system would after a
 * request.
 */
package com.pridatix.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.pridatix.phed.R;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {

    /**
     * Permission names passed with each delivered answer; its single entry pairs with the single
     * grant result given.
     */
    static final String[] STORAGE = {MainActivity.PERMISSION_STORAGE};

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void mainScreenAsksOnceThenPointsToSettingsAndLoadsOnGrant() throws Exception {
        TestSupport.addImage("Camera", "a.jpg", Color.RED, 1000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSION_STORAGE, first.requestedPermissions[0]);
        // A pause and resume must not ask again: the last request is still the very same object.
        controller.pause().resume();
        assertSame(first, shadowOf(main).getLastRequestedPermission());

        // After a refusal the main screen shows msg_grid_perm in its message view.
        main.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        TextView message = main.findViewById(R.id.message);
        assertEquals(main.getString(R.string.msg_grid_perm), message.getText().toString());

        // Tapping albums after a refusal asks again, which yields a new request object.
        main.findViewById(R.id.albums).performClick();
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        main.findViewById(R.id.camera).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.msg_err_storage_perm), TestSupport.dialogMessage());
        // The started-activity queue is emptied first, so the next intent read is the one from the
        // dialog's neutral button.
        shadowOf(main).clearNextStartedActivities();
        // Neutral opens this app's details page in system settings, addressed by a package uri.
        TestSupport.answerDialog(AlertDialog.BUTTON_NEUTRAL);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", main.getPackageName(), null), settings.getData());

        // The grant is set in the shadow as well as in the delivered result; 1 is the count of
        // images added above.
        TestSupport.grantStorage();
        main.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        GalleryTest.loaded(controller, 1);
    }

    @Test
    public void externalImageOpensInTheEditorOnlyWithPermission() throws Exception {
        Uri photo = TestSupport.addImage("Camera", "a.jpg", Color.RED, 1000);
        Intent edit = new Intent(Intent.ACTION_EDIT, photo);

        ExtEditActivity denied = Robolectric.buildActivity(ExtEditActivity.class, edit).setup().get();
        // waitFor idles the main looper up to 500 times with a 10 ms sleep each, about 5 s, until
        // a permission request appears, and fails with "timed out" otherwise.
        TestSupport.waitFor(() -> shadowOf(denied).getLastRequestedPermission() != null);
        denied.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        TestSupport.grantStorage();
        ExtEditActivity granted = Robolectric.buildActivity(ExtEditActivity.class, edit).setup().get();
        // With the grant in place, GalleryTest.startedEditor is expected to find the editor
        // launch, after which the activity has finished.
        GalleryTest.startedEditor(granted);
        assertTrue(granted.isFinishing());
    }

    @Test
    public void unreadableExternalImageShowsTheOpenErrorAndCloses() throws Exception {
        TestSupport.grantStorage();
        // No image was added in this test; the activity is expected to show msg_err_file_open for
        // this uri and to finish once OK is pressed.
        Intent edit = new Intent(Intent.ACTION_EDIT, Uri.parse("content://media/external/images/media/7"));
        ExtEditActivity ext = Robolectric.buildActivity(ExtEditActivity.class, edit).setup().get();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(ext.getString(R.string.msg_err_file_open), TestSupport.dialogMessage());
        TestSupport.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ext.isFinishing());
    }
}
