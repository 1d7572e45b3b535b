/*
 * Changes AppBarLayout scrolling so that a fling stops as soon as the app bar reaches its fully
 * expanded or fully collapsed edge. Both nested-scroll callbacks let the default behavior move the
 * bar first and then check the edge, so the check sees the offset after this step.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {
	public FixAppBarLayoutBehavior() {
		super();
	}

	public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View target, int dxConsumed,
			int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
		super.onNestedScroll(coordinatorLayout, appBarLayout, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
		stopNestedScrollIfAtEdge(dyUnconsumed, appBarLayout, target, type);
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View target, int dx, int dy, int[] consumed, int type) {
		super.onNestedPreScroll(coordinatorLayout, appBarLayout, target, dx, dy, consumed, type);
		stopNestedScrollIfAtEdge(dy, appBarLayout, target, type);
	}

	/**
	 * Touch scrolls are left alone. An upward fling (dy < 0) stops when the offset is 0, meaning
	 * fully expanded. A downward fling stops when the offset equals minus the total scroll range.
	 * For example, with a range of 200 and an offset of -200, dy = 30 stops the fling.
	 */
	private void stopNestedScrollIfAtEdge(int dy, AppBarLayout appBarLayout, View target, int type) {
		// type 1: non-touch (fling) scroll
		if (type == ViewCompat.TYPE_NON_TOUCH) {
			int topAndBottomOffset = getTopAndBottomOffset();
			if (dy < 0 && topAndBottomOffset == 0)
				ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
			else if (dy > 0 && topAndBottomOffset == -appBarLayout.getTotalScrollRange())
				ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
		}
	}
}
