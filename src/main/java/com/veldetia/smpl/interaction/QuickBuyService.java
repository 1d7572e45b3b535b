/*
 * Runs as a foreground service that watches mobile data use by the app in front. It posts an
 * AppEvent of type DATA_REQ when that app's byte count rises while the checks in monitorTraffic
 * find no packet covering it. EventBus events reach onEvent and are passed to EventHandler on a
 * dedicated HandlerThread, which updates the screen, data and usage flags and starts or stops a
 * PhoneStateListener. The listener turns radio activity into DeviceStateEvents, and RADIO_DOWN
 * triggers monitorTraffic, which compares counts against baselines from loadInstalledApps. stop
 * schedules a QuickBuyCheckJob and ends the service.
 */
package com.veldetia.smpl.interaction;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.BaseEvent;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.intelligence.UserBehaviour;
import com.veldetia.smpl.jobs.DialogQueue;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.logging.EventLogger;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.support.DataUsageMonitor;
import com.veldetia.smpl.support.NetworkHelper;
import com.veldetia.smpl.pojo.TrafficUplink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@TargetApi(Build.VERSION_CODES.O)
public class QuickBuyService extends Service {
    private EventHandler handler;
    private PackageManager packageManager;
    private volatile TelephonyManager telephonyManager;
    private PhoneStateListener phoneListener;
    private EventReceiver screenReceiver;
    private DataUsageMonitor trafficStats;
    private volatile Looper looper;

    private List<ApplicationInfo> installedApps;

    /**
     * Holds the marker string until monitorTraffic records the package that triggered a DATA_REQ;
     * it is static so getMonitoredApp works without a service instance.
     */
    private static String monitoredApp = "com.veldetia.smpl.interaction.QuickBuyService.UNAVAILABLE";

    /**
     * Packages already prompted; each gets at most one DATA_REQ until SCREEN_OFF or a data-active
     * status empties this set.
     */
    private final HashSet<String> notifiedPackages = new HashSet<>();
    /**
     * Per-app baseline byte counts, rebuilt by loadInstalledApps and advanced by monitorTraffic
     * after each prompt.
     */
    private final ArrayList<TrafficUplink> uplinks = new ArrayList<>();

    private boolean sensorActive = false;
    private boolean screenOff = false;
    /**
     * When true, monitorTraffic does nothing; monitorTraffic also recomputes it whenever the
     * screen is on and a foreground package is known.
     */
    private boolean dataActive = false;
    private boolean drawerEnabled;

