// Stand-in for the UXCam SDK (com.uxcam), which no registry serves: only the members this app calls.
package com.uxcam.util;

import android.os.SystemClock;

public class CommonUtils {

    private static final long sessionStart = SystemClock.elapsedRealtime();

    /** Seconds since the session started, the time stamp of tracked events. */
    public static float currentTime() {
        return (SystemClock.elapsedRealtime() - sessionStart) / 1000f;
    }

    /** Ordinal label of an index, e.g. 1 -> "1st", 12 -> "12th", 22 -> "22nd". */
    public static String indexLabel(int index) {
        int tens = index % 100;
        if (tens >= 11 && tens <= 13) {
            return index + "th";
        }
        switch (index % 10) {
            case 1:
                return index + "st";
            case 2:
                return index + "nd";
            case 3:
                return index + "rd";
            default:
                return index + "th";
        }
    }
}
