/*
 * Builds a DeviceInfo snapshot of the current device: model, manufacturer and OS level, multi-SIM
 * capacity, identifiers from Account and TelephonyUtils, a root check and the Wi-Fi state. collect
 * is the entry point. It calls isRooted, which tries up to three root indicators in turn and stops
 * at the first hit. All members are static, and nothing is kept between calls.
 */
package com.veldetia.smpl.support;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.SimManager;
import com.veldetia.smpl.pojo.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * A DeviceInfo collector.
 */

public final class DeviceInfoCollector {

    public static DeviceInfo collect(final Context context) {

        Context applicationContext = context.getApplicationContext();

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setManufacturer(Build.MANUFACTURER);
        deviceInfo.setOsversion(String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.setOsrelease(Build.VERSION.RELEASE);
        SimManager simManager = SimManager.getInstance(applicationContext);

        String multiSimCapability = "unknown";
        // The capacity source depends on the API level. Level 23 and above asks TelephonyManager
        // for the phone count, level 22 asks SubscriptionManager for the maximum active
        // subscriptions, and earlier levels keep "unknown". A missing service passes -1 to
        // triStateName.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelephonyManager telephonyManager = (TelephonyManager) simManager.context.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            multiSimCapability = SimManager.triStateName(
                    telephonyManager != null ? telephonyManager.getPhoneCount() : -1);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager =
                    SubscriptionManager.from(simManager.context.getApplicationContext());
            multiSimCapability = SimManager.triStateName(
                    subscriptionManager != null ? subscriptionManager.getActiveSubscriptionInfoCountMax() : -1);
        }
        deviceInfo.setMultisim(multiSimCapability);

        deviceInfo.setUniqueid(Account.getInstance(applicationContext).uniqueId);
        deviceInfo.setDeviceidhash(TelephonyUtils.getDeviceId(applicationContext));
        deviceInfo.setAndroididhash(TelephonyUtils.getAndroidId(applicationContext));
        // Build.SERIAL is stored as it is.
        deviceInfo.setSerialnumberhash(Build.SERIAL);
        deviceInfo.setIsrooted(isRooted());
        deviceInfo.setBuildsource("google_play");

        // Unlike the other lookups, this one receives the caller's context rather than the
        // application context.
        deviceInfo.setIsonwifi(NetworkHelper.isWifiConnected(context));

        return deviceInfo;
    }

    // to detect root...
    public static boolean isRooted() {

        // get from build info
        String buildTags = android.os.Build.TAGS;
        // Build tags that contain test-keys are enough to report the device as rooted without
        // touching the file system.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // check well-known su locations
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
        boolean result = false;
        // The loop stops at the first listed path that exists.
        for (String path : paths) {
            if ((new File(path)).exists()) {
                result = true;
                break;
            }
        }
        if (result) {
            return result;
        }

        result = hasSuBinary();

        return result;
    }

    /**
     * Runs "which su" and treats any line of output as a found binary. Empty output reads as null
     * and returns false.
     */
    private static boolean hasSuBinary() {

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable e) {
            return false;
        } finally {
            // This runs after the return value has been computed, so the child process is
            // destroyed on both the success and the failure path.
            if (process != null) {
                process.destroy();
            }
        }
    }



}
