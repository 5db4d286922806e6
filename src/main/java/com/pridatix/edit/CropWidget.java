/*
 * Lets the user pick a crop aspect and commit a crop drawn in CropView. reset sizes and shows the
 * crop view for the current image, and sub-item picks set the view's aspect from ASPECT_RATIOS.
 * onCommit reads the normalized rectangle back, stores it bottom-up in CropArgs and pushes a
 * "crop" history entry when the rectangle is usable. endSession hides the view again.
 */
package com.pridatix.edit;

import android.graphics.RectF;
import android.util.Log;

import com.pridatix.phed.R;

import java.util.ArrayList;
import java.util.List;

public class CropWidget extends FuiWidget {
  CropArgs committed = new CropArgs();
  CropArgs working = null;

  CropView cropView;

  // crop aspect ratios, indexed by the aspect sub-item id (1 = free, 2 = original, 3.. = fixed ratios)
  static final float ASPECT_RATIOS[] = {
      0,0, 100, 1, 0.75f, (4.0f/3.0f), (2.0f/3.0f) , 1.5f, 9.0f/16.0f, 16.0f/9.0f
  };

  static class CropArgs extends Args {
    int aspect = 1;
    /**
     * A normalized rectangle in 0..1 image units; the defaults cover the whole image.
     */
    float x = 0, y = 0, w = 1, h = 1;

    public CropArgs() {
    }

    public CropArgs(CropArgs other) {
      aspect = other.aspect;
      x = other.x;
      y = other.y;
      w = other.w;
      h = other.h;
    }
  }


  CropWidget(EditControls controls) {
    super(controls);
    cropView = getActivity().findViewById(R.id.crop_view);
  }

  @Override
  void onSubItemSelected(int parentId, int aspect) {
    working.aspect = aspect;
    // The sub-item id indexes the table directly, so an id above 9 would run past its end.
    cropView.setCropAspect(ASPECT_RATIOS[aspect]);
  }

  @Override
  int getDefaultIndex(int parentId) {
    // Reopening highlights the last committed aspect rather than the first sub-item.
    return committed.aspect;
  }

  @Override
  void prepareHeader() {
    committed = new CropArgs();
  }

  @Override
  void resetSelectionState() {
  }

  @Override
  void setupViews() {
    List<SubItem> si = new ArrayList<>();
    si.add(new SubItem(1, R.drawable.crop_free, R.string.fui_title_crop_free));
    si.add(new SubItem(2, R.drawable.crop_orig, R.string.fui_title_crop_orig));
    si.add(new SubItem(3, R.drawable.crop_1_1, R.string.fui_title_crop_1_1));
    si.add(new SubItem(4, R.drawable.crop_3_4, R.string.fui_title_crop_3_4));
    si.add(new SubItem(5, R.drawable.crop_4_3, R.string.fui_title_crop_4_3));
    si.add(new SubItem(6, R.drawable.crop_2_3, R.string.fui_title_crop_2_3));
    si.add(new SubItem(7, R.drawable.crop_3_2, R.string.fui_title_crop_3_2));
    si.add(new SubItem(8, R.drawable.crop_9_16, R.string.fui_title_crop_9_16));
    si.add(new SubItem(9, R.drawable.crop_16_9, R.string.fui_title_crop_16_9));
    items.add(new Item(1, 2, 0, 0, si));
  }


  @Override
  void updateLayout() {
    working = new CropArgs(committed);
  }

  @Override
  void endSession() {
    super.endSession();

    // disable crop view
    cropView.setCropVisible(false);
  }

  @Override
  void reset() {
    super.reset();
    // enable crop view and set aspect ratio

    ImageUtils.IntPair sz = new ImageUtils.IntPair();
    getNavigator().getImageSize(sz);
    // Cast before dividing so the ratio is not truncated: 4000 by 3000 gives about 1.333 rather
    // than 1.
    float imgAspect = (float)sz.first/sz.second;

    cropView.setImgAspect(imgAspect);
    cropView.setRenderControl(getOverlay());
    cropView.setCropAspect(ASPECT_RATIOS[committed.aspect]);
    cropView.setCropVisible(true);
  }

  @Override
  void onCommit() {
    committed = working;

    RectF rect = cropView.getNormalizedCrop();

    // crop amount in [0..1] range
    // y is flipped
    if (rect.isEmpty() || (rect.width() * rect.height() >= 1))
    {
      // An empty rectangle, or one whose area reaches the whole image, is logged and not pushed,
      // though committed already points at working.
      Log.w("FuiWidgetCrop", "Ignoring crop " + rect);
    } else {
      committed.x = rect.left;
      // Turns the view's top-down y into bottom-up: top 0.1 and height 0.5 give 1 - 0.1 - 0.5 =
      // 0.4.
      committed.y = 1.0f - rect.top - rect.height();
      committed.w = rect.width();
      committed.h = rect.height();

      // Each valid commit adds its own history entry.
      history.push("crop", committed);
    }
  }
}
