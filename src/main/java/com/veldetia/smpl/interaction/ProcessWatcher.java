package com.veldetia.smpl.interaction;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.dialog.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks the application in the foreground. Applications are recognized via their package names.
 *
 * <p/>On newer Android versions a special permission is required to retrieve the current application. See {@link
 * com.veldetia.smpl.dialog.PermissionManager}.
 */
public enum ProcessWatcher {

    INSTANCE;

    public enum WatcherMode {NO_INIT, BEFORE_LOLLIPOP, LOLLIPOP, LOLLIPOP_MR1_ONWARDS_WITH_APP_USAGE, LOLLIPOP_MR1_AND_BEFORE_NOUGAT}

    Context context;
    ActivityManager activityManager;
    WatcherMode mode = WatcherMode.NO_INIT;
    final AtomicReference<String> foregroundApp = new AtomicReference<>("");
    private volatile Set<String> ignoredApps = new HashSet<>();
    volatile Set<String> shootOnSightApps = new HashSet<>();
    private final List<String> alwaysIgnored = Collections.synchronizedList(new ArrayList<String>());
    final List<String> shootOnSightList = Collections.synchronizedList(new ArrayList<String>());
    volatile boolean legacyMode = false;
    volatile boolean watcherRunning = false;
    private final ExecutorService watcherExecutor = Executors.newSingleThreadExecutor();


    public final void init(Context context) {
        this.context = context.getApplicationContext();
        activityManager = (ActivityManager) this.context.getSystemService(
                Context.ACTIVITY_SERVICE);
        chooseMode();
        List<String> ignoredFromResources = new ArrayList<>(
                Arrays.asList(this.context.getResources().getStringArray(R.array.ignoredByDataSensorGeneral)));
        ignoredFromResources.addAll(Arrays.asList(this.context.getResources().getStringArray(R.array.ignoredByDataSensorSpecific)));
        String[] shootOnSight = this.context.getResources().getStringArray(R.array.shootOnSightByDataSensor);
        if (legacyMode) {
            ignoredApps = new ConcurrentSkipListSet<>();
            shootOnSightApps = new ConcurrentSkipListSet<>();
        }
        alwaysIgnored.add(this.context.getPackageName());
        alwaysIgnored.addAll(ignoredFromResources);
        Collections.addAll(shootOnSightList, shootOnSight);
    }

    public final void stopIfLegacy() {
        if (legacyMode) {
            stopWatcher();
        }
    }

    public final void chooseMode() {
        if (Account.getInstance(this.context).isRegistered()) {
            legacyMode = false;
            mode = WatcherMode.NO_INIT;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // before lollipop
                mode = WatcherMode.BEFORE_LOLLIPOP;
            } else {
                if (PermissionManager.getInstance(context).isUsageAccessGranted()) {
                    stopWatcher();
                    mode = WatcherMode.LOLLIPOP_MR1_ONWARDS_WITH_APP_USAGE;
                } else if (activityManager.getRunningAppProcesses() != null
                        && activityManager.getRunningAppProcesses().size() > 1) {
                    mode = WatcherMode.LOLLIPOP;
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // before nougat
                    legacyMode = true;
                    mode = WatcherMode.LOLLIPOP_MR1_AND_BEFORE_NOUGAT;
                }
            }
            if (legacyMode && !PacketManager.getInstance(context).hasActivePackets(PacketManager.PacketType.CONNECTIVITY)) {
                startWatcher();
            }
        }
    }

    public final String getForegroundApp() {
        return foregroundApp.get();
    }

    public final void clearShootOnSight() {
        shootOnSightApps.clear();
    }

    public final boolean isIgnored(String appName) {
        return alwaysIgnored.contains(appName) || ignoredApps.contains(appName) || shootOnSightApps.contains(appName);
    }

    public final void startWatcher() {
        if (!watcherRunning && !Account.getInstance(context).isRestricted()) {
            watcherRunning = true;
            watcherExecutor.execute(new ProcessWatcherRunner());
        }
    }

    public final void stopWatcher() {
        if (watcherRunning) {
            watcherRunning = false;
        }
    }
}
