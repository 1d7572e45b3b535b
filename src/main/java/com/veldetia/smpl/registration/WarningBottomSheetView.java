/*
 * Compound view that inflates the registration warning template into itself and shows an icon,
 * body text and an optional action button. All three constructors go through initView, which
 * caches the child views. In the layout editor initView stops after inflation, so the view fields
 * stay null. setComplete toggles the icon's enabled state, which switches the image because the
 * icon uses a selector drawable. It also decides whether the action button is shown.
 */
package com.veldetia.smpl.registration;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

public class WarningBottomSheetView extends RelativeLayout {

    private Context context;
    private ImageView iconView;
    private TextView bodyView;
    TextView actionButton;
    /**
     * Package-private and false after init. Code in this package must set it before setComplete
     * for the button to appear.
     */
    boolean showActionButton;

    public WarningBottomSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);

    }

    public WarningBottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WarningBottomSheetView(Context context) {
        super(context);
        initView(context);
    }

    public void setBody(int res) {
        bodyView.setText(res);
    }

    public void setComplete(boolean complete) {
        iconView.setEnabled(complete);
        // Visible only when both conditions hold. For example, showActionButton true and complete
        // false gives VISIBLE; complete true gives GONE whatever the flag.
        actionButton.setVisibility(showActionButton && !complete ? VISIBLE : GONE);
    }

    private void initView(Context context) {
        // The application context is kept and used for inflation and for loading the icon
        // drawable.
        this.context = context.getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_sheet_registration_warning_template, this);

        // The editor preview gets the inflated layout but skips the lookups and setup below.
        if (isInEditMode()) {
            return;
        }

        iconView = findViewById(R.id.image_view_bottom_sheet_registration_warning_template_icon);
        // The icon starts disabled, which is the not-complete look, until setComplete(true).
        iconView.setEnabled(false);
        iconView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.selector_warning_item_icon));
        bodyView = findViewById(R.id.text_view_bottom_sheet_registration_warning_template_body);
        actionButton = findViewById(R.id.text_view_bottom_sheet_registration_warning_template_button);
        showActionButton = false;
    }

}
