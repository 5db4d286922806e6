/*
 * Applies one effect from a fixed table with up to three parameter values. Items are numbered by
 * their place in EFFECTS, so item i stands for EFFECTS.get(i - 1). Showing an item loads its
 * defaults, records the effect id in working and pushes or replaces an "fx" history entry. The
 * main slider edits working.val, while effect 302 also offers sub-sliders that edit a copy,
 * subWorking, which onSelectionConfirmed keeps or drops. onCommit adopts working as committed.
 */
package com.pridatix.edit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pridatix.phed.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FxWidget extends FuiWidget {
  /**
   * Zero while no sub-slider is open; 1, 2 and 3 select val, val2 and val3.
   */
  int subIndex = 0;

  FxArgs committed = new FxArgs();
  FxArgs working = null;
  /**
   * Copy of working made by onItemChosen; it must exist whenever subIndex is above zero.
   */
  FxArgs subWorking = null;

  static class FxArgs extends Args {
    float val = 0.5f;
    float val2 = 0;
    float val3 = 0;
    int id = 0;

    public FxArgs() {
    }

    public FxArgs(FxArgs other) {
      id = other.id;
      val = other.val;
      val2 = other.val2;
      val3 = other.val3;
    }
  }

  static class EffectInfo {
    int effectId;
    String effectName;

    EffectInfo(int id, String name) {
      effectId = id;
      effectName = name;
    }
  }


  /**
   * Insertion order fixes the item ids: the first effect added is item 1.
   */
  static final List<EffectInfo> EFFECTS = new ArrayList<>();

  /**
   * Per-effect overrides keyed by effect id; effects without an entry keep the field defaults.
   */
  static HashMap<Integer, HashMap<String, Float>> PARAM_DEFAULTS = new HashMap<>();

  static {
    PARAM_DEFAULTS.put(101, new HashMap<>());
    PARAM_DEFAULTS.get(101).put("val", 0.7f);

    PARAM_DEFAULTS.put(102, new HashMap<>());
    PARAM_DEFAULTS.get(102).put("val", 0.7f);

    PARAM_DEFAULTS.put(132, new HashMap<>());
    PARAM_DEFAULTS.get(132).put("val", 1.0f);

    PARAM_DEFAULTS.put(302, new HashMap<>());
    PARAM_DEFAULTS.get(302).put("val2", 0.167f);
    PARAM_DEFAULTS.get(302).put("val3", 0.5f);

    addEffect(101, "Glitch 1");
    addEffect(102, "Glitch 2");
    addEffect(104, "Glitch 3");
    addEffect(105, "Glitch 4");
    addEffect(107, "Scanlines 1");
    addEffect(108, "Scanlines 2");
    addEffect(109, "Grain 1");
    addEffect(110, "Grain 2");
    addEffect(303, "Mirror");
    addEffect(132, "Reflection");
    addEffect(301, "Miniature");
    addEffect(351, "Sketch 1");
    addEffect(352, "Sketch 2");
    addEffect(355, "Cartoon");
    addEffect(202, "Fisheye 1");
    addEffect(302, "Fisheye 2");
    addEffect(201, "Color Shift");
    addEffect(121, "Plasma 1");
    addEffect(123, "Plasma 2");
    addEffect(141, "Stretch 1");
    addEffect(142, "Stretch 2");
  }

  static void addEffect(int id, String name) {
    EFFECTS.add(new EffectInfo(id, name));
  }

  private void loadDefaults(int effectId) {
    committed.val = 0.5f;
    // val is reset to 0.5 on every call, but val2 and val3 change only when the table has them, so
    // other effects keep whatever those fields held. The defaults are written to committed, not to
    // working.
    HashMap<String, Float> defaults = PARAM_DEFAULTS.get(effectId);
    if (defaults == null)
      return;

    if (defaults.containsKey("val"))
      committed.val = defaults.get("val");

    if (defaults.containsKey("val2"))
      committed.val2 = defaults.get("val2");

    if (defaults.containsKey("val3"))
      committed.val3 = defaults.get("val3");
  }


  FxWidget(EditControls controls) {
    super(controls);
  }

  @Override
  boolean requiresConfirm() {
    return true;
  }

  @Override
  void prepareHeader() {
    committed = new FxArgs();
  }

  @Override
  void resetSelectionState() {
    history.set(committed);
  }

  @Override
  void setupViews() {
    int nfx = EFFECTS.size();
    for (int i = 1; i <= nfx; i++) {
      EffectInfo effect = EFFECTS.get(i - 1);
      // Only effect 302 gets item kind 3 with sub-items 1..3, matching the subIndex cases.
      if (effect.effectId == 302) {
        List<SubItem> si = new ArrayList<>();
        si.add(new SubItem(1, R.drawable.strength, R.string.fui_title_fisheye_val));
        si.add(new SubItem(2, R.drawable.zoom, R.string.fui_title_fisheye_zoom));
        si.add(new SubItem(3, R.drawable.pan, R.string.fui_title_fisheye_pan));
        items.add(new Item(i, 3, 0, effect.effectName, si));
      } else {
        items.add(new Item(i, 1, 0, effect.effectName));
      }
    }
  }


  // thumbnails are drawable resources named after the effect id
  @Override
  public Bitmap getThumb(int n) {
    // %02d pads to at least two digits, so id 101 gives "thumb_101". getIdentifier returns 0 when
    // no such drawable exists, which yields null.
    String thumbName = String.format("thumb_%02d", EFFECTS.get(n - 1).effectId);
    Resources res = getResources();
    int id = res.getIdentifier(thumbName, "drawable", getActivity().getPackageName());
    if (id > 0)
      return BitmapFactory.decodeResource(res, id);
    else
      return null;
  }


  @Override
  int getSliderProgress(int id) {
    float r = 0;
    // A sub-slider is open: show the in-progress value from subWorking, before confirmation.
    if (subIndex > 0) {
      switch (subIndex) {
        case 1:
              r = normalize(subWorking.val, 0, 1);
              break;
        case 2:
              r = normalize(subWorking.val2, 0, 1);
              break;
        case 3:
              r =  normalize(subWorking.val3, 0, 1);
              break;
      }
    } else {
      r = normalize(committed.val, 0, 1);
    }
    return toScaledInt(r);
  }


  @Override
  void onSliderChanged(int id, int n) {
    // convert n to [0..1]
    float r = toFraction(n);

    if (subIndex > 0) {
      switch (subIndex) {
        case 1:
          subWorking.val = lerp(r, 0, 1);
          break;
        case 2:
          subWorking.val2 = lerp(r, 0, 1);
          break;
        case 3:
          subWorking.val3 = lerp(r, 0, 1);
          break;
      }
      // Previews the in-progress sub-value without touching working.
      history.set(subWorking);
    } else {
      working.val = lerp(r, 0, 1);
      history.set(working);
    }
  }

  @Override
  void onSelectionConfirmed(int id, boolean yes) {
    // Yes adopts subWorking as working, sharing the same object; No drops it and restores the
    // preview from working. In both cases the next slider move edits the main value again.
    if (yes)
      working = subWorking;
    else {
      subWorking = null;
      history.set(working);
      getOverlay().requestRender(false);
    }

    subIndex = 0;
  }

  @Override
  void onItemChosen(int id, int subIndex) {
    this.subIndex = subIndex;
    // Starts from the current working values, so untouched fields carry over.
    subWorking = new FxArgs(working);
  }

  @Override
  void updateLayout() {
    working = new FxArgs(committed);
  }

  @Override
  int getStartSelection() {
    return R.string.fui_title_fx;
  }

  @Override
  boolean isSliderMode() {
    return true;
  }

  @Override
  void onCommit() {
    committed = working;
  }


  @Override
  void showItem(int id) {
    EffectInfo effect = EFFECTS.get(id - 1);
    // Defaults load before super.showItem; the effect id is set on working and subIndex is cleared
    // after it, so no sub-slider stays open.
    loadDefaults(effect.effectId);
    super.showItem(id);
    this.subIndex = 0;
    working.id = effect.effectId;

    // Only the first effect shown in a session pushes an entry; later picks replace it.
    if (selectedIndex < 0)
      selectedIndex = history.push("fx", working);
    else
      history.set(working);

    getOverlay().requestRender(false);
  }
}
