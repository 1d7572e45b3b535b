/*
 * Reads device, SIM and subscription details through the application context, and turns every
 * unavailable value into one shared placeholder string instead of null. The identifier lookups on
 * TelephonyManager and the subscription helpers first check the READ_PHONE_STATE permission, while
 * the operator and Android ID lookups do not. isDataRoaming combines these helpers with the
 * configured mcc_mnc list from ConfigManager, using a TelephonyManager path before Android 5.1 and
 * a per-subscription path from 5.1 on.
 */
package com.veldetia.smpl.support;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.dialog.PermissionManager;

import java.util.Collections;
import java.util.List;

public final class TelephonyUtils {

    public static String getDeviceId(Context context) {
        Context application = context.getApplicationContext();
        // The placeholder is returned without the permission, without a TelephonyManager, or when
        // the platform reports no id.
        String deviceId = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
        
        if (PermissionManager.PermissionType.READ_PHONE_STATE.isGranted(application)) {
            TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
                
                if (deviceId == null) {
                    deviceId = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
                }
            }
        }
        
        return deviceId;
    }

    public static String getSimSerialNumber(Context context) {
        Context application = context.getApplicationContext();
        String simSerialNumber = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";

        if (PermissionManager.PermissionType.READ_PHONE_STATE.isGranted(application)) {
            TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                // The platform can return null here even with the permission, for instance when
                // there is no SIM; that also maps to the placeholder.
                simSerialNumber = telephonyManager.getSimSerialNumber();

                if (simSerialNumber == null) {
                    simSerialNumber = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
                }
            }
        }

        return simSerialNumber;
    }

    public static String getAndroidId(Context context) {
        // ANDROID_ID needs no runtime permission, so only a null result falls back to the
        // placeholder.
        String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId == null) {
            androidId = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
        }

        return androidId;
    }

    public static String getNetworkOperatorName(Context context) {
        String operatorName = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
        Context application = context.getApplicationContext();
        TelephonyManager telephonyManager= (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // getNetworkOperator returns the registered network's MCC+MNC digits, not a display
            // name. An empty string, as when no network is registered, becomes the placeholder.
            operatorName = telephonyManager.getNetworkOperator();
            if (operatorName == null || operatorName.isEmpty()) {
                operatorName = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
            }
        }

        return operatorName;
    }

    public static String getSimOperatorName(Context context) {
        String operatorName = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
        Context application = context.getApplicationContext();
        TelephonyManager telephonyManager= (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Same as above for the SIM's home MCC+MNC; isDataRoaming compares this value against
            // the configured list.
            operatorName = telephonyManager.getSimOperator();
            if (operatorName == null || operatorName.isEmpty()) {
                operatorName = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
            }
        }

        return operatorName;
    }

    public static boolean isDataRoaming(Context context) {
        // SubscriptionManager exists only from Android 5.1 (LOLLIPOP_MR1), so older devices use
        // the single-SIM TelephonyManager path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            Context application = context.getApplicationContext();
            String simOperatorName = getSimOperatorName(application);
            boolean homeMobileCountry = false;
            // The cast relies on ConfigManager returning a String[] for string_array. For example,
            // a SIM operator equal to a listed entry such as 12345 marks the SIM as home. A
            // missing operator becomes the placeholder string, so unless that exact string is
            // listed the method returns false.
            for (String mccMnc : (String[]) ConfigManager.getInstance(application).getResourceValue(R.array.mcc_mnc, ConfigManager.ConfigType.string_array)) {
                if (mccMnc.equals(simOperatorName)) {
                    homeMobileCountry = true;
                    break;
                }
            }

            // Roaming counts only for a home SIM, and then it is enough that either the active
            // network or TelephonyManager reports roaming.
            if (homeMobileCountry) {
                NetworkInfo networkInfo = NetworkHelper.getActiveNetworkInfo(context);
                if (networkInfo != null && networkInfo.isRoaming()) {
                    return true;
                }

                TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager != null && telephonyManager.isNetworkRoaming();
            } else {
                return false;
            }
        } else {
            Context application = context.getApplicationContext();
            List<SubscriptionInfo> subscriptionInfoList = getActiveSubscriptionInfoList(application);
            SubscriptionManager subscriptionManager = getSubscriptionManager(application);

            // Without the permission the list is empty and the manager is null, so the method
            // returns false.
            if (!subscriptionInfoList.isEmpty() && subscriptionManager != null) {
                for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                    // A subscription counts only when it is roaming and its own MCC/MNC matches
                    // the configured list. The list is fetched again for each roaming
                    // subscription.
                    if (subscriptionManager.isNetworkRoaming(subscriptionInfo.getSubscriptionId())) {
                        String[] mccMncs = (String[]) ConfigManager.getInstance(application).getResourceValue(R.array.mcc_mnc, ConfigManager.ConfigType.string_array);

                        if (NetworkHelper.matchesMccMnc(NetworkHelper.parseMccs(mccMncs), NetworkHelper.parseMncs(mccMncs), subscriptionInfo)) {
                            return true;
                        }
                    }
                }
            }


            return false;
        }
    }

    public static List<SubscriptionInfo> getActiveSubscriptionInfoList(Context context) {

        // This empty fallback is immutable, so callers must copy the list before adding to it.
        List<SubscriptionInfo> subscriptionInfoList = Collections.emptyList();
        Context application = context.getApplicationContext();
        if (PermissionManager.PermissionType.READ_PHONE_STATE.isGranted(application)) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(application);
            if (subscriptionManager != null) {
                // A null from the platform is replaced with the empty list, so callers never see
                // null.
                subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfoList == null) {
                    subscriptionInfoList = Collections.emptyList();
                }
            }
        }

        return subscriptionInfoList;
    }

    public static SubscriptionManager getSubscriptionManager(Context context) {

        // Null means the permission is missing, so callers must check before use, as isDataRoaming
        // does.
        SubscriptionManager subscriptionManager = null;
        Context application = context.getApplicationContext();
        if (PermissionManager.PermissionType.READ_PHONE_STATE.isGranted(application)) {
            subscriptionManager = SubscriptionManager.from(application);
        }

        return subscriptionManager;

    }

    public static String getSubscriberId(Context context) {
        // Same placeholder rules as getDeviceId: missing permission, no TelephonyManager, or a
        // null IMSI from the platform.
        String subscriberId = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
        Context application = context.getApplicationContext();

        if (PermissionManager.PermissionType.READ_PHONE_STATE.isGranted(application)) {
            TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                subscriberId = telephonyManager.getSubscriberId();

                if (subscriberId == null) {
                    subscriberId = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
                }
            }
        }

        return subscriberId;
    }
}
