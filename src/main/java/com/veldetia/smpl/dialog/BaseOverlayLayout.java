/*
 * Base for overlay views whose constructor inflates the subclass's layout resource directly into
 * this RelativeLayout. Subclasses define visibility, reset, window parameters and animation
 * callbacks.
 */
package com.veldetia.smpl.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public abstract class BaseOverlayLayout extends RelativeLayout {
    BaseOverlayLayout(final Context appContext) {
        super(appContext);

        final LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // getLayout is called from this constructor, before subclass fields are initialized, so an
        // override must not depend on them.
        inflater.inflate(getLayout(), this);
    }

    public abstract void show();

    public abstract void hide();

    public abstract void reset();

    protected abstract int getLayout();

    public abstract ViewGroup.LayoutParams createLayoutParams();

    public abstract void setAnimationListener(Animation.AnimationListener listener);
}
