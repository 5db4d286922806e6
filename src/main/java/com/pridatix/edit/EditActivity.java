/*
 * Runs the image editor screen: a GL preview surface placed in a container, an EditControls panel,
 * and separate top bars for portrait and landscape. The editor engine reports back through local
 * broadcasts with action "callback", which changeReceiver turns into image-size updates, the end
 * of the busy state, and the start of export after a save. Touches either pan and pinch-zoom
 * through a working copy, gesturePanZoom, that becomes panZoom when the finger lifts, or move the
 * divider when split view is on. A save runs from the save button through editor.save,
 * CALLBACK_SAVE_DONE, a background export, and a handler post to finishSave, which opens
 * SavedActivity. setBusy keeps orientation, the progress bar, the controls lock and the busy flag
 * in step.
 */
package com.pridatix.edit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatix.phed.R;

import java.util.Date;

public class EditActivity extends BaseActivity implements EditHost, EditControls.FuiCallback, View.OnClickListener, YesNoDialog.Observer
{
    /**
     * Created in the constructor, so it is bound to the looper of the constructing thread; it
     * brings save results from the export thread and the media scanner callback back to that
     * thread.
     */
    Handler handler;
    Edit editor;
    GlSurfaceHost preview;
    EditControls controls;
    ProgressBar progressBar;
    RelativeLayout previewContainer;
    ScaleGestureDetector scaleDetector;
    View portraitTop, landscapeTop;

    /**
     * True only between onResume and onPause; while false the receiver drops every callback except
     * save completion, and finishSave shows no error dialog.
     */
    boolean ready;
    /**
     * Mirrors the last setBusy call; touches and button clicks are ignored while it is true.
     */
    boolean busy;
    /**
     * Set in onCreate when system auto-rotate is off; setBusy then leaves the requested
     * orientation alone.
     */
    boolean rotationLocked;
    /**
     * Filled from editor callbacks; a width above zero is what isImageLoaded tests.
     */
    int imageWidth, imageHeight;

    /**
     * 0 is the normal view, 1 splits along x and 2 along y; cycleSplit steps through them.
     * splitPosition is a fraction of the preview.
     */
    int splitMode;
    float splitPosition;
    /**
     * panZoom is the committed view; gesturePanZoom is the copy edited during a touch gesture and
     * is null until the first ACTION_DOWN.
     */
    PanZoomState panZoom;
    PanZoomState gesturePanZoom;

