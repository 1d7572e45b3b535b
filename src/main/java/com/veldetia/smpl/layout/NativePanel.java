/*
 * Panel with a single connectivity slot. When packets are active it shows a DurationIndicatorView,
 * and otherwise an "off" icon. The one controller passed to setControllers drives the indicator.
 * refresh detaches it, and isIndicatorVisible reports whether the indicator is the view on screen.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.FeatureFlags;

public class NativePanel extends BasePanel {

	/**
	 * Package-private so that NativePanelCompact's bindViews can assign them from its own layout.
	 */
	DurationIndicatorView connectivityOnIndicator;
	ImageView connectivityOffIcon;

	public NativePanel(Context context) {
		super(context);
	}

	public NativePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NativePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final boolean isIndicatorVisible() {
		return connectivityOnIndicator.getVisibility() == View.VISIBLE;
	}

	@Override
	public void updateState(FeatureFlags flags) {
		// Only packetsActive is read, and exactly one of the two views is visible after each call.
		if (flags.packetsActive) {
			setVisibleIfChanged(connectivityOnIndicator, View.VISIBLE);
			setVisibleIfChanged(connectivityOffIcon, View.GONE);
		} else {
			setVisibleIfChanged(connectivityOffIcon, View.VISIBLE);
			setVisibleIfChanged(connectivityOnIndicator, View.GONE);
		}
	}

	@Override
	public void setControllers(IndicatorController... controller) {
		// Any count other than exactly one throws, including zero.
		if (controller.length != 1) {
			throw new IllegalStateException("NativePanel needs 1 controller");
		}
		connectivityOnIndicator.setController(controller[0]);
	}

	@Override
	public final void refresh() {
		connectivityOnIndicator.detachController();
	}

	@Override
	void inflateLayout() {
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.panel_native, this);
	}

	@Override
	void bindViews() {
		connectivityOffIcon = (ImageView) findViewById(R.id.image_view_panel_native_connectivity_off);
		connectivityOnIndicator = (DurationIndicatorView) findViewById(R.id.duration_indicator_view_panel_native_connectivity_on);
	}

	/**
	 * Calls setVisibility only when the value differs, so repeated updates with the same flags
	 * change nothing.
	 */
	private static void setVisibleIfChanged(View view, int visibility) {
		if (view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}
}
