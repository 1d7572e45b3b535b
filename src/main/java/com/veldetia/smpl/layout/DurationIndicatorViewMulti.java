/*
 * Extends the duration indicator with an icon, a title and two different duration-text areas, and
 * switches between them with an outline flag. Title and icons come from attributes in the
 * overridden readAttributes, which runs inside the superclass constructor before bindViews uses
 * them. setOutline shows iconOn and the "on" duration area when the flag is true, and iconOff and
 * the "off" area when it is false. In mini mode only the progress bar is bound, so the outline
 * setters do nothing and getOutline reports false.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

/**
 * The fields have no initializers on purpose: they are assigned while the superclass constructor
 * runs, and Java runs field initializers after super returns, so explicit initializers would reset
 * them.
 */
public class DurationIndicatorViewMulti extends DurationIndicatorView {

    private ImageView icon;

    private Drawable iconOff;

    private Drawable iconOn;

    private TextView durationTextOff;

    private LinearLayout durationTextOn;

    private String title;

    /**
     * No attributes are read here, so the title and both icons stay null.
     */
    public DurationIndicatorViewMulti(Context context) {
        super(context);
    }

    public DurationIndicatorViewMulti(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DurationIndicatorViewMulti(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Derived from visibility: the flag is true when the "off" text is not VISIBLE; for example,
     * after setOutline(true) it is INVISIBLE, which gives true.
     */
    public boolean getOutline() {
        return !mini && durationTextOff.getVisibility() != VISIBLE;
    }

    public void setOutline(boolean outline) {
        setIcon(outline);
        setDurationText(outline);
    }

    @Override
    /* package */ final void readAttributes(Context context, AttributeSet attrs) {
        // The superclass reads mini first, which inflateLayout and bindViews depend on.
        super.readAttributes(context, attrs);

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DurationIndicatorViewMulti, 0, 0);

        try {
            title = attributes.getString(R.styleable.DurationIndicatorViewMulti_indicatorTitle);
            iconOff = attributes.getDrawable(R.styleable.DurationIndicatorViewMulti_iconOff);
            iconOn = attributes.getDrawable(R.styleable.DurationIndicatorViewMulti_iconOn);
        } finally {
            attributes.recycle();
        }
    }

    @Override
    /* package */ final void inflateLayout() {
        final int layoutId = mini
                ? R.layout.duration_indicator_mini
                : R.layout.duration_indicator_medium;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this);
    }

    @Override
    /* package */ final void bindViews() {
        if (mini) {
            progressBar = (ProgressBar) findViewById(R.id.progress_bar_duration_indicator_mini_progress);
        } else {
            progressBar = (ProgressBar) findViewById(R.id.progress_bar_duration_indicator_medium_progress);
            value1View = (TextView) findViewById(R.id.text_view_duration_indicator_medium_value_1);
            unit1View = (TextView) findViewById(R.id.text_view_duration_indicator_medium_unit_1);
            value2View = (TextView) findViewById(R.id.text_view_duration_indicator_medium_value_2);
            unit2View = (TextView) findViewById(R.id.text_view_duration_indicator_medium_unit_2);

            icon = (ImageView) findViewById(R.id.image_view_duration_indicator_medium_progress_icon);
            // The indicator starts in the non-outline state.
            icon.setImageDrawable(iconOff);

            final TextView titleView = (TextView) findViewById(R.id.text_view_duration_indicator_medium_title);
            titleView.setText(title);

            durationTextOff = (TextView) findViewById(R.id.text_view_duration_indicator_medium_duration_text_off);
            durationTextOn = (LinearLayout) findViewById(R.id.linear_layout_duration_indicator_medium_duration_text_on);
        }
    }

    private void setIcon(boolean outline) {
        if (!mini) {
            icon.setImageDrawable(outline ? iconOn : iconOff);
        }
    }

    private void setDurationText(boolean outline) {
        if (!mini) {
            // INVISIBLE rather than GONE keeps each area's space in the layout, so switching does
            // not move the surrounding views.
            final int durationTextOffVisibility = outline ? INVISIBLE : VISIBLE;
            setViewVisibility(durationTextOff, durationTextOffVisibility);

            final int durationTextOnVisibility = outline ? VISIBLE : INVISIBLE;
            setViewVisibility(durationTextOn, durationTextOnVisibility);
        }
    }

}
