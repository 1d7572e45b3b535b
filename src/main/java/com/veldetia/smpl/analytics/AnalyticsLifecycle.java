/*
 * Marks trackers that also receive activity lifecycle callbacks from the Application.
 */
package com.veldetia.smpl.analytics;

import android.app.Application;

public interface AnalyticsLifecycle
  extends Application.ActivityLifecycleCallbacks
{}
