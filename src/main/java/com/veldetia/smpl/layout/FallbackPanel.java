/*
 * Standalone panel, not a BasePanel, that shows a fallback packet's title and a dot indicator. Its
 * text and enabled state are chosen from FeatureFlags, the account's postpaid or prepaid type and
 * the first fallback packet held by PacketManager. init inflates and binds the views once.
 * updateState can then be called again whenever the flags change.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.FeatureFlags;
import com.veldetia.smpl.interaction.PacketManager;

public class FallbackPanel extends RelativeLayout {
	
	private Context appContext;
	private ImageView dotIndicator;
	private TextView titleView;
	
	public FallbackPanel(Context context) {
		super(context);
		init(context);
	}

	public FallbackPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FallbackPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Picks one of three looks. If fallback is off, the dot is hidden and a "none" title is shown.
	 * If fallback is on and both connectivity and packets are active, the dot shows disabled and
	 * the title is wrapped in the "on hold" format. Otherwise, for example fallback on with
	 * packets off, the dot and title are enabled and show the plain title.
	 */
	public final void updateState(FeatureFlags flags) {
		if (!flags.fallbackActive) {
			dotIndicator.setVisibility(View.GONE);
			titleView.setEnabled(false);
			int titleTextId = Account.getInstance(appContext).isFwdPostpaid() ? 
					R.string.text_panel_fallback_title_none_postpaid :
					R.string.text_panel_fallback_title_none_prepaid;
			titleView.setText(titleTextId);
		}
		else if (flags.connectivityActive && flags.packetsActive) {
			dotIndicator.setVisibility(View.VISIBLE);
			dotIndicator.setEnabled(false);
			titleView.setEnabled(false);
			titleView.setText(appContext.getString(R.string.text_panel_fallback_title_on_hold, getFallbackTitle()));
		} else {
			dotIndicator.setVisibility(View.VISIBLE);
			dotIndicator.setEnabled(true);
			titleView.setEnabled(true);
			titleView.setText(getFallbackTitle());
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
	
	/**
	 * Takes the title of the first fallback packet when any exist. If there are none, or that
	 * title is empty, it uses the "unknown" string for the account type.
	 */
	private String getFallbackTitle() {
		PacketManager packetStateHandler = PacketManager.getInstance(appContext);
		String fallbackTitle = packetStateHandler.hasFallbackPackets() ? packetStateHandler.packetState.fallbackPackets.get(0).getTitle() : "";
		if (fallbackTitle.isEmpty()) {
			int unknownTitleTextId = Account.getInstance(appContext).isFwdPostpaid() ? 
					R.string.text_panel_fallback_title_unknown_postpaid:
					R.string.text_panel_fallback_title_unknown_prepaid;
			fallbackTitle = appContext.getString(unknownTitleTextId);
		}
		return fallbackTitle;
	}
	
	private void init(Context context) {
		appContext = context.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.panel_fallback, this);
		// In editor preview the views are not looked up and stay null, so updateState must only be
		// called outside preview.
		if (!isInEditMode()) {
			dotIndicator = (ImageView) findViewById(R.id.image_view_panel_fallback_dot_indicator);
			titleView = (TextView) findViewById(R.id.text_view_panel_fallback_title);
		}
	}
}
