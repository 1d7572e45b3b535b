// Stand-in for the UXCam SDK (com.uxcam), which no registry serves: only the members this app calls.
package com.uxcam;

import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class UXCam {

    private static final Set<View> occludedViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    /** Marks a view whose content must be hidden from screen recordings. */
    public static void occludeSensitiveView(View view) {
        occludedViews.add(view);
    }
}
