/*
 * Compact three-slot panel for connectivity, voice and SMS. Each slot has a DurationIndicatorView
 * for the active state and an ImageView icon for the inactive state. updateState picks one view
 * per slot from its flag. setControllers takes the indicator controllers in slot order, and
 * refresh detaches them.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.FeatureFlags;

public class NativePanelMultiCompact extends BasePanel {

	private DurationIndicatorView connectivityOnIndicator;
	private ImageView connectivityOffIcon;

	private DurationIndicatorView voiceOnIndicator;
	private ImageView voiceOffIcon;

	private DurationIndicatorView smsOnIndicator;
	private ImageView smsOffIcon;

	public NativePanelMultiCompact(Context context) {
		super(context);
	}

	public NativePanelMultiCompact(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NativePanelMultiCompact(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final boolean isIndicatorVisible() {
		// True when at least one slot is currently showing its indicator rather than its icon.
		return connectivityOnIndicator.getVisibility() == View.VISIBLE
				|| voiceOnIndicator.getVisibility() == View.VISIBLE
				|| smsOnIndicator.getVisibility() == View.VISIBLE;
	}

	@Override
	public final void updateState(FeatureFlags flags) {
		// Each slot is independent. For example, packets on and voice and SMS off shows the
		// connectivity indicator and the voice and SMS icons.
		setIndicatorOrIcon(connectivityOnIndicator, connectivityOffIcon, flags.packetsActive);
		setIndicatorOrIcon(voiceOnIndicator, voiceOffIcon, flags.voiceActive);
		setIndicatorOrIcon(smsOnIndicator, smsOffIcon, flags.smsActive);
	}

	@Override
	public void setControllers(IndicatorController... controller) {
		// Requires exactly three controllers, mapped by index as 0 connectivity, 1 voice and 2
		// SMS. Any other length throws.
		if (controller.length != 3) {
			throw new IllegalStateException("NativePanelMultiCompact needs 3 controllers");
		}
		connectivityOnIndicator.setController(controller[0]);
		voiceOnIndicator.setController(controller[1]);
		smsOnIndicator.setController(controller[2]);
	}

	@Override
	public final void refresh() {
		// Only the indicators hold controllers, so the icons need no cleanup.
		connectivityOnIndicator.detachController();
		voiceOnIndicator.detachController();
		smsOnIndicator.detachController();
	}

	@Override
	final void inflateLayout() {
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.panel_native_compact_multi, this);
	}

	@Override
	final void bindViews() {
		connectivityOffIcon = (ImageView) findViewById(R.id.image_view_panel_native_compact_multi_connectivity_off);
		connectivityOnIndicator = (DurationIndicatorView) findViewById(R.id.duration_indicator_view_panel_native_compact_multi_connectivity_on);

		voiceOffIcon = (ImageView) findViewById(R.id.image_view_panel_native_compact_multi_voice_off);
		voiceOnIndicator = (DurationIndicatorView) findViewById(R.id.duration_indicator_view_panel_native_compact_multi_voice_on);

		smsOffIcon = (ImageView) findViewById(R.id.image_view_panel_native_compact_multi_sms_off);
		smsOnIndicator = (DurationIndicatorView) findViewById(R.id.duration_indicator_view_panel_native_compact_multi_sms_on);
	}

	/**
	 * Shows one of the pair and hides the other. With visible = true the indicator becomes VISIBLE
	 * and the icon GONE. With false the roles swap, so exactly one of the two is on screen.
	 */
	private static void setIndicatorOrIcon(DurationIndicatorView indicator, ImageView icon, boolean visible) {
		setVisibleIfChanged(visible ? indicator : icon, View.VISIBLE);
		setVisibleIfChanged(!visible ? indicator : icon, View.GONE);
	}

	/**
	 * Skips setVisibility when the view already has the requested value.
	 */
	private static void setVisibleIfChanged(View view, int visibility) {
		if (view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}
}
