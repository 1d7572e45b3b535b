package com.veldetia.smpl.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import bd.com.robi.comptelfwd.smpl.R;
import com.veldetia.smpl.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection state of the device: active network, wifi / mobile data, roaming and the SIM's operator codes.
 */
public final class NetworkHelper {

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isMobileDataEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return tm.isDataEnabled();
        }
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }

    /** @return true if a home (configured MCC/MNC) subscription is data roaming */
    public static boolean isRoaming(Context context) {
        return TelephonyUtils.isDataRoaming(context);
    }

    /** @return the active subscriptions of the operator's SIMs (MCC/MNC in the mcc_mnc setting) */
    public static List<SubscriptionInfo> getSubscriptions(Context context) {
        String[] mccMncs = (String[]) ConfigManager.getInstance(context).getResourceValue(R.array.mcc_mnc, ConfigManager.ConfigType.string_array);
        int[] mccs = parseMccs(mccMncs);
        int[] mncs = parseMncs(mccMncs);
        List<SubscriptionInfo> subscriptions = new ArrayList<>();
        for (SubscriptionInfo subscriptionInfo : TelephonyUtils.getActiveSubscriptionInfoList(context)) {
            if (matchesMccMnc(mccs, mncs, subscriptionInfo)) {
                subscriptions.add(subscriptionInfo);
            }
        }
        return subscriptions;
    }

    /** @return the mobile country codes (the first 3 digits) of "MCCMNC" entries */
    public static int[] parseMccs(String[] mccMncs) {
        int[] mccs = new int[mccMncs.length];
        for (int i = 0; i < mccMncs.length; i++) {
            mccs[i] = ParseUtil.parseIntOrDefault(mccMncs[i].substring(0, 3), -1);
        }
        return mccs;
    }

    /** @return the mobile network codes (the digits after the first 3) of "MCCMNC" entries */
    public static int[] parseMncs(String[] mccMncs) {
        int[] mncs = new int[mccMncs.length];
        for (int i = 0; i < mccMncs.length; i++) {
            mncs[i] = ParseUtil.parseIntOrDefault(mccMncs[i].substring(3), -1);
        }
        return mncs;
    }

    public static boolean matchesMccMnc(int[] mccs, int[] mncs, SubscriptionInfo subscriptionInfo) {
        for (int i = 0; i < mccs.length; i++) {
            if (mccs[i] == subscriptionInfo.getMcc() && mncs[i] == subscriptionInfo.getMnc()) {
                return true;
            }
        }
        return false;
    }
}
