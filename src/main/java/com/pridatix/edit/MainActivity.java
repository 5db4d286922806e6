/*
 * Runs the home screen: a photo grid for the selected album, buttons for albums, camera, photo
 * picking and settings, and the route into the editor. LoadAlbumsTask fills the grid off the main
 * thread, and a finished load schedules another 15 seconds later unless the activity has paused.
 * Tapping a cell, taking a picture or picking a file each end with the image in original.jpg,
 * handled on a worker thread while the loading flag blocks further taps, before EditActivity
 * starts. onResume also asks for storage permission once and decides whether to start a rating
 * prompt.
 */
package com.pridatix.edit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.pridatix.phed.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity
    implements
            ActivityCompat.OnRequestPermissionsResultCallback,
            View.OnClickListener,
            RateDialogFragment.Observer {

    /**
     * Android 10 and later check read access, older versions write access; the same constant is
     * used both for the check and for the request.
     */
    static final String PERMISSION_STORAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? Manifest.permission.READ_EXTERNAL_STORAGE
            : Manifest.permission.WRITE_EXTERNAL_STORAGE;

    Handler mainHandler;
    DisplayMetrics displayMetrics;

    TextView albumNameView;
    ProgressBar progressBar;
    RecyclerView gridView;
    GridAdapter photoAdapter;
    GridLayoutManager gridLayoutManager;
    Button photosButton;
    Button cameraButton;
    Button albumsButton;
    Button settingsButton;

    BitmapCache bitmapCache;
    ReviewInfo reviewInfo;
    ReviewManager reviewManager;
    /**
     * loading blocks clicks and grid taps while a copy runs; copying carries that state from
     * onActivityResult into the onResume that follows.
     */
    boolean loading;
    boolean copying;
    /**
     * permissionDenied records that a button click already triggered a request,
     * permissionRequested that onResume did; each path allows one system prompt.
     */
    boolean permissionDenied;
    boolean permissionRequested;
    /**
     * True between onPause and onResume; a load finishing in that window does not schedule the
     * next reload.
     */
    boolean reloadPending;

    String cameraFilePath;
    String originalFilePath;
    /**
     * Grid scroll position restored from saved state; -1 means none, and onPostExecute clears it
     * after the first load.
     */
    int savedGridPosition = -1;

    ScheduledExecutorService scheduledExecutor;

    AlbumStore albumStore = AlbumStore.getInstance();

    void loadGrid() {
        // Cancels any pending timed reload before starting; the task itself schedules the next one
        // when it finishes.
        cancelScheduledTasks();
        new LoadAlbumsTask().execute();
    }

    // 1: empty album, 2: load error, 3: no storage permission, otherwise hide
    void showGridMessage(int problem) {
        int res;
        final TextView view = findViewById(R.id.message);
        switch (problem) {
            case 1:
                res = R.string.msg_grid_empty;
                break;
            case 2:
                res = R.string.msg_grid_error;
                break;
            case 3:
                res = R.string.msg_grid_perm;
                break;
            default:
                // Code 0, as passed after a successful load, hides the view and clears its text.
                view.setVisibility(View.GONE);
                view.setText("");
                return;
        }
        view.setText(getResources().getString(res));
        view.setVisibility(View.VISIBLE);
    }

    void showSettingsMenu() {
        final PopupMenu popup = new PopupMenu(this, settingsButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.settings, popup.getMenu());
        // The subscription state is read once here and captured for the click handler, and the
        // subscription item is hidden for non-subscribers.
        boolean sub = purchaseManager.isSubscribed();
        if (!sub) {
            MenuItem item = popup.getMenu().findItem(R.id.subscription);
            item.setVisible(false);
        }

        popup.setOnMenuItemClickListener(item -> onSettingsMenuItem(sub, item));
        popup.show();
    }

    void updateAlbumName() {
        String name;
        String filter = albumStore.selectedAlbum;

        if (filter == null) {
            name = getResources().getString(R.string.default_album_name);
        } else {
            // Assumes albumsByName holds an entry for the selected key; a missing one would throw
            // here.
            name = albumStore.albumsByName.get(filter).name;
        }

        albumNameView.setText(name);
    }

    void openAlbums() {
        Intent intent = new Intent(this, AlbumsActivity.class);
        startActivity(intent);
    }

    void openEditor() {
        Intent intent = new Intent(this, EditActivity.class);
        startActivity(intent);
    }

    private void onMediaScanned(String path, Uri uri) {
        // Posts to mainHandler so the editor is started on the main thread whatever thread
        // delivers the scan callback.
        mainHandler.post(this::openEditor);
    }

    private void onOriginalCopyDone(boolean success) {
        // Failure on the grid path only clears the spinner and logs; no message is shown and
        // copying is untouched, since this path never sets it.
        if (!success) {
            setLoading(false);
            Log.e("MainActivity", "copyFromMediaStoreToFile failed");
        } else {
            openEditor();
        }
    }

    private void onCopyFromMediaStoreDone(boolean success) {
        if (!success) {
            setLoading(false);
            // copying is cleared too, so a later onResume does not turn the spinner back on.
            copying = false;
            Log.e("MainActivity", "copyFromMediaStoreToFile failed");
            showMessage(R.string.msg_err_file_read);
            logError("FILE_READ_PHOTOS");
        } else {
            openEditor();
        }
    }

    void launchCamera() {
        // The file is created empty before its content URI is handed to the camera app as
        // EXTRA_OUTPUT; the result comes back in onActivityResult with request code 3.
        if (cameraFilePath == null) return;

        File file = new File(cameraFilePath);
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e("MainActivity", "Create camera file", e);
            return;
        }

        Uri photoURI = FileProvider.getUriForFile(this,
                "com.pridatix.phed.fileprovider",
                file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(intent, 3);
    }

    void pickPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The result arrives in onActivityResult as request code 2, with the chosen content URI in
        // the intent data.
        startActivityForResult(intent, 2);
    }

    /**
     * Runs on the worker thread started in onActivityResult, after Camera.jpg has been moved to
     * originalFilePath, and saves a gallery copy named by the current timestamp.
     */
    private void saveCameraImage() {
        // On Android 10 and later the copy goes through MediaStore and the editor opens straight
        // away; a failed save is logged but does not stop the editor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final String
                    filename = String.format("%s.jpg",
                        TimestampFormat.dateFormat.format(new Date()));

            final Uri targetUri = MediaStoreHelper.saveImageToGallery(this, filename, originalFilePath);

            if (targetUri == null) {
                Log.e("MainActivity",
                        "saveImageFile failed");
                logError("FILE_SAVE_CAM");
            }

            mainHandler.post(this::openEditor);
        } else {
            // Older versions copy into the app pictures directory and open the editor only from
            // the media scanner callback, so the scan is requested even when the copy fails.
            String path = String.format("%s/%s.jpg",
                    ImageUtils.getAppPicturesDir(this, true),
                    TimestampFormat.dateFormat.format(new Date()));

            if (!ImageUtils.copyFile(originalFilePath, path)) {
                Log.e("MainActivity",
                        "copyFile failed");
                logError("FILE_SAVE_CAM");
            }

            MediaScannerConnection.scanFile(this,
                    new String[]{path}, null,
                    (path1, uri) -> onMediaScanned(path1, uri));
        }
    }

    /**
     * Keeps the flag and the progress bar in step; clicks and grid taps are ignored while it is
     * true.
     */
    void setLoading(boolean loading) {
        this.loading = loading;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void copyPhotoFromUri(Uri sourceUri) {
        // Runs on a worker thread; the result goes back to the UI thread because
        // onCopyFromMediaStoreDone touches views and starts an activity.
        final boolean resultOk = MediaStoreHelper.copyFromMediaStore(this, sourceUri, originalFilePath);

        runOnUiThread(() -> onCopyFromMediaStoreDone(resultOk));
    }

    private void onGridItemClick(View view, int position) {
        // findViewHolderForAdapterPosition returns null when that position has no laid-out holder,
        // and such taps are ignored.
        final GridAdapter.ThumbnailHolder holder = (GridAdapter.ThumbnailHolder)gridView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            if (loading) return;

            // startCopyOriginal always returns true after starting its thread, so the spinner is
            // turned on for every accepted tap.
            setLoading(startCopyOriginal(holder.boundId));
            logButtonClick("grid");
        }
    }

    private void copyOriginalPhoto(long mediaId) {
        // Builds the same path as originalFilePath; the old file is deleted first so a failed copy
        // cannot leave the previous photo in place.
        String outputPath = String.format("%s/%s", ImageUtils.getFilesDirPath(this), "original.jpg");

        new File(outputPath).delete();
        final boolean ok = MediaStoreHelper.copyMediaStoreToFileById(this, mediaId, outputPath);

        runOnUiThread(() -> onOriginalCopyDone(ok));
    }

    private void onReviewInfoReady(Task<ReviewInfo> reviewInfoTask) {
        if (reviewInfoTask.isSuccessful()) {
            // The ReviewInfo is only stored here; the next onResume launches the review flow with
            // it and clears the field.
            reviewInfo = reviewInfoTask.getResult();
        }
    }

    private void reloadAlbumsDelayed() {
        try {
            // Called on the executor thread when the timer fires; posting moves loadGrid onto the
            // main thread, where the AsyncTask must be started. Any exception from posting is
            // swallowed.
            mainHandler.post(this::loadGrid);
        } catch (Exception ignored) {}
    }

    private boolean onSettingsMenuItem(boolean sub, MenuItem item) {
        String event;
        int id = item.getItemId();
        if (id == R.id.about) {
            event = "about";
            InfoDialog.showInfoDialog(this);
        } else if (id == R.id.subscription) {
            if (sub) {
                event = "sub_menu_true";
                String url = getResources().getString(R.string.subscription_url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                event = "sub_menu_false";
                if (!openSubActivity("MAIN")) {
                    showMessage(R.string.msg_err_subscribe);
                    logError("SUB_NOT_READY_MAIN");
                }
            }
        } else if (id == R.id.privacy) {
            event = "privacy";
            String url = getResources().getString(R.string.url_privacy);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else return true;
        logButtonClick(event);
        return true;
    }

    boolean startCopyOriginal(final long mediaId) {
        new Thread(() -> copyOriginalPhoto(mediaId)).start();
        return true;
    }

    void scheduleReloadTimeout() {
        cancelScheduledTasks();
        // A fresh single-thread executor is made per schedule, and the previous one is shut down
        // first, so at most one timed reload is waiting.
        scheduledExecutor = Executors.newScheduledThreadPool(1);
        scheduledExecutor.schedule(() -> {
            reloadAlbumsDelayed();
        }, 15, TimeUnit.SECONDS);
    }

    void cancelScheduledTasks() {
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
            // Nulling the field makes repeated calls harmless.
            scheduledExecutor = null;
        }
    }

    @Override
    public void onRateOptionSelected(int option) {
        String name;
        switch (option) {
            case 1:     // Yes
                name = "rate_yes";
                // Do not prompt anymore:
                configStore.setRatingDone(true);
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.market_url))));
                break;
            // No flag is stored, but onResume has already recorded this save count as last asked,
            // so the next prompt waits for a higher multiple of 5.
            case 2:
                // Delay to the next cycle:
                name = "rate_no";
                break;
            case 3:
                // Remember: do not prompt anymore:
                name = "rate_never";
                configStore.setRatingDone(true);
                break;
            // Other values return before logging.
            default:
                return;
        }
        logButtonClick(name);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final String event;

        // Only the first result is checked, matching the single permission requested; the request
        // code is not examined.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadGrid();
            event = "grant_storage";
        } else {
            // Denial shows the permission message in place of the grid.
            showGridMessage(3);
            event = "deny_storage";
        }
        logButtonClick(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results return here, so loading is never turned on for them.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == 3) {
            // Camera.jpg becomes original.jpg before the gallery copy is made from
            // originalFilePath.
            if (!ImageUtils.moveFile(cameraFilePath, originalFilePath)) {
                showMessage(R.string.msg_err_file_read);
                logError("FILE_READ_CAM");
                return;
            }

            setLoading(true);
            // copying keeps the spinner on through the onResume that follows this callback, since
            // onResume calls setLoading(copying).
            copying = true;
            new Thread(() -> saveCameraImage()).start();
        } else if (requestCode == 2) {
            Uri sourceUri = data.getData();
            if (sourceUri == null) {
                return;
            }

            setLoading(true);
            copying = true;
            new Thread(() -> copyPhotoFromUri(sourceUri)).start();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == settingsButton) {
            showSettingsMenu();
            return;
        }

        // Settings stays reachable without permission, but every other button first needs storage
        // access. The first click without it asks the system, and later clicks show a message that
        // leads to settings.
        if (!hasStoragePermission()) {
            if (!permissionDenied) {
                permissionDenied = true;
                ActivityCompat.requestPermissions(this,
                        new String[] { PERMISSION_STORAGE },
                        1);
            } else {
                showMessageWithSettings("dlgPermStorage", R.string.msg_err_storage_perm);
            }
            return;
        }

        if (loading) return;

        String name;
        if (v == albumsButton) {
            name = "albums";
            openAlbums();
        } else if (v == cameraButton) {
            name = "camera";
            launchCamera();
        } else if (v == photosButton) {
            name = "photos";
            pickPhoto();
        } else return;

        logButtonClick(name);
    }

    boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, PERMISSION_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the next onCreate can restore the scroll once the grid reloads.
        outState.putInt("savedPos", gridLayoutManager.findFirstVisibleItemPosition());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            savedGridPosition = savedInstanceState.getInt("savedPos");
        }
        setContentView(R.layout.activity_main);

        // Both paths sit in the app files directory; the camera writes Camera.jpg, which is then
        // moved onto original.jpg.
        cameraFilePath = String.format("%s/%s", ImageUtils.getFilesDirPath(this), "Camera.jpg");
        originalFilePath = String.format("%s/%s", ImageUtils.getFilesDirPath(this), "original.jpg");

        mainHandler = new Handler();
        displayMetrics = getResources().getDisplayMetrics();

        photosButton = bindButton(R.id.photos, this);
        cameraButton = bindButton(R.id.camera, this);
        settingsButton = bindButton(R.id.settings, this);
        albumsButton = bindButton(R.id.albums, this);

        albumNameView = findViewById(R.id.album_name);
        progressBar = findViewById(R.id.progress);
        bitmapCache = new BitmapCache(100);

        gridView = findViewById(R.id.grid);

        GridTapListener tapListener = new GridTapListener(this,
                (view, position) -> onGridItemClick(view, position));
        gridView.addOnItemTouchListener(tapListener);

        final int cellDim = Math.round(getResources().getDimension(R.dimen.main_grid_cell_dim));

        int width = displayMetrics.widthPixels;
        // In landscape the bottom container's height is taken off the screen width before the
        // column count is worked out.
        if (isLandscape()) {
            width -= Math.round(getResources().getDimension(R.dimen.main_bottom_container_height));
        }

        // Columns fill 95% of the width, the rest is spread as padding
        final int columns = (width * 95 / 100) / cellDim;
        // Example: a width of 1080 and a cellDim of 340 give 1026 / 340 = 3 columns and 1080 -
        // 1020 = 60 spare pixels, then 60 / 4 = 15 per gap and 7 after halving. The same value
        // goes on the grid padding and on each item's margins. columns must come out at least 1,
        // since GridLayoutManager rejects a span count below 1.
        final int padding = ((width - (columns * cellDim)) / (columns + 1)) / 2;

        gridView.setPadding(padding, padding, padding, padding);
        gridView.setClipToPadding(false);
        MarginDecoration spacing = new MarginDecoration();
        spacing.setMargins(padding, padding, padding, padding);
        gridView.addItemDecoration(spacing);
        gridView.setHasFixedSize(true);
        gridView.setItemAnimator(null);

        photoAdapter = new GridAdapter(this, bitmapCache);
        // Stable ids let RecyclerView keep holders across notifyDataSetChanged, and
        // onGridItemClick reads holder.boundId from them.
        photoAdapter.setHasStableIds(true);
        gridView.setAdapter(photoAdapter);
        gridLayoutManager = new GridLayoutManager(this, columns);
        gridView.setLayoutManager(gridLayoutManager);

        reviewManager = ReviewManagerFactory.create(this);
        updateAlbumName();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so that loads finishing from now on schedule the next reload again.
        reloadPending = false;
        // The spinner reflects a copy started in onActivityResult, which runs before onResume; the
        // flag is then reset so later resumes start clear.
        setLoading(copying);
        copying = false;
        if (hasStoragePermission()) {
            loadGrid();
        } else if (!permissionRequested) {
            permissionRequested = true;
            // Request storage permission once
            ActivityCompat.requestPermissions(this,
                    new String[] { PERMISSION_STORAGE },
                    1);
            // Returning skips the album name and the rating check until the next resume.
            return;
        }

        updateAlbumName();

        // Check if we can rate:
        final int saveCount = configStore.getSaves();
        final int lastAskedCount = configStore.getRatingLastAsked();

        // A ReviewInfo fetched since the last resume is used once and cleared, and no new prompt
        // is considered on this resume.
        if (reviewInfo != null) {
            final ReviewInfo info = reviewInfo;
            reviewInfo = null;
            reviewManager.launchReviewFlow(this, info).addOnCompleteListener(task -> {});
        } else if (!configStore.isRatingDone()
                && saveCount > lastAskedCount
                && (saveCount % 5) == 0) {

            // Reached when rating is not done and the save count is a new multiple of 5: with 10
            // saves and last asked at 5 the prompt starts and last asked becomes 10, so 11 to 14
            // saves do not prompt.
            if (reviewManager == null) {
                RateDialogFragment.show(this);
            } else {
                // The in-app review is only requested here; launching waits for the next onResume
                // through onReviewInfoReady.
                reviewManager.requestReviewFlow().addOnCompleteListener(
                        task -> onReviewInfoReady(task));
            }

            configStore.setRatingLastAsked(saveCount);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a load already running from scheduling another reload while paused; the pending
        // timer is cancelled and cached bitmaps are dropped.
        reloadPending = true;
        cancelScheduledTasks();
        bitmapCache.clearCache();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        bitmapCache.clearCache();
    }

    @Override
    void onDialogDismissed(String tag) {
        super.onDialogDismissed(tag);
    }

    boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private class LoadAlbumsTask extends AsyncTask<Void, Void, List<ImageItem>> {
        @Override
        protected List<ImageItem> doInBackground(Void... v) {
            // Runs off the main thread; onPostExecute treats a null result as a load error and an
            // empty list as an empty album.
            return MediaStoreHelper.listImagesInBucket(MainActivity.this, albumStore.selectedAlbum);
        }
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }
        @Override
        protected void onPostExecute(List<ImageItem> imageItems) {
            int problem = 0;
            if (imageItems == null) {
                problem = 2;
            } else if (imageItems.size() == 0) {
                problem = 1;
            }
            if (problem == 0) {
                photoAdapter.setItems(imageItems);
                final int pos = savedGridPosition;
                // Position 0 is already the top, so only a later saved position scrolls.
                if (pos > 0) {
                    gridLayoutManager.scrollToPosition(pos);
                }
            } else {
                photoAdapter.setItems(null);
            }
            // The saved position is used once; later timed reloads keep the current scroll.
            savedGridPosition = -1;
            photoAdapter.notifyDataSetChanged();
            showGridMessage(problem);
            if (!reloadPending) {
                scheduleReloadTimeout();
            }
        }
    }
}
