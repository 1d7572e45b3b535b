package com.veldetia.smpl.analytics;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.pojo.RFReport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.c_2;
import org.greenrobot.eventbus.j;

public final class AnalyticsDispatcher
{
  private final List<AnalyticsTracker> listeners = new ArrayList<>();
  
  public AnalyticsDispatcher()
  {
    if (!c_2.a().b(this)) {
      c_2.a().a(this);
    }
  }
  
  public final void addListener(AnalyticsTracker dispatcherInterface)
  {
    listeners.add(dispatcherInterface);
  }
  
  @j(a=ThreadMode.ASYNC)
  public final void onEvent(AppEvent event)
  {
    Iterator<AnalyticsTracker> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      iterator.next().onAppEvent(event);
    }
  }
  
  @j(a=ThreadMode.ASYNC)
  public final void onEvent(DataStatusEvent event)
  {
    Iterator<AnalyticsTracker> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      iterator.next().onDataEvent(event);
    }
  }
  
  @j(a=ThreadMode.ASYNC)
  public final void onEvent(DeviceStateEvent event)
  {
    Iterator<AnalyticsTracker> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      iterator.next().onWifiEvent(event);
    }
  }
  
  @j(a=ThreadMode.ASYNC)
  public final void onEvent(RFReport report)
  {
    Iterator<AnalyticsTracker> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      iterator.next().onRfReport(report);
    }
  }
}
