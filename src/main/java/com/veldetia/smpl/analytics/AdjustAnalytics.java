package com.veldetia.smpl.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import bd.com.robi.comptelfwd.smpl.R;

import com.adjust.sdk.ac;
import com.adjust.sdk.e;
import com.adjust.sdk.g;
import com.adjust.sdk.h;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.database.DatabaseHelper;

public final class AdjustAnalytics
  implements AnalyticsLifecycle, AnalyticsTracker
{
  private final Context context;
  private int purchaseCount;
  private final String purchaseCountKey;
  
  public AdjustAnalytics(Context context)
  {
    this.context = context;
    purchaseCountKey = "com.veldetia.smpl.util.Analytics.spKeyPurchaseCounter";
    purchaseCount = DatabaseHelper.getInstance(this.context).getInt(purchaseCountKey, 0);
    g adjustConfig = new g(this.context, this.context.getResources().getString(R.string.adjust_app_token), "production");
    adjustConfig.a(ac.VERBOSE);
    e.a(adjustConfig);
    e.a(true);
  }
  
  @Override
  public final void onAppEvent(AppEvent event)
  {
    AppEvent.AppEventType type = event.getType();
    if (type == AppEvent.AppEventType.REGISTRATION_FLOW_COMPLETED)
    {
      String eventToken = context.getResources().getString(R.string.adjust_event_registered);
      e.a(new h(eventToken));
    }
    else
    {
      if (type == AppEvent.AppEventType.BUY_SUCCESS)
      {
        PacketManager packetManager = PacketManager.getInstance(context);
        Packet packet = packetManager.getPurchasedPacket();
        if (packet != null)
        {
          Resources resources = context.getResources();
          double cost = packet.getCost();
          h purchaseEvent = new h(resources.getString(R.string.adjust_event_purchase));
          purchaseEvent.a(cost, resources.getString(R.string.adjust_currency_code));
          e.a(purchaseEvent);
          purchaseCount += 1;
          DatabaseHelper.getInstance(context).putValue(purchaseCountKey, String.valueOf(purchaseCount));
          String eventToken;
          switch (purchaseCount)
          {
          default: 
            break;
          case 10: 
            eventToken = resources.getString(R.string.adjust_event_tenth_purchase);
            e.a(new h(eventToken));
            break;
          case 5: 
            eventToken = resources.getString(R.string.adjust_event_fith_purchase);
            e.a(new h(eventToken));
            break;
          case 3: 
            eventToken = resources.getString(R.string.adjust_event_third_purchase);
            e.a(new h(eventToken));
            break;
          case 2: 
            eventToken = resources.getString(R.string.adjust_event_second_purchase);
            e.a(new h(eventToken));
            break;
          case 1: 
            eventToken = resources.getString(R.string.adjust_event_first_purchase);
            e.a(new h(eventToken));
          }
        }
      }
    }
  }
  
  @Override
  public final void onDataEvent(DataStatusEvent event)
  {
    DataStatusEvent.DataStatusEventType type = event.getType();
    if (type == DataStatusEvent.DataStatusEventType.DATA_EXPIRED) {
      e.a(true);
    } else if (type == DataStatusEvent.DataStatusEventType.DATA_ACTIVE) {
      e.a(false);
    }
  }
  
  @Override
  public final void onRfReport(RFReport report) {}
  
  @Override
  public final void onWifiEvent(DeviceStateEvent event)
  {
    DeviceStateEvent.DeviceStateEventType type = event.getType();
    if (type == DeviceStateEvent.DeviceStateEventType.WIFI_DISCONNECTED)
    {
      e.a(true);
      return;
    }
    if (type == DeviceStateEvent.DeviceStateEventType.WIFI_CONNECTED) {
      e.a(false);
    }
  }
  
  @Override
  public final void onActivityCreated(Activity activity, Bundle bundle) {}
  
  @Override
  public final void onActivityDestroyed(Activity activity) {}
  
  @Override
  public final void onActivityPaused(Activity activity)
  {
    e.c();
  }
  
  @Override
  public final void onActivityResumed(Activity activity)
  {
    e.b();
  }
  
  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
  
  @Override
  public final void onActivityStarted(Activity activity) {}
  
  @Override
  public final void onActivityStopped(Activity activity) {}
}
