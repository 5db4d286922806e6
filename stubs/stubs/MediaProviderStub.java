/*
 * Keeps image rows in a private SQLite table and their files under an app folder. A trailing
 * numeric id in a uri picks one row, and where and args add it to any selection.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have:
 * one images table in SQLite and the image files in a folder of its own. It answers only what the
 * app calls: queries of the images table, insert with relative_path and display_name, update,
 * delete of a row and its file, and opening an image by its images or files uri (reading, writing,
 * and the thumbnails of ContentResolver.loadThumbnail). Register it with
 * Robolectric.setupContentProvider(MediaProviderStub.class, "media").
 */
public class MediaProviderStub extends ContentProvider {

    SQLiteDatabase db;
    File root;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        root = context.getDir("media", Context.MODE_PRIVATE);
        db = new SQLiteOpenHelper(context, "media_stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " relative_path TEXT, _display_name TEXT, bucket_id TEXT,"
                        + " bucket_display_name TEXT, date_modified INTEGER, is_pending INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        }.getWritableDatabase();
        return true;
    }

    /** content://media/VOLUME/images/media[/ID] and content://media/VOLUME/file/ID */
    static long idOf(Uri uri) {
        List<String> path = uri.getPathSegments();
        String last = path.get(path.size() - 1);
        return last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    static String where(Uri uri, String selection) {
        if (idOf(uri) < 0) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    /** The selection's arguments, then the uri's id where it names one. */
    static String[] args(Uri uri, String[] selectionArgs) {
        long id = idOf(uri);
        if (id < 0) return selectionArgs;
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        args.add(Long.toString(id));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The volume and whether the uri names images or file are ignored, and both read the one
        // images table; the platform keeps volumes apart, and its files table holds every media
        // kind.
        return db.query("images", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String relativePath = values.getAsString(ImageColumns.RELATIVE_PATH);
        File dir = new File(root, relativePath);
        dir.mkdirs();
        File file = new File(dir, values.getAsString(ImageColumns.DISPLAY_NAME));
        row.put(ImageColumns.DATA, file.getAbsolutePath());
        row.put(ImageColumns.BUCKET_ID, String.valueOf(dir.getAbsolutePath().toLowerCase().hashCode()));
        row.put(ImageColumns.BUCKET_DISPLAY_NAME, dir.getName());
        if (!row.containsKey(ImageColumns.DATE_MODIFIED)) {
            row.put(ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        }
        long id = db.insert("images", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        try (Cursor cursor = db.query("images", new String[] {ImageColumns.DATA}, where, args,
                null, null, null)) {
            while (cursor.moveToNext()) new File(cursor.getString(0)).delete();
        }
        return db.delete("images", where, args);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets image/jpeg, whereas the platform's media provider reports each item's own
        // mime type.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] {ImageColumns.DATA}, null, null, null)) {
            if (idOf(uri) < 0 || !cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
