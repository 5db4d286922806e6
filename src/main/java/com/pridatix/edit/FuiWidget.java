/*
 * Builds and drives a tool panel that exists twice: once unmirrored (false) and once mirrored
 * (true), where the mirrored copy is rotated 270 degrees and its buttons 90. Top-level items
 * appear as a button row in subMenu or, in slider mode, as a thumbnail RecyclerView on each side.
 * Choosing one calls showItem, which fills mainWidget by item type: a slider, sub-item buttons
 * with a textbox, or a sub-item selector that turns into a slider. Maps keyed by view and by id
 * route clicks back to items, while enabledViews, textViews and seekBars hold the currently shown
 * views so both sides are updated together. Ok and cancel go through selectItem, which commits or
 * reverts, restores the menus and sets selectedId back to 0.
 */
package com.pridatix.edit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatix.phed.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FuiWidget implements View.OnClickListener, ThumbAdapter.ThumbSource {
    /**
     * One top-level tool. Its id keys itemsById and is passed to the callbacks, and type picks how
     * showItem fills the panel.
     */
    static class Item {
        /**
         * Leaves title null, color 0 and subItems null, so it only fits type 1 items, because
         * showItem reads subItems.size() for types 2 and 3.
         */
        Item(int id0, int type0, int iconRes0, int titleRes0) {
            id = id0;
            type = type0;
            iconRes = iconRes0;
            titleRes = titleRes0;
        }

        /**
         * color0 is a color resource id resolved in addSlider; 0 falls back to R.color.accent.
         */
        Item(int id0, int type0, int iconRes0, int titleRes0, int color0) {
            init(id0, type0, iconRes0, titleRes0, null, color0, null);
        }

        Item(int id0, int type0, int iconRes0, int titleRes0, List<SubItem> subItems0) {
            init(id0, type0, iconRes0, titleRes0, null, 0, subItems0);
        }

        Item(int id0, int type0, int iconRes0, String title0) {
            init(id0, type0, iconRes0, 0, title0, 0, null);
        }

        Item(int id0, int type0, int iconRes0, String title0, List<SubItem> subItems0) {
            init(id0, type0, iconRes0, 0, title0, 0, subItems0);
        }

        void init(int id0, int type0, int iconRes0, int titleRes0, String title0, int color0, List<SubItem> subItems0) {
            id = id0;
            type = type0;
            iconRes = iconRes0;
            titleRes = titleRes0;
            title = title0;
            color = color0;
            subItems = subItems0;
        }

        int id;
        int type; // 1: slider, 2: sub item buttons with textbox, 3: sub item selector with slider
        int iconRes;
        int titleRes;
        String title;
        int color;
        List<SubItem> subItems;
    }

    /**
     * One choice inside a type 2 or 3 item. A type 2 item shows labelRes in its textbox, and a
     * type 3 item passes it to onCropAspect when it is positive.
     */
    static class SubItem {
        SubItem(int id0, int iconRes0, int titleRes0) {
            id = id0;
            iconRes = iconRes0;
            labelRes = titleRes0;
        }

        int id;
        int iconRes;
        int labelRes;
    }

    public static class Args {

    }

    /**
     * The two panel sides in a fixed order, unmirrored first. The list is static, so every
     * instance iterates the same two values.
     */
    static final List<Boolean> mirroredSet = new ArrayList<>(2);

    static {
        mirroredSet.add(Boolean.FALSE);
        mirroredSet.add(Boolean.TRUE);
    }

    private EditControls host;

    /**
     * viewToItem lets onClick map a menu button back to its item. itemsById is filled by
     * addButtons or addRecycler, and clearViewMaps leaves both maps alone, so item ids stay
     * resolvable across rebuilds.
     */
    HashMap<View, Item> viewToItem = new HashMap<>();
    HashMap<Integer, Item> itemsById = new HashMap<>();

    /**
     * Sub-item lookups for the item currently shown. They are refilled by populateButtons or
     * addSliderSelector and emptied by clearViewMaps.
     */
    HashMap<View, SubItem> viewToSubItem = new HashMap<>();
    HashMap<Integer, SubItem> subItemsById = new HashMap<>();

    List<Item> items = new ArrayList<>();

    /**
     * The unmirrored side scrolls horizontally; the mirrored side scrolls vertically with reversed
     * layout.
     */
    HashMap<Boolean, RecyclerView.LayoutManager> layoutManagers = new HashMap<>(2);
    /**
     * Per side, maps each sub-item id to its button, so updateSelection can highlight the same
     * choice on both sides.
     */
    HashMap<Boolean, HashMap<Integer, View>> viewsBySide = new HashMap<>(2);
    HashMap<Boolean, ThumbAdapter> sliderAdapters = new HashMap<>(2);
    /**
     * Pixels by which a button row exceeds the panel width. For example, span 100, margin 10, 6
     * buttons and width 600 give 120*6-600 = 120, while 4 buttons give -120. getSpan picks
     * expandedSpan while an item is open.
     */
    int collapsedSpan = 0;
    int expandedSpan = 0;
    Edit history;
    int selectedId = 0; //id of the item selected
    /**
     * -1 means there is nothing to revert: endSession pops history and selectItem resets state
     * only when this is 0 or more.
     */
    int selectedIndex = -1;
    /**
     * Set by an applied selectItem, so the following endSession keeps the history entry instead of
     * popping it.
     */
    boolean pending;
    /**
     * True while a type 3 item shows its slider rather than its sub-item selector.
     */
    boolean sliding = false;
    /**
     * While true, menu clicks, thumb taps and panel buttons are ignored.
     */
    boolean disabled;
    /**
     * Interactive views of the open panel on both sides. setControlsDisabled only reaches views
     * present at the time it is called.
     */
    List<View> enabledViews = new ArrayList<>();
    /**
     * One bar per side while a slider is shown; it is empty otherwise, which syncSliders checks.
     */
    HashMap<Boolean, SeekBar> seekBars = new HashMap<>(2);
    /**
     * Title and textbox views on both sides. setTitleText writes to all of them.
     */
    List<TextView> textViews = new ArrayList<>(2);
    /**
     * Bitmap cache shared by both ThumbAdapters. It is cleared whenever a recycler is rebuilt and
     * when a slider-mode session ends.
     */
    BitmapCache pool = new BitmapCache(10);

    /**
     * Both side maps and layout managers must exist before setupViews runs last, since building
     * views looks them up by side.
     */
    FuiWidget(EditControls host0) {
        host = host0;
        viewsBySide.put(false, new HashMap<Integer, View>());
        viewsBySide.put(true, new HashMap<Integer, View>());
        layoutManagers.put(false, new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        layoutManagers.put(true, new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true));
        history = Edit.get(getActivity());

        setupViews();
    }

    /**
     * Drops the session state first, then asks the host to clear its selection.
     */
    private void finishSession() {
        endSession();
        host.clearSelection(false);
    }

    boolean isPending() { return pending; }
    boolean requiresConfirm() { return false; }
    boolean isCompact() { return false; }

    LayoutInflater getInflater() { return host.activity.getLayoutInflater(); }

    /**
     * Reflects x within the range; for example, x 3 in 0..10 gives 7.
     */
    float mirror(float x, float min, float max) {
        return min + max - x;
    }

    /**
     * Maps x onto 0..1; for example, 5 in 0..20 gives 0.25. Equal min and max divide by zero and
     * give Infinity or NaN.
     */
    float normalize(float x, float min, float max) {
        return (x - min) / (max - min);
    }

    /**
     * For example, 5 in 0..20 mirrors to 15 and normalizes to 0.75.
     */
    float normalizeMirrored(float x, float min, float max) {
        return normalize(mirror(x, min, max), min, max);
    }

    boolean isEmpty() {
        return items.size() == 0;
    }

    /**
     * Inverse of toScaledInt on the seek bar's 0..10000 scale; for example, 2500 gives 0.25.
     */
    float toFraction(int x) {
        return x / 10000f;
    }

    boolean isItemEnabled(int id) { return  true; }

    /**
     * Sub-item id that showItem preselects for a type 2 item. Any value of 0 or less skips the
     * preselection.
     */
    int getDefaultIndex(int id) { return 1; }

    /**
     * The smallest screen dimension is used because the same width must fit both the upright and
     * the rotated side.
     */
    int getPanelWidth() { return host.screenMinDim; }

    boolean hasMultipleItems() {
        return items.size() > 1;
    }

    Resources getResources() { return host.activity.getResources(); }

    // implemented by subclasses
    void updateLayout() { throw null; }

    /**
     * Needed when leaving a type 2 item, because populateButtons replaced the subMenu contents
     * with sub-item buttons.
     */
    void rebuildButtons() {
        clearViewMaps();
        addButtons(false);
        addButtons(true);
    }

    // implemented by subclasses
    void prepareHeader() { throw null; }

    // implemented by subclasses
    void resetSelectionState() { throw null; }

    void setControlsDisabled(boolean disable) {
        disabled = disable;
        for (View view : enabledViews) {
            view.setEnabled(!disable);
        }
    }

    // implemented by subclasses
    void setupViews() { throw null; }

    /**
     * Copies the other side's progress into the given side's bar.
     */
    void syncSliders(boolean mirrored) {
        if (seekBars.isEmpty()) return;
        seekBars.get(mirrored).setProgress(seekBars.get(!mirrored).getProgress());
    }

    void onSliderChanged(int id, int progress) {}

    int getStartSelection() { return 0; }

    /**
     * For example, t 0.25 in 0..20 gives 5, and lerpInverted then gives 15.
     */
    float lerp(float t, float min, float max) {
        return min + t * (max - min);
    }

    float lerpInverted(float t, float min, float max) {
        float x = lerp(t, min, max);
        return mirror(x, min, max);
    }

    /**
     * Stops both panel roots from intercepting the drag so a parent cannot take over the seek bar
     * gesture. It returns false so the bar still handles the touch itself.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ((ViewGroup) host.getPanels().get(false).root).requestDisallowInterceptTouchEvent(true);
            ((ViewGroup) host.getPanels().get(true).root).requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (disabled) return;
            int id = view.getId();
            if (id == R.id.ok || id == R.id.cancel) {
                // Ok or cancel with no item open does nothing.
                if (selectedId == 0) return;
                Item item = itemsById.get(selectedId);

                // In a type 3 slider, ok or cancel confirms or discards the slider value and
                // returns to the selector instead of closing the item.
                if (item.type == 3 && sliding) {
                    onSelectionConfirmed(item.id, id == R.id.ok);

                    // The old slider's bars and buttons must be dropped from the tracking lists
                    // before the selector is rebuilt on both sides.
                    clearViews();
                    clearViewMaps();
                    addSliderSelector(item, false);
                    addSliderSelector(item, true);
                    sliding = false;
                    return;
                }

                boolean apply = id == R.id.ok;
                // When confirmation is required and nothing can be undone yet, apply is redirected
                // to onModeChanged and the item stays open.
                if (apply && requiresConfirm() && !getNavigator().canUndo()) {
                    getNavigator().onModeChanged(host.selectedId);
                    return;
                }
                else selectItem(selectedId, apply, true);

                if (apply && isSliderMode()) {
                    finishSession();
                }
            }
            else {
                SubItem subItem = viewToSubItem.get(view);
                // Any other button must be a sub-item button registered by populateButtons or
                // addSliderSelector.
                if (subItem == null) throw new RuntimeException("Undefined sub item");
                Item item = itemsById.get(selectedId);
                // Type 2 highlights the choice on both sides, reports it, shows its label in the
                // textbox and re-renders.
                if (item.type == 2) {
                    updateSelection(subItem.id);
                    onSubItemSelected(selectedId, subItem.id);
                    setTitleText(subItem.labelRes);
                    getOverlay().requestRender(false);
                }
                else if (item.type == 3) {
                    // Once the slider is up, further selector clicks are ignored.
                    if (sliding) return;
                    onItemChosen(item.id, subItem.id);
                    if (subItem.labelRes > 0) getNavigator().onCropAspect(subItem.labelRes);

                    clearViews();
                    clearViewMaps();
                    // Replaces the selector with a slider on both sides.
                    addSlider(item, false);
                    addSlider(item, true);
                    sliding = true;
                }
           }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags pass, so setProgress calls from addSlider or syncSliders do not
            // trigger onSliderChanged.
            if (!fromUser) return;

            onSliderChanged(selectedId, progress);
            getOverlay().requestRender(false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * GONE rather than INVISIBLE, so hidden panels take no layout space.
     */
    int toVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * Returns to the closed state with nothing to revert. It shows the thumbnail recycler in
     * slider mode and the button scroll otherwise. A widget with exactly one item opens id 1
     * directly, so that lone item must have id 1.
     */
    void reset() {
        selectedIndex = -1;
        pending = false;
        prepareHeader();

        for (boolean  mirrored : mirroredSet) {
            host.getPanels().get(mirrored).subRecycler.setVisibility(toVisibility(isSliderMode()));
            host.getPanels().get(mirrored).subScroll.setVisibility(toVisibility(!isSliderMode()));
        }
        if (!hasMultipleItems() && !isEmpty()) {
            showItem(1);
        }

        // A nonzero start selection is forwarded to onCropAspect.
        int type = getStartSelection();
        if (type != 0) {
            getNavigator().onCropAspect(type);
        }
    }

    /**
     * Replaces mainWidget with a textbox and ok/cancel. On the mirrored side the buttons add 90
     * degrees to the widget's 270, a full turn, so they stay upright on screen.
     */
    void addTextbox(boolean mirrored) {
        FrameLayout frame = host.getPanels().get(mirrored).mainWidget;
        frame.removeAllViews();

        RelativeLayout widget = (RelativeLayout)getInflater().inflate(R.layout.fui_textbox, frame, false);
        widget.setRotation(mirrored ? 270 : 0);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)widget.getLayoutParams();
        layoutParams.width = getPanelWidth();
        widget.setLayoutParams(layoutParams);

        TextView textbox = widget.findViewById(R.id.textbox);

        Button ok = widget.findViewById(R.id.ok);
        Button cancel = widget.findViewById(R.id.cancel);

        ok.setRotation(mirrored ? 90 : 0);
        cancel.setRotation(mirrored ? 90 : 0);
        ok.setOnClickListener(buttonListener);
        cancel.setOnClickListener(buttonListener);

        frame.addView(widget);
        textViews.add(textbox);
        enabledViews.add(ok);
        enabledViews.add(cancel);
    }

    boolean isSliderMode() {
        return false;
    }

    EditControls.FuiCallback getNavigator() {
        return host.callback;
    }

    EditHost getOverlay() {
        return host.overlay;
    }

    BaseActivity getActivity() {
        return host.activity;
    }

    /**
     * Truncates toward zero; for example, 0.12345 gives 1234 and 0.25 gives 2500.
     */
    int toScaledInt(float x) {
        return (int)(x * 10000);
    }

    int getSelectedId() {
        return selectedId;
    }

    int getSpan() {
        return selectedId != 0 ? expandedSpan : collapsedSpan;
    }
    /**
     * Forgets the open panel's views after blanking their texts. The views stay in the layout
     * until the next removeAllViews.
     */
    void clearViews() {
        seekBars.clear();
        for (TextView view : textViews) {
            view.setText("");
        }
        textViews.clear();
        enabledViews.clear();
    }

    /**
     * In slider mode, dropping the adapters makes the next addRecycler create fresh ones. History
     * is popped once, unless nothing was selected or an apply is pending.
     */
    void endSession() {
        if (isSliderMode()) {
            sliderAdapters.clear();
            pool.clearCache();
        }
        if (selectedIndex < 0 || pending) return;
        history.pop();
    }

    void clearViewMaps() {
        viewToSubItem.clear();
        subItemsById.clear();
        for (boolean mirrored : mirroredSet) {
            viewsBySide.get(mirrored).clear();
        }
    }

    /**
     * Closes the open item. Apply commits, marks pending and notifies the navigator. Cancel resets
     * state only if selectedIndex is 0 or more, and clears the thumb highlights as well on a full
     * deselect in slider mode.
     */
    void selectItem(int keepId, boolean apply, boolean isFullselect) {
        clearViews();

        if (apply) {
            onCommit();
            pending = true;
            getNavigator().onApply();
        }
        else {
            if (selectedIndex >= 0) {
                if (isSliderMode() && isFullselect) {
                    sliderAdapters.get(false).clearSelection();
                    sliderAdapters.get(true).clearSelection();
                }
                resetSelectionState();
                getOverlay().requestRender(false);
            }
        }

        // Reads keepId before selectedId is zeroed below, so the item's type can decide whether
        // the top-level buttons are rebuilt.
        setPanelVisibility(false, itemsById.get(keepId));

        // A widget with one item has no menu to return to, so closing the item ends the session.
        if (!hasMultipleItems() && !isEmpty()) {
            finishSession();
        }
        selectedId = 0;
    }

    // implemented by subclasses
    void onCommit() { throw null; }

    void onSelectionConfirmed(int id, boolean apply) {}

    void onItemChosen(int id, int subId) {}

    /**
     * selectedId is set before building because updateSelection and the panel buttons read it.
     */
    void showItem(int id) {
        clearViews();
        Item selected = itemsById.get(id);
        selectedId = id;
        if (selected.type == 1) {
            for (boolean mirrored : mirroredSet) {
                // In slider mode the thumbnail list stands in for the title, so only the slider is
                // added.
                if (!isSliderMode()) addTitle(selected, mirrored);
                addSlider(selected, mirrored);
            }
        }
        else if (selected.type == 2) {
            clearViewMaps();
            for (boolean mirrored : mirroredSet) {
                populateButtons(selected, mirrored);
                addTextbox(mirrored);
            }
            // The returned id must be one of this item's sub-items, since its label is looked up
            // in subItemsById without a null check.
            int subId = getDefaultIndex(selected.id);
            if (subId > 0) {
                updateSelection(subId);
                setTitleText(subItemsById.get(subId).labelRes);
            }
        }
        else if (selected.type == 3) {
            clearViewMaps();
            for (boolean mirrored : mirroredSet) {
                addSliderSelector(selected, mirrored);
            }
        }
        setPanelVisibility(true, selected);
        updateLayout();

        getNavigator().onToggleLock(disabled);
    }

    /**
     * Open: mainWidget is shown and mainMenu hidden, and subMenu stays visible only for type 2,
     * where it holds the sub-item buttons. The title shows only for an open, non-type 2 item in
     * non-compact mode. Closed: both menus are shown.
     */
    void setPanelVisibility(boolean visible, Item item) {
        boolean hasSub = visible && item.type == 2;
        boolean showTitle = !hasSub && !isCompact() ? visible : false;
        if (!visible && item.type == 2) {
            rebuildButtons();
        }
        for (boolean mirrored : mirroredSet) {
            host.getPanels().get(mirrored).subWidget.setVisibility(toVisibility(showTitle));
            host.getPanels().get(mirrored).mainWidget.setVisibility(toVisibility(visible));
            host.getPanels().get(mirrored).mainMenu.setVisibility(toVisibility(!visible));
            host.getPanels().get(mirrored).subMenu.setVisibility(toVisibility(!visible || hasSub));
        }
    }

    /**
     * index is treated as an item id. Tapping the open thumb closes it with a full deselect and
     * opens nothing. For example, with 3 open, tapping 5 closes 3 without clearing thumb
     * highlights and then shows 5.
     */
    @Override
    public void onThumbSelected(int index) {
        if (disabled) return;
        Item selected = itemsById.get(index);
        if (selected.id != index) throw new RuntimeException("Internal error");
        boolean deselect = selectedId == selected.id;

        if (selectedId > 0) {
            selectItem(selectedId, false, deselect);
            selectedId = 0;
        }
        if (!deselect) showItem(selected.id);
    }

    /**
     * Top-level menu buttons open their item only when no item is open.
     */
    @Override
    public void onClick(View view) {
        if (disabled) return;
        Item item = viewToItem.get(view);
        if (selectedId == 0) showItem(item.id);
    }

    /**
     * On the mirrored side each button is inserted at index 0, so the vertical column lists
     * sub-items in reverse, and the margins go on the vertical axis. An iconRes of 0 or less falls
     * back to the fui_cancel drawable.
     */
    void populateButtons(FuiWidget.Item source, boolean mirrored) {
        LinearLayout menu = host.getPanels().get(mirrored).subMenu;
        menu.removeAllViews();
        int screenWidth = getPanelWidth();
        int count = source.subItems.size();
        int span = Math.round(getResources().getDimension(R.dimen.fui_button_dim));
        int margin = EditControls.optimalButtonMargin(screenWidth, span, count);
        expandedSpan = ((span + 2 * margin) * count) - screenWidth;
        for (int i = 0; i < count; i++) {
            SubItem item = source.subItems.get(i);
            int resid = item.iconRes > 0 ? item.iconRes : R.drawable.fui_cancel;
            Drawable icon = ResourcesCompat.getDrawable(getResources(), resid, null);
            View button = getInflater().inflate(R.layout.fui_button, menu, false);
            button.setBackground(icon);
            ImageUtils.tintButton(getActivity(), (Button)button);

            button.setOnClickListener(buttonListener);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
            if (mirrored) {
                params.bottomMargin = margin;
                params.topMargin = margin;
                menu.addView(button, 0);
            }
            else {
                params.rightMargin = margin;
                params.leftMargin = margin;
                menu.addView(button);
            }
            button.setLayoutParams(params);
            viewToSubItem.put(button, item);
            subItemsById.put(item.id, item);
            viewsBySide.get(mirrored).put(item.id, button);
            enabledViews.add(button);
        }
    }

    /**
     * Only type 2 items have highlighted sub-items. Every sub-item needs a button on both sides,
     * or the lookup fails.
     */
    void updateSelection(int subId) {
        Item item = itemsById.get(selectedId);
        if (item == null || item.type != 2) return;
        for (SubItem subItem : item.subItems) {
            viewsBySide.get(false).get(subItem.id).setSelected(subItem.id == subId);
            viewsBySide.get(true).get(subItem.id).setSelected(subItem.id == subId);
        }
    }

    void onSubItemSelected(int selectedId, int subId) {
    }

    /**
     * The bar's max of 10000 matches toScaledInt and toFraction. Initial progress comes from
     * getSliderProgress and is set before the listener is attached.
     */
    void addSlider(Item source, boolean mirrored) {
        FrameLayout frame = host.getPanels().get(mirrored).mainWidget;
        frame.removeAllViews();

        RelativeLayout widget = (RelativeLayout)getInflater().inflate(R.layout.fui_slider, frame, false);
        widget.setRotation(mirrored ? 270 : 0);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)widget.getLayoutParams();
        layoutParams.width = getPanelWidth();
        widget.setLayoutParams(layoutParams);

        SeekBar bar = widget.findViewById(R.id.seekbar);
        bar.setMax(10000);

        int color = source.color != 0 ? source.color : R.color.accent;
        int tint = ResourcesCompat.getColor(getResources(), color, null);

        bar.setThumb(ImageUtils.tintDrawable(bar.getThumb(), tint));
        bar.setProgressDrawable(ImageUtils.tintDrawable(bar.getProgressDrawable(), tint));

        bar.setProgress(getSliderProgress(source.id));

        Button ok = widget.findViewById(R.id.ok);
        Button cancel = widget.findViewById(R.id.cancel);

        ok.setRotation(mirrored ? 90 : 0);
        cancel.setRotation(mirrored ? 90 : 0);
        ok.setOnClickListener(buttonListener);
        cancel.setOnClickListener(buttonListener);
        bar.setOnSeekBarChangeListener(seekListener);
        bar.setOnTouchListener(touchListener);

        frame.addView(widget);
        seekBars.put(mirrored, bar);
        enabledViews.add(bar);
        enabledViews.add(ok);
        enabledViews.add(cancel);
    }

    int getSliderProgress(int id) { return 0; }

    /**
     * Resets sliding and expandedSpan. Unlike populateButtons, buttons are appended in the same
     * order on both sides and are rotated individually, with one fixed margin dimension.
     */
    void addSliderSelector(Item source, boolean mirrored) {
        sliding = false;
        expandedSpan = 0;
        FrameLayout frame = host.getPanels().get(mirrored).mainWidget;
        frame.removeAllViews();

        RelativeLayout widget = (RelativeLayout)getInflater().inflate(R.layout.fui_slider_selector, frame, false);
        widget.setRotation(mirrored ? 270 : 0);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)widget.getLayoutParams();
        layoutParams.width = getPanelWidth();
        widget.setLayoutParams(layoutParams);

        LinearLayout buttonContainer = widget.findViewById(R.id.fui_selector);
        int count = source.subItems.size();
        for (int i = 0; i < count; i++) {
            SubItem item = source.subItems.get(i);
            int resid = item.iconRes > 0 ? item.iconRes : R.drawable.fui_cancel;
            Drawable icon = ResourcesCompat.getDrawable(getResources(), resid, null);
            View button = getInflater().inflate(R.layout.fui_button, buttonContainer, false);
            button.setBackground(icon);
            ImageUtils.tintButton(getActivity(), (Button)button);
            button.setRotation(mirrored ? 90 : 0);

            button.setOnClickListener(buttonListener);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
            int margin = Math.round(getResources().getDimension(R.dimen.fui_slider_set_button_margin));
            if (mirrored) {
                params.bottomMargin = margin;
                params.topMargin = margin;
            }
            else {
                params.rightMargin = margin;
                params.leftMargin = margin;
            }
            button.setLayoutParams(params);
            buttonContainer.addView(button);
            viewToSubItem.put(button, item);
            subItemsById.put(item.id, item);
            viewsBySide.get(mirrored).put(item.id, button);
            enabledViews.add(button);
        }

        Button ok = widget.findViewById(R.id.ok);
        Button cancel = widget.findViewById(R.id.cancel);

        ok.setRotation(mirrored ? 90 : 0);
        cancel.setRotation(mirrored ? 90 : 0);
        ok.setOnClickListener(buttonListener);
        cancel.setOnClickListener(buttonListener);

        frame.addView(widget);
        enabledViews.add(ok);
        enabledViews.add(cancel);
    }

    /**
     * Every tracked title and textbox gets the same string resource.
     */
    void setTitleText(int id) {
        Resources res = getActivity().getResources();
        for (TextView text : textViews) {
            text.setText(res.getText(id));
        }
    }

    /**
     * A positive titleRes takes precedence over title; if neither is set, the layout's own text
     * remains.
     */
    void addTitle(Item source, boolean mirrored) {
        FrameLayout subWidget = host.getPanels().get(mirrored).subWidget;
        subWidget.removeAllViews();

        FrameLayout widget = (FrameLayout)getInflater().inflate(R.layout.fui_title, subWidget, false);
        TextView text = widget.findViewById(R.id.title);
        if (source.titleRes > 0) {
            text.setText(source.titleRes);
        }
        else if (source.title != null){
            text.setText(source.title);
        }
        widget.setRotation(mirrored ? 270 : 0);
        subWidget.addView(widget);
        textViews.add(text);
    }

    /**
     * Returns the item count, or 0 when empty, and slider mode delegates to addRecycler. Disabled
     * items are grayed and disabled, and they are not added to enabledViews, so
     * setControlsDisabled never enables them.
     */
    int addButtons(boolean mirrored) {
        if (isEmpty()) return 0;
        if (isSliderMode()) return addRecycler(mirrored);

        LinearLayout menu = host.getPanels().get(mirrored).subMenu;
        menu.removeAllViews();
        int screenWidth = getPanelWidth();
        int count = items.size();
        int span = Math.round(getResources().getDimension(R.dimen.fui_button_dim));
        int margin = EditControls.optimalButtonMargin(screenWidth, span, count);
        collapsedSpan = ((span + 2 * margin) * count) - screenWidth;
        for (int i = 0; i < count; i++) {
            Item item = items.get(i);
            int resid = item.iconRes > 0 ? item.iconRes : R.drawable.fui_cancel;
            Drawable icon = ResourcesCompat.getDrawable(getResources(), resid, null);
            boolean enabled = isItemEnabled(item.id);
            View button = getInflater().inflate(R.layout.fui_button, menu, false);
            if (!enabled) icon = ImageUtils.tintDrawable(icon, ResourcesCompat.getColor(getResources(), R.color.grayed, null));
            button.setBackground(icon);
            button.setEnabled(enabled);
            button.setOnClickListener(this);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
            if (mirrored) {
                params.bottomMargin = margin;
                params.topMargin = margin;
                menu.addView(button, 0);
            }
            else {
                params.rightMargin = margin;
                params.leftMargin = margin;
                menu.addView(button);
            }
            button.setLayoutParams(params);
            viewToItem.put(button, item);
            itemsById.put(item.id, item);
        }
        return items.size();
    }

    /**
     * Returns only the string title, so items built from a titleRes give null here.
     */
    @Override
    public String getTitle(int id) {
        return itemsById.get(id).title;
    }

    /**
     * Default thumbnail source: no bitmap, no rendering, and always ready.
     */
    @Override
    public Bitmap getThumb(int id) {
        return null;
    }

    @Override
    public void renderThumb(Bitmap dest, int selectionId) {}

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Side margins go to the host's item decorations. Items are registered by id because no
     * buttons are built in this mode. Each side's adapter is created once and reused, with its
     * count refreshed, and the cache is emptied so stale thumbnails are not reused.
     */
    int addRecycler(boolean mirrored) {
        int count = items.size();
        int screenWidth = getPanelWidth();
        int span = Math.round(getResources().getDimension(R.dimen.fui_thumb_container_dim));
        int margin = EditControls.optimalButtonMargin(screenWidth, span, count);
        if (mirrored) {
            host.decorations.get(true).setMargins(0, margin, 0, margin);
        }
        else {
            host.decorations.get(false).setMargins(margin, 0, margin, 0);
        }
        for (int i = 0; i < count; i++) {
            Item item = items.get(i);
            itemsById.put(item.id, item);
        }
        RecyclerView recycler = host.getPanels().get(mirrored).subRecycler;
        pool.clearCache();
        if (!sliderAdapters.containsKey(mirrored)) {
            sliderAdapters.put(mirrored, new ThumbAdapter(getActivity(), this, pool));
        }
        recycler.setLayoutManager(layoutManagers.get(mirrored));
        recycler.setAdapter(sliderAdapters.get(mirrored));
        sliderAdapters.get(mirrored).setCount(count);
        return items.size();
    }

    /**
     * Copies the other side's selected index and scrolls to it. It works only in slider mode with
     * both adapters present.
     */
    void syncSecondary(boolean mirrored) {
        if (!isSliderMode()) return;
        if (!sliderAdapters.containsKey(true) || !sliderAdapters.containsKey(false)) return;

        int pos = sliderAdapters.get(!mirrored).getSelectedIndex();
        sliderAdapters.get(mirrored).setSelectedIndex(pos);
        host.getPanels().get(mirrored).subRecycler.scrollToPosition(pos);
    }

    /**
     * Returns 0 in compact mode, otherwise the thumbnail or default dimension rounded to whole
     * pixels.
     */
    int getThumbContainerSize() {
        if (isCompact()) return 0;
        return Math.round(isSliderMode() ? getResources().getDimension(R.dimen.fui_thumb_container_dim) : getResources().getDimension(R.dimen.fui_default_dim));
    }
}
