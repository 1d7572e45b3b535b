package com.veldetia.smpl.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import b.a.a.a.e;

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
    e countly = e.a();
    String serverUrl = context.getString(R.string.countly_server);
    String appKey = context.getString(R.string.countly_appkey);
    Account account = Account.getInstance(context);
    countly.a(context, serverUrl, appKey, account.getUniqueId());
    e.a().c();
    e.a().d();
  }
  
  @Override
  public final void onAppEvent(AppEvent event)
  {
    e countly = e.a();
    String key = event.getType().name();
    countly.a(key);
  }
  
  @Override
  public final void onDataEvent(DataStatusEvent event) {}
  
  @Override
  public final void onRfReport(RFReport report)
  {
    e countly = e.a();
    String key = report.getType().name();
    countly.a(key);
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
  
  @Override
  public final void onActivityStarted(Activity activity)
  {
    e.a().a(activity);
  }
  
  @Override
  public final void onActivityStopped(Activity activity)
  {
    e.a().b();
  }
}
