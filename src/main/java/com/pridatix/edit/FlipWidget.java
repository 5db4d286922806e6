/*
 * Offers three flip sub-items. Choosing one stores its direction in working and pushes or replaces
 * a "flip" history entry, and onCommit adopts working as committed.
 */
package com.pridatix.edit;

import com.pridatix.phed.R;

import java.util.ArrayList;
import java.util.List;

public class FlipWidget extends FuiWidget {
  FlipArgs committed = new FlipArgs();
  FlipArgs working = null;


  static class FlipArgs extends Args {
    int dir = 0; // 0 - no flip, 1 - horizontal, 2 - vertical

    public FlipArgs() {
    }

    public FlipArgs(FlipArgs other) {
      this.dir = other.dir;
    }
  }

  FlipWidget(EditControls controls) {
    super(controls);
  }

  @Override
  void onSubItemSelected(int parentId, int direction) {
    // Sub-item ids are one above the dir codes: 1 gives 0 (no flip), 2 gives 1 (horizontal) and 3
    // gives 2 (vertical).
    working.dir = direction - 1;

    if (selectedIndex < 0)
      selectedIndex = history.push("flip", working);
    else
      history.set(working);
  }

  @Override
  int getDefaultIndex(int parentId) {
    // Always highlights the first sub-item, whatever direction was committed.
    return 1;
  }


  @Override
  void prepareHeader() {
    committed = new FlipArgs();
  }

  @Override
  void resetSelectionState() {
    history.set(committed);
  }

  @Override
  void setupViews() {
    List<SubItem> si = new ArrayList<>();
    si.add(new SubItem(1, R.drawable.orig, R.string.fui_title_flip_orig));
    si.add(new SubItem(2, R.drawable.fliph, R.string.fui_title_flip_hor));
    si.add(new SubItem(3, R.drawable.flipv, R.string.fui_title_flip_ver));
    items.add(new Item(1, 2, 0, 0, si));
  }

  @Override
  void updateLayout() {
    working = new FlipArgs(committed);
  }


  @Override
  int getStartSelection() {
    return R.string.fui_title_flip;
  }

  @Override
  void onCommit() {
    committed = working;
  }
}
