/*
 * Animates the editor's zoom between two levels, resetting the pan to zero and requesting a redraw
 * on each frame.
 */
package com.pridatix.edit;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ZoomAnimation extends Animation {
  Edit editor = Edit.get(null);
  float startZoom, endZoom;
  EditHost view;

  ZoomAnimation(float startZoom, float endZoom, EditHost view) {
    this.startZoom = startZoom;
    this.endZoom = endZoom;
    this.view = view;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // Linear in interpolatedTime: going from 1 to 3, a time of 0.5 gives 2.
    float currentZoom = startZoom + interpolatedTime * (endZoom - startZoom);
    editor.setPanAndZoom(0, 0, currentZoom);
    view.requestRender(false);
  }
}
