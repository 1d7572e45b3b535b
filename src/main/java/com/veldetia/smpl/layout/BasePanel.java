/*
 * Base for panels that build their own child views during construction and share one contract:
 * show state from FeatureFlags, take indicator controllers, report whether an indicator shows, and
 * refresh. Subclasses supply the layout to inflate and the lookups that bind its views.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.veldetia.smpl.interaction.FeatureFlags;

public abstract class BasePanel extends RelativeLayout {

	Context appContext;

	public BasePanel(Context context) {
		super(context);
		init(context);
	}

	public BasePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BasePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * inflateLayout and bindViews run inside the superclass constructor, before subclass field
	 * initializers, so a subclass field set in bindViews must not have an initializer or it would
	 * be reset. Outside editor preview, bindViews also needs the views that inflateLayout added.
	 */
	private void init(Context context) {
		appContext = context.getApplicationContext();
		inflateLayout();
		if (!isInEditMode()) {
			bindViews();
		}
	}

	abstract void inflateLayout();

	abstract void bindViews();

	public abstract boolean isIndicatorVisible();

	public abstract void updateState(FeatureFlags flags);

	public abstract void setControllers(IndicatorController... controllers);

	public abstract void refresh();
}
