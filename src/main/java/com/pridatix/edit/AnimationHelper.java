/*
 * Two static view animations. fadeOutView shows a view at full opacity, waits 1500 ms, fades it
 * out over 200 ms and then hides it. animateZoom runs a ZoomAnimation on the GL surface host for a
 * time proportional to the zoom change, then sets the final zoom on the Edit obtained when the
 * animation was set up.
 */
package com.pridatix.edit;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationHelper {
    static void fadeOutView(View view) {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(200);
        anim.setStartOffset(1500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(1); // so we don't stay invisible
            }
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(1);
            }
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(anim);
    }

    static void animateZoom(GlSurfaceHost glSurfaceHost, float from, float to, EditHost listener) {
        Animation animation = new ZoomAnimation(from, to, listener);
        // The length is 2000 ms per unit of zoom either way, e.g. 1.0 to 1.5 takes 1000 ms.
        int duration = (int)(Math.abs(to - from) * 10.0f * 200.0f);
        // Equal from and to values give a 0 ms duration.
        animation.setDuration(duration);
        // The Edit is fetched once, before the animation starts, and the end callback uses that
        // same object.
        Edit edit = Edit.get(null);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // set the final zoom level explicitly
                edit.setPanAndZoom(0, 0, to);
            }
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
        });

        glSurfaceHost.startAnimation(animation);
    }
}
