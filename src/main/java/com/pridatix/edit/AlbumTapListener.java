/*
 * Turns single taps on a RecyclerView's rows into callbacks carrying the tapped view and its
 * adapter position, leaving scrolls to the list. An event is intercepted only when it lies over a
 * child view, a listener is set, and the GestureDetector reports that the event completed a single
 * tap.
 */
package com.pridatix.edit;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AlbumTapListener implements RecyclerView.OnItemTouchListener {

    public interface OnAlbumTapListener {
        void onItemTap(View view, int position);
    }

    GestureDetector gestureDetector;
    private OnAlbumTapListener listener;

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    public AlbumTapListener(Context context, OnAlbumTapListener listener) {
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
        // The only overridden callback, onSingleTapUp, returns true, so down and move events pass
        // through and scrolling keeps working. Only the up event that ends a tap is consumed.
        if (view != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // If the child is no longer bound to an adapter item, this is RecyclerView.NO_POSITION
            // (-1), and the listener receives that value.
            int position = rv.getChildAdapterPosition(view);
            listener.onItemTap(view, position);
            return true;
        }
        return false;
    }
}
