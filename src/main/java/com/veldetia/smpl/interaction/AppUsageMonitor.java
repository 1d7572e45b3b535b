package com.veldetia.smpl.interaction;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;

import org.greenrobot.eventbus.EventBus;

/**
 * Monitors usage stats for active application.
 * Also monitors whether the App is allowed to do so.
 * Application should poll for {@link #queryForegroundPackage() } result.
 */
public class AppUsageMonitor {

    /**
     * A helper for lazy singleton creation.
     */
    private static volatile AppUsageMonitor instance;

    public final Context context;

    /**
     * Look-back window for queryForegroundPackage: only events from the last 60000 ms (one minute)
     * are scanned.
     */
    private final int checkIntervalMs = 60000;

    private UsageStatsManager usageStatsManager;
    private AppOpsManager appOpsManager;
    private AppOpsManager.OnOpChangedListener opChangedListener;

    /**
     * Returned when the window holds no foreground event, so callers get the previous answer
     * rather than an empty string.
     */
    private String lastForegroundPackage = "";

    private String packageName = "";

    /**
     * Written by the op-changed listener and read by the getters without locking.
     */
    private volatile boolean usageStatsEnabled = false;
    private volatile boolean overlayEnabled = false;

    private AppUsageMonitor(Context context) {

        // Keeps the application context only, so this process-wide singleton never holds on to an
        // Activity.
        this.context = context.getApplicationContext();

        // Below API 21 the managers stay null: isOpAllowed returns false and
        // queryForegroundPackage returns an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            packageName = this.context.getPackageName();
            usageStatsManager = (UsageStatsManager) this.context.getSystemService(Context.USAGE_STATS_SERVICE);
            appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);

            // The initial states are read once here. After that, only the listener updates them.
            usageStatsEnabled = isOpAllowed(AppOpsManager.OPSTR_GET_USAGE_STATS, packageName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                overlayEnabled = isOpAllowed(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, packageName);
            }

            // One listener serves both ops. It filters on our own package and ignores callbacks
            // for any other.
            opChangedListener = new AppOpsManager.OnOpChangedListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public final void onOpChanged(String op, String changedPackage) {
                    if (packageName.equals(changedPackage)) {
                        switch (op) {
                            case AppOpsManager.OPSTR_GET_USAGE_STATS:
                                boolean enabled = isOpAllowed(op, changedPackage);
                                // Only a real change runs the check job and posts an event, so a
                                // repeated callback with the same mode posts nothing.
                                if (usageStatsEnabled != enabled) {
                                    usageStatsEnabled = enabled;
                                    if (usageStatsEnabled) {
                                        QuickBuyCheckJob.runCheckNow(AppUsageMonitor.this.context);
                                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.APP_USAGE_ENABLED));
                                    } else {
                                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.APP_USAGE_DISABLED));
                                    }
                                }
                                break;
                            case AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW:
                                boolean allowed = isOpAllowed(op, changedPackage);
                                if (overlayEnabled != allowed) {
                                    overlayEnabled = allowed;
                                    if (overlayEnabled) {
                                        QuickBuyCheckJob.runCheckNow(AppUsageMonitor.this.context);
                                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.DRAW_OVER_OTHER_APPS_ENABLED));
                                    } else {
                                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.DRAW_OVER_OTHER_APPS_DISABLED));
                                    }
                                }
                                break;
                        }
                    }
                }
            };

            // If registration throws, the listener is dropped and both flags keep their initial
            // values for the life of the process.
            try {
                appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, packageName, opChangedListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, packageName, opChangedListener);
            } catch (Exception ex) {
                opChangedListener = null;
            }

        }

    }

    /**
     * Double-checked locking. The context from the first call builds the instance, and later
     * arguments are ignored.
     */
    public static AppUsageMonitor getInstance(Context context) {

        AppUsageMonitor result = instance;

        if (null == result) {
            synchronized (AppUsageMonitor.class) {
                result = instance;
                if (null == result) instance = result = new AppUsageMonitor(context);
            }
        }

        return result;

    }

    public final boolean isUsageStatsEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && usageStatsEnabled;
    }

    public final String queryForegroundPackage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return "";
        UsageEvents events = usageStatsManager.queryEvents(System.currentTimeMillis() - checkIntervalMs, System.currentTimeMillis());
        UsageEvents.Event event = new UsageEvents.Event();
        // -1 lets the first foreground event in the window win.
        long timestamp = -1;
        // The same Event object is refilled on each step. A later MOVE_TO_FOREGROUND replaces the
        // result, and a null package name is stored as empty.
        while (events.hasNextEvent() && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() > timestamp) {
                lastForegroundPackage = null == event.getPackageName() ? "" : event.getPackageName();
                timestamp = event.getTimeStamp();
            }
        }
        return lastForegroundPackage;
    }

    /**
     * Returns false for null or empty arguments and when appOpsManager is null. Any mode other
     * than MODE_ALLOWED counts as not allowed.
     */
    public final boolean isOpAllowed(String op, String packageName) {
        if (null == op || null == packageName || op.equals("") || packageName.equals("") || null == appOpsManager) return false;
        return AppOpsManager.MODE_ALLOWED == appOpsManager.checkOpNoThrow(op, Process.myUid(), packageName);
    }

}
