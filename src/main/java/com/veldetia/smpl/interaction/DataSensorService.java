/*
 * Snapshots per-app uplink byte counters and, whenever the mobile radio reports data activity,
 * checks which app is in the foreground; it posts a data request the first time an app that is not
 * suppressed has sent more bytes than its snapshot. EventBus events arrive on whatever thread
 * posted them and onEvent forwards them to one HandlerThread, where ServiceHandler changes the
 * shared state (screenOff, sensorOn, notifiedPackages, uplinks) one event at a time. The phone
 * state listener turns radio activity into DeviceStateEvents on the same bus, so those events come
 * back through onEvent. On screen-off, UsageRecorder adds each app's new received bytes to an
 * hourly traffic table. When the hour changes, it posts the previous hour's rows and deletes them.
 */
package com.veldetia.smpl.interaction;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.BaseEvent;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.intelligence.UserBehaviour;
import com.veldetia.smpl.jobs.DialogQueue;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.pojo.TrafficPojo;
import com.veldetia.smpl.pojo.TrafficUplink;
import com.veldetia.smpl.registration.RegistrationFunnel;
import com.veldetia.smpl.support.DataUsageMonitor;
import com.veldetia.smpl.support.NetworkHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.MutableDateTime;

/**
 * Data sensor service running in background to collect package network usage and to call the registration service
 */
public class DataSensorService extends Service {

    //the current package name which triggered the registration service
    private static String lastPackageName = "com.veldetia.smpl.util.NetService.UNAVAILABLE";
    /**
     * Baseline byte counts per app, rebuilt by refreshUplinks. checkForegroundTraffic moves an
     * entry forward after a request, and recordUsage walks the list. Both run on the handler
     * thread.
     */
    private final ArrayList<TrafficUplink> uplinks = new ArrayList<>();
    /**
     * Packages that already caused a data request. isSuppressed skips them, so each package
     * triggers at most one request until the set is cleared on screen-off or when data becomes
     * active.
     */
    private final HashSet<String> notifiedPackages = new HashSet<>();
    //Last foreground package
    private String currentActivity = "";
    //Traffic monitor class
    private DataUsageMonitor trafficCounter;
    //Every hour we have to store the traffic usage
    private long lastHour = 0;

    /**
     * Starts from the stored preference and is then updated by ToggleState. It gates the
     * radio-triggered checks, the watcher restart and the phone listener.
     */
    private boolean drawerEnabled;

    //Installed apps, kept from the last successful lookup
    private List<ApplicationInfo> installedApps;

    /**
     * Used for loadLabel when uplinks are built.
     */
    private PackageManager packageManager;
    private volatile TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;

    /**
     * All bus events and the pre-M delayed refresh run on this handler's thread, so the state
     * fields change in posting order.
     */
    private ServiceHandler handler;

    /**
     * sensorOn is true when data is available or monitoring is not wanted, and then no request is
     * made. isSuppressed overwrites it on every check it reaches, and data status events set it in
     * between.
     */
    private boolean lastSensorOn = false;
    private boolean sensorOn = false;
    private boolean screenOff = false;
    /**
     * Lets APP_USAGE_ENABLED refresh the uplinks only on the transition from disabled to enabled,
     * not on every repeat.
     */
    private boolean appUsageEnabled = false;

    /**
     * Kept so onDestroy can quit the background thread.
     */
    private volatile Looper looper;
    private EventReceiver eventReceiver;
    private UsageRecorder usageRecorder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Restores the start time used by recordUsage. A value of 0 means no hour has been stored
        // yet.
        lastHour = getLastHour();

        drawerEnabled = SettingsActivity.readBooleanPreference(this, SettingsActivity.PREF_KEY_DRAWER);
        // The watcher must be initialised before checkForegroundTraffic reads its mode.
        ProcessWatcher.INSTANCE.init(this);

        UserBehaviour.getInstance(this);

        //initialize dialog queue
        DialogQueue.getInstance(this);

        //init traffic counter instance
        trafficCounter = DataUsageMonitor.getInstance(this);
        usageRecorder = new UsageRecorder(this);

        //Android's default package manager.
        packageManager = getPackageManager();

