/*
 * Base for a full-screen, dimmed overlay window whose back key dismisses the first pending entry
 * in DialogQueue.
 */
package com.veldetia.smpl.dialog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldetia.smpl.jobs.DialogQueue;

public abstract class FullScreenOverlay extends BaseOverlayLayout {
    private final Context appContext;

    FullScreenOverlay(final Context context) {
        super(context);

        this.appContext = context.getApplicationContext();

        // do not forget these so we can check for back events in the layout (dismiss)
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public final ViewGroup.LayoutParams createLayoutParams() {
        final int widthAndHeight = WindowManager.LayoutParams.MATCH_PARENT;
        final int layoutType;
        final int flags;

        // From API 26, apps must use TYPE_APPLICATION_OVERLAY for overlay windows; earlier
        // releases use the priority phone type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        }

        // Touches outside the window pass through to the windows behind it, and the view is told
        // about those outside touches.
        flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND // dim the screen under the overlay while showing
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(widthAndHeight, widthAndHeight, layoutType, flags, PixelFormat.TRANSLUCENT);
        layoutParams.dimAmount = 0.6f; // how much the screen under the overlay is dimmed

        return layoutParams;
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the first down event of a back press counts; repeats from holding the key are
        // passed on, so one press dismisses one overlay.
        final boolean isBackPressed = keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;

        if (isBackPressed) {
            dismissOverlay();
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * Leaves the actual removal to DialogQueue, using the application context kept by the
     * constructor.
     */
    void dismissOverlay() {
        DialogQueue.getInstance(appContext).dismissFirstIfPending();
    }
}
