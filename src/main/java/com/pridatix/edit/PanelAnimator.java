/*
 * Slides one panel in or out along X or Y over 100 ms and applies the requested visibility when
 * the slide ends. Only one animation is tracked at a time; starting another or cancelling ends the
 * running one, which still fires its end listener and so applies its final visibility.
 */
package com.pridatix.edit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class PanelAnimator {
    ObjectAnimator animator;

    /**
     * Showing slides from offset back to 0; hiding slides from 0 out to offset.
     */
    void animateSlide(View view, int finalVisibility, float offset, boolean horizontal) {
        cancelAnimation();
        if (finalVisibility == View.VISIBLE)
            animator = ObjectAnimator.ofFloat(view, horizontal ? "translationX" : "translationY", offset, 0);
        else
            animator = ObjectAnimator.ofFloat(view, horizontal ? "translationX" : "translationY", 0, offset);
        animator.setDuration(100);
        animator.addListener(new AnimEndListener(view, finalVisibility));
        animator.start();
    }

    void cancelAnimation() {
        if (animator != null && animator.isRunning())
            animator.end();
        animator = null;
    }

    private static class AnimEndListener implements ObjectAnimator.AnimatorListener {
        View view = null;
        int finalVisibility = 0;

        AnimEndListener(View view, int finalVisibility) {

            this.view = view;
            this.finalVisibility = finalVisibility;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            // Makes the view visible at the start so a hidden panel can be seen sliding in.
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            view.setVisibility(finalVisibility);
            view.setTranslationX(0);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }
}
