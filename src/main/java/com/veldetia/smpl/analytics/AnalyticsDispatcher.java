/*
 * Fans EventBus events out to the analytics trackers. Each subscriber method walks the listener
 * list in the order added and calls the matching tracker method. The dispatcher registers itself
 * when constructed, so events posted before it exists are never delivered.
 */
package com.veldetia.smpl.analytics;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.pojo.RFReport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class AnalyticsDispatcher
{
  private final List<AnalyticsTracker> listeners = new ArrayList<>();
  
  public AnalyticsDispatcher()
  {
    // Avoids the exception EventBus throws when an object registers twice.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }
  
  public final void addListener(AnalyticsTracker listener)
  {
    listeners.add(listener);
  }
  
  /**
   * ASYNC mode runs each delivery on a thread from EventBus's pool. Trackers are therefore called
   * off the posting thread, and separate events may be handled at the same time.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public final void onEvent(AppEvent event)
  {
    Iterator<AnalyticsTracker> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      iterator.next().onAppEvent(event);
    }
  }
  
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public final void onEvent(DataStatusEvent event)
  {
    Iterator<AnalyticsTracker> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      iterator.next().onDataEvent(event);
    }
  }
  
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public final void onEvent(DeviceStateEvent event)
  {
    Iterator<AnalyticsTracker> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      iterator.next().onWifiEvent(event);
    }
  }
  
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public final void onEvent(RFReport report)
  {
    Iterator<AnalyticsTracker> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      iterator.next().onRfReport(report);
    }
  }
}
