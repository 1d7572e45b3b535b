/*
 * Shows a bundle indicator and title, but hides itself once it is built and ignores every outside
 * attempt to show it. initialize inflates panel_bundle, binds the indicator and title views and
 * sets the panel to GONE through super. getActivePacketDisplayTitle takes the title of the first
 * active packet in PacketManager's state and falls back to a string resource.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.pojo.ActivePacket;

import java.util.List;

public class BundlePanel extends RelativeLayout {

    private Context context;

    private ImageView indicatorView;

    private TextView titleView;

    public BundlePanel(Context context) {
        super(context);
        initialize(context);
    }

    public BundlePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BundlePanel(Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * The body is empty, so only calls made through super can change the panel's visibility.
     */
    @Override
    public void setVisibility(int visibility) {
        // ignores visibility changes from outside
    }

    /**
     * Falls back to the default title when the active packet list is null or empty, or when the
     * first packet's display title is empty; getDisplayTitle must not return null.
     */
    private String getActivePacketDisplayTitle() {
        final List<ActivePacket> activePackets = PacketManager.getInstance(context).packetState.activePackets;

        ActivePacket activePacket = activePackets != null && !activePackets.isEmpty() ? activePackets.get(0) : null;
        return activePacket != null && !activePacket.getDisplayTitle().isEmpty()
                ? activePacket.getDisplayTitle()
                : context.getString(R.string.text_panel_bundle_title_on);
    }

    private void initialize(Context context) {
        this.context = context.getApplicationContext();

        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_bundle, this);

        if (!isInEditMode()) {
            indicatorView = (ImageView) findViewById(R.id.image_view_panel_bundle_indicator);
            titleView = (TextView) findViewById(R.id.text_view_panel_bundle_title);
            // Set through super because the override above discards the call.
            super.setVisibility(GONE);
        }
    }

}
