// Stand-in for the UXCam SDK (com.uxcam), which no registry serves: only the members this app calls.
package com.uxcam.core;

public class SdkConfig {

    /** Whether user events are tracked; on only while a recording session runs (the app starts none). */
    public static boolean eventTrackingEnabled = false;
}
