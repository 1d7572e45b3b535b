package com.veldetia.smpl.support;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;

/**
 * Per-app (uid) traffic counters: {@link TrafficStats} before API 23, {@link NetworkStatsManager} from API 23.
 */
public final class DataUsageMonitor {

    public enum Mode {
        BEFORE_API_23,
        AFTER_OR_API_23
    }

    @SuppressLint("StaticFieldLeak")
    private static volatile DataUsageMonitor instance;

    public final Context context;

    public final Mode mode;

    private DataUsageMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Mode.AFTER_OR_API_23 : Mode.BEFORE_API_23;
    }

    public static DataUsageMonitor getInstance(Context context) {
        DataUsageMonitor result = instance;
        if (result == null) {
            synchronized (DataUsageMonitor.class) {
                result = instance;
                if (result == null) instance = result = new DataUsageMonitor(context);
            }
        }
        return result;
    }

    /** @return the bytes the uid sent (uplink) since the given time (all time before API 23) */
    public long getUidBytes(int uid, long since) {
        if (mode == Mode.BEFORE_API_23) {
            return Math.max(TrafficStats.getUidTxBytes(uid), 0L);
        }
        return query(ConnectivityManager.TYPE_MOBILE, uid, since, true, false) + query(ConnectivityManager.TYPE_WIFI, uid, since, true, false);
    }

    public long getMobileRxBytes(int uid, long since) {
        return query(ConnectivityManager.TYPE_MOBILE, uid, since, false, true);
    }

    public long getWifiRxBytes(int uid, long since) {
        return query(ConnectivityManager.TYPE_WIFI, uid, since, false, true);
    }

    /** @return the bytes the uid sent and received on mobile data since the given time */
    public long getMobileBytes(int uid, long since) {
        return query(ConnectivityManager.TYPE_MOBILE, uid, since, true, true);
    }

    public long getWifiBytes(int uid, long since) {
        return query(ConnectivityManager.TYPE_WIFI, uid, since, true, true);
    }

    @TargetApi(23)
    private long query(int networkType, int uid, long since, boolean tx, boolean rx) {
        long bytes = 0;
        NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        if (manager == null) {
            return bytes;
        }
        String subscriberId = TelephonyUtils.getSubscriberId(context);
        if ("com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(subscriberId)) {
            subscriberId = null;
        }
        try {
            NetworkStats stats = manager.queryDetailsForUid(networkType,
                    networkType == ConnectivityManager.TYPE_MOBILE ? subscriberId : null, since, System.currentTimeMillis(), uid);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                bytes += (tx ? bucket.getTxBytes() : 0) + (rx ? bucket.getRxBytes() : 0);
            }
            stats.close();
        } catch (RuntimeException e) {
            // no usage access
        }
        return bytes;
    }
}