    private String currentActivity = "";
    private boolean usageEnabled = false;

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates a silent channel with no badge and private lock-screen visibility, so the
        // required foreground notification stays quiet.
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            //Creating new notification channel
            final NotificationChannel notificationChannel = new NotificationChannel("com.veldetia.smpl.interaction.QuickBuyService.NOTIF_CHANNEL_ID",
                    getString(R.string.notification_channel_quick_buy_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notification_channel_quick_buy_description));
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            //registering the notification channel
            notificationManager.createNotificationChannel(notificationChannel);
        }

        final Notification notification = new Notification.Builder(this)
                .setChannelId("com.veldetia.smpl.interaction.QuickBuyService.NOTIF_CHANNEL_ID")
                .build();
        // Goes to the foreground right away with a bare notification on that channel;
        // startForeground requires a non-zero id.
        startForeground(12344321, notification);

        // Cancels jobs tagged quick_buy_check while the service itself is running; stop()
        // schedules a new check when it ends.
        com.evernote.android.job.JobManager.instance().cancelAllForTag("quick_buy_check");
        drawerEnabled = SettingsActivity.readBooleanPreference(this, SettingsActivity.PREF_KEY_DRAWER);
        ProcessWatcher.INSTANCE.init(this);
        DialogQueue.getInstance(this);
        trafficStats = DataUsageMonitor.getInstance(this);
        UserBehaviour.getInstance(this);
        EventLogger.getInstance(this);

        packageManager = getPackageManager();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // EventReceiver handles the screen and system-dialog broadcasts; screen on and off can
        // only be received by a receiver registered at runtime.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        screenReceiver = new EventReceiver();
        registerReceiver(screenReceiver, filter);

        // Events are handled one at a time, in arrival order, on this background thread rather
        // than on the main thread.
        final HandlerThread handlerThread = new HandlerThread("QuickBuyServiceThread");
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new EventHandler(looper);

        // The handler is created above before this point, so sticky events delivered at
        // registration already have a thread to go to. The check avoids registering twice, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Only registered accounts start monitoring at once; an unregistered one waits for
        // REG_KEY_STORED.
        if (Account.getInstance(this).isRegistered()) {
            startMonitoring();
            loadInstalledApps();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tears down in order: dialogs, the broadcast receiver, the phone listener, then the
        // looper. Looper.quit discards any events still queued.
        DialogQueue.getInstance(this).release();
        unregisterReceiver(screenReceiver);
        ProcessWatcher.INSTANCE.stopIfLegacy();
        stopMonitoring();
        looper.quit();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        stopSelf();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other components learn of configuration changes only through this EventBus post.
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.QUICK_BUY_CONFIGURATION_CHANGED));
    }

    private final class EventHandler extends Handler {

        private EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Dispatches on the event's class, then casts its type to that class's enum; types not
            // listed are ignored.
            BaseEvent event = (BaseEvent) msg.obj;
            if (event instanceof DeviceStateEvent) {
                DeviceStateEvent deviceStateEvent = (DeviceStateEvent) event;
                switch ((DeviceStateEvent.DeviceStateEventType) event.type) {
                    case DRAW_OVER_OTHER_APPS_DISABLED:
                        stop();
                        break;
                    case SCREEN_OFF:
                        // Clearing notifiedPackages lets every app trigger a prompt again after
                        // the screen wakes.
                        screenOff = true;
                        notifiedPackages.clear();
                        stopMonitoring();
                        break;
                    case SCREEN_ON:
                        screenOff = false;
                        // Rebuilding the baselines first means traffic while the screen was off
                        // does not count as new use.
                        loadInstalledApps();
                        startMonitoring();
                        break;
                    case RADIO_DOWN:
                        // Radio going idle or dormant is the only trigger for a traffic check, and
                        // only while the drawer setting is on.
                        if (drawerEnabled) {
                            monitorTraffic();
                        }
                        break;
                    case CONNECTIVITY_CHANGED:
                        // The service ends when Wi-Fi is up, mobile data is down, or a
                        // connectivity packet is already active.
                        if (NetworkHelper.isWifiConnected(QuickBuyService.this) || !NetworkHelper.isMobileConnected(QuickBuyService.this) || PacketManager.getInstance(QuickBuyService.this).hasActivePackets(PacketManager.PacketType.CONNECTIVITY)) {
                            stop();
                            break;
                        }
                        break;
                    case APP_USAGE_ENABLED:
                        // Apps are reloaded only on the first change to enabled, and only on
                        // Android M or later.
                        if (!usageEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            loadInstalledApps();
                        }
                        usageEnabled = true;
                        break;
                    case APP_USAGE_DISABLED:
                        usageEnabled = false;
                        stop();
                        break;
                }
            } else if (event instanceof DataStatusEvent) {
                switch ((DataStatusEvent.DataStatusEventType) event.type) {
                    // Any active, fallback or expiring status counts as having data and resets the
                    // prompt history.
                    case DATA_ACTIVE:
                    case DATA_FALLBACK:
                    case DATA_EXPIRING:
                        dataActive = true;
                        notifiedPackages.clear();
                        break;
                    case DATA_EXPIRED:
                        dataActive = false;
                        break;
                }
            } else if (event instanceof AppEvent) {
                switch ((AppEvent.AppEventType) event.type) {
                    case APPLICATION_FOREGROUND:
                        stopMonitoring();
                        break;
                    case APPLICATION_BACKGROUND:
                        startMonitoring();
                        break;
                    case TOP_UP_AFTER_QUICK_BUY_DISMISSAL:
                        TimedNotificationJob.scheduleNotification(QuickBuyService.this, 45674567);
                        break;
                    case REG_KEY_STORED:
                        startMonitoring();
                        break;
                    case UNREGISTERED_SIM:
                        // Suppresses prompts for an unregistered SIM until monitorTraffic next
                        // recomputes dataActive.
                        dataActive = true;
                        break;
                    case UNREG_SUCCESS:
                    case BUY_SUCCESS:
                        stop();
                        break;
                    case DISABLE_QUICK_BUY:
                        TimedNotificationJob.scheduleNotification(QuickBuyService.this, 12341234);
                        break;
                }
            }
        }
    }

    /**
     * Because the subscription is sticky, the most recent sticky event of a matching type is
     * delivered as soon as the service registers. Each event is queued to the handler thread, so
     * the poster's thread does no work here.
     */
    @Subscribe(sticky = true)
    public void onEvent(final BaseEvent baseEvent) {
        final Message message = handler.obtainMessage();
        message.obj = baseEvent;
        handler.sendMessage(message);
    }

    /**
     * Runs on the main thread; turning the drawer setting off ends the service through stop().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDrawerSettingChanged(final InteractionModels.ToggleState toggleState) {
        drawerEnabled = toggleState.enabled;
        if (!drawerEnabled) {
            stop();
        }
    }

    public static String getMonitoredApp() {
        return monitoredApp;
    }

    /**
     * Starts only when the drawer is enabled, the screen is on, and the latest sticky AppEvent is
     * not APPLICATION_FOREGROUND; a latest event of any other type counts as the app not being in
     * front. The listener is built once and reused on later calls.
     */
    private void startMonitoring() {
        if (drawerEnabled && !screenOff) {
            final AppEvent appEvent = EventBus.getDefault().getStickyEvent(AppEvent.class);
            final boolean isTopUpAppForeground = appEvent != null && AppEvent.AppEventType.APPLICATION_FOREGROUND.equals(appEvent.type);
            if (!isTopUpAppForeground) {
                if (telephonyManager != null) {
                    if (phoneListener == null) {
                        phoneListener = new PhoneStateListener() {
                            @Override
                            public final void onDataConnectionStateChanged(final int state, final int networkType) {
                                super.onDataConnectionStateChanged(state, networkType);
                            }

                            @Override
                            public final void onDataActivity(final int direction) {
                                super.onDataActivity(direction);
                                DeviceStateEvent.DeviceStateEventType eventType = null;
                                switch (direction) {
                                    case TelephonyManager.DATA_ACTIVITY_IN:
                                    case TelephonyManager.DATA_ACTIVITY_OUT:
                                    case TelephonyManager.DATA_ACTIVITY_INOUT:
                                        eventType = DeviceStateEvent.DeviceStateEventType.DATA_INOUT;
                                        break;
                                    case TelephonyManager.DATA_ACTIVITY_NONE:
                                    case TelephonyManager.DATA_ACTIVITY_DORMANT:
                                        eventType = DeviceStateEvent.DeviceStateEventType.RADIO_DOWN;
                                        break;
                                }
                                if (eventType != null) {
                                    EventBus.getDefault().post(new DeviceStateEvent(eventType));
                                }
                            }
                        };
                    }
                    telephonyManager.listen(phoneListener,
                            PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
                }
            }
        }
    }

    private void stopMonitoring() {
        // LISTEN_NONE unregisters the listener but keeps it, so startMonitoring can register it
        // again.
        if (telephonyManager != null && phoneListener != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * If the package query throws, installedApps keeps its previous list and the baselines are
     * rebuilt from that. Apps with a uid below FIRST_APPLICATION_UID are skipped, and apps whose
     * label or byte count fails are left out silently.
     */
    private void loadInstalledApps() {
        try {
            installedApps = getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        } catch (final Exception exception) {
            EventBus.getDefault().post(new InteractionModels.ErrorInfo(Thread.currentThread().getName(), exception));
        }

        uplinks.clear();

        if (installedApps != null) {
            for (ApplicationInfo info : installedApps) {
                if (info.uid >= Process.FIRST_APPLICATION_UID) {
                    try {
                        uplinks.add(new TrafficUplink(info.uid, info.packageName, info.loadLabel(packageManager).toString(),
                                trafficStats.getUidBytes(info.uid, 0L)));
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Example: the user is registered, not restricted, and the foreground app has no connectivity
     * packet and has not been prompted. The database has packets, the device is roaming, Wi-Fi is
     * off and mobile data is on, so doNothing is false. A baseline of 1000 bytes against a current
     * count of 1500 posts DATA_REQ, records the package and moves the baseline to 1500.
     */
    private void monitorTraffic() {
        boolean doNothing = true;
        try {
            final String targetPkg = AppUsageMonitor.getInstance(this).queryForegroundPackage();
            final boolean ignoreTargetPkg = ProcessWatcher.INSTANCE.isIgnored(targetPkg);
            if (ignoreTargetPkg) {
                doNothing = true;
            } else {
                // With the screen off or no foreground package, doNothing stays true and
                // dataActive keeps its previous value.
                if (!screenOff && !targetPkg.isEmpty()) {
                    dataActive = !Account.getInstance(this).isRegistered()
                            || Account.getInstance(this).isRestricted()
                            || PacketManager.getInstance(this).isAvailableForApp(PacketManager.PacketType.CONNECTIVITY, targetPkg);
                    doNothing = dataActive || notifiedPackages.contains(targetPkg) || !DatabaseHelper.getInstance(this).hasPackets() || !NetworkHelper.isRoaming(this) || NetworkHelper.isWifiConnected(this) || !NetworkHelper.isMobileDataEnabled(this);
                }
            }

            if (!currentActivity.equals(targetPkg)) {
                currentActivity = targetPkg;
            }

            if (dataActive != sensorActive) {
                sensorActive = dataActive;
            }
            if (!doNothing) {
                for (TrafficUplink uplink : uplinks) {
                    // Package names match ignoring case, and the loop stops at the first match
                    // even when the count has not grown.
                    if (uplink.getPkgName().equalsIgnoreCase(targetPkg)) {
                        long currentBytes = trafficStats.getUidBytes(uplink.getUid(), 0L);
                        if (uplink.getUplinkBs() < currentBytes) {
                            EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.DATA_REQ));
                            notifiedPackages.add(targetPkg);
                            monitoredApp = targetPkg;
                            uplink.setUplinkBs(currentBytes);
                        }
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures are reported as ErrorInfo events instead of ending the handler
            // thread.
            EventBus.getDefault().post(new InteractionModels.ErrorInfo(Thread.currentThread().getName(), e));
        }
    }

    private void stop() {
        // Schedules a QuickBuyCheckJob before stopping, so checks continue after the service ends.
        QuickBuyCheckJob.scheduleCheck(this);
        stopSelf();
    }
}
