/*
 * Reports single taps on RecyclerView grid cells to an OnItemTapListener, passing the tapped child
 * view and its adapter position. Touch events pass through unless they lie over a child, a
 * listener is set, and the GestureDetector reports that the event completed a single tap, which is
 * then consumed.
 */
package com.pridatix.edit;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridTapListener implements RecyclerView.OnItemTouchListener {
    private OnItemTapListener listener;
    private GestureDetector gestureDetector;

    public interface OnItemTapListener {
        void onItemTap(View view, int position);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    public GridTapListener(Context context, OnItemTapListener listener) {
        this.listener = listener;
        // gesture detector just to tell whether it's a tap or a scroll
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // test that we have a gesture before intercepting
            @Override public boolean onSingleTapUp(MotionEvent e) { return true; }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View view = rv.findChildViewUnder(e.getX(), e.getY());
        // Only onSingleTapUp is overridden to return true, so down and move events aren't
        // intercepted and the grid still scrolls.
        if (view != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // A child that is no longer bound gives RecyclerView.NO_POSITION (-1), which is passed
            // on unchanged.
            int position = rv.getChildAdapterPosition(view);
            listener.onItemTap(view, position);
            return true;
        }
        return false;
    }
}
