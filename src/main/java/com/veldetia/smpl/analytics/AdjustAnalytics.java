/*
 * Reports registrations, purchases and purchase milestones to Adjust, and switches Adjust between
 * offline and online on data and Wi-Fi events. The constructor restores the persisted purchase
 * counter and starts Adjust offline. AnalyticsDispatcher delivers the events, and the
 * application's lifecycle callbacks drive Adjust's pause and resume.
 */
package com.veldetia.smpl.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import bd.com.robi.comptelfwd.smpl.R;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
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
  /**
   * Running count of successful purchases, stored after each one so milestones carry across
   * restarts.
   */
  private int purchaseCount;
  private final String purchaseCountKey;
  
  public AdjustAnalytics(Context context)
  {
    this.context = context;
    purchaseCountKey = "com.veldetia.smpl.util.Analytics.spKeyPurchaseCounter";
    purchaseCount = DatabaseHelper.getInstance(this.context).getInt(purchaseCountKey, 0);
    AdjustConfig adjustConfig = new AdjustConfig(this.context, this.context.getResources().getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_PRODUCTION);
    adjustConfig.setLogLevel(LogLevel.VERBOSE);
    Adjust.onCreate(adjustConfig);
    // Adjust starts offline and queues tracked events until a DATA_ACTIVE or WIFI_CONNECTED event
    // turns offline mode off.
    Adjust.setOfflineMode(true);
  }
  
  /**
   * Synchronized because the dispatcher delivers events on background threads, which could
   * otherwise interleave the read, increment and store of purchaseCount.
   */
  @Override
  public final synchronized void onAppEvent(AppEvent event)
  {
    AppEvent.AppEventType type = (AppEvent.AppEventType) event.getType();
    if (type == AppEvent.AppEventType.REGISTRATION_FLOW_COMPLETED)
    {
      String eventToken = context.getResources().getString(R.string.adjust_event_registered);
      Adjust.trackEvent(new AdjustEvent(eventToken));
    }
    else
    {
      if (type == AppEvent.AppEventType.BUY_SUCCESS)
      {
        PacketManager packetManager = PacketManager.getInstance(context);
        Packet packet = packetManager.getPurchasedPacket();
        // When PacketManager returns no packet, the purchase is neither tracked nor counted.
        if (packet != null)
        {
          Resources resources = context.getResources();
          double cost = packet.getCost();
          AdjustEvent purchaseEvent = new AdjustEvent(resources.getString(R.string.adjust_event_purchase));
          // Revenue is the packet cost, in the currency code taken from resources.
          purchaseEvent.setRevenue(cost, resources.getString(R.string.adjust_currency_code));
          Adjust.trackEvent(purchaseEvent);
          purchaseCount += 1;
          DatabaseHelper.getInstance(context).putValue(purchaseCountKey, String.valueOf(purchaseCount));
          String eventToken;
          // Milestone events fire only when the new count is exactly 1, 2, 3, 5 or 10. For
          // example, going from 4 to 5 sends the fifth-purchase event, while counts 6 through 9
          // send only the purchase itself.
          switch (purchaseCount)
          {
          default: 
            break;
          case 10: 
            eventToken = resources.getString(R.string.adjust_event_tenth_purchase);
            Adjust.trackEvent(new AdjustEvent(eventToken));
            break;
          case 5: 
            eventToken = resources.getString(R.string.adjust_event_fith_purchase);
            Adjust.trackEvent(new AdjustEvent(eventToken));
            break;
          case 3: 
            eventToken = resources.getString(R.string.adjust_event_third_purchase);
            Adjust.trackEvent(new AdjustEvent(eventToken));
            break;
          case 2: 
            eventToken = resources.getString(R.string.adjust_event_second_purchase);
            Adjust.trackEvent(new AdjustEvent(eventToken));
            break;
          case 1: 
            eventToken = resources.getString(R.string.adjust_event_first_purchase);
            Adjust.trackEvent(new AdjustEvent(eventToken));
          }
        }
      }
    }
  }
  
  @Override
  public final void onDataEvent(DataStatusEvent event)
  {
    // Other data status types leave offline mode unchanged.
    DataStatusEvent.DataStatusEventType type = (DataStatusEvent.DataStatusEventType) event.getType();
    if (type == DataStatusEvent.DataStatusEventType.DATA_EXPIRED) {
      Adjust.setOfflineMode(true);
    } else if (type == DataStatusEvent.DataStatusEventType.DATA_ACTIVE) {
      Adjust.setOfflineMode(false);
    }
  }
  
  @Override
  public final void onRfReport(RFReport report) {}
  
  @Override
  public final void onWifiEvent(DeviceStateEvent event)
  {
    // Data and Wi-Fi events toggle the same offline flag, so the latest one wins. Wi-Fi connecting
    // while data is expired puts Adjust back online.
    DeviceStateEvent.DeviceStateEventType type = (DeviceStateEvent.DeviceStateEventType) event.getType();
    if (type == DeviceStateEvent.DeviceStateEventType.WIFI_DISCONNECTED)
    {
      Adjust.setOfflineMode(true);
      return;
    }
    if (type == DeviceStateEvent.DeviceStateEventType.WIFI_CONNECTED) {
      Adjust.setOfflineMode(false);
    }
  }
  
  @Override
  public final void onActivityCreated(Activity activity, Bundle bundle) {}
  
  @Override
  public final void onActivityDestroyed(Activity activity) {}
  
  /**
   * Adjust's session tracking follows each activity's pause and resume, because the application
   * registers this object as lifecycle callbacks.
   */
  @Override
  public final void onActivityPaused(Activity activity)
  {
    Adjust.onPause();
  }
  
  @Override
  public final void onActivityResumed(Activity activity)
  {
    Adjust.onResume();
  }
  
  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
  
  @Override
  public final void onActivityStarted(Activity activity) {}
  
  @Override
  public final void onActivityStopped(Activity activity) {}
}
