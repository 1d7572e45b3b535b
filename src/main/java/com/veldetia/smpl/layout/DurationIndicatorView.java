/*
 * Shows a progress bar and, in full mode, two value/unit text pairs that are updated from an
 * IndicatorController. The constructors that take attributes read the mini flag first, because
 * inflateLayout and bindViews choose the layout and the views by that flag. setController adds a
 * model listener, created once, to the controller's listener list, and detachController takes it
 * out again. Its callbacks update the progress in both modes but change text only in full mode,
 * since the mini layout binds no text views. readAttributes, inflateLayout and bindViews are
 * package-private so a subclass can override them, and they run from the constructors.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

public class DurationIndicatorView extends RelativeLayout {

    Context context;

    /**
     * The single-argument constructor reads no attributes, so a view built in code always uses the
     * full layout.
     */
    boolean mini = false;

    ProgressBar progressBar;

    TextView value1View;

    TextView unit1View;

    TextView value2View;

    TextView unit2View;

    /**
     * Controller whose listener list currently holds modelListener; it is null after
     * detachController.
     */
    private IndicatorController controller;

    private IndicatorController.ModelChangeListener modelListener;

    public DurationIndicatorView(Context context) {
        super(context);
        initialize(context);
    }

    public DurationIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initialize(context);
    }

    public DurationIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initialize(context);
    }

    /**
     * Call detachController before switching controllers, because otherwise the listener stays in
     * the earlier controller's list too. The same listener instance is reused for every
     * controller.
     */
    public void setController(IndicatorController controller) {
        this.controller = controller;
        if(this.modelListener == null){
            this.modelListener = getOnModelChangeListener();
        }
        if (this.modelListener != null) {
            this.controller.listeners.add(this.modelListener);
        }
    }

    /**
     * Removes only the first occurrence of the listener and clears the controller even when no
     * listener was registered.
     */
    public final void detachController() {
        if (this.modelListener != null) {
            if(this.controller != null) {
                final int index = this.controller.listeners.indexOf(this.modelListener);
                if (index >= 0) {
                    this.controller.listeners.remove(index);
                }
            }
        }
        this.controller = null;
    }

    private IndicatorController.ModelChangeListener getOnModelChangeListener() {
        return new IndicatorController.ModelChangeListener() {

            @Override
            public final void onModelChanged(final String value1,
                                             final String unit1,
                                             final String value2,
                                             final String unit2) {
                // Mini mode binds only the progress bar, so the text views would be null here.
                if (!mini) {
                    // A null argument leaves that view's current text unchanged.
                    if (value1 != null) {
                        value1View.setText(value1);
                    }

                    if (unit1 != null) {
                        unit1View.setText(unit1);
                    }

                    if (value2 != null) {
                        value2View.setText(value2);
                    }

                    if (unit2 != null) {
                        unit2View.setText(unit2);
                    }

                    // For example, value1 null with unit1 "min" keeps the first pair visible,
                    // while both null hide it; the second pair's visibility is never changed here.
                    final int value1Visibility = (value1 != null || unit1 != null)
                            ? VISIBLE
                            : GONE;

                    DurationIndicatorView.setViewVisibility(value1View, value1Visibility);
                    DurationIndicatorView.setViewVisibility(unit1View, value1Visibility);

                }
            }

            @Override
            public final void onProgressChanged(final int progress) {
                // Applies in both modes, because both layouts bind a progress bar.
                progressBar.setProgress(progress);
            }

        };
    }

    /**
     * Sets the visibility of a view.
     *
     * @param view
     *     the view
     * @param visibility
     *     the visibility to set
     */
    /* package */ static void setViewVisibility(final View view, final int visibility) {
        // The view must be non-null; the mini layout leaves the text views unbound.
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Reads view attributes.
     */
    /* package */ void readAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is recycled in finally, so it is released even if reading throws.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DurationIndicatorView, 0, 0);

        try {
            mini = attributes.getBoolean(R.styleable.DurationIndicatorView_mini, false);
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Initializes the view.
     */
    private void initialize(Context context) {
        // Stores the application context, which inflateLayout uses to get the layout inflater.
        this.context = context.getApplicationContext();

        inflateLayout();

        if (!isInEditMode()) {
            bindViews();
        }
    }

    /**
     * Inflates the view's layout.
     */
    /* package */ void inflateLayout() {
        // Depends on mini, which readAttributes must already have set.
        final int layoutId = mini
                ? R.layout.duration_indicator_mini
                : R.layout.duration_indicator;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this);
    }

    /**
     * Sets the view references for the layout's child views.
     */
    /* package */ void bindViews() {
        if (mini) {
            progressBar = (ProgressBar) findViewById(R.id.progress_bar_duration_indicator_mini_progress);
        } else {
            progressBar = (ProgressBar) findViewById(R.id.progress_bar_duration_indicator_progress);
            value1View = (TextView) findViewById(R.id.text_view_duration_indicator_value_1);
            unit1View = (TextView) findViewById(R.id.text_view_duration_indicator_unit_1);
            value2View = (TextView) findViewById(R.id.text_view_duration_indicator_value_2);
            unit2View = (TextView) findViewById(R.id.text_view_duration_indicator_unit_2);
        }
    }

}
