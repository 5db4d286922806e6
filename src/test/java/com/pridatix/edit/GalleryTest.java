/*
 * Covers the main gallery screen, the albums picker and the three ways a photo reaches the editor:
 * grid tap, system picker and camera. Media rows are added with TestSupport.addImage, giving a
 * bucket, a file name, a colour and a number whose higher value the tests expect to sort first.
 * Grid loads and hand-offs run asynchronously, so loaded() polls the adapter count and
 * startedEditor() polls for the next started activity. Each hand-off is checked by comparing
 * original.jpg in the files dir, byte for byte, with its source.
 */
package com.pridatix.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.pridatix.phed.R;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = TestSupport.freshApp().getContentResolver();
        TestSupport.grantStorage();
    }

    /**
     * Returns the activity only once its adapter holds exactly count items, since the grid fills
     * in the background.
     */
    static MainActivity loaded(ActivityController<MainActivity> controller, int count) throws Exception {
        MainActivity main = controller.get();
        TestSupport.waitFor(() -> main.photoAdapter.getItemCount() == count);
        return main;
    }

    /**
     * Sends a down and an up 10 ms apart at the row's centre in list coordinates. This reaches
     * item touch listeners such as the albums list's, which a performClick on the row would
     * bypass.
     */
    static void tap(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Intent startedEditor(Activity activity) throws Exception {
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    byte[] bytes(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    static byte[] original(Activity activity) throws Exception {
        return Files.readAllBytes(new File(activity.getFilesDir(), "original.jpg").toPath());
    }

    @Test
    public void gridShowsEveryJpgAndPngNewestFirstWithThumbnails() throws Exception {
        TestSupport.addImage("Camera", "old.jpg", Color.RED, 1000);
        Uri newest = TestSupport.addImage("Trips", "new.png", Color.GREEN, 3000);
        TestSupport.addImage("Camera", "mid.jpg", Color.BLUE, 2000);
        TestSupport.addImage("Camera", "anim.gif", Color.BLACK, 4000);

        MainActivity main = loaded(Robolectric.buildActivity(MainActivity.class).setup(), 3);
        assertEquals(Long.parseLong(newest.getLastPathSegment()), main.photoAdapter.getItemId(0));
        GridAdapter.ThumbnailHolder first =
                (GridAdapter.ThumbnailHolder) main.gridView.findViewHolderForAdapterPosition(0);
        // Until the thumbnail is loaded, the view holds a drawable without a bitmap.
        TestSupport.waitFor(() -> ((BitmapDrawable) first.thumbView.getDrawable()).getBitmap() != null);
        // Pixel (1,1) of the first thumbnail is green, so the thumbnail was made from that png.
        assertEquals(Color.GREEN, ((BitmapDrawable) first.thumbView.getDrawable()).getBitmap().getPixel(1, 1));
        assertEquals(View.GONE, main.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void emptyGalleryShowsTheEmptyAlbumMessage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView message = main.findViewById(R.id.message);
        TestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.msg_grid_empty), message.getText().toString());
    }

    @Test
    public void gridReloadsEveryFifteenSecondsWhileShownAndNotAfterPause() throws Exception {
        TestSupport.addImage("Camera", "a.jpg", Color.RED, 1000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = loaded(controller, 1);

        ScheduledThreadPoolExecutor timer = (ScheduledThreadPoolExecutor) main.scheduledExecutor;
        // The head of the executor's queue is the pending reload, whose delay must be 15 seconds,
        // give or take one.
        ScheduledFuture<?> reload = (ScheduledFuture<?>) timer.getQueue().peek();
        assertEquals(15, reload.getDelay(TimeUnit.SECONDS), 1);
        TestSupport.addImage("Camera", "b.jpg", Color.BLUE, 2000);
        ((Runnable) reload).run();
        loaded(controller, 2);

        // Pause drops the executor, and it stays null after an explicit loadGrid, which still
        // loads the third image.
        controller.pause();
        assertNull(main.scheduledExecutor);
        TestSupport.addImage("Camera", "c.jpg", Color.GREEN, 3000);
        main.loadGrid();
        loaded(controller, 3);
        assertNull(main.scheduledExecutor);
    }

    @Test
    public void albumsListCountsAndPickingOneFiltersTheGrid() throws Exception {
        TestSupport.addImage("Trips", "b.jpg", Color.GREEN, 3000);
        TestSupport.addImage("camera", "a.jpg", Color.RED, 1000);
        TestSupport.addImage("camera", "c.png", Color.BLUE, 2000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = loaded(controller, 3);

        // Rows 2 and 0 are picked in turn; each time the albums screen is built from the intent
        // the main screen started.
        for (int row : new int[] {2, 0}) {
            main.findViewById(R.id.albums).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().get();
            RecyclerView list = (RecyclerView) ((ViewGroup) albums.findViewById(android.R.id.content)).getChildAt(0);
            String[] shown = new String[list.getChildCount()];
            for (int i = 0; i < shown.length; i++) {
                ViewGroup item = (ViewGroup) list.getChildAt(i);
                shown[i] = ((TextView) item.findViewById(R.id.name)).getText() + " "
                        + ((TextView) item.findViewById(R.id.count)).getText();
            }
            // The default row comes first with the total, then the albums sorted by name ignoring
            // case, so lowercase camera comes before Trips.
            assertArrayEquals(new String[] {"All photos 3", "camera 2", "Trips 1"}, shown);

            tap(list, row);
            assertTrue(albums.isFinishing());
            // Pausing and resuming makes the main screen reload with the album picked on the
            // albums screen: Trips holds one photo, the default row all three.
            controller.pause().resume();
            loaded(controller, row == 2 ? 1 : 3);
            assertEquals(row == 2 ? "Trips" : "All photos",
                    ((TextView) main.findViewById(R.id.album_name)).getText().toString());
        }
    }

    @Test
    public void tappingAPhotoCopiesItToOriginalAndOpensTheEditor() throws Exception {
        Uri photo = TestSupport.addImage("Camera", "a.jpg", Color.RED, 1000);
        MainActivity main = loaded(Robolectric.buildActivity(MainActivity.class).setup(), 1);
        tap(main.gridView, 0);
        startedEditor(main);
        assertArrayEquals(bytes(photo), original(main));
    }

    @Test
    public void photosButtonOpensThePickerAndEditsThePickedImage() throws Exception {
        Uri photo = TestSupport.addImage("Camera", "a.jpg", Color.RED, 1000);
        MainActivity main = loaded(Robolectric.buildActivity(MainActivity.class).setup(), 1);

        main.findViewById(R.id.photos).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        startedEditor(main);
        assertArrayEquals(bytes(photo), original(main));

        main.setLoading(false);
        main.findViewById(R.id.photos).performClick();
        picker = shadowOf(main).getNextStartedActivity();
        // No row with media id 999 was added, so reading it fails and msg_err_file_read is shown
        // instead of the editor opening.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/999")));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.msg_err_file_read), TestSupport.dialogMessage());
    }

    @Test
    public void cameraShotBecomesTheOriginalAndIsSavedToTheGallery() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is a uri under the app's file provider whose path ends in Camera.jpg;
        // four bytes are written there to stand for the shot.
        assertEquals("com.pridatix.phed.fileprovider", output.getAuthority());
        byte[] shot = {1, 2, 3, 4};
        try (OutputStream out = resolver.openOutputStream(output)) {
            out.write(shot);
        }
        assertTrue(output.getPath().endsWith("Camera.jpg"));

        // The result data is null, so the shot can only be read from the uri the app supplied. It
        // must become original.jpg and also appear in the gallery.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        startedEditor(main);
        assertArrayEquals(shot, original(main));
        assertEquals(1, MediaStoreHelper.listImagesInBucket(main, null).size());
    }
}
