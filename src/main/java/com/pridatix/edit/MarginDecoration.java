/*
 * Gives every item of a RecyclerView the same offsets, which setMargins replaces as a whole.
 */
package com.pridatix.edit;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MarginDecoration extends RecyclerView.ItemDecoration {


    private Rect margins = new Rect();

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.set(margins);
    }

    /**
     * The arguments become the Rect's left, top, right and bottom, in that order.
     */
    public void setMargins(int hFirst, int vFirst, int hLast, int vLast) {
        margins = new Rect(hFirst, vFirst, hLast, vLast);
    }
}
