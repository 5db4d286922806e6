/*
 * Builds and drives the edit tool menu: each entry pairs an id and an icon with a FuiWidget. One
 * button per entry is inflated into both a portrait and a landscape panel set, so either
 * orientation is ready. A click selects the entry's widget, shows its sub panel and resets it, and
 * clicking the same button again ends the session and closes it. Selection state (selectedId,
 * selectedView, activeWidget) is shared by the click, back and orientation paths. Rotation moves
 * the highlight and the scroll position over to the other panel set.
 */
package com.pridatix.edit;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatix.phed.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditControls implements View.OnClickListener {
    static class MenuItem {
        int id;
        int iconRes;
        FuiWidget widget;

        MenuItem(int id, int iconRes, FuiWidget widget) {
            this.id = id;
            this.iconRes = iconRes;
            this.widget = widget;
        }
    }

    /**
     * Id of the selected entry, 0 for none; activeWidget and selectedView are only read while it
     * is nonzero.
     */
    int selectedId = 0;
    View selectedView;
    FuiWidget activeWidget;
    /**
     * Filled by populateButtons; itemsByView holds the buttons of both orientations, so a click on
     * either panel set resolves to the same entry.
     */
    HashMap<View, MenuItem> itemsByView = new HashMap<>();
    HashMap<Integer, MenuItem> itemsById = new HashMap<>();
    /**
     * Entries in the order initItems adds them; portrait shows them left to right, landscape shows
     * them reversed from the top.
     */
    List<MenuItem> items = new ArrayList<>();
    BaseActivity activity;
    boolean landscape;
    /**
     * Keyed by the landscape flag, false for the portrait set and true for the landscape set;
     * panels and decorations use the same keys.
     */
    HashMap<Boolean, HashMap<Integer, View>> buttonsByMode = new HashMap<>(2);
    HashMap<Boolean, PanelViews> panels;
    HashMap<Boolean, MarginDecoration> decorations;
    /**
     * Shorter screen side in pixels, used as the main menu length in both orientations.
     */
    int screenMinDim = 0;
    /**
     * Pixels by which the buttons and their margins exceed screenMinDim, negative when they fit;
     * used as the scroll span when mirroring the main menu scroll.
     */
    int overflow = 0;
    Handler handler = new Handler();
    PanelAnimator animator = new PanelAnimator();
    FuiCallback callback;
    /**
     * While true, clicks are ignored and every widget has its controls disabled.
     */
    boolean locked;
    EditHost overlay;

    static final Boolean DEBUG = false;

    public interface FuiCallback {
        void onApply();
        void getImageSize(ImageUtils.IntPair imageSize);
        void onToggleLock(boolean locked);
        void onModeChanged(int toModeId);
        void onCropAspect(int aspect);
        boolean canUndo();
    }

    /**
     * Order matters: items must exist and the panels must be looked up before populateButtons
     * fills both menus, and onOrientationChanged then shows the current orientation's set. Throws
     * ClassCastException if the activity is not a FuiCallback.
     */
    EditControls(BaseActivity activity, EditHost overlay) {
        if (activity instanceof FuiCallback)
            callback = (FuiCallback) activity;
        else
            throw new ClassCastException("Activity must implement FuiCallback");
        this.activity = activity;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenMinDim = Math.min(metrics.widthPixels, metrics.heightPixels);
        this.overlay = overlay;

        buttonsByMode.put(false, new HashMap<>());
        buttonsByMode.put(true, new HashMap<>());

        initItems();
        initPanels();
        populateButtons(false);
        populateButtons(true);
        onOrientationChanged(this.activity.getResources().getConfiguration().orientation);
    }

    /**
     * Returns the margin for each side of a button. When the buttons overflow menuDim, the margin
     * grows from 0 until the partial button at the edge shows between butDim/3 and butDim -
     * butDim/3 pixels, capped at butDim/2. When they fit, the margin is 0, or butDim/4 if they
     * fill less than half the menu.
     */
    static int optimalButtonMargin(int menuDim, int butDim, int nrButtons) {
        int marginLimit, fit;
        int minMargin = 0;

        if (DEBUG) Log.d("Fui", String.format("optButMargin: menuDim %d, butDim %d, nrButtons %d", menuDim, butDim, nrButtons));
        if (nrButtons * butDim > menuDim) {
            marginLimit = butDim/2;
            int fitLimit = butDim/3;
            int margin;
            // grow the margin until the last partly visible button shows a reasonable part
            for (margin = 0; ; margin++) {
                // Example: menuDim 1000, butDim 100, 11 buttons. Margin 0 leaves 0, margin 1
                // leaves 1000 % 102 = 82 (above 67), and margin 2 leaves 1000 % 104 = 64, within
                // 33..67, so 2 is returned.
                fit = menuDim%(butDim + 2*margin);
                if (DEBUG) Log.d("Fui", String.format("optButMargin:fit %d, fitLimit %d", fit, fitLimit));
                if ((fit >= fitLimit && fit <= butDim-fitLimit) || margin >= marginLimit)
                    break;
            }
            minMargin = margin;
        } else {
            if (DEBUG) Log.d("Fui", "optButMargin: buttons fit");
            // E.g. 3 buttons of 100 in 1000 pixels take 300 < 500, giving a margin of 25.
            if (nrButtons * butDim < menuDim/2)
                minMargin = butDim/4;
        }
        if (DEBUG) Log.d("Fui", String.format("optButMargin: ret %d", minMargin));
        return minMargin;
    }

    /**
     * Steps back one level: a sub item selected inside the active widget is deselected first;
     * otherwise the widget's session ends and the selection is cleared without animation. Returns
     * false only when nothing was selected.
     */
    public boolean collapseSelection() {
        if (selectedId == 0)
            return false;
        int subId = activeWidget.getSelectedId();
        if (subId != 0) {
            activeWidget.selectItem(subId, false, true);
            return true;
        }
        activeWidget.endSession();
        clearSelection(false );
        return true;
    }

    /**
     * View handles for one orientation's panel set, looked up once in initPanels.
     */
    static class PanelViews {
        View root;
        View mainScroll, subScroll;
        FrameLayout mainWidget, subWidget;
        LinearLayout mainMenu, subMenu;
        View subPanel;
        RecyclerView subRecycler;
    }

    /**
     * Runs after the delay posted by animateReveal: it applies the scroll, then shows a landscape
     * panel that was made invisible while it had no size.
     */
    private void revealPanel(boolean sub, boolean landscape, int hOffset, int vOffset,
                             boolean justShown, View justShownView) {
        setScrollPosition(sub, landscape, hOffset, vOffset);
        if (landscape && !justShown)
            justShownView.setVisibility(View.VISIBLE);
    }

    /**
     * Carries the scroll of the panel being hidden over to the one being shown, mirrored by span
     * because the landscape buttons run in reverse. Going to landscape, scrollY becomes span minus
     * the portrait scrollX, e.g. 144 - 44 = 100. Going to portrait, scrollX becomes span minus the
     * landscape scrollY, but only if the old panel had been laid out; otherwise it is 0.
     */
    void animateReveal(boolean sub, boolean landscape, int span) {

        int vOffset = getScrollPosition(sub, !landscape, span);
        PanelViews otherPanel = panels.get(!landscape);
        View otherPanelView = sub? otherPanel.subScroll : otherPanel.mainScroll;
        PanelViews panel = panels.get(landscape);
        View panelView = sub ? panel.subScroll : panel.mainScroll;
        // A nonzero width means the view has been laid out, so the old panel holds a real scroll
        // position and the new one can already scroll.
        boolean justHidden = otherPanelView.getWidth() != 0;
        boolean justShown = panelView.getWidth() != 0;
        int hOffset = (landscape || justHidden) ? vOffset : 0;
        // A landscape panel without a size is kept invisible until its scroll is set, so it never
        // appears at the wrong offset.
        if (landscape && !justShown)
            panelView.setVisibility(View.INVISIBLE);
        // The scroll is set after a 100 ms delay rather than at once, since a view that has not
        // been laid out has no extent to scroll.
        handler.postDelayed(() -> revealPanel(sub, landscape, hOffset, span, justShown,
                panelView), 100);
    }

    /**
     * Inflates one button per entry into the given orientation's main menu and registers it in the
     * lookup maps. The button size comes from the inflated layout width, and the margin and
     * overflow are computed once from it with screenMinDim as the menu length, so both calls yield
     * the same values.
     */
    void populateButtons(boolean landscape) {
        Resources resources = activity.getResources();
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout menu = panels.get(landscape).mainMenu;
        int minDim = screenMinDim;
        int nrItems = items.size();
        int buttonDim = 0;
        int margin = 0;
        for (int i=0; i<nrItems; i++) {
            MenuItem item = items.get(i);
            Button button = (Button) inflater.inflate(R.layout.fui_button, menu, false);
            button.setOnClickListener(this);
            button.setBackground(ResourcesCompat.getDrawable(resources, item.iconRes,
                    null));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            // calculate only once
            if (buttonDim == 0) {
                buttonDim = params.width;
                margin = optimalButtonMargin(minDim, buttonDim, nrItems);
                // Example: 11 buttons of 100 with margin 2 give 104 * 11 - 1000 = 144 pixels of
                // overflow.
                overflow = (buttonDim + 2*margin) * nrItems - minDim;
            }
            // The landscape menu runs vertically, so its margins go above and below; portrait
            // margins go left and right.
            if (landscape) {
                params.bottomMargin = margin;
                params.topMargin = margin;
                // Inserting at index 0 reverses the entry order in the vertical menu.
                menu.addView(button, 0);
            } else {
                params.rightMargin = margin;
                params.leftMargin = margin;
                menu.addView(button);
            }
            // The second call overwrites itemsById with the same entries; each orientation map
            // gets its own button.
            itemsByView.put(button, item);
            itemsById.put(item.id, item);
            buttonsByMode.get(landscape).put(item.id, button);
        }
    }

    /**
     * Looks up both panel sets, so the activity's content view must contain both; each sub
     * recycler gets its own MarginDecoration.
     */
    void initPanels() {
        panels = new HashMap<>(2);
        decorations = new HashMap<>(2);

        PanelViews portrait = new PanelViews();
        portrait.root = activity.findViewById(R.id.fui_port_main);

        portrait.mainScroll = activity.findViewById(R.id.fui_port_main_scroll);
        portrait.mainMenu = activity.findViewById(R.id.fui_port_main_menu);
        portrait.mainWidget = activity.findViewById(R.id.fui_port_main_widget);
        portrait.subPanel = activity.findViewById(R.id.fui_port_sub);
        portrait.subScroll = activity.findViewById(R.id.fui_port_sub_scroll);
        portrait.subMenu = activity.findViewById(R.id.fui_port_sub_menu);
        portrait.subRecycler = activity.findViewById(R.id.fui_port_sub_recycler);
        portrait.subWidget = activity.findViewById(R.id.fui_port_sub_widget);
        panels.put(false, portrait);
        decorations.put(false, new MarginDecoration());
        portrait.subRecycler.addItemDecoration(decorations.get(false));

        PanelViews landscape = new PanelViews();
        landscape.root = activity.findViewById(R.id.fui_land_main);
        landscape.mainScroll = activity.findViewById(R.id.fui_land_main_scroll);
        landscape.mainMenu = activity.findViewById(R.id.fui_land_main_menu);
        landscape.mainWidget = activity.findViewById(R.id.fui_land_main_widget);
        landscape.subPanel = activity.findViewById(R.id.fui_land_sub);
        landscape.subScroll = activity.findViewById(R.id.fui_land_sub_scroll);
        landscape.subMenu = activity.findViewById(R.id.fui_land_sub_menu);
        landscape.subRecycler = activity.findViewById(R.id.fui_land_sub_recycler);
        landscape.subWidget = activity.findViewById(R.id.fui_land_sub_widget);
        panels.put(true, landscape);
        decorations.put(true, new MarginDecoration());
        landscape.subRecycler.addItemDecoration(decorations.get(true));
    }

    /**
     * Button size from resources, plus the active widget's thumb container size while an entry is
     * selected.
     */
    int getButtonDim() {
        int dim = Math.round(activity.getResources().getDimension(R.dimen.fui_button_dim));
        if (selectedId > 0)
            dim += activeWidget.getThumbContainerSize();
        return dim;
    }


    /**
     * Landscape returns pos minus the vertical scroll of the chosen landscape scroll view;
     * portrait ignores pos and returns the horizontal scroll of the portrait one.
     */
    int getScrollPosition(boolean sub, boolean landscape, int pos) {
        if (landscape) {
            pos -= ((ScrollView) (sub ? panels.get(true).subScroll : panels.get(true).mainScroll)).getScrollY();
        } else {
            pos = ((HorizontalScrollView) (sub ? panels.get(false).subScroll : panels.get(false).mainScroll)).getScrollX();
        }
        return pos;
    }

    public HashMap<Boolean, PanelViews> getPanels() {
        return panels;
    }

    boolean isLandscape() {
        return landscape;
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Makes item the selection and shows its sub panel: hidden for compact widgets, slid in by the
     * thumb container size when animate is set, and otherwise shown at once.
     */
    void selectItem(View view, MenuItem item, boolean animate) {
        activeWidget = item.widget;
        selectedId = item.id;
        selectedView = view;
        selectedView.setSelected(true);
        activeWidget.rebuildButtons();
        // Ending a running slide applies its final visibility now, before this method sets the new
        // one.
        animator.cancelAnimation();
        if (activeWidget.isCompact())
            panels.get(landscape).subPanel.setVisibility(View.GONE);
        else if (animate)
            animator.animateSlide(panels.get(landscape).subPanel, View.VISIBLE,
                    activeWidget.getThumbContainerSize(), landscape);
        else
            panels.get(landscape).subPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Also consulted by onClick, which ignores every button while locked.
     */
    void setLocked(boolean locked) {
        this.locked = locked;
        for (MenuItem item : items) {
            item.widget.setControlsDisabled(locked);
        }
    }

    /**
     * List order is the button order; ids are independent of it and must be positive, because 0
     * means no selection and getButtonDim and handleBack test for > 0.
     */
    void initItems() {
        items.add(new MenuItem(9, R.xml.curve, new LutWidget(this)));
        items.add(new MenuItem(11, R.xml.fx, new FxWidget(this)));
        items.add(new MenuItem(10, R.xml.hdr, new HdrWidget(this)));
        items.add(new MenuItem(5, R.xml.adj, new AdjustWidget(this)));
        items.add(new MenuItem(7, R.xml.usm, new UnsharpMaskEditor(this)));
        items.add(new MenuItem(8, R.xml.vig, new VignetteEditor(this)));
        items.add(new MenuItem(1, R.xml.crop, new CropWidget(this)));
        items.add(new MenuItem(6, R.xml.bal, new BalanceWidget(this)));
        items.add(new MenuItem(4, R.xml.frot, new RotateWidget(this)));
        items.add(new MenuItem(3, R.xml.flip, new FlipWidget(this)));
        items.add(new MenuItem(2, R.xml.qrot, new RotationEditor(this)));
    }

    void onOrientationChanged(int orientation) {
        landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        for (MenuItem item : items)
            item.widget.syncSliders(landscape);
        // Hides the sub panel of the set being left.
        panels.get(!landscape).subPanel.setVisibility(View.GONE);
        if (selectedId != 0) {
            panels.get(landscape).subPanel.setVisibility((activeWidget.isCompact() ? View.GONE : View.VISIBLE));
            selectedView.setSelected(false);
            // The highlight moves to the same entry's button in the other set, since each
            // orientation has its own buttons.
            selectedView = buttonsByMode.get(landscape).get(selectedId);
            selectedView.setSelected(true);
            // Only widgets with several sub items carry their sub menu scroll over.
            if (activeWidget.hasMultipleItems()) {
                animateReveal(true, landscape, activeWidget.getSpan());
                activeWidget.syncSecondary(landscape);
            }
        }
        panels.get(!landscape).root.setVisibility(View.GONE);
        panels.get(landscape).root.setVisibility(View.VISIBLE);
        // The main menu scroll uses overflow as its span.
        animateReveal(false, landscape, overflow);
    }

    /**
     * Ends any open selection first. Clicking the selected button only closes it with a slide.
     * Another entry opens without a slide if one was already open. An entry whose widget is empty
     * is never selected: it is reset and its session ended straight away.
     */
    @Override
    public void onClick(View view) {
        boolean fromSameItem = false;

        if (locked)
            return;
        MenuItem item = itemsByView.get(view);
        if (item.id == selectedId)
            fromSameItem = true;
        boolean fromOtherSelected = false;
        if (selectedId != 0) {
            activeWidget.endSession();
            clearSelection(fromSameItem);
            fromOtherSelected = true;
        }
        if (!fromSameItem) {
            if (item.widget.isEmpty()) {
                item.widget.reset();
                item.widget.endSession();
            }
            else {
                selectItem(view, item, !fromOtherSelected);
                activeWidget.reset();
            }
        }
    }

    /**
     * Landscape scrolls vertically to vOffset - hOffset; portrait uses hOffset as the horizontal
     * scroll and ignores vOffset.
     */
    void setScrollPosition(boolean sub, boolean landscape, int hOffset, int vOffset) {
        if (landscape) {
            ((ScrollView) (sub ? panels.get(true).subScroll : panels.get(true).mainScroll)).setScrollY(vOffset - hOffset);
        } else {
            ((HorizontalScrollView) (sub ? panels.get(false).subScroll : panels.get(false).mainScroll)).setScrollX(hOffset);
        }
    }

    /**
     * Collapses up to two selection levels, noting before each step whether the widget had pending
     * changes. If nothing was selected, or a pending change was seen, it pops the edit stack and
     * re-renders. Returns false only when that pop fails.
     */
    public boolean handleBack() {
        boolean hasSub = false;
        boolean canUndo = false;

        hasSub = selectedId > 0;
        if (hasSub) {
            canUndo = activeWidget.isPending();
            collapseSelection();
            // If the first collapse only deselected a sub item, the menu is still open, so a
            // second collapse closes it.
            if (selectedId != 0) {
                canUndo = activeWidget.pending;
                collapseSelection();
            }
        }
        if (!hasSub || canUndo) {
            if (Edit.get(activity).pop()) {
                overlay.requestRender(false);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Deselects the entry and hides its sub panel, sliding it out when fromSame is set and hiding
     * it at once otherwise. Does not end the widget's session; collapseSelection and onClick do
     * that before calling it.
     */
    public void clearSelection(boolean fromSame) {
        if (selectedId == 0)
            return;
        animator.cancelAnimation();
        if (selectedView != null)
            selectedView.setSelected(false);

        if (panels.get(landscape).subPanel.getVisibility() == View.VISIBLE) {
            if (fromSame)
                animator.animateSlide(panels.get(landscape).subPanel, View.GONE,
                        activeWidget.getThumbContainerSize(), landscape);
            else
                panels.get(landscape).subPanel.setVisibility(View.GONE);
        }
        activeWidget = null;
        selectedId = 0;
    }
}
