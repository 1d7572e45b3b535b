/*
 * Panel with three DurationIndicatorViewMulti slots: connectivity, voice and SMS. Each slot is
 * driven by its own controller. Instead of swapping views, each flag toggles the outline of its
 * indicator. isIndicatorVisible is true when at least one outline is on. refresh detaches all
 * three controllers.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.FeatureFlags;

public class NativePanelMulti extends BasePanel {

	private DurationIndicatorViewMulti connectivityIndicator;
	private DurationIndicatorViewMulti voiceIndicator;
	private DurationIndicatorViewMulti smsIndicator;

	public NativePanelMulti(Context context) {
		super(context);
	}

	public NativePanelMulti(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NativePanelMulti(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final boolean isIndicatorVisible() {
		// Reads the outline state that updateState set, so it is true when packetsActive,
		// voiceActive or smsActive was true in the last update.
		return connectivityIndicator.getOutline() || voiceIndicator.getOutline() || smsIndicator.getOutline();
	}

	@Override
	public final void updateState(FeatureFlags flags) {
		// packetsActive drives the connectivity slot, and voice and SMS use their own flags.
		connectivityIndicator.setOutline(flags.packetsActive);
		voiceIndicator.setOutline(flags.voiceActive);
		smsIndicator.setOutline(flags.smsActive);
	}

	@Override
	public void setControllers(IndicatorController... controller) {
		// Exactly three controllers are needed, in the order connectivity, voice, SMS. Any other
		// count throws.
		if (controller.length != 3) {
			throw new IllegalStateException("NativePanelMulti needs 3 controllers");
		}
		connectivityIndicator.setController(controller[0]);
		voiceIndicator.setController(controller[1]);
		smsIndicator.setController(controller[2]);
	}

	@Override
	public final void refresh() {
		// All three are detached in the same order in which setControllers assigned them.
		connectivityIndicator.detachController();
		voiceIndicator.detachController();
		smsIndicator.detachController();
	}

	@Override
	final void inflateLayout() {
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.panel_native_multi, this);
	}

	@Override
	final void bindViews() {
		connectivityIndicator = (DurationIndicatorViewMulti) findViewById(R.id.duration_indicator_view_panel_native_multi_connectivity_on);
		voiceIndicator = (DurationIndicatorViewMulti) findViewById(R.id.duration_indicator_view_panel_native_multi_voice_on);
		smsIndicator = (DurationIndicatorViewMulti) findViewById(R.id.duration_indicator_view_panel_native_multi_sms_on);
	}
}
