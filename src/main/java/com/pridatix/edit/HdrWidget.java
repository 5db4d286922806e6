/*
 * Edits three HDR tone values through sliders and keeps them in the editor's history under the
 * "hdr" key. updateLayout copies the committed currentArgs into pendingArgs. Slider moves write
 * into that copy and then push or update one history entry. onCommit adopts the copy as the new
 * committed state. A selectedIndex below zero means no entry has been pushed yet, so the first
 * change pushes one and later changes overwrite it in place.
 */
package com.pridatix.edit;

import com.pridatix.phed.R;

public class HdrWidget extends FuiWidget {

    static class HdrArgs extends FuiWidget.Args {
        /**
         * mic, mac and top are slider fractions; stdev has no slider here and is only carried
         * along by the copy constructor.
         */
        float mic = 0.5f;
        float mac = 0.5f;
        float top = 0.15f;
        float stdev = 20;

        public HdrArgs() {}

        public HdrArgs(HdrArgs a) {
            mic = a.mic;
            mac = a.mac;
            top = a.top;
            stdev = a.stdev;
        }
    }

    HdrArgs currentArgs = new HdrArgs();
    /**
     * Null until updateLayout runs, so onSliderChanged and onCommit rely on updateLayout having
     * run first.
     */
    HdrArgs pendingArgs = null;

    HdrWidget(EditControls controls) {
        super(controls);
    }

    @Override
    boolean requiresConfirm() { return true; }

    @Override
    void prepareHeader() {
        currentArgs = new HdrArgs();
    }

    @Override
    void resetSelectionState() {
        history.set(currentArgs);
    }

    @Override
    void setupViews() {
        // The first Item argument is the slider id that onSliderChanged and getSliderProgress
        // switch on: 1 is mic, 2 is mac, 3 is top, whatever the display order.
        items.add(new Item(2, 1, R.drawable.hdr_mac, R.string.fui_title_hdr_mac));
        items.add(new Item(1, 1, R.drawable.hdr_mic, R.string.fui_title_hdr_mic));
        items.add(new Item(3, 1, R.drawable.hdr_top, R.string.fui_title_hdr_top));
    }

    @Override
    void onSliderChanged(int id, int progress) {
        float val = toFraction(progress);

        switch (id) {
            case 1:
                pendingArgs.mic = val;
                break;
            case 2:
                pendingArgs.mac = val;
                break;
            case 3:
                pendingArgs.top = val;
                break;
        }

        if (selectedIndex < 0) {
            selectedIndex = history.push("hdr", pendingArgs);
        } else {
            history.set(pendingArgs);
        }
    }

    @Override
    int getSliderProgress(int id) {
        float val = 0.0f;

        switch (id) {
            case 1:
                val = currentArgs.mic;
                break;
            case 2:
                val = currentArgs.mac;
                break;
            case 3:
                val = currentArgs.top;
                break;
        }

        return toScaledInt(val);
    }

    @Override
    void updateLayout() {
        pendingArgs = new HdrArgs(currentArgs);
    }

    @Override
    int getStartSelection() { return R.string.fui_title_hdr; }

    @Override
    void reset() {
        super.reset();
        // After the base reset, an undoable state gets a fresh "hdr" entry holding the committed
        // values, which is marked pending and rendered.
        if (getNavigator().canUndo()) {
            selectedIndex = history.push("hdr", currentArgs);
            pending = true;
            getOverlay().requestRender(false);
        }
    }

    @Override
    void onCommit() {
        // Takes the same object, not a copy, so both fields share it until the next updateLayout
        // copies it again.
        currentArgs = pendingArgs;
    }

    @Override
    void selectItem(int keepId, boolean apply, boolean isFullselect) {
        super.selectItem(keepId, apply, isFullselect);
        // When nothing can be undone after the base selection, the entry this widget pushed is
        // popped and the widget returns to its no-entry state.
        if (!getNavigator().canUndo()) {
            history.pop();
            pending = false;
            selectedIndex = -1;
            getOverlay().requestRender(false);
        }
    }

    @Override
    void showItem(int id) {
        super.showItem(id);
        if (selectedIndex < 0) {
            selectedIndex = history.push("hdr", currentArgs);
            pending = true;
            getOverlay().requestRender(false);
        }
    }
}
