/*
 * Moves images between MediaStore and local files and reads gallery listings from it. Copies go
 * through ContentResolver streams handed to ImageUtils, and each stream is closed after the
 * transfer. On Android Q and later, lookups by numeric id first try the primary external volume
 * and then retry under the legacy "external" name. Bucket and image queries keep only paths ending
 * in .jpg or .png. Saving to the gallery inserts a pending row, fills it from a file and then
 * publishes it, deleting the row again if the copy fails.
 */
package com.pridatix.edit;

import androidx.exifinterface.media.ExifInterface;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import com.pridatix.phed.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper for MediaStore, API-dependent functionality
 */
public class MediaStoreHelper {
    private static final String TAG = "MediaUtils";

    /**
     * Volume tried first for id-based URIs. Before Q it equals the legacy name, so the retry paths
     * below are skipped on those releases.
     */
    static String getVolumeName() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "external_primary" : "external";
    }

    /**
     * Fallback volume for items that cannot be opened under getVolumeName() on Q and later.
     */
    static String getLegacyVolumeName() {
        return "external";
    }

    /**
     * Copies the MediaStore item with the given row id into destinationPath and returns whether
     * the write succeeded. Returns false when the item cannot be opened under either volume name.
     */
    static boolean copyMediaStoreToFileById(
            Context context, long id, String destinationPath
    ) {
        InputStream inputStream;
        final int apiVersion = Build.VERSION.SDK_INT;

        try {
            final Uri sourceUri = ContentUris.withAppendedId(
                    MediaStore.Files.getContentUri(getVolumeName()), id);
            inputStream = context.getContentResolver().openInputStream(sourceUri);
        } catch (FileNotFoundException e) {
            // Before Q there is no second attempt, so the failure is logged here. On Q and later
            // only the retry's failure is logged.
            if (apiVersion < Build.VERSION_CODES.Q) {
                Log.e(TAG, "copyFromMediaStoreToFile", e);
            }
            inputStream = null;
        }

        // Retry with the legacy volume name
        if (inputStream == null && apiVersion >= Build.VERSION_CODES.Q) {
            try {
                final Uri sourceUri = ContentUris.withAppendedId(
                        MediaStore.Files.getContentUri(getLegacyVolumeName()), id);
                inputStream = context.getContentResolver().openInputStream(sourceUri);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "copyFromMediaStoreToFile (2)", e);
            }
        }

        // A null stream, whether it comes from a caught exception or is returned by
        // openInputStream, yields false without touching the destination file.
        if (inputStream != null) {
            final boolean result = ImageUtils.streamToFile(
                    context, inputStream, new File(destinationPath));
            // The stream is closed here whatever streamToFile returned; the result is only passed
            // back to the caller.
            ImageUtils.closeQuietly(inputStream);
            return result;
        }
        else
            return false;
    }

    /**
     * Same copy as above but from a ready URI, with no volume retry. A null URI or one that cannot
     * be opened gives false.
     */
    static boolean copyFromMediaStore(Context context, Uri srcMediaStoreUri, String dest) {
        if (srcMediaStoreUri == null)
            return false;

        InputStream inputStream;
        try {
            inputStream = context.getContentResolver()
                    .openInputStream(srcMediaStoreUri);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "copyFromMediaStoreToFile", e);
            return false;
        }
        final boolean result = ImageUtils.streamToFile(context, inputStream, new File(dest));
        ImageUtils.closeQuietly(inputStream);
        return result;
    }

    /**
     * Writes the file at source into the MediaStore entry at destMediaStoreUri; saveImageToGallery
     * uses it to fill a freshly inserted row. Returns false if the output stream cannot be opened
     * or the copy fails.
     */
    static boolean copyFileToMediaStore(
            Context context, String source, Uri destMediaStoreUri) {
        OutputStream outputStream;
        try {
            outputStream = context.getContentResolver()
                    .openOutputStream(destMediaStoreUri);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "copyFileToMediaStore", e);
            return false;
        }
        final boolean result = ImageUtils.streamFromFile(
                context, new File(source), outputStream);
        ImageUtils.closeQuietly(outputStream);
        return result;
    }

    /**
     * Fills holder with one entry per image bucket. albumsByName maps a bucket id to its display
     * name and image count, albumNames lists the ids sorted by name, and totalCount counts every
     * matched image. Clearing first makes a repeated call rebuild the counts rather than add to
     * them.
     */
    @SuppressLint("InlinedApi")
    static void loadImageBuckets(Context context, AlbumStore holder) {
        holder.clear();

        final String[] PROJECTION = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        };

        final Cursor cursor;
        cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                String.format("(%s LIKE ? OR %s LIKE ?)", MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA),
                new String[] {"%.jpg", "%.png"}, null);

        // With no cursor the holder is left cleared, and it gets no null entry at the top.
        if (cursor == null)
            return;

        while (cursor.moveToNext()) {
            final String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            final String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            // Rows lacking a bucket id or name are skipped and are not counted in totalCount
            // either.
            if (bucketId == null || bucketName == null)
                continue;

            // The first row of a bucket creates its entry with count 1 and appends its id once.
            // Later rows only increment the count, so three images in one folder give a count of 3
            // and a single id.
            if (holder.albumsByName.get(bucketId) == null) {
                holder.albumsByName.put(bucketId, new AlbumStore.AlbumInfo(bucketName, 1));
                holder.albumNames.add(bucketId);
            } else {
                final AlbumStore.AlbumInfo v = holder.albumsByName.get(bucketId);
                ++v.count;
            }
            ++holder.totalCount;
        }

        // Ids are ordered by display name ignoring case, so albums named "beach" and "Autumn" come
        // out as Autumn, then beach. List sorting is stable, so equal names keep their insertion
        // order. The null entry is added only after sorting because this comparator looks up each
        // id's album.
        Collections.sort(holder.albumNames, (albumId1, albumId2) -> {
            //noinspection ConstantConditions
            return holder.albumsByName.get(albumId1).name.compareToIgnoreCase(
                    holder.albumsByName.get(albumId2).name);
        });

        // A null entry always goes on top of the list
        holder.albumNames.add(0, null);

        cursor.close();
    }

    /**
     * Reads the EXIF orientation of an image by looking up its file path in MediaStore and opening
     * the file directly. It can only be called before Q; on Q and later it throws a
     * RuntimeException. Returns 0 when the row, the path or the EXIF data cannot be read, and 1
     * when the file has no Orientation tag. Otherwise it returns the tag value, ready for
     * ExifHelper.applyExifOrientation.
     */
    @SuppressLint("InlinedApi")
    static int getExifOrientationById(Context context, long mediaId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            throw new RuntimeException("Wrong Android version");

        Cursor cursor = null;
        final String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        };
        // mediaId is a long, so formatting it straight into the selection yields a plain numeric
        // comparison such as (_id = 42).
        final String selection = String.format("(%s = %d)", MediaStore.Images.Media._ID, mediaId);
        try {
            cursor = context.getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, selection,
                            null, null);
        } catch (SQLiteException e) {
            // A query failure is only logged; the null cursor below then returns 0.
            Log.e(TAG, "getExifOrientationById", e);
        }
        if (cursor == null)
            return 0;

        String path = null;
        // Only the first matching row's path is used.
        if (cursor.moveToFirst())
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();

        if (path == null)
            return 0;

        // The value stays 0 if opening or parsing the file throws, which callers treat like an
        // unreadable orientation.
        int orientation = 0;
        try {
            final ExifInterface attributes = new ExifInterface(path);
            orientation = attributes.getAttributeInt("Orientation", 1);
        } catch (Exception e) {
            Log.e(TAG, "Cannot get EXIF orientation for " + path);
        }
        return orientation;
    }

    /**
     * Lists images newest first by modification time, limited to one bucket id or, when bucket is
     * null, covering all buckets. Returns null if the query yields no cursor. Each ImageItem
     * carries only its media id.
     */
    static List<ImageItem> listImagesInBucket(Context context, String bucket) {
        final String[] PROJECTION = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATE_MODIFIED,
        };
        final Cursor cursor;
        final ContentResolver cr = context.getContentResolver();
        if (bucket != null) {
            cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    String.format("(%s = ? AND (%s LIKE ? OR %s LIKE ?))",
                            MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DATA),
                    new String[] {bucket, "%.jpg", "%.png"}, String.format("%s DESC",
                            MediaStore.Images.Media.DATE_MODIFIED));
        } else {
            cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    String.format("(%s LIKE ? OR %s LIKE ?)",
                            MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA),
                    new String[] {"%.jpg", "%.png"}, String.format("%s DESC",
                            MediaStore.Images.Media.DATE_MODIFIED));
        }
        if (cursor == null)
            return null;

        // The cursor's row count sizes the list up front, so it never grows while rows are added.
        final List<ImageItem> result = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            final ImageItem r = new ImageItem();
            r.mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            result.add(r);
        }

        cursor.close();

        return result;
    }

    /**
     * On Q and later it asks the resolver for a thumbnail requested at 512 by 384, trying the
     * primary volume and then the legacy one. Earlier releases use the deprecated mini thumbnail.
     * May return null when neither path produces a bitmap.
     */
    static Bitmap loadThumbnail(Context context, long mediaId) {
        // Load thumbnail of a specific media item.
        Bitmap thumbnail = null;

        final int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.Q) {
            final Size THUMBNAIL_SIZE = new Size(512, 384);
            try {
                // Step 1: load from current volume
                final Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.getContentUri(getVolumeName()), mediaId);
                thumbnail = context.getContentResolver().loadThumbnail(
                        contentUri, THUMBNAIL_SIZE, null);
            } catch (IOException e) {
                // ignored, retried below
            }

            // Both an exception and a null result from the first volume lead here.
            if (thumbnail == null) {
                try {
                    // Step 2: retry with the legacy volume
                    final Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.getContentUri(getLegacyVolumeName()),
                            mediaId);
                    thumbnail = context.getContentResolver().loadThumbnail(
                            contentUri, THUMBNAIL_SIZE, null);
                } catch (IOException e) {
                    Log.e(TAG, "loadThumbnail (2)", e);
                }
            }
        } else {
            //noinspection deprecation
            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                    context.getContentResolver(), mediaId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
        }

        // Thumbnails much larger than a grid cell are shrunk. The scale is the cell size divided
        // by the shorter side, and it is applied only when below 0.7. With a 120 px cell and a
        // 512x384 thumbnail the ratio is 120/384 = 0.3125, giving 160x120. A 160x160 thumbnail
        // gives 0.75 and is kept as it is.
        if (thumbnail != null) {
            final int width = thumbnail.getWidth(), height = thumbnail.getHeight();
            final float ratio = context.getResources().getDimension(R.dimen.main_grid_cell_dim)
                    / Math.min(width, height);
            if (ratio < 0.7f) {
                final Matrix matrix = new Matrix();
                matrix.postScale(ratio, ratio);
                // The matrix is applied to the whole source area, so width and height scale by the
                // same ratio and the aspect ratio is kept.
                thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, width, height, matrix, false);
            }
        }
        return thumbnail;
    }

    /**
     * Publishes the file at srcFilePath as a new image under Pictures/<app name> with display name
     * dispName and returns its content URI. Returns null if the insert or the copy fails.
     */
    @SuppressWarnings("unused")
    public static Uri saveImageToGallery(Context context, String dispName, String srcFilePath) {
        final Uri inserted;
        final Uri collection = MediaStore.Images.Media.getContentUri(
                MediaStoreHelper.getVolumeName());
        final ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH,
                String.format("%s/%s", Environment.DIRECTORY_PICTURES,
                        context.getResources().getString(R.string.app_name)));
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, dispName);
        // IS_PENDING marks the row as still being written, so it is not shown as a finished image
        // until the flag is cleared below.
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        inserted = context.getContentResolver().insert(collection, contentValues);
        if (inserted == null) {
            Log.e(TAG, "ContentResolver.insert failed");
            return null;
        }

        if (!MediaStoreHelper.copyFileToMediaStore(context, srcFilePath, inserted)) {
            Log.e(TAG, "copyFromFileToMediaStore failed");
            // On a failed copy the half-created row is deleted so that no empty entry stays in the
            // gallery.
            MediaStoreHelper.deleteByUri(context, inserted);
            return null;
        }

        // Clearing the values first makes the update change only IS_PENDING, which publishes the
        // finished image.
        contentValues.clear();
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
        context.getContentResolver().update(inserted, contentValues, null, null);
        return inserted;
    }

    /**
     * Deletes the rows behind uri and returns true only when at least one row was removed. An
     * exception is logged and reported as false.
     */
    static boolean deleteByUri(Context context, Uri uri) {
        int rowsDeleted = 0;
        try {
            rowsDeleted = context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            Log.e(TAG, "deleteByUri failed", e);
        }
        if (rowsDeleted <= 0) {
            return false;
        }
        else
            return true;
    }
}
