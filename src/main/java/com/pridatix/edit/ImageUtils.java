/*
 * Static helpers for files, streams, drawables and storage. The file and stream wrappers share
 * copyStream, which moves data in 1 MiB chunks without closing either stream. Each wrapper opens
 * and closes only its own streams, logs any exception and returns a boolean instead of throwing.
 * moveFile falls back to copyFile when a rename fails.
 */
package com.pridatix.edit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;

import com.pridatix.phed.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {
    public static class IntPair {
        int first, second;
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    static String getPreviewPath(Context context) {
        return String.format("%s/%s", getFilesDirPath(context), "preview.jpg");
    }

    /**
     * Logs instead of throwing, so a failed close in a finally block cannot replace the copy
     * result.
     */
    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            Log.e("Util", "close", e);
        }
    }

    /**
     * Returns false if opening or copying fails, and closes both streams either way; an existing
     * target is truncated on open.
     */
    public static boolean copyFile(String pathFrom, String pathTo) {
        FileInputStream fis = null;
        boolean ok = false;

        File fileFrom = new File(pathFrom);
        File fileTo = new File(pathTo);
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(fileFrom);
            fos = new FileOutputStream(fileTo);
            ok = copyStream(fis, fos);
        }
        catch (Exception e) {
            Log.e("Util", "copyFile", e);
        }
        finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
        return ok;
    }

    /**
     * Returns false at the first read or write exception; bytes already written stay in outStream.
     */
    static boolean copyStream(InputStream inStream, OutputStream outStream) {
        int bytesRead;

        try {
            byte buffer[] = new byte[1024*1024];
            while ((bytesRead = inStream.read(buffer)) != -1)
                outStream.write(buffer, 0, bytesRead);
        }
        catch (Exception e) {
            Log.e("Util", "copyStream", e);
            return false;
        }
        return true;
    }

    /**
     * Deletes any existing outFile first; the caller keeps inStream and must close it.
     */
    static boolean streamToFile(Context context, InputStream inStream, File outFile) {
        outFile.delete();
        FileOutputStream fos = null;
        boolean ok = false;


        try {
            fos = new FileOutputStream(outFile);
            ok = copyStream(inStream, fos);
        }
        catch (Exception e) {
            Log.e("Util", "streamToFile", e);
        }
        finally {
            closeQuietly(fos);
        }
        return ok;
    }

    static boolean streamFromFile(Context context, File inFile, OutputStream outStream) {
        FileInputStream fis = null;
        boolean ok = false;

        try {
            fis = new FileInputStream(inFile);
            ok = copyStream(fis, outStream);
        }
        catch (Exception e) {
            Log.e("Util", "streamFromFile", e);
        }
        finally {
            closeQuietly(fis);
        }
        return ok;
    }

    /**
     * Mutating the wrapper keeps the tint from spreading to other drawables loaded from the same
     * resource.
     */
    static Drawable tintDrawable(Drawable drawable, int tintColor) {
        Drawable wrapDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
        androidx.core.graphics.drawable.DrawableCompat.setTint(wrapDrawable.mutate(), tintColor);
        return wrapDrawable;
    }

    /**
     * Deletes the target first so the rename is not blocked by it. If the rename fails, for
     * example across file systems, it copies the file instead and deletes the source only after
     * the copy succeeds.
     */
    public static boolean moveFile(String pathFrom, String pathTo) {
        File fileFrom = new File(pathFrom);
        File fileTo = new File(pathTo);

        fileTo.delete();
        if (fileFrom.renameTo(fileTo))
            return true;
        if (copyFile(pathFrom, pathTo)) {
            fileFrom.delete();
            return true;
        }
        else
            return false;
    }

    @SuppressWarnings("deprecation")
    static String getAppPicturesDir(Context context, boolean create) {
        String path;
        Resources res = context.getResources();
        path = String.format("%s/%s",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                res.getString(R.string.app_name));
        if (create) {
            File picFile = new File(path);
            picFile.mkdirs();
        }
        return path;
    }

    @SuppressWarnings("deprecation")
    static void tintButton(Context context, Button button) {
        Drawable btnDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(
                button.getBackground());
        androidx.core.graphics.drawable.DrawableCompat.setTintList(btnDrawable.mutate(),
                androidx.core.content.ContextCompat.getColorStateList(context, R.color.button_tint));
        button.setBackground(btnDrawable);
    }

    /**
     * Usable space on the external files volume in whole MiB, rounded down: 5,368,709,120 bytes
     * give 5120.
     */
    static int getFreeSpaceMb(Context context) {
        File filesDir = new File(context.getExternalFilesDir(null).toString());
        return (int)(filesDir.getUsableSpace() / (1024*1024));
    }

    /**
     * E.g. clamp(1.5, 0, 1) returns 1 and clamp(-2, 0, 1) returns 0.
     */
    static float clamp (float val, float min, float max) {
        if (val < min)
            val = min;
        else if (val > max)
            val = max;
        return val;
    }
}
