/*
 * LinearLayoutManager whose smooth scrolls run through an AbstractSnapScroller. When such a scroll
 * stops, it notifies every ScrollStopListener in scrollListeners. The context constructor forces
 * horizontal orientation, while the attribute constructor takes orientation from XML.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PaddedLinearLayoutManager extends LinearLayoutManager {

	public interface ScrollStopListener {
		void onScrollStopped();
	}

	/**
	 * Created empty in each constructor, so iterating it in onStop never meets null. Listeners are
	 * called in list order.
	 */
	List<ScrollStopListener> scrollListeners;

	public PaddedLinearLayoutManager(Context context, boolean rtlSupport) {
		super(context, LinearLayoutManager.HORIZONTAL, rtlSupport);
		initListeners();
	}

	public PaddedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initListeners();
	}

	private void initListeners() {
		scrollListeners = new ArrayList<>();
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		AbstractSnapScroller scroller = new AbstractSnapScroller(recyclerView.getContext()) {
			@Override
			public final PointF computeScrollVectorForPosition(int targetPosition) {
				// Delegates to this manager's own vector calculation, which follows its
				// orientation and layout direction.
				return PaddedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
			}

			@Override
			protected final void onStop() {
				// The superclass stop runs first. The listeners then run once per stopped scroll,
				// after the scroller has finished its own stop handling.
				super.onStop();
				for (ScrollStopListener listener : scrollListeners) {
					listener.onScrollStopped();
				}
			}
		};
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
	}
}
