/*
 * Edits five tone values (con, sat, gamma, expo, temp) for one session. updateLayout copies
 * committed into working, and each slider move writes one mapped value into working and then
 * pushes or replaces an "adjust" history entry. onCommit adopts working as committed.
 */
package com.pridatix.edit;

import com.pridatix.phed.R;

public class AdjustWidget extends FuiWidget {
  AdjustArgs committed = new AdjustArgs();
  AdjustArgs working = null;


  static class AdjustArgs extends Args {
    float con = 0; // (-1 .. 0 .. 1)
    float sat = 1; // (0 .. 1 .. 2)
    float gamma = 1; // (0 .. 1 .. 2)
    float expo = 0; // (-2 .. 0 .. 2)
    float temp = 0.5f; // (0 .. 0.5 .. 1)

    public AdjustArgs() {
    }

    public AdjustArgs(AdjustArgs other) {
      con = other.con;
      sat = other.sat;
      gamma = other.gamma;
      expo = other.expo;
      temp = other.temp;
    }
  }

  AdjustWidget(EditControls controls) {
    super(controls);
  }


  @Override
  void prepareHeader() {
    committed = new AdjustArgs();
  }

  @Override
  void resetSelectionState() {
    history.set(committed);
  }

  @Override
  void setupViews() {
    items.add(new Item(1, 1, R.drawable.con, R.string.fui_title_adj_con));
    items.add(new Item(2, 1, R.drawable.sat, R.string.fui_title_adj_sat));
    items.add(new Item(3, 1, R.drawable.bri, R.string.fui_title_adj_bri));
    items.add(new Item(4, 1, R.drawable.expo, R.string.fui_title_adj_expo));
    items.add(new Item(5, 1, R.drawable.temp, R.string.fui_title_adj_temp));
  }

  @Override
  void onSliderChanged(int id, int n) {
    // convert n to a fraction and map it onto the range of [con, sat, gamma, expo, temp]
    float r = toFraction(n);
    // The bounds given to lerp for each id match those given to normalize in getSliderProgress, so
    // changing one side alone would make a reopened slider show a different position. An id
    // outside 1..5 changes nothing but still updates history.
    switch(id) {
      case 1:
        working.con = lerp(r, -1, 1);
        break;
      case 2:
        working.sat = lerp(r, 0, 2);
        break;
      case 3:
        working.gamma = lerp(r, 0, 2);
        break;
      case 4:
        working.expo = lerp(r, -2, 2);
        break;
      case 5:
        working.temp = lerp(r, 0, 1);
        break;
    }

    // Only the first move of a session, seen by a negative selectedIndex, pushes an entry and
    // keeps its index; later moves overwrite that entry in place.
    if (selectedIndex < 0)
      selectedIndex = history.push("adjust",working);
    else
      history.set(working);
  }

  @Override
  int getSliderProgress(int id) {
    float r = 0;
    switch(id) {
      case 1:
        r = normalize(committed.con, -1, 1);
        break;
      case 2:
        r = normalize(committed.sat, 0, 2);
        break;
      case 3:
        r = normalize(committed.gamma, 0, 2);
        break;
      case 4:
        r = normalize(committed.expo, -2, 2);
        break;
      case 5:
        r = normalize(committed.temp, 0, 1);
        break;
    }

    return toScaledInt(r);
  }

  @Override
  void updateLayout() {
    // A copy, so slider moves leave committed untouched until onCommit.
    working = new AdjustArgs(committed);
  }

  @Override
  int getStartSelection() {
    return R.string.fui_title_adj;
  }

  @Override
  void onCommit() {
    // Shares the object with working afterwards, so updateLayout must run before more edits to
    // keep committed separate.
    committed = working;
  }
}