    public EditActivity()
    {
        super();
        handler = new Handler();
        splitMode = 0;
        splitPosition = 0.5f;
        panZoom = new PanZoomState();
        gesturePanZoom = null;
        rotationLocked = false;

        // Handle editor callbacks
        changeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each missing int extra reads as -1.
                int action = intent.getIntExtra("type", -1);
                int arg1 = intent.getIntExtra("intArg0", -1);
                int arg2 = intent.getIntExtra("intArg1", -1);
                String str1 = intent.getStringExtra("strArg0");
                String str2 = intent.getStringExtra("strArg1");
                // Save completion is still handled while the window is not ready, so a save
                // started before onPause can still finish.
                if (!ready && (action != Edit.CALLBACK_SAVE_DONE))
                {
                    // Main window not ready yet
                    Log.w("EditActivity", "onReceive: Not ready");
                    return;
                }

                switch (action)
                {
                // A height of 0 signals a failed open; the "openError" dialog then finishes the
                // activity when dismissed, through onDialogDismissed. Otherwise the render
                // callback request leads on to CALLBACK_RENDER_READY.
                case Edit.CALLBACK_IMAGE_READY:
                    imageWidth = arg1; imageHeight = arg2;
                    if (arg2 == 0) {
                        // Error opening file
                        Log.e("EditActivity", "Cannot open input file");
                        showMessageWithTag("openError", R.string.msg_err_file_open);
                        logError("FILE_READ_OPEN");
                        return;
                    }
                    editor.requestRenderCallback();
                    break;
                // Ends the busy state set by onResume, requestRender(true) or a save, and returns
                // without asking for another frame.
                case Edit.CALLBACK_RENDER_READY:
                    setBusy(false);
                    return;
                // Pan limits depend on the image size, so the view goes back to the fitted state.
                case Edit.CALLBACK_SIZE_CHANGED:
                    imageWidth = arg1; imageHeight = arg2;
                    resetPanZoom();
                    break;
                case Edit.CALLBACK_SAVE_DONE:
                    onSaveComplete(arg1, arg2, str1, str2);
                    return;
                default:
                    return;
                }
                // Only the image-ready and size-changed cases reach this redraw.
                preview.requestRender();
            }
        };

        // Pinch zoom gesture
        scaleListener = new ScaleGestureDetector.OnScaleGestureListener()
        {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                if (gesturePanZoom != null)
                {
                    // Returning false below makes the detector keep accumulating, so
                    // getScaleFactor is the total factor since the pinch began and is applied to
                    // the committed scale; for example a committed 2.0 and a pinch of 1.5 give 3.0
                    // before clamping.
                    gesturePanZoom.scale = detector.getScaleFactor() * panZoom.scale;
                    clampPanZoom();
                }
                // Returning false keeps the detector from treating the event as handled, which is
                // what makes the factor cumulative.
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {}
        };

        touchListener = new View.OnTouchListener()
        {
            // The position at ACTION_DOWN; each move adds the full offset from it to the committed
            // pan rather than a step from the previous move.
            float lastX = 0.0f, lastY = 0.0f;
            boolean wasScaling = false;
            @SuppressWarnings({"ClickableViewAccessibility", "RedundantSuppression"})
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consumes the event so nothing reaches the preview while loading or busy.
                if (!isImageLoaded() || busy) return true;
                scaleDetector.onTouchEvent(event);
                float x = event.getX();
                float y = event.getY();

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    wasScaling = false;
                    lastX = x;
                    lastY = y;
                    gesturePanZoom = new PanZoomState(panZoom);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP && (gesturePanZoom != null))
                {
                    // After this assignment both fields refer to one object, so snapping a scale
                    // below 1 (clamping allows 0.9) back to 1.0 also updates the committed state.
                    panZoom = gesturePanZoom;
                    if (gesturePanZoom.scale < 1.0f)
                    {
                        gesturePanZoom.scale = 1.0f;
                        AnimationHelper.animateZoom(preview, 1.0f, 1.0f, EditActivity.this);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // Once a pinch is seen, later moves in the same gesture are ignored, so
                    // lifting one finger does not turn into a pan jump.
                    if (!wasScaling && scaleDetector.isInProgress()) wasScaling = true;
                    if (!wasScaling)
                    {
                        if (splitMode == 0)
                        {
                            if (gesturePanZoom != null)
                            {
                                gesturePanZoom.panX = panZoom.panX + (x - lastX);
                                gesturePanZoom.panY = panZoom.panY + (y - lastY);
                                clampPanZoom();
                            }
                        }
                        else
                        {
                            // Mode 1 uses the horizontal fraction; mode 2 uses the vertical one
                            // inverted, so a touch at 25% of the height gives 0.75. Both are held
                            // in 0.1 to 0.9, and mode 2 is sent to the editor as a negative value,
                            // matching cycleSplit.
                            if (splitMode == 1) splitPosition = ImageUtils.clamp(x / preview.getWidth(), 0.1f, 0.9f);
                            else splitPosition = 1.0f - ImageUtils.clamp(y / preview.getHeight(), 0.1f, 0.9f);
                            editor.setView(Edit.VIEW_STYLE_SPLIT, (splitMode == 1)? splitPosition: -splitPosition);
                        }
                    }
                }

                preview.requestRender();
                return true;
            }
        };
    }

    /**
     * gesturePanZoom is left as is; it is replaced at the next ACTION_DOWN.
     */
    void resetPanZoom()
    {
        panZoom = new PanZoomState();
        editor.setPanAndZoom(panZoom.panX, panZoom.panY, panZoom.scale);
    }

    /**
     * Runs on the handler thread after export. A null uri builds an error message and appends a
     * storage note when under 100 MB is free, e.g. 40 MB fills the format with 40; success counts
     * the save, passes the uri and preview path to SavedActivity and closes this screen.
     */
    void finishSave(Uri uri)
    {
        setBusy(false);
        if (uri == null)
        {
            Log.e("EditActivity", "Cannot save output file");
            logError("FILE_SAVE_NULL_URI");
            String msg = getResources().getString(R.string.msg_err_file_save);
            int freeSize = ImageUtils.getFreeSpaceMb(this);
            if (freeSize < 100)
            {
                logError("LOW_STORAGE");
                String lowStorage = String.format(getResources().getString(R.string.msg_err_fmt_storage), freeSize);
                msg += lowStorage;
            }
            if (ready) showMessage("saveError", msg);
            return;
        }

        AppSettings.getInstance(this).incrementSaves();
        Intent intent = new Intent(this, SavedActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri.toString());
        bundle.putString("previewPath", ImageUtils.getPreviewPath(this));
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void onScanComplete(Uri uri)
    {
        finishSave(uri);
    }

    /**
     * The scanner callback does not run on the handler's thread, so the result is posted there.
     */
    private void onMediaScanned(String path, Uri uri)
    {
        handler.post(() -> onScanComplete(uri));
    }

    private void onSaveSuccess(Uri uri)
    {
        finishSave(uri);
    }

    /**
     * Called on the thread started by onSaveComplete. From Android 10 the file goes through
     * MediaStore under a timestamp name; before that it is copied into the app pictures directory
     * and scanned, and the scan's callback supplies the uri.
     */
    private void exportToGallery(String filePath)
    {
        // Save the output image as jpg to public Pictures/ directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Android 10
            Uri uri = MediaStoreHelper.saveImageToGallery(this, String.format("%s.jpg", TimestampFormat.dateFormat.format(new Date())), filePath);
            handler.post(() -> onSaveSuccess(uri));
        }
        else
        {
            String path = String.format("%s/%s.jpg", ImageUtils.getAppPicturesDir(this, true), TimestampFormat.dateFormat.format(new Date()));
            ImageUtils.copyFile(filePath, path);
            MediaScannerConnection.scanFile(this, new String[] {path}, null, (p, uri) -> onMediaScanned(p, uri));
        }
    }

    /**
     * Called for editor callback CALLBACK_SAVE_DONE. errCode and renderTime come from the
     * broadcast's int arguments, and filePath and shader from its strings.
     */
    void onSaveComplete(int errCode, int renderTime, String filePath, String shader)
    {
        // A nonzero error code is only logged; export still goes ahead.
        if (errCode != 0)
        {
            String errId = "save_gl_error_" + errCode;
            logError(errId);
        }

        logEvent("filters", shader);
        // Logged as renderTime:errCode:orientation, e.g. "120:0:1" for a 120 render time, no error
        // and Configuration.ORIENTATION_PORTRAIT.
        logEvent("save_info", String.format("%d:%d:%d", renderTime, errCode,
                        getResources().getConfiguration().orientation));

        // Copy the output image to Pictures/ directory on a separate thread
        new Thread(() -> exportToGallery(filePath)).start();
    }

    /**
     * Steps 0 to 1 to 2 and back to 0, always restarting the divider at the middle. Both top bars
     * get the selected state so it still matches after rotation.
     */
    void cycleSplit()
    {
        splitPosition = 0.5f;
        splitMode = (splitMode + 1) % 3;
        if (splitMode == 0) editor.setView(Edit.VIEW_STYLE_NORMAL, 0);
        else editor.setView(Edit.VIEW_STYLE_SPLIT, (splitMode == 1)? 0.5f: -0.5f);
        portraitTop.findViewById(R.id.but_split).setSelected(splitMode != 0);
        landscapeTop.findViewById(R.id.but_split).setSelected(splitMode != 0);
    }

    void showQuitConfirm()
    {
        YesNoDialog.show(this, R.string.msg_quit);
    }

    @Override
    public void onAnswer(boolean positive)
    {
        if (positive) finish();
    }

    boolean isImageLoaded()
    {
        return imageWidth > 0;
    }

    void updateLayout(int orientation)
    {
        controls.onOrientationChanged(orientation);
        boolean landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        portraitTop.setVisibility(landscape? View.GONE: View.VISIBLE);
        landscapeTop.setVisibility(landscape? View.VISIBLE: View.GONE);
    }

    /**
     * Picks the top hint, or the bottom one for the current orientation. In portrait the bottom
     * hint's margin grows by the control button size so the text sits above the controls, and the
     * hint then fades out.
     */
    void showHint(String str, boolean top)
    {
        int hintId = top? R.id.hint_top: (controls.isLandscape()? R.id.hint_land: R.id.hint_port);
        TextView textView = findViewById(hintId);

        // Raise the hint above the controls if needed
        if (!controls.isLandscape() && !top)
        {
            int margin = Math.round(getResources().getDimension(R.dimen.hint_base_margin));
            int buttonDim = controls.getButtonDim();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            lp.bottomMargin = margin + buttonDim;
            textView.setLayoutParams(lp);
        }

        textView.setText(str);
        AnimationHelper.fadeOutView(textView);
    }

    @Override
    public void getImageSize(ImageUtils.IntPair imageSize)
    {
        imageSize.first = imageWidth;
        imageSize.second = imageHeight;
    }

    @Override
    public void onToggleLock(boolean locked)
    {
        setBusy(locked);
    }

    /**
     * Holds scale in 0.9 to 4.0 and the pan within half the amount the zoomed image exceeds the
     * view, then sends the result to the editor. Example: view 1000x2000, image 4000x3000 (aspect
     * 1.33 above 0.5) fits as 1000x750; at scale 2 that is 2000x1500, so limitX is 500 and limitY
     * is -250, which forces panY to 0.
     */
    void clampPanZoom()
    {
        gesturePanZoom.scale = ImageUtils.clamp(gesturePanZoom.scale, 0.9f, 4.0f);
        // At or below the fitted size there is nothing to pan over.
        if (gesturePanZoom.scale <= 1.0f)
        {
            gesturePanZoom.panX = 0.0f;
            gesturePanZoom.panY = 0.0f;
        }
        else
        {
            // Compute fitted image size
            float cw = preview.getWidth(), ch = preview.getHeight();
            // Still reads the fields, because the locals of the same name are declared on the next
            // lines.
            float imageAspect = (float) imageWidth / imageHeight;
            float viewAspect = cw / ch;
            float imageWidth, imageHeight;
            if (imageAspect > viewAspect)
            {
                // Fit horizontally
                imageWidth = cw; imageHeight = cw / imageAspect;
            }
            else
            {
                // Fit vertically
                imageWidth = ch * imageAspect; imageHeight = ch;
            }

            float limitX = (imageWidth * gesturePanZoom.scale - cw) / 2;
            float limitY = (imageHeight * gesturePanZoom.scale - ch) / 2;
            gesturePanZoom.panX = (limitX <= 0)? 0: ImageUtils.clamp(gesturePanZoom.panX, -limitX, limitX);
            gesturePanZoom.panY = (limitY <= 0)? 0: ImageUtils.clamp(gesturePanZoom.panY, -limitY, limitY);
        }

        editor.setPanAndZoom(gesturePanZoom.panX, gesturePanZoom.panY, gesturePanZoom.scale);
    }

    @Override
    public boolean canUndo()
    {
        return true;
    }

    /**
     * With waitForRender the screen stays busy until the editor's CALLBACK_RENDER_READY arrives.
     */
    @Override
    public void requestRender(boolean waitForRender)
    {
        if (waitForRender)
        {
            setBusy(true);
            editor.requestRenderCallback();
        }
        preview.requestRender();
    }

    /**
     * The two tags come from the open failure in the receiver and the save failure in finishSave;
     * dismissing either closes the editor.
     */
    @Override
    void onDialogDismissed(String dialogId)
    {
        if ((dialogId == "saveError") ||
            (dialogId == "openError")) finish();
    }

    @Override
    public void onCropAspect(int nameId)
    {
        showHint(getResources().getString(nameId), false);
    }

    /**
     * Mode 10 asks for the "HDR" subscription screen and every other mode for "FX"; a false result
     * from openSubActivity shows a message and logs it.
     */
    private void checkSubscription(int mode)
    {
        if (!openSubActivity((mode == 10)? "HDR": "FX"))
        {
            showMessage(R.string.msg_err_needs_subscription);
            logError("SUB_NOT_READY_MAIN");
        }
    }

    @Override
    public void onModeChanged(int mode)
    {
        checkSubscription(mode);
    }

    @Override
    public void onApply()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only broadcasts with action "callback" reach changeReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver, new IntentFilter("callback"));

        editor = Edit.get(this);

        setContentView(R.layout.activity_edit);
        progressBar = findViewById(R.id.progress);
        previewContainer = findViewById(R.id.preview_container);
        preview = new GlSurfaceHost(this);
        previewContainer.addView(preview);
        portraitTop = findViewById(R.id.top_port);
        landscapeTop = findViewById(R.id.top_land);
        ImageUtils.tintButton(this, portraitTop.findViewById(R.id.but_split));
        ImageUtils.tintButton(this, landscapeTop.findViewById(R.id.but_split));

        // Must exist before the touch listener runs, since onTouch feeds every event to it.
        scaleDetector = new ScaleGestureDetector(this, scaleListener);
        preview.setOnTouchListener(touchListener);
        editor.create();
        controls = new EditControls(this, this);

        progressBar.bringToFront();
        // Needs controls, so it comes after EditControls is built.
        updateLayout(getResources().getConfiguration().orientation);

        // Check if screen rotation is locked
        rotationLocked = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0);
        if (rotationLocked) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        // The preview size changes with orientation, so the old pan and zoom no longer fit.
        resetPanZoom();
        updateLayout(config.orientation);
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver);
        editor.destroy();
        previewContainer.removeView(preview);
        preview = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared first so callbacks arriving during pause are dropped, except save completion.
        ready = false;
        logGlInfo();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        editor.pause();
        preview.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resetPanZoom(); // Reset view to fit image
        // The screen stays locked and busy until the editor sends CALLBACK_RENDER_READY.
        setBusy(true); // Immediately disable orientation change

        editor.resume();
        preview.onResume();
        // Set last, so callbacks are handled only after the editor and preview have resumed.
        ready = true;
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }

    @Override
    public void onClick(View view)
    {
        if (busy) return;
        String action = null;
        switch (view.getId())
        {
            case R.id.but_save:
                setBusy(true);
                editor.save();
                action = "save";
                break;
            case R.id.but_undo:
                // When the controls report empty, only the click is logged; otherwise a hint is
                // shown in the top slot.
                if (controls.isEmpty())
                {
                    action = "undo";
                }
                else
                {
                    showHint(getResources().getString(R.string.msg_undo), true);
                }
                break;
            case R.id.but_split:
                cycleSplit();
                action = "split";
                break;
            case R.id.but_back:
                // A nonzero editor.count() asks through YesNoDialog first, and onAnswer finishes
                // on a yes.
                if (editor.count() > 0)
                {
                    showQuitConfirm();
                }
                else
                {
                    finish();
                }
                break;
            default: break;
        }
        if (action != null) logButtonClick(action);
        preview.requestRender();
    }

    /**
     * While busy the current orientation is locked, and auto-rotation returns afterward unless the
     * system lock was seen in onCreate, in which case the lock from there stays.
     */
    void setBusy(boolean busy)
    {
        if (!rotationLocked)
        {
            setRequestedOrientation(busy? ActivityInfo.SCREEN_ORIENTATION_LOCKED: ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        progressBar.setVisibility(busy? View.VISIBLE: View.GONE);
        controls.setLocked(busy);
        this.busy = busy;
    }

    @Override
    public void onBackPressed()
    {
        // The controls get the first chance to consume back; only then is quitting considered.
        if (!controls.handleBack())
        {
            if (editor.count() > 0)
            {
                showQuitConfirm();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    /**
     * Scale 1.0 is the image fitted to the preview; panX and panY are offsets in view pixels, as
     * they come from touch deltas and clampPanZoom's pixel limits.
     */
    static class PanZoomState
    {
        float scale;
        float panX, panY;

        public PanZoomState()
        {
            scale = 1.0f; panX = 0; panY = 0;
        }

        public PanZoomState(PanZoomState base)
        {
            panX = base.panX; panY = base.panY; scale = base.scale;
        }
    }

    /**
     * Assigned in the constructor and used from onCreate on.
     */
    BroadcastReceiver changeReceiver;
    ScaleGestureDetector.OnScaleGestureListener scaleListener;
    @SuppressWarnings({"ClickableViewAccessibility"})
    View.OnTouchListener touchListener;
}
