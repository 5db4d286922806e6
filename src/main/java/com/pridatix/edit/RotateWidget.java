/*
 * Previews a free rotation through the view style rather than the edit history. Slider moves send
 * the angle to history.setView, reset switches the rotated style on at 0, endSession restores the
 * normal style, and only onCommit pushes a "freeRot" entry.
 */
package com.pridatix.edit;

import com.pridatix.phed.R;

public class RotateWidget extends FuiWidget {
  RotateArgs committed = new RotateArgs();
  RotateArgs working = null;


  static class RotateArgs extends Args {
    float rot = 0; // (-20 .. 0 .. +20)

    public RotateArgs() {
    }

    public RotateArgs(RotateArgs other) {
      this.rot = other.rot;
    }
  }

  RotateWidget(EditControls controls) {
    super(controls);
  }

  @Override
  boolean isCompact() {
    return true;
  }

  @Override
  void prepareHeader() {
    committed = new RotateArgs();
  }

  @Override
  void resetSelectionState() {
  }

  @Override
  void setupViews() {
    items.add(new Item(1, 1, 0,0));
  }

  @Override
  void onSliderChanged(int id, int n) {
    // convert n to rot with a range of [-20..20], negated
    float r = toFraction(n);
    if (id == 1)
      working.rot = -lerp(r, -20, 20);

    // Only the view is updated here; no history entry is pushed until onCommit.
    history.setView(Edit.VIEW_STYLE_ROT, working.rot);
  }

  @Override
  int getSliderProgress(int id) {
    float r = 0;
    if (id == 1)
      r = normalize(committed.rot, -20, 20);

    return toScaledInt(r);
  }


  @Override
  void updateLayout() {
    working = new RotateArgs(committed);
  }

  @Override
  int getStartSelection() {
    return R.string.fui_title_frot;
  }

  @Override
  void endSession() {
    super.endSession();
    history.setView(Edit.VIEW_STYLE_NORMAL, 0);
    getOverlay().requestRender(false);
  }

  @Override
  void reset() {
    super.reset();
    history.setView(Edit.VIEW_STYLE_ROT, 0);
    getOverlay().requestRender(false);
  }

  @Override
  void onCommit() {
    // Each commit pushes a new entry and stores its index in selectedIndex.
    selectedIndex = history.push("freeRot", working);
  }
}
