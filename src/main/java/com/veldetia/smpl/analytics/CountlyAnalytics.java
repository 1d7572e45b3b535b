/*
 * Feeds Countly. The constructor sets up the shared Countly instance with the server, app key and
 * the account's unique id, and turns on view tracking and crash reporting. App events and RF
 * reports are recorded under their type's enum name, and activity start and stop drive Countly's
 * sessions.
 */
package com.veldetia.smpl.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import ly.count.android.sdk.Countly;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.pojo.RFReport;

public final class CountlyAnalytics
  implements AnalyticsLifecycle, AnalyticsTracker
{
  public CountlyAnalytics(Context context)
  {
    Countly countly = Countly.sharedInstance();
    String serverUrl = context.getString(R.string.countly_server);
    String appKey = context.getString(R.string.countly_appkey);
    Account account = Account.getInstance(context);
    countly.init(context, serverUrl, appKey, account.getUniqueId());
    Countly.sharedInstance().setViewTracking(true);
    Countly.sharedInstance().enableCrashReporting();
  }
  
  @Override
  public final void onAppEvent(AppEvent event)
  {
    Countly countly = Countly.sharedInstance();
    // The key is the enum constant's name, so BUY_SUCCESS is recorded as "BUY_SUCCESS". RF reports
    // follow the same rule.
    String key = event.getType().name();
    countly.recordEvent(key);
  }
  
  @Override
  public final void onDataEvent(DataStatusEvent event) {}
  
  @Override
  public final void onRfReport(RFReport report)
  {
    Countly countly = Countly.sharedInstance();
    String key = report.getType().name();
    countly.recordEvent(key);
  }
  
  @Override
  public final void onWifiEvent(DeviceStateEvent event) {}
  
  @Override
  public final void onActivityCreated(Activity activity, Bundle bundle) {}
  
  @Override
  public final void onActivityDestroyed(Activity activity) {}
  
  @Override
  public final void onActivityPaused(Activity activity) {}
  
  @Override
  public final void onActivityResumed(Activity activity) {}
  
  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
  
  /**
   * Through the lifecycle callbacks, each onStart call here is paired with the onStop below, which
   * Countly uses to begin and end sessions.
   */
  @Override
  public final void onActivityStarted(Activity activity)
  {
    Countly.sharedInstance().onStart(activity);
  }
  
  @Override
  public final void onActivityStopped(Activity activity)
  {
    Countly.sharedInstance().onStop();
  }
}
