package com.veldetia.smpl.jobs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.AppUsageMonitor;
import com.veldetia.smpl.interaction.InteractionModels.ErrorInfo;
import com.veldetia.smpl.logging.EventLogger;
import com.veldetia.smpl.pojo.TrafficPojo;
import com.veldetia.smpl.pojo.TrafficUplink;
import com.veldetia.smpl.support.DataUsageMonitor;
import com.evernote.android.job.Job;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the mobile and wifi traffic of every app holding the internet permission since the
 * job's start time and posts the non-zero usages on the event bus.
 * Nothing is posted unless the account is registered and usage stats access is enabled.
 */
public final class TrafficLogUploadJob extends Job {

    @Override
    protected final Result onRunJob(Params params) {
        final Context context = getContext();
        EventLogger.getInstance(context);

        // The request's interval in ms serves as the start timestamp that the duration below is
        // measured from.
        long syncTimestamp = params.getIntervalMs();
        boolean shouldPublish;

        if (Account.getInstance(context).isRegistered()
            && AppUsageMonitor.getInstance(context).isUsageStatsEnabled()) {
            ArrayList<TrafficUplink> uplinks = listUplinks(context);
            // The list is empty only when package listing threw before any entry was added, since
            // the two special entries are otherwise always present.
            shouldPublish = uplinks.size() != 0;
            if (shouldPublish) {
                List<TrafficPojo> trafficEvents = new ArrayList<>();
                long duration = System.currentTimeMillis() - syncTimestamp;
                for (TrafficUplink uplink : uplinks) {
                    TrafficPojo mobileUsage = createTrafficPojo(uplink, duration, "mobile", context);
                    // Zero usages are dropped; each app adds at most two entries, one per network.
                    if (mobileUsage.getUsage() > 0) {
                        trafficEvents.add(mobileUsage);
                    }
                    TrafficPojo wifiUsage = createTrafficPojo(uplink, duration, "wifi", context);
                    if (wifiUsage.getUsage() > 0) {
                        trafficEvents.add(wifiUsage);
                    }
                }

                // Posted as a plain List, so subscribers must take a List parameter.
                org.greenrobot.eventbus.EventBus.getDefault().post(trafficEvents);
            }
        } else {
            shouldPublish = false;
        }
        // FAILURE when unregistered, without usage stats access or with an empty list; SUCCESS
        // even if every usage was zero and an empty list was posted.
        return shouldPublish ? Result.SUCCESS : Result.FAILURE;
    }

    @TargetApi(23)
    private static TrafficPojo createTrafficPojo(TrafficUplink uplink, long hour, String network, Context context) {
        TrafficPojo traffic = new TrafficPojo();
        traffic.setPackageName(uplink.getPkgName());
        traffic.setHour(hour);
        traffic.setNetwork(network);
        traffic.setUsage("mobile".equals(network)
            ? DataUsageMonitor.getInstance(context).getMobileBytes(uplink.getUid(), hour)
            : DataUsageMonitor.getInstance(context).getWifiBytes(uplink.getUid(), hour));
        return traffic;
    }

    @TargetApi(23)
    private static ArrayList<TrafficUplink> listUplinks(Context context) {
        PackageManager pm = context.getPackageManager();
        ArrayList<TrafficUplink> result = new ArrayList<>();
        try {
            List<PackageInfo> packages = pm.getPackagesHoldingPermissions(
                new String[]{Manifest.permission.INTERNET},
                PackageManager.GET_PERMISSIONS);

            for (PackageInfo pack : packages) {
                ApplicationInfo app = pack.applicationInfo;
                // UIDs below FIRST_APPLICATION_UID (10000) belong to the system and are skipped.
                if (app != null && app.uid >= Process.FIRST_APPLICATION_UID) {
                    result.add(new TrafficUplink(app.uid, app.packageName, app.loadLabel(pm).toString(), 0));
                }
            }


            //add special packages like tethering
            result.add(new TrafficUplink(NetworkStats.Bucket.UID_TETHERING, "tethering", "tethering", 0));
            // Traffic of uninstalled apps is counted under UID_REMOVED.
            result.add(new TrafficUplink(NetworkStats.Bucket.UID_REMOVED, "uninstalled", "uninstalled", 0));
        } catch (Exception ex) {
            // A failure is posted as ErrorInfo, and whatever entries were gathered before it are
            // still returned.
            org.greenrobot.eventbus.EventBus.getDefault().post(
                new ErrorInfo(Thread.currentThread().getName(), ex));
        }
        return result;
    }
}
