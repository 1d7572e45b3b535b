/*
 * Animates the app bar's height and keeps the height of its background image matched to it. The
 * host sets the public background, toolbar and statusPanel fields and can check them with
 * validateChildren. When layoutListener is registered on the view tree observer, it removes itself
 * after the first layout and sizes the background to the bar's measured height. animateHeight runs
 * a ValueAnimator whose shared update listener writes each frame's height to both views. When
 * callers pass animatorListener, the end of the animation shows the toolbar, collapses the status
 * panel and notifies every registered AdjustListener.
 */
package com.veldetia.smpl.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import bd.com.robi.comptelfwd.smpl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an app bar layout whose height, together with the height of the
 * background image inside, can be animated.
 */
public class AdjustingAppBarLayout extends AppBarLayout {

    /**
     * Application context, used to load the interpolator for each height animation.
     */
    public Context context;

    public ImageView background;

    public Toolbar toolbar;

    public StatusPanel statusPanel;

    /**
     * One-shot listener that does nothing unless something outside this class adds it to the view
     * tree observer.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Meant to be passed to animateHeight; it dereferences statusPanel and listeners, so the
     * children must be set first.
     */
    public Animator.AnimatorListener animatorListener;

    /**
     * One instance is shared by every animator that animateHeight creates.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener;

    /**
     * Read from a resource in initialize; animateHeight does not use it and takes its duration
     * from the caller.
     */
    public long animationDuration;

    public interface AdjustListener {
        void onAdjust();
    }

    /**
     * Called in list order when an animation ends; null entries are skipped.
     */
    public List<AdjustListener> listeners;

    public AdjustingAppBarLayout(Context context) {
        super(context);
        initialize(context);
    }

    public AdjustingAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Changes the existing params in place without calling setLayoutParams, so the new height only
     * shows after a layout pass, which the update listener requests.
     */
    public void setAdjustingAppBarHeight(int height) {
        this.getLayoutParams().height = height;
    }

    /**
     * Precondition: background must already be set, or this throws a NullPointerException.
     */
    public void setBackgroundHeight(int height) {
        ViewGroup.LayoutParams params = background.getLayoutParams();
        params.height = height;
        background.setLayoutParams(params);
    }

    /**
     * Null-safe, and it calls setVisibility only when the visibility actually changes.
     */
    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * When both heights are equal, no animator is created and the listener is never called, so
     * end-of-animation callbacks such as the AdjustListeners do not run.
     */
    public final void animateHeight(int fromHeight, int toHeight, long duration, Animator.AnimatorListener listener) {
        if (toHeight != fromHeight) {
            final ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight).setDuration(duration);
            animator.setInterpolator(AnimationUtils.loadInterpolator(context, R.anim.custom_decelerate_interpolator));
            animator.addUpdateListener(this.updateListener);
            if (listener != null) {
                animator.addListener(listener);
            }
            animator.start();
        }
    }

    private void initialize(Context context) {
        this.context = context.getApplicationContext();

        // initialize background height after layout
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                // ViewTreeObserver methods throw IllegalStateException on an observer that is no
                // longer alive, so the listener is removed only while it is alive.
                if (viewTreeObserver.isAlive()) {
                    // removeOnGlobalLayoutListener exists only from API 16 on; older releases need
                    // the deprecated method name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
                    } else {
                        viewTreeObserver.removeGlobalOnLayoutListener(layoutListener);
                    }
                }
                // Runs after layout, so the measured height is valid and the background starts the
                // same size as the bar.
                setBackgroundHeight(AdjustingAppBarLayout.this.getMeasuredHeight());
            }
        };

        animationDuration = context.getResources().getInteger(R.integer.anim_purchase_slide_ms);

        updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator animation) {
                // ValueAnimator.ofInt produces a boxed Integer, which is cast back to int here.
                final int newHeight = (int) animation.getAnimatedValue();
                setAdjustingAppBarHeight(newHeight);
                setBackgroundHeight(newHeight);
                // Both heights were written straight into layout params, so a layout pass is
                // needed for each frame to appear.
                requestLayout();
            }
        };

        animatorListener = new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(final Animator animation) {
                AdjustingAppBarLayout.setViewVisibility(toolbar, VISIBLE);
                // Throws if statusPanel was never set; validateChildren guards against this.
                statusPanel.setExpanded(false);
                for (AdjustListener listener : listeners) {
                    if (listener != null) {
                        listener.onAdjust();
                    }
                }
            }
        };

        listeners = new ArrayList<>();
    }

    /**
     * Call this before animating; it fails fast when any of the three externally assigned children
     * is still null.
     */
    public final void validateChildren() {
        if (background == null || toolbar == null || statusPanel == null) {
            throw new IllegalStateException("Children are not set, background: " + background + ", toolbar: " + toolbar + ", status panel: " + statusPanel);
        }
    }

}
