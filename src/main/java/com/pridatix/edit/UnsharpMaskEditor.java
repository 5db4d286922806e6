/*
 * Unsharp-mask strength editor with one slider. Each slider move maps progress to a strength
 * between 0 and 2 on a draft copy of applied, then replaces the current history entry. reset
 * pushes a fresh "usm" entry built from applied, marks it pending and requests a redraw. Threshold
 * and standard deviation keep their defaults, because no control changes them.
 */
package com.pridatix.edit;

import com.pridatix.phed.R;

public class UnsharpMaskEditor extends FuiWidget {

    UnsharpMaskParams applied = new UnsharpMaskParams();
    UnsharpMaskParams draft = null;

    UnsharpMaskEditor(EditControls controller) { super(controller); }

    @Override
    void prepareHeader() {
        applied = new UnsharpMaskParams();
    }

    @Override
    void resetSelectionState() {
        history.set(applied);
    }

    @Override
    void setupViews() {
        items.add(new Item(1, 1, 0, R.string.fui_title_usm));
    }

    @Override
    void onSliderChanged(int itemId, int progress) {
        float value = toFraction(progress);

        if (itemId == 1) {
            // A fraction of 0.5 yields strength 1.0, the default.
            draft.val = lerp(value, 0.0f, 2.0f);
        }

        history.set(draft);
    }

    @Override
    int getSliderProgress(int itemId) {
        // Reads applied rather than draft, so the slider reopens at the committed strength; any
        // other item id shows zero.
        return toScaledInt( itemId == 1 ? normalize(applied.val, 0.0f, 2.0f) : 0.0f );
    }

    @Override
    void updateLayout() {
        draft = new UnsharpMaskParams(applied);
    }

    @Override
    void reset() {
        super.reset();
        // Pushing rather than setting records a new entry, and its index is what later set calls
        // replace.
        selectedIndex = history.push("usm", applied);
        pending = true;
        getOverlay().requestRender(false);
    }

    @Override
    void onCommit() {
        applied = draft;
    }

    static class UnsharpMaskParams extends Args {
        float val = 1.0f;
        float thres = 0.0f;
        float stdev = 1.0f;

        public UnsharpMaskParams() { }

        public UnsharpMaskParams(UnsharpMaskParams params) {
            val = params.val;
            thres = params.thres;
            stdev = params.stdev;
        }
    }
}
