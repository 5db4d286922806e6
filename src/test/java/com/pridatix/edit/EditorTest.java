/*
 * Drives the editor screen end to end under Robolectric, with the engine replaced by a shadow that
 * records what the screen pushes. open() writes a 400x300 magenta JPEG as original.jpg in the
 * app's files dir, or leaves that file absent, then starts EditActivity. The helpers click the
 * tool menu, the sub menu, the thumbnail strip and the active widget by view id, and each one
 * idles the main looper so posted UI work has run before the next assertion. The tests read
 * engine.names() for the edits that were kept and engine.newestArgs() for the arguments of the
 * latest one. Comparing those two across OK, Cancel and back is how the tests tell the outcomes
 * apart.
 */
package com.pridatix.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import com.pridatix.phed.R;

import stubs.EngineShadow;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    Application app;
    /**
     * Kept across open() calls so a second open() in the same test can tear down the previous
     * activity before building the next.
     */
    ActivityController<EditActivity> controller;
    EditActivity edit;
    /**
     * Shadow of the object Edit.get(null) returns; it is extracted again on every open().
     */
    EngineShadow engine;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        TestSupport.grantStorage();
    }

    /**
     * The delete runs on every call because files persist between open() calls in one test; with
     * withOriginal false the activity starts with no file to read.
     */
    void open(boolean withOriginal) throws Exception {
        new File(app.getFilesDir(), "original.jpg").delete();
        if (withOriginal) {
            // 400x300 is the size behind the imageWidth of 400 and the 400/300 crop aspect
            // asserted later.
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.MAGENTA);
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "original.jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Finishes the previous activity's lifecycle before a new one is built; on the first call
        // controller is still null.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(EditActivity.class).setup();
        edit = controller.get();
        engine = Shadow.extract(Edit.get(null));
        // Lets work posted during setup run, so the first assertions see the settled screen, for
        // example the hidden progress view.
        ShadowLooper.idleMainLooper();
    }

    /** Opens one of the eleven tools, in the menu's order: looks, effects, HDR, adjust, ... */
    void tool(int index) {
        ((ViewGroup) edit.findViewById(R.id.fui_port_main_menu)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Like tool(), but indexes the sub menu of the tool that is currently open, so the same index
     * means a different button per tool.
     */
    void subButton(int index) {
        ((ViewGroup) edit.findViewById(R.id.fui_port_sub_menu)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Scrolls first so that position has a bound holder; findViewHolderForAdapterPosition returns
     * null for an unbound position, and the click would then throw.
     */
    void thumb(int position) {
        RecyclerView recycler = edit.findViewById(R.id.fui_port_sub_recycler);
        recycler.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches only inside the main widget area, so shared ids such as ok, cancel and seekbar
     * resolve to the active tool's widget.
     */
    View widget(int id) {
        return edit.findViewById(R.id.fui_port_main_widget).findViewById(id);
    }

    /**
     * SeekBar.setProgress reports fromUser false, so the listener is invoked again with true to
     * act as a user drag.
     */
    void slide(int progress) {
        SeekBar bar = (SeekBar) widget(R.id.seekbar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    void press(int id) {
        widget(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    FuiWidget active() {
        return edit.controls.activeWidget;
    }

    /**
     * Opens twice in one test: first with a readable original, then without one, where the error
     * dialog's positive button closes the screen.
     */
    @Test
    public void opensWithTheToolMenuAndAnUnreadableOriginalClosesOnDismiss() throws Exception {
        open(true);
        assertEquals(400, edit.imageWidth);
        assertEquals(View.GONE, edit.findViewById(R.id.progress).getVisibility());
        // Eleven children, one for each tool that tool() indexes.
        assertEquals(11, ((ViewGroup) edit.findViewById(R.id.fui_port_main_menu)).getChildCount());

        open(false);
        assertEquals(edit.getString(R.string.msg_err_file_open), TestSupport.dialogMessage());
        TestSupport.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void looksShowTheirThumbsAndAPickWithItsStrengthIsKeptByOk() throws Exception {
        open(true);
        tool(0);
        RecyclerView recycler = edit.findViewById(R.id.fui_port_sub_recycler);
        // The looks tool lists 45 thumbnails, and the first is labelled 1960.
        assertEquals(45, recycler.getAdapter().getItemCount());
        ThumbAdapter.ThumbHolder first = (ThumbAdapter.ThumbHolder) recycler.findViewHolderForAdapterPosition(0);
        assertEquals("1960", first.label.getText().toString());
        ThumbAdapter.ThumbHolder second = (ThumbAdapter.ThumbHolder) recycler.findViewHolderForAdapterPosition(1);
        // Thumbnails may fill in after they are bound, so this polls until the second thumbnail's
        // top-left pixel differs from DKGRAY instead of reading it once.
        TestSupport.waitFor(() -> ((android.graphics.drawable.BitmapDrawable) second.image.getDrawable())
                .getBitmap().getPixel(0, 0) != Color.DKGRAY);

        thumb(0);
        slide(5000);
        LutWidget.LutArgs args = (LutWidget.LutArgs) engine.newestArgs();
        assertEquals(302, args.id);
        assertEquals(0.75f, args.val, 1e-4);
        // OK keeps the look as the only lut entry, and selectedId returns to 0, the value every
        // test checks after a tool closes.
        press(R.id.ok);
        assertEquals(List.of("lut"), engine.names());
        assertEquals(0, edit.controls.selectedId);

        // A different thumbnail picked and then cancelled must leave the single kept lut entry
        // untouched.
        tool(0);
        thumb(2);
        press(R.id.cancel);
        tool(0);
        assertEquals(List.of("lut"), engine.names());
    }

    @Test
    public void effectsPickAndFisheyeSubSlidersHaveTheirOwnOkAndCancel() throws Exception {
        open(true);
        tool(1);
        RecyclerView recycler = edit.findViewById(R.id.fui_port_sub_recycler);
        ThumbAdapter.ThumbHolder holder = (ThumbAdapter.ThumbHolder) recycler.findViewHolderForAdapterPosition(0);
        // The effects strip is expected to have a bitmap as soon as a holder is bound, unlike the
        // looks strip that is polled above.
        assertNotNull(((android.graphics.drawable.BitmapDrawable) holder.image.getDrawable()).getBitmap());

        // Picking effect thumbnail 15 sets val2 to 0.167 and shows a selector with three children,
        // each of which opens its own sub slider.
        thumb(15);
        FxWidget.FxArgs args = (FxWidget.FxArgs) engine.newestArgs();
        assertEquals(302, args.id);
        assertEquals(0.167f, args.val2, 1e-4);
        ViewGroup selector = (ViewGroup) widget(R.id.fui_selector);
        assertEquals(3, selector.getChildCount());

        // Child 1's slider moves val2 to 0.25; its Cancel restores the 0.167 set by the pick while
        // the effect stays open, because the selector is clicked again right after.
        selector.getChildAt(1).performClick();
        slide(2500);
        assertEquals(0.25f, ((FxWidget.FxArgs) engine.newestArgs()).val2, 1e-4);
        press(R.id.cancel);
        assertEquals(0.167f, ((FxWidget.FxArgs) engine.newestArgs()).val2, 1e-4);

        ((ViewGroup) widget(R.id.fui_selector)).getChildAt(2).performClick();
        slide(9000);
        press(R.id.ok);
        assertEquals(0.9f, ((FxWidget.FxArgs) engine.newestArgs()).val3, 1e-4);
        press(R.id.ok);
        assertEquals(List.of("fx"), engine.names());
        assertEquals(0, edit.controls.selectedId);
    }

    @Test
    public void slidersOfHdrAdjustSharpenVignetteAndBalanceKeepOnOkAndTakeBackOnCancel() throws Exception {
        open(true);
        // Two slides on adjust sub button 3: only the newest value, 10000 giving expo 2, is
        // reflected, and the list already holds one adjust entry, so sliding updates the open edit
        // instead of adding another.
        tool(3);
        subButton(3);
        slide(7500);
        slide(10000);
        AdjustWidget.AdjustArgs adjust = (AdjustWidget.AdjustArgs) engine.newestArgs();
        assertEquals(2f, adjust.expo, 1e-4);
        assertEquals(List.of("adjust"), engine.names());
        // Cancel on the sub slider puts expo back to 0 but keeps the adjust tool open, since sub
        // button 0 is clicked next without reopening it.
        press(R.id.cancel);
        assertEquals(0f, ((AdjustWidget.AdjustArgs) engine.newestArgs()).expo, 1e-4);
        subButton(0);
        slide(7500);
        press(R.id.ok);
        // Sub button 0's slider at 7500 gives con 0.5.
        assertEquals(0.5f, ((AdjustWidget.AdjustArgs) engine.newestArgs()).con, 1e-4);
        tool(3);
        assertEquals(List.of("adjust"), engine.names());

        // In HDR, sub button 0's slider at 2000 gives mac 0.2.
        tool(2);
        subButton(0);
        slide(2000);
        assertEquals(0.2f, ((HdrWidget.HdrArgs) engine.newestArgs()).mac, 1e-4);
        press(R.id.ok);
        tool(2);

        tool(4);
        // 10000 on the unsharp slider is expected to give val 2.
        slide(10000);
        assertEquals(2f, ((UnsharpMaskEditor.UnsharpMaskParams) engine.newestArgs()).val, 1e-4);
        press(R.id.ok);

        tool(5);
        // The vignette slider at 0 still gives val1 1.3 and val2 1.8, so the low end of this
        // slider does not map to zero.
        slide(0);
        assertEquals(1.3f, ((VignetteEditor.VignetteParams) engine.newestArgs()).val1, 1e-4);
        assertEquals(1.8f, ((VignetteEditor.VignetteParams) engine.newestArgs()).val2, 1e-4);
        // Vignette's Cancel sets val1 back to 1, yet vignette is still in the final list, while
        // balance, which is also cancelled, is not.
        press(R.id.cancel);
        assertEquals(1f, ((VignetteEditor.VignetteParams) engine.newestArgs()).val1, 1e-4);

        tool(7);
        subButton(2);
        slide(2500);
        assertEquals(0.5f, ((BalanceWidget.BalanceArgs) engine.newestArgs()).b, 1e-4);
        press(R.id.cancel);
        tool(7);
        // The order follows when each edit was kept, not the menu order: hdr is tool 2 but comes
        // after adjust.
        assertEquals(List.of("adjust", "hdr", "usm", "vignette"), engine.names());
    }

    @Test
    public void rotateFlipAndQuickRotatePushOnOkOnly() throws Exception {
        open(true);
        tool(8);
        // 2500 on the free rotation slider gives rot 10 once OK is pressed.
        slide(2500);
        press(R.id.ok);
        assertEquals(10f, ((RotateWidget.RotateArgs) engine.newestArgs()).rot, 1e-4);

        tool(9);
        // Flip's sub button 1 already sets dir 1 in the newest arguments before OK, yet Cancel
        // leaves freeRot as the only entry.
        subButton(1);
        assertEquals(1, ((FlipWidget.FlipArgs) engine.newestArgs()).dir);
        press(R.id.cancel);
        assertEquals(List.of("freeRot"), engine.names());

        tool(10);
        // After quick-rotate sub buttons 2 and then 3, OK keeps rot 180 as a second entry.
        subButton(2);
        subButton(3);
        press(R.id.ok);
        assertEquals(180, ((RotationEditor.RotationParams) engine.newestArgs()).rot);
        assertEquals(List.of("freeRot", "quickRot"), engine.names());
        assertEquals(0, edit.controls.selectedId);
    }

    @Test
    public void cropKeepsTheDraggedRectNormalizedWithYFromTheBottom() throws Exception {
        open(true);
        tool(6);
        CropView crop = edit.findViewById(R.id.crop_view);
        assertEquals(View.VISIBLE, crop.getVisibility());
        // imgAspect is the original's width over its height, 400 over 300.
        assertEquals(400f / 300f, crop.imgAspect, 1e-4);
        // Sub button 2 sets a 1:1 aspect and shows its title in the textbox. Sub button 0 is then
        // chosen, and the dragged rect below is not square: 200 by 225 pixels of 400x300.
        subButton(2);
        assertEquals(1f, crop.cropAspect, 1e-4);
        assertEquals(edit.getString(R.string.fui_title_crop_1_1),
                ((TextView) widget(R.id.textbox)).getText().toString());
        subButton(0);
        // Drawn once onto an off-screen bitmap of the view's own size before imgRect is read for
        // the drag.
        crop.draw(new android.graphics.Canvas(Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888)));

        android.graphics.RectF image = new android.graphics.RectF(crop.imgRect);
        // The expected values are those of the full image after this drag moves its top-left
        // corner by half the width and a quarter of the height. That leaves x from 0.5 to 1 and,
        // counted from the top, y from 0.25 to 1. Measured from the bottom, this is y 0 with
        // height 0.75.
        float x = image.left, y = image.top;
        long now = android.os.SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        crop.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE,
                x + image.width() / 2, y + image.height() / 4, 0));
        crop.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP,
                x + image.width() / 2, y + image.height() / 4, 0));
        press(R.id.ok);

        CropWidget.CropArgs args = (CropWidget.CropArgs) engine.newestArgs();
        assertEquals(List.of("crop"), engine.names());
        assertEquals(0.5f, args.x, 1e-3);
        assertEquals(0f, args.y, 1e-3);
        assertEquals(0.5f, args.w, 1e-3);
        assertEquals(0.75f, args.h, 1e-3);
        // OK also hides the crop view.
        assertEquals(View.GONE, crop.getVisibility());

        // Reopening crop and cancelling keeps the single crop entry.
        tool(6);
        press(R.id.cancel);
        assertEquals(List.of("crop"), engine.names());
    }

    @Test
    public void backClosesTheToolThenUndoesAndAsksBeforeLeavingWithEdits() throws Exception {
        open(true);
        tool(9);
        subButton(1);
        press(R.id.ok);
        tool(3);
        subButton(0);
        // Back with adjust open closes that tool without keeping it, leaving only the flip that
        // was kept with OK.
        edit.onBackPressed();
        assertEquals(0, edit.controls.selectedId);
        assertEquals(List.of("flip"), engine.names());

        // The on-screen back button with an edit in the list asks msg_quit; the negative answer
        // keeps the screen open.
        edit.findViewById(R.id.but_back).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(edit.getString(R.string.msg_quit), TestSupport.dialogMessage());
        TestSupport.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());

        // With no tool open, back takes the only edit off the list, so the count goes from 1 to 0.
        // A further back with nothing left finishes the screen without a dialog.
        edit.onBackPressed();
        assertEquals(0, engine.count());
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    /**
     * Builds a MotionEvent from x,y pairs, with pointer ids 0 to n-1 in argument order; integer
     * division drops an odd trailing value.
     */
    static android.view.MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        android.view.MotionEvent.PointerProperties[] ids = new android.view.MotionEvent.PointerProperties[n];
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new android.view.MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new android.view.MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = android.os.SystemClock.uptimeMillis();
        return android.view.MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers: the pinch begins at the span begin, past the detector's slop, and ends at end. */
    void pinch(float begin, float end) {
        View preview = edit.preview;
        // The fingers start 60 pixels closer together than begin, so the first move widens the
        // span past the scale detector's slop. After that, only begin to end changes the scale:
        // pinch(400, 800) goes 340, 400, 800 and doubles it.
        float cx = preview.getWidth() / 2f, cy = preview.getHeight() / 2f, down = begin / 2 - 30;
        preview.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, cx - down, cy));
        // 1 << 8 places pointer index 1 in the action's pointer-index bits, so the second finger
        // is the one going down, and later the one going up.
        preview.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << 8), cx - down, cy, cx + down, cy));
        for (float span : new float[] {begin, end}) {
            preview.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, cx - span / 2, cy, cx + span / 2, cy));
        }
        preview.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_POINTER_UP | (1 << 8), cx - end / 2, cy, cx + end / 2, cy));
        preview.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, cx - end / 2, cy));
    }

    @Test
    public void splitCyclesAndPinchAndDragStayWithinTheirLimits() throws Exception {
        open(true);
        View split = edit.findViewById(R.id.top_port).findViewById(R.id.but_split);
        // Each click advances splitMode through 1, 2 and back to 0, and the button shows as
        // selected for any mode except 0.
        for (int mode : new int[] {1, 2, 0}) {
            split.performClick();
            assertEquals(mode, edit.splitMode);
            assertEquals(mode != 0, split.isSelected());
        }

        pinch(400, 800);
        assertEquals(2f, edit.panZoom.scale, 1e-4);
        // 400 to 2000 would scale by 5, but the scale is held at 4.
        pinch(400, 2000);
        assertEquals(4f, edit.panZoom.scale, 1e-4);

        View preview = edit.preview;
        // At scale 4 the content is four widths wide, so the pan can reach half the overhang: (4w
        // - w) / 2.
        float limitX = (preview.getWidth() * 4f - preview.getWidth()) / 2;
        preview.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 10, 10));
        // A drag of five widths is clamped in x, while the 10 pixel move in y is kept whole.
        preview.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 10 + 5 * preview.getWidth(), 20));
        preview.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, 10 + 5 * preview.getWidth(), 20));
        assertEquals(limitX, edit.panZoom.panX, 1e-2);
        assertEquals(10f, edit.panZoom.panY, 1e-2);

        edit.resetPanZoom();
        // After the reset, pinching in from 800 to 200 would take the scale below 1, so it stays
        // at 1 with the pan at zero.
        pinch(800, 200);
        assertEquals(1f, edit.panZoom.scale, 1e-4);
        assertEquals(0f, edit.panZoom.panX, 1e-4);
    }

    @Test
    public void saveExportsToTheGalleryAndOpensTheSavedScreenOrShowsTheError() throws Exception {
        open(true);
        tool(9);
        subButton(1);
        press(R.id.ok);
        edit.findViewById(R.id.top_port).findViewById(R.id.but_save).performClick();
        // The progress view shows while the save runs off the main thread, which is why the
        // started activity is polled for.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.progress).getVisibility());
        TestSupport.waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
        android.content.Intent saved = shadowOf(edit).getNextStartedActivity();
        assertEquals(SavedActivity.class.getName(), saved.getComponent().getClassName());
        android.net.Uri uri = android.net.Uri.parse(saved.getStringExtra("uri"));
        // The null bucket lists the whole gallery, which now holds only the saved image, and its
        // media id matches the uri passed to the saved screen.
        assertEquals(1, MediaStoreHelper.listImagesInBucket(edit, null).size());
        assertEquals(Long.parseLong(uri.getLastPathSegment()), MediaStoreHelper.listImagesInBucket(edit, null).get(0).mediaId);
        assertTrue(new File(saved.getStringExtra("previewPath")).exists());
        assertEquals(1, AppSettings.getInstance(edit).getSaves());
        assertTrue(edit.isFinishing());

        open(true);
        // Deleting the original after the editor has loaded makes the save fail. The message must
        // start with msg_err_file_save, progress must hide, OK must finish the screen and the
        // gallery must gain nothing.
        new File(app.getFilesDir(), "original.jpg").delete();
        edit.findViewById(R.id.top_port).findViewById(R.id.but_save).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(TestSupport.dialogMessage().startsWith(edit.getString(R.string.msg_err_file_save)));
        assertEquals(View.GONE, edit.findViewById(R.id.progress).getVisibility());
        TestSupport.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertEquals(1, MediaStoreHelper.listImagesInBucket(edit, null).size());
    }
}
