/*
 * Offers a list of named filters as selectable items with thumbnails, plus one strength slider,
 * and records the choice in history under the "lut" key. Each item id is a 1-based position in
 * lutEntries. The entry at that position supplies the numeric filter id used for thumbnails and
 * for LutArgs.id. updateLayout copies the committed currentArgs into pendingArgs, showItem and
 * slider moves edit that copy, and onCommit adopts it.
 */
package com.pridatix.edit;

import android.graphics.Bitmap;

import com.pridatix.phed.R;

import java.util.ArrayList;
import java.util.List;

public class LutWidget extends FuiWidget {

    static class LutEntry {
        int id;
        String name;

        LutEntry(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static class LutArgs extends FuiWidget.Args {
        /**
         * val starts at 1.0 and is later set only by the slider through lerp with bounds 0.5 and
         * 1.0; id holds a LutEntry filter id and stays 0 until showItem sets one.
         */
        float val = 1.0f;
        int id = 0;

        public LutArgs() {
        }

        public LutArgs(LutArgs a) {
            id = a.id;
            val = a.val;
        }
    }

    static void addLut(int id, String name) {
        lutEntries.add(new LutEntry(id, name));
    }

    /**
     * List order fixes the item ids handed out by setupViews, so inserting or reordering entries
     * changes which filter a given item id selects. The field is declared above the static block
     * so it is initialised before addLut runs.
     */
    static final List<LutEntry> lutEntries = new ArrayList<>();
    static {
        addLut(302, "1960");
        addLut(301, "1930");
        addLut(303, "Full Moon");
        addLut(300, "Hollywood");
        addLut(305, "Sundown");
        addLut(304, "Campfire");
        addLut(200, "June");
        addLut(211, "Lake");
        addLut(206, "Fall");
        addLut(202, "Rapids");
        addLut(203, "Beach");
        addLut(212, "Breeze");
        addLut(201, "Canyon");
        addLut(215, "Boardwalk");
        addLut(207, "Placid");
        addLut(217, "September");
        addLut(204, "Peak");
        addLut(216, "Noon");
        addLut(218, "Trail");
        addLut(210, "Den");
        addLut(209, "Forest");
        addLut(205, "Windmill");
        addLut(208, "Desert");
        addLut(213, "Limelight");
        addLut(214, "Trek");
        addLut(103, "BD-1");
        addLut(101, "BB-1");
        addLut(105, "BD-2");
        addLut(100, "BB-2");
        addLut(118, "GD-1");
        addLut(102, "BB-3");
        addLut(117, "RB-1");
        addLut(110, "YD-1");
        addLut(104, "BD-3");
        addLut(108, "ND-1");
        addLut(113, "CM-1");
        addLut(107, "NM-1");
        addLut(119, "MB-1");
        addLut(109, "YB-1");
        addLut(106, "NM-2");
        addLut(115, "RB-3");
        addLut(111, "CB-1");
        addLut(114, "CD-1");
        addLut(112, "CB-2");
        addLut(116, "RB-2");

    }

    LutArgs currentArgs = new LutArgs();
    LutArgs pendingArgs = null;

    LutWidget(EditControls controls) {
        super(controls);

    }

    @Override
    void resetSelectionState() {
        history.set(currentArgs);
    }

    @Override
    void prepareHeader() {
        currentArgs = new LutArgs();
    }

    @Override
    void setupViews() {
        int size = lutEntries.size();
        // Ids start at 1, so item i maps to lutEntries.get(i - 1); renderThumb and showItem rely
        // on the same offset.
        for (int i=1; i <= size; ++i) {
            LutEntry item = lutEntries.get(i - 1);
            items.add(new Item(i, 1, 0, item.name));
        }
    }

    @Override
    public void renderThumb(Bitmap bmp, int id) {
        LutEntry item = lutEntries.get(id - 1);
        history.filterThumb(bmp, item.id);
    }

    @Override
    void onSliderChanged(int id, int progress) {
        float v = toFraction(progress);
        // getSliderProgress inverts this with normalize over the same 0.5 and 1.0 bounds, so both
        // places must change together.
        pendingArgs.val = lerp(v, 0.5f, 1.0f);
        // Uses set only, so the slider updates the current history entry rather than pushing a new
        // one.
        history.set(pendingArgs);
    }

    @Override
    int getSliderProgress(int id) {
        return toScaledInt(normalize(currentArgs.val,
                0.5f, 1.0f));
    }

    @Override
    void updateLayout() {
        pendingArgs = new LutArgs(currentArgs);
    }

    @Override
    int getStartSelection() { return R.string.fui_title_lut; }

    @Override
    boolean isSliderMode() { return true; }

    @Override
    void onCommit() {
        currentArgs = pendingArgs;
    }

    @Override
    void showItem(int id) {
        super.showItem(id);
        LutEntry item = lutEntries.get(id - 1);
        pendingArgs.id = item.id;

        // The first item shown pushes a "lut" entry and stores its index; later items overwrite
        // that entry, so switching filters does not stack history entries.
        if (selectedIndex < 0) {
            selectedIndex = history.push("lut", pendingArgs);
        } else {
            history.set(pendingArgs);
        }

        getOverlay().requestRender(false);
    }
}
