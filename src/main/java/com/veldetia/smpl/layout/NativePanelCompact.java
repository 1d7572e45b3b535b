/*
 * Compact variant of NativePanel. It inflates a different layout and binds the same two inherited
 * fields to that layout's view ids. The visibility logic, controller handling and refresh are
 * inherited unchanged.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.FeatureFlags;

public class NativePanelCompact extends NativePanel {

	private ImageView bundleIcon;

	public NativePanelCompact(Context context) {
		super(context);
	}

	public NativePanelCompact(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NativePanelCompact(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	final void inflateLayout() {
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.panel_native_compact, this);
	}

	@Override
	final void bindViews() {
		connectivityOffIcon = (ImageView) findViewById(R.id.image_view_panel_native_compact_connectivity_off);
		connectivityOnIndicator = (DurationIndicatorView) findViewById(R.id.duration_indicator_view_panel_native_compact_connectivity_on);
		// The bundle icon is hidden at bind time, and nothing else here ever shows it again.
		bundleIcon = (ImageView) findViewById(R.id.image_view_panel_native_compact_bundle_icon);
		bundleIcon.setVisibility(View.GONE);
	}

	/**
	 * Delegates unchanged, so the bundle icon keeps the state bindViews gave it.
	 */
	@Override
	public final void updateState(FeatureFlags flags) {
		super.updateState(flags);
	}
}
