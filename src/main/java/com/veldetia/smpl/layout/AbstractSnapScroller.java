/*
 * Smooth-scrolls a horizontal RecyclerView so that a target item ends up near the start edge. The
 * scroll speed depends only on screen density. When the layout manager cannot scroll horizontally,
 * calculateDxToMakeVisible returns 0, so vertical lists get no horizontal movement from this
 * class.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

abstract class AbstractSnapScroller extends LinearSmoothScroller {
    public AbstractSnapScroller(Context context) {
        super(context);
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // Gives 100 ms per inch. At 400 dpi each pixel takes 0.25 ms, so a 1000 px scroll lasts
        // about 250 ms.
        return 100.0F / displayMetrics.densityDpi;
    }

    @Override
    public int calculateDxToMakeVisible(View view, int snapPreference) {
        int dx = 0;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager.canScrollHorizontally()) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int left = layoutManager.getDecoratedLeft(view) - params.leftMargin;
            int right = layoutManager.getDecoratedRight(view) + params.rightMargin;
            int start = layoutManager.getPaddingLeft();
            int end = layoutManager.getWidth() - layoutManager.getPaddingRight();
            // Snaps to the start, inset by an eighth of the item width on both sides.
            int inset = view.getWidth() / 8;
            // For a 400 px wide item the inset is 50. The item's left edge, including its margin,
            // therefore settles 50 px inside the left padding.
            dx = calculateDtToFit(left, right, start + inset, end - inset, SNAP_TO_START);
        }
        return dx;
    }
}
