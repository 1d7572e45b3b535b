// Stand-in for the UXCam SDK (com.uxcam), which no registry serves: only the members this app calls.
package com.uxcam.logging;

import android.util.Log;

public class Logger {

    public static void logWarning() {
        Log.w("UXCam", "view instrumentation failed");
    }
}
