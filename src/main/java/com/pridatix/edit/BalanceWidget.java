/*
 * Keeps three channel gains, each in 0..2 with 1 as the default, through the same
 * working/committed cycle. updateLayout copies committed, slider moves edit the copy and the
 * "balance" history entry, and onCommit adopts the copy.
 */
package com.pridatix.edit;

import com.pridatix.phed.R;

public class BalanceWidget extends FuiWidget {
  BalanceArgs committed = new BalanceArgs();
  BalanceArgs working = null;


  static class BalanceArgs extends Args {
    float r = 1; // (0 .. 1 .. 2)
    float g = 1; // (0 .. 1 .. 2)
    float b = 1;// (0 .. 1 .. 2)
    float pres = 1;

    public BalanceArgs() {
    }

    public BalanceArgs(BalanceArgs other) {
      r = other.r;
      g = other.g;
      b = other.b;
      pres = other.pres;
    }
  }

  BalanceWidget(EditControls controls) {
    super(controls);
  }


  @Override
  void prepareHeader() {
    committed = new BalanceArgs();
  }

  @Override
  void resetSelectionState() {
    history.set(committed);
  }

  @Override
  void setupViews() {
    // Item ids 1 to 3 are the ids that onSliderChanged and getSliderProgress switch on.
    items.add(new Item(1, 1, R.drawable.bal_r, R.string.fui_title_bal_r, R.color.fui_red));
    items.add(new Item(2, 1, R.drawable.bal_g, R.string.fui_title_bal_g, R.color.fui_green));
    items.add(new Item(3, 1, R.drawable.bal_b, R.string.fui_title_bal_b, R.color.fui_blue));
  }

  @Override
  void onSliderChanged(int id, int n) {
    // convert n to [r, g, b] with a range [0..2]
    float r = toFraction(n);
    // All three channels use bounds 0 and 2 for both lerp and normalize. An id outside 1..3 leaves
    // working as it is.
    switch(id) {
      case 1:
        working.r = lerp(r, 0, 2);
        break;
      case 2:
        working.g = lerp(r, 0, 2);
        break;
      case 3:
        working.b = lerp(r, 0, 2);
        break;
    }

    // The first move pushes a history entry and stores its index; later moves only replace that
    // entry.
    if (selectedIndex < 0)
      selectedIndex = history.push("balance", working);
    else
      history.set(working);
  }

  @Override
  int getSliderProgress(int id) {
    float r = 0;
    switch(id) {
      case 1:
        r = normalize(committed.r, 0, 2);
        break;
      case 2:
        r = normalize(committed.g,0, 2);
        break;
      case 3:
        r = normalize(committed.b, 0, 2);
        break;
    }

    return toScaledInt(r);
  }

  @Override
  void updateLayout() {
    working = new BalanceArgs(committed);
  }

  @Override
  int getStartSelection() {
    return R.string.fui_title_bal;
  }

  @Override
  void onCommit() {
    // Same object as working afterwards; updateLayout makes the next separate copy.
    committed = working;
  }
}
