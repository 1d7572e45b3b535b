package com.uxcam.events;

import com.uxcam.core.ScreenSession;

/**
 * Holds the screen session and the height threshold used to detect the soft keyboard
 */
public final class KeyboardMonitor {
    /**
     * The visible height must change by more than this many pixels to count as the keyboard being
     * shown or hidden.
     */
    final int pixelThreshold = 150;
    ScreenSession session;

    public KeyboardMonitor() {

    }
}