        //Telephony manager for the data sensor
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A dedicated thread keeps package queries and database work off the main thread.
        HandlerThread thread = new HandlerThread("DataSensorServiceThread");
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);

        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        IntentFilter userActionFilter = new IntentFilter();
        userActionFilter.addAction(Intent.ACTION_SCREEN_OFF);
        userActionFilter.addAction(Intent.ACTION_SCREEN_ON);
        userActionFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // From Android N, manifest receivers no longer get CONNECTIVITY_ACTION, so the action is
        // added to this runtime registration only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            userActionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        eventReceiver = new EventReceiver();
        registerReceiver(eventReceiver, userActionFilter);

        //start phone state
        if (Account.getInstance(this).isRegistered()) {
            // Unregistered accounts start without the listener. A later REG_KEY_STORED event
            // starts it.
            startPhoneStateListening();
        }

        // Before M, the baseline is taken 5 seconds after creation on the handler thread. On M and
        // later, it waits for the first APP_USAGE_ENABLED or a SCREEN_ON.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshUplinks();
                    } catch (RuntimeException ex) {
                        EventBus.getDefault().post(new InteractionModels.ErrorInfo(Thread.currentThread().getName(), ex));
                    }
                }
            }, 5000);
        }
    }

    /**
     * Passes incoming events to the handler thread
     */
    @Subscribe(sticky = true)
    public void onEvent(BaseEvent event) {
        // Sticky delivery replays the last sticky event of a matching type at registration.
        // Queuing each event as a Message keeps all handling on one thread and in arrival order.
        Message msg = handler.obtainMessage();
        msg.obj = event;
        handler.sendMessage(msg);
    }

    @Subscribe
    public void onDrawerSettingChanged(InteractionModels.ToggleState toggleState) {
        // Runs on the posting thread, not the handler thread. That is one reason the phone
        // listener start and stop methods are synchronized.
        drawerEnabled = toggleState.enabled;
        if (drawerEnabled) {
            resumeMonitoring();
            startPhoneStateListening();
        } else {
            ProcessWatcher.INSTANCE.stopWatcher();
            stopPhoneStateListening();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown undoes onCreate's registrations. Quitting the looper drops any events still
        // queued for the handler.
        DialogQueue.getInstance(this).release();
        unregisterReceiver(eventReceiver);
        ProcessWatcher.INSTANCE.stopIfLegacy();
        RegistrationFunnel funnel = RegistrationFunnel.getInstance(this);
        if (EventBus.getDefault().isRegistered(funnel)) {
            EventBus.getDefault().unregister(funnel);
        }
        stopPhoneStateListening();
        looper.quit();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        stopSelf();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // update the quick buy with the latest configuration
        super.onConfigurationChanged(newConfig);
        // Goes back through onEvent, where the handler ignores this type. Other subscribers react
        // to it.
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.QUICK_BUY_CONFIGURATION_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Static, so other components can read the package behind the last request without the
     * service. It holds its initial string until the first request.
     */
    public static String getLastPackageName() {
        return lastPackageName;
    }

    /**
     * This method will refresh the uplinks
     */
    final ArrayList<TrafficUplink> refreshUplinks() {
        //Gather apps from the device.
        try {
            // If the lookup throws, installedApps keeps the last successful list, so uplinks are
            // rebuilt from that list. It stays null only if no lookup has ever succeeded.
            installedApps = getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        } catch (Exception e) {
            EventBus.getDefault().post(new InteractionModels.ErrorInfo(Thread.currentThread().getName(), e));
        }
        uplinks.clear();

        // No lookup has ever succeeded, so the cleared, empty list is returned and no foreground
        // check can match.
        if (installedApps == null) {
            return uplinks;
        }
        //Snapshot the uplink bytes of every non-system app
        for (ApplicationInfo app : installedApps) {
            // UIDs below FIRST_APPLICATION_UID belong to the system and are skipped.
            if (app.uid >= Process.FIRST_APPLICATION_UID) {
                try {
                    // Passes 0 in the same argument where recordUsage passes lastHour. An app
                    // whose label or counter lookup throws is left out, so its traffic is never
                    // checked.
                    uplinks.add(new TrafficUplink(app.uid, app.packageName, app.loadLabel(packageManager).toString(), trafficCounter.getUidBytes(app.uid, 0)));
                } catch (Exception e) {
                }
            }
        }
        return uplinks;
    }

    /**
     * Check the foreground package and the traffic to call the registration service
     */
    private void checkForegroundTraffic() {
        try {
            ProcessWatcher watcher = ProcessWatcher.INSTANCE;
            String foregroundApp;
            //find the foreground package according to the watcher mode
            switch (watcher.mode) {
                case NO_INIT:
                    foregroundApp = "";
                    break;
                case LOLLIPOP:
                    // In LOLLIPOP mode, the first entry of the running process list is taken as
                    // the foreground app.
                    foregroundApp = watcher.activityManager.getRunningAppProcesses().get(0).processName;
                    break;
                case LOLLIPOP_MR1_AND_BEFORE_NOUGAT:
                    foregroundApp = watcher.getForegroundApp();
                    break;
                case LOLLIPOP_MR1_ONWARDS_WITH_APP_USAGE:
                    foregroundApp = AppUsageMonitor.getInstance(watcher.context).queryForegroundPackage();
                    break;
                default:
                    // Other modes ask for the top task only. An empty task list gives an empty
                    // name.
                    List<ActivityManager.RunningTaskInfo> runningTasks = watcher.activityManager.getRunningTasks(1);
                    if (runningTasks.size() > 0) {
                        foregroundApp = runningTasks.get(0).topActivity.getPackageName();
                    } else {
                        foregroundApp = "";
                    }
                    break;
            }

            // Short-circuit evaluation matters here: for an ignored package, isSuppressed is not
            // called and sensorOn keeps its previous value.
            boolean doNothing = ProcessWatcher.INSTANCE.isIgnored(foregroundApp) || isSuppressed(foregroundApp);

            //only state change
            if (!currentActivity.equals(foregroundApp)) {
                currentActivity = foregroundApp;
            }

            //only state change
            if (sensorOn != lastSensorOn) {
                lastSensorOn = sensorOn;
            }

            //let's skip monitoring if the package does not need it or the traffic is available
            if (doNothing) {
                return;
            }

            //decide here which uid counter we should check
            for (TrafficUplink uplink : uplinks) {
                if (uplink.getPkgName().equalsIgnoreCase(foregroundApp)) {
                    long currentUplinkBytes = trafficCounter.getUidBytes(uplink.getUid(), 0);
                    //Check the uplink bytes then call the data request service or not.
                    if (uplink.getUplinkBs() < currentUplinkBytes) {
                        requestDataFor(foregroundApp);
                        uplink.setUplinkBs(currentUplinkBytes);
                    }
                    break;
                }
            }
        } catch (RuntimeException ex) {
            EventBus.getDefault().post(new InteractionModels.ErrorInfo(Thread.currentThread().getName(), ex));
        }
    }

    /**
     * Returns true to block a request. A screen-off state or an empty name returns early and
     * leaves sensorOn unchanged.
     */
    private boolean isSuppressed(final String foregroundApp) {
        if (screenOff || foregroundApp.isEmpty()) {
            return true;
        }
        //has a package tied to it?
        sensorOn = !Account.getInstance(this).isRegistered()
                || Account.getInstance(this).isRestricted()
                || PacketManager.getInstance(this).isAvailableForApp(PacketManager.PacketType.CONNECTIVITY, foregroundApp);

        //are we running out of packets and the user in a roaming situation?
        return sensorOn ||
                notifiedPackages.contains(foregroundApp) ||
                !DatabaseHelper.getInstance(this).hasPackets() ||
                !NetworkHelper.isRoaming(this) ||
                NetworkHelper.isWifiConnected(this) ||
                !NetworkHelper.isMobileConnected(this);
    }

    /**
     * Start the registration service with the package name
     */
    private void requestDataFor(String packageName) {

        // Adding the package right after posting makes isSuppressed block repeat requests for it
        // until the set is cleared.
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.DATA_REQ));
        notifiedPackages.add(packageName);
        lastPackageName = packageName;
    }

    private long getLastHour() {
        // Reads the stored start of the last recorded hour. recordUsage stores it in this key and
        // treats 0 as never stored.
        return DatabaseHelper.getInstance(this).getLong("lasthour");
    }

    /**
     * Restart the process watcher when monitoring is allowed
     */
    private void resumeMonitoring() {
        // Restarts the watcher only in legacy mode, with the drawer on, the screen on and this
        // application itself not in the foreground.
        if (ProcessWatcher.INSTANCE.legacyMode && drawerEnabled && !screenOff && !MainApplication.ForegroundTracker.isForeground(this)) {
            ProcessWatcher.INSTANCE.startWatcher();
        }
    }


    /**
     * The phone state listener
     */
    private synchronized void startPhoneStateListening() {
        // Synchronized because both the bus thread and the handler thread call it. The listener is
        // created once and reused, and calling listen again with it just replaces its event mask.
        if (drawerEnabled && !screenOff && !MainApplication.ForegroundTracker.isForeground(this) && telephonyManager != null) {
            if (phoneStateListener == null) {
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onDataConnectionStateChanged(int state, int networkType) {
                        super.onDataConnectionStateChanged(state, networkType);
                    }

                    /**
                     * Callback to monitor data activity state changes
                     *
                     * @param direction The current data connection activity
                     */
                    @Override
                    public void onDataActivity(int direction) {
                        super.onDataActivity(direction);
                        DeviceStateEvent.DeviceStateEventType deviceEventType = null;
                        switch (direction) {
                            case TelephonyManager.DATA_ACTIVITY_OUT:
                            case TelephonyManager.DATA_ACTIVITY_IN:
                            case TelephonyManager.DATA_ACTIVITY_INOUT:
                                // Any traffic in or out maps to DATA_INOUT, and idle or dormant
                                // maps to RADIO_DOWN. The handler treats both as a cue to check
                                // foreground traffic; other direction values post nothing.
                                deviceEventType = DeviceStateEvent.DeviceStateEventType.DATA_INOUT;
                                break;
                            case TelephonyManager.DATA_ACTIVITY_NONE:
                            case TelephonyManager.DATA_ACTIVITY_DORMANT:
                                deviceEventType = DeviceStateEvent.DeviceStateEventType.RADIO_DOWN;
                                break;
                        }
                        if (deviceEventType != null) {
                            EventBus.getDefault().post(new DeviceStateEvent(deviceEventType));
                        }
                    }
                };
            }
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
        }
    }

    /**
     * Stop listening the phone state changes
     */
    private synchronized void stopPhoneStateListening() {
        if (telephonyManager != null && phoneStateListener != null) {
            // LISTEN_NONE removes the registration but keeps the listener object, so the next
            // start reuses it.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Event handler to process the application events
     */
    private final class ServiceHandler extends Handler {
        private ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Only onEvent sends messages here, so every msg.obj is a BaseEvent.
            BaseEvent event = (BaseEvent) msg.obj;
            if (event instanceof DeviceStateEvent) {
                //devicebased spontaneous events
                DeviceStateEvent deviceStateEvent = (DeviceStateEvent) event;
                DeviceStateEvent.DeviceStateEventType deviceStateEventType = (DeviceStateEvent.DeviceStateEventType) deviceStateEvent.type;
                switch (deviceStateEventType) {
                    case RADIO_DOWN:
                    case DATA_INOUT:
                        if (drawerEnabled) {
                            // The mode is chosen again before each check so that the foreground
                            // lookup matches the current permissions and Android version.
                            ProcessWatcher.INSTANCE.chooseMode();
                            checkForegroundTraffic();
                        }
                        break;
                    // Skips the byte comparison and requests data for the current foreground app
                    // unless it is suppressed.
                    case SHOOT_ON_SIGHT:
                        String currentApplication = ProcessWatcher.INSTANCE.getForegroundApp();
                        if (!isSuppressed(currentApplication)) {
                            requestDataFor(currentApplication);
                        }
                        break;
                    case SCREEN_ON:
                        screenOff = false;
                        // Re-snapshotting on screen-on makes bytes sent while the screen was off
                        // count as baseline, not as new foreground traffic.
                        refreshUplinks();
                        resumeMonitoring();
                        startPhoneStateListening();
                        break;
                    case SCREEN_OFF:
                        screenOff = true;
                        // Clearing the set lets each package trigger one request again in the next
                        // screen session. Usage is recorded before the watcher and listener stop.
                        notifiedPackages.clear();
                        if (DeviceStateEvent.DeviceStateEventType.SCREEN_OFF.equals(deviceStateEvent.type)) {
                            usageRecorder.recordUsage();
                        }
                        ProcessWatcher.INSTANCE.stopWatcher();
                        stopPhoneStateListening();
                        break;
                    case APP_USAGE_ENABLED:
                        // On M and later, the first enable since being disabled re-snapshots the
                        // uplinks, presumably because counters can now be read through usage
                        // access.
                        if (!appUsageEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            refreshUplinks();
                        }
                        appUsageEnabled = true;
                        break;
                    case APP_USAGE_DISABLED:
                        appUsageEnabled = false;
                        break;
                    case CONNECTIVITY_CHANGED:
                        PokeNotifier.getInstance(DataSensorService.this).notifyRoamingState();
                        break;
                }
            } else if (event instanceof DataStatusEvent) {
                //data status events
                DataStatusEvent dataEvent = (DataStatusEvent) event;
                DataStatusEvent.DataStatusEventType type = (DataStatusEvent.DataStatusEventType) dataEvent.type;
                switch (type) {
                    // Once data is active, expiring or in fallback, requests stop, the watcher is
                    // halted and the notified set resets for later.
                    case DATA_EXPIRING:
                    case DATA_FALLBACK:
                    case DATA_ACTIVE:
                        sensorOn = true;
                        notifiedPackages.clear();
                        ProcessWatcher.INSTANCE.stopWatcher();
                        break;
                    // Expiry allows requests again and restarts the watcher if the conditions in
                    // resumeMonitoring hold.
                    case DATA_EXPIRED:
                        sensorOn = false;
                        resumeMonitoring();
                        break;
                }
            } else if (event instanceof AppEvent) {
                //devicebased non spontaneous events like menu actions or appresumtion etc
                AppEvent appEvent = (AppEvent) event;
                AppEvent.AppEventType appEventType = (AppEvent.AppEventType) appEvent.type;

                switch (appEventType) {
                    case QUICK_BUY_CONFIGURATION_CHANGED:
                        break;
                    case DISABLE_QUICK_BUY:
                        // Each of the two scheduling cases passes its own fixed numeric value to
                        // TimedNotificationJob.
                        TimedNotificationJob.scheduleNotification(DataSensorService.this, 12341234);
                        break;
                    case UNREGISTERED_SIM:
                        // The next check that reaches the sensorOn assignment in isSuppressed
                        // overwrites this, so the block lasts only until then.
                        sensorOn = true;
                        break;
                    case REG_KEY_STORED:
                        startPhoneStateListening();
                        break;
                    case APPLICATION_FOREGROUND:
                        // While this application is in the foreground, both the listener and the
                        // watcher are stopped. APPLICATION_BACKGROUND restarts them.
                        stopPhoneStateListening();
                        ProcessWatcher.INSTANCE.stopWatcher();
                        break;
                    case APPLICATION_BACKGROUND:
                        resumeMonitoring();
                        startPhoneStateListening();
                        break;
                    case TOP_UP_AFTER_QUICK_BUY_DISMISSAL:
                        TimedNotificationJob.scheduleNotification(DataSensorService.this, 45674567);
                        break;
                    case SIM_CHECKED:
                        PokeNotifier.getInstance(DataSensorService.this).checkInvalidSim();
                        break;
                }
            }
        }
    }

    /**
     * Runs on the handler thread from SCREEN_OFF. It reads the service's uplinks, trafficCounter
     * and lastHour.
     */
    private final class UsageRecorder {
        private Context appContext;

        private UsageRecorder(Context context) {
            // Holds the application context rather than the service.
            appContext = context.getApplicationContext();
        }

        final void recordUsage() {
            // Unregistered accounts record nothing.
            if (Account.getInstance(appContext).isRegistered()) {
                //decide here which uid counter we should check
                for (TrafficUplink uplink : uplinks) {

                    //received bytes of the uid since the last stored hour
                    DataUsageMonitor monitor = trafficCounter;
                    int uid = uplink.getUid();
                    long since = lastHour;
                    long rxBytes;
                    // Before API 23, received bytes come from TrafficStats. From 23 on, mobile and
                    // Wi-Fi bytes since lastHour are summed, but only with usage access granted;
                    // otherwise the value is 0.
                    switch (monitor.mode) {
                        case BEFORE_API_23:
                            rxBytes = TrafficStats.getUidRxBytes(uid);
                            break;
                        case AFTER_OR_API_23:
                            if (PermissionManager.getInstance(monitor.context).isUsageAccessGranted()) {
                                rxBytes = monitor.getMobileRxBytes(uid, since) + monitor.getWifiRxBytes(uid, since);
                                break;
                            }
                            rxBytes = 0;
                            break;
                        default:
                            rxBytes = 0;
                            break;
                    }

                    // Adds the received bytes to the same counter that refreshUplinks used, with
                    // lastHour as the start.
                    long latestBytes = rxBytes + trafficCounter.getUidBytes(uplink.getUid(), lastHour);

                    //get the snapshot bytes from the snapshot database
                    if (latestBytes > 0) {

                        // The per-uid snapshot from the previous flush is keyed by the uid as a
                        // string. Only growth beyond it counts as usage.
                        long currentBytes = DatabaseHelper.getInstance(appContext).getLong(Integer.toString(uplink.getUid()));
                        if (latestBytes > currentBytes) {
                            // Truncates now to the start of the hour in the default time zone.
                            // This value is the hour key for the row.
                            MutableDateTime mutableDateTime = new MutableDateTime();
                            mutableDateTime.setMinuteOfHour(0);
                            mutableDateTime.setSecondOfMinute(0);
                            mutableDateTime.setMillisOfSecond(0);

                            long currentHour = mutableDateTime.getMillis();
                            // Example: stored 5000, latest 7000, so 2000 bytes are added to this
                            // hour's row.
                            long usage = latestBytes - currentBytes;

                            String network;
                            // The whole difference goes to whichever network is connected at flush
                            // time.
                            if (NetworkHelper.isMobileConnected(appContext)) {
                                network = "mobile";
                            } else {
                                network = "wifi";
                            }

                            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(appContext);
                            String appPackage = uplink.getPkgName();
                            long currentUsage;
                            // Looks up an existing row for the same package, hour and network. A
                            // value of -1 means none was found, so a row is inserted; otherwise
                            // the usage is added to it.
                            Cursor query = databaseHelper.getReadableDatabase().query(DatabaseHelper.TrafficColumns.getTableName(), null,
                                    DatabaseHelper.TrafficColumns.appPackage.name() + " = ? AND " +
                                            DatabaseHelper.TrafficColumns.hour.name() + " = ? AND " +
                                            DatabaseHelper.TrafficColumns.network.name() + " = ?",
                                    new String[]{appPackage, String.valueOf(currentHour), network},
                                    null, null, null);
                            if (query != null && query.getCount() > 0) {
                                query.moveToFirst();
                                currentUsage = query.getLong(query.getColumnIndex(DatabaseHelper.TrafficColumns.usage.name()));
                            } else {
                                currentUsage = -1;
                            }
                            query.close();

                            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();

                            ContentValues values = new ContentValues();
                            values.put(DatabaseHelper.TrafficColumns.appPackage.name(), appPackage);
                            values.put(DatabaseHelper.TrafficColumns.hour.name(), currentHour);
                            values.put(DatabaseHelper.TrafficColumns.network.name(), network);
                            if (currentUsage == -1) {
                                values.put(DatabaseHelper.TrafficColumns.usage.name(), usage);
                                writableDatabase.insert(DatabaseHelper.TrafficColumns.getTableName(), null, values);
                            } else {
                                values.put(DatabaseHelper.TrafficColumns.usage.name(), currentUsage + usage);
                                writableDatabase.update(DatabaseHelper.TrafficColumns.getTableName(), values,
                                        DatabaseHelper.TrafficColumns.appPackage.name() + " = ? AND " +
                                                DatabaseHelper.TrafficColumns.hour.name() + " = ? AND " +
                                                DatabaseHelper.TrafficColumns.network.name() + " = ?",
                                        new String[]{appPackage, String.valueOf(currentHour), network});

                            }

                            // Handles the change of hour. If no hour is stored yet, the current
                            // hour is simply stored.
                            long lastHourStored = getLastHour();
                            if (lastHourStored == 0) {
                                lastHour = currentHour;
                                DatabaseHelper.getInstance(DataSensorService.this).putValue("lasthour", String.valueOf(currentHour));
                            } else {
                                if (lastHourStored != currentHour) {

                                    // Example: stored 10:00, now 11:20. The 10:00 rows are posted,
                                    // rows up to 10:00 are deleted (the 11:00 row just written
                                    // stays) and the stored hour moves to 11:00. Later uplinks in
                                    // the same flush then see the new stored hour and skip this
                                    // step.
                                    ArrayList<TrafficPojo> traffic = DatabaseHelper.getInstance(appContext).getTraffic(lastHourStored);
                                    EventBus.getDefault().post(traffic);
                                    DatabaseHelper.getInstance(appContext).getWritableDatabase()
                                            .delete(DatabaseHelper.TrafficColumns.getTableName(), DatabaseHelper.TrafficColumns.hour.name() + " <= ? ",
                                                    new String[]{String.valueOf(lastHourStored)});
                                    lastHour = currentHour;

                                    DatabaseHelper.getInstance(DataSensorService.this).putValue("lasthour", String.valueOf(currentHour));
                                }
                            }
                        }
                        // The snapshot is overwritten even when the counter dropped. Example:
                        // stored 9000, latest 300 after the counter resets; no usage is recorded
                        // and the next difference starts from 300.
                        DatabaseHelper.getInstance(appContext).putValue(String.valueOf(uplink.getUid()), String.valueOf(latestBytes));
                    }
                }
            }
        }
    }
}
