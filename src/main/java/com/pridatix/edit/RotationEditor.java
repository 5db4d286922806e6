/*
 * Quick-rotation panel offering four fixed angles as sub-items of one item. A choice writes its
 * angle into a draft copy of the applied parameters. The first choice pushes a "quickRot" history
 * entry, and later choices overwrite that entry. updateLayout creates the draft,
 * resetSelectionState puts applied back into history, and onCommit adopts the draft. updateLayout
 * must therefore run before any choice is handled.
 */
package com.pridatix.edit;

import com.pridatix.phed.R;

import java.util.ArrayList;
import java.util.List;

public class RotationEditor extends FuiWidget {

    // Indexed by sub-item id; index 0 is unused.
    static final int[] ROTATION_DEGREES = new int[]{ 0, 0, 270, 90, 180 };

    RotationParams applied = new RotationParams();
    RotationParams draft = null;

    RotationEditor(EditControls controller) { super(controller); }

    @Override
    void onSubItemSelected(int itemId, int subItemId) {
        // draft stays null until updateLayout has run. A negative selectedIndex means this session
        // has no history entry yet.
        draft.rot = ROTATION_DEGREES[subItemId];
        if (selectedIndex  < 0) {
            selectedIndex = history.push("quickRot", draft);
        } else {
            history.set(draft);
        }
    }

    @Override
    int getDefaultIndex(int itemId) {
        return 1;
    }

    @Override
    void prepareHeader() {
        applied = new RotationParams();
    }

    @Override
    void resetSelectionState() {
        history.set(applied);
    }

    @Override
    void setupViews() {
        List<SubItem> list = new ArrayList<>();
        list.add(new SubItem(1, R.drawable.orig, R.string.fui_title_qrot_orig));
        list.add(new SubItem(2, R.drawable.qrot270, R.string.fui_title_qrot_270));
        list.add(new SubItem(3, R.drawable.qrot90, R.string.fui_title_qrot_90));
        list.add(new SubItem(4, R.drawable.qrot180, R.string.fui_title_qrot_180));
        items.add(new Item(1, 2, 0, 0, list));
    }

    @Override
    void updateLayout() {
        // Edits go to a copy so resetSelectionState can fall back to applied until commit.
        draft = new RotationParams(applied);
    }

    @Override
    int getStartSelection() {
        return R.string.fui_title_qrot;
    }

    @Override
    void onCommit() {
        // The draft object itself becomes applied, so the next updateLayout copies it again before
        // any further edits.
        applied = draft;
    }

    static class RotationParams extends Args {
        int rot = 0;

        public RotationParams() { }

        public RotationParams(RotationParams params) {
            rot = params.rot;
        }
    }
}
