/*
 * Smooth scroller for vertical lists that aligns the target item's top with the list's top edge,
 * at LinearSmoothScroller's default speed.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;

public final class VerticalSnapScroller extends LinearSmoothScroller {
    public VerticalSnapScroller(Context context) {
        super(context);
    }

    @Override
    protected final int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }
}
