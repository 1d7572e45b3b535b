/*
 * LinearLayoutManager whose smooth scrolls to a position use a VerticalSnapScroller in place of
 * the default scroller.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class StartSnappedLinearLayoutManager extends LinearLayoutManager {

	public StartSnappedLinearLayoutManager(Context context) {
		super(context);
	}

	public StartSnappedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		// A new scroller is built for each call, because a smooth scroller targets one position
		// per run.
		LinearSmoothScroller verticalStarter = new VerticalSnapScroller(recyclerView.getContext());
		verticalStarter.setTargetPosition(position);
		startSmoothScroll(verticalStarter);
	}
}
