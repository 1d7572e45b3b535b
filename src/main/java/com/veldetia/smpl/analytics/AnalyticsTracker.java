/*
 * Callbacks that AnalyticsDispatcher invokes, one for each event kind. The implementations here
 * leave the kinds they ignore as empty methods.
 */
package com.veldetia.smpl.analytics;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.pojo.RFReport;

public abstract interface AnalyticsTracker
{
  public abstract void onAppEvent(AppEvent event);
  
  public abstract void onDataEvent(DataStatusEvent event);
  
  public abstract void onRfReport(RFReport report);
  
  public abstract void onWifiEvent(DeviceStateEvent event);
}
