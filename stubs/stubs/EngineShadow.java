package stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;

import com.pridatix.edit.Edit;
import com.pridatix.edit.FuiWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the native rendering engine (libraries exifShared and PridatixEngine) behind
 * Edit, which is not rebuilt here: a Robolectric shadow, registered for every run in
 * robolectric.properties. It keeps the edit history and answers with the engine's callbacks, but
 * renders nothing: a save writes the original image unfiltered, and a look's thumbnail is one plain
 * colour chosen by the look's id. The view, pan and zoom, surface and lifecycle calls are accepted.
 */
@Implements(Edit.class)
public class EngineShadow {

    static class Entry {
        final String name;
        FuiWidget.Args args;

        Entry(String name, FuiWidget.Args args) {
            this.name = name;
            this.args = args;
        }
    }

    @RealObject Edit edit;
    String dataDir;
    final List<Entry> history = new ArrayList<>();

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    public void init(Context context, Object assetManager, String cacheDir, String dataDir, int thumbSize) {
        this.dataDir = dataDir;
    }

    File original() {
        return new File(dataDir, "original.jpg");
    }

    @Implementation
    public void resume() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original().getPath(), bounds);
        edit.callback(Edit.CALLBACK_IMAGE_READY, Math.max(bounds.outWidth, 0), Math.max(bounds.outHeight, 0), null, null);
    }

    @Implementation
    public void requestRenderCallback() {
        edit.callback(Edit.CALLBACK_RENDER_READY, 0, 0, null, null);
    }

    @Implementation
    public int push(String name, FuiWidget.Args args) {
        history.add(new Entry(name, args));
        return history.size() - 1;
    }

    @Implementation
    public void set(FuiWidget.Args args) {
        if (!history.isEmpty()) history.get(history.size() - 1).args = args;
    }

    @Implementation
    public boolean pop() {
        if (history.isEmpty()) return false;
        history.remove(history.size() - 1);
        return true;
    }

    @Implementation
    public int count() {
        return history.size();
    }

    /** The names of the edits in the history, oldest first. */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (Entry entry : history) names.add(entry.name);
        return names;
    }

    /** The newest edit's args, or null with no edit. */
    public FuiWidget.Args newestArgs() {
        return history.isEmpty() ? null : history.get(history.size() - 1).args;
    }

    @Implementation
    public void save() {
        long start = SystemClock.uptimeMillis();
        File output = new File(dataDir, "output.jpg");
        output.delete();
        int error = copy(original(), output) && copy(original(), new File(dataDir, "preview.jpg")) ? 0 : 1;
        int time = (int) (SystemClock.uptimeMillis() - start);
        edit.callback(Edit.CALLBACK_SAVE_DONE, error, time, output.getPath(), String.join(",", names()));
    }

    static boolean copy(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            in.transferTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    public void filterThumb(Bitmap bitmap, int id) {
        bitmap.eraseColor(Color.HSVToColor(new float[] {(id * 37) % 360, 0.6f, 0.9f}));
    }

    @Implementation public void surface(int width, int height) {}
    @Implementation public void context(String name) {}
    @Implementation public void setView(int style, float aspect) {}
    @Implementation public void draw() {}
    @Implementation public void pause() {}
    @Implementation public void create() {}
    @Implementation public void destroy() {}
    @Implementation public void setPanAndZoom(float panX, float panY, float zoom) {}
}
