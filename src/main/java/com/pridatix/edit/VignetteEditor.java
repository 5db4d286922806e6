/*
 * Vignette editor whose single slider drives two linked values on a draft copy of applied,
 * replacing the current history entry on every move. reset pushes a "vignette" entry from applied,
 * marks it pending and asks the overlay to redraw. onCommit adopts the draft, and updateLayout
 * must create that draft before slider events arrive.
 */
package com.pridatix.edit;

import com.pridatix.phed.R;

public class VignetteEditor extends FuiWidget {

    VignetteParams applied = new VignetteParams();
    VignetteParams draft = null;

    VignetteEditor(EditControls controller) { super(controller); }

    @Override
    void prepareHeader() {
        applied = new VignetteParams();
    }

    @Override
    void resetSelectionState() {
        history.set(applied);
    }

    @Override
    void setupViews() {
        items.add(new Item(1, 1, 0, R.string.fui_title_vig_val));
    }

    @Override
    void onSliderChanged(int itemId, int progress) {
        float value = toFraction(progress);

        if (itemId == 1) {
            draft.val1 = lerpInverted(value, 0.7f, 1.3f);
            // val2 is kept 0.5 above val1, as in the defaults 1.0 and 1.5.
            draft.val2 = draft.val1 + 0.5f;
        }

        history.set(draft);
    }

    @Override
    int getSliderProgress(int itemId) {
        // Uses the mirrored counterpart of the mapping in onSliderChanged, so the slider reopens
        // where the committed val1 places it.
        return toScaledInt( itemId == 1 ? normalizeMirrored(applied.val1, 0.7f, 1.3f) : 0.0f );
    }

    @Override
    void updateLayout() {
        draft = new VignetteParams(applied);
    }

    @Override
    void reset() {
        super.reset();
        selectedIndex = history.push("vignette", applied);
        pending = true;
        getOverlay().requestRender(false);
    }

    @Override
    void onCommit() {
        applied = draft;
    }

    static class VignetteParams extends Args {
        float val1 = 1.0f;
        float val2 = 1.5f;

        public VignetteParams() { }

        public VignetteParams(VignetteParams params) {
            val1 = params.val1;
            val2 = params.val2;
        }
    }
}
