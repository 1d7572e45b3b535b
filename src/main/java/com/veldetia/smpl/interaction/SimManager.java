package com.veldetia.smpl.interaction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.support.NetworkHelper;
import com.veldetia.smpl.support.TelephonyUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Gathers and stores current SIM card's ICCID and matches it to the registered account's
 */

public class SimManager {

    private final static String SIM_ICCID_KEY = "com.veldetia,smpl.interaction.SimManager.SIM_ICCID_KEY";

    /**
     * Only the application context is stored, so the static reference does not pin an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile SimManager instance = null;

    public final Context context;
    public final AtomicBoolean simMatched = new AtomicBoolean(false);
    /**
     * Empty means no ICCID is known. On API 22 and above checkSimMatch then never finds a match.
     */
    public volatile String iccId = "";

    public volatile boolean ready;

    private SimManager(Context context) {

        this.context = context.getApplicationContext();
        this.ready = false;

        // EventBus throws if the same subscriber is registered twice, hence the guard.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        // A stored ICCID wins. It is derived from the account's phone number only when nothing is
        // stored and the account is registered.
        String iccId = DatabaseHelper.getInstance(this.context).getString(SIM_ICCID_KEY, "");
        if (!"".equals(iccId)) {
            this.iccId = iccId;
        } else if (Account.getInstance(this.context).isRegistered()) {
            updateIccId(Account.getInstance(this.context).phoneNumber);
        }

    }

    /**
     * Double-checked locking. Only the first caller's context is used.
     */
    public static SimManager getInstance(Context context) {

        SimManager result = instance;

        if (null == result) {
            synchronized (SimManager.class) {
                result = instance;
                if (null == result) instance = result = new SimManager(context);
            }
        }

        return result;

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvents(DeviceStateEvent event) {
        switch ((DeviceStateEvent.DeviceStateEventType) event.type) {
            case SIM_CHANGED:
                checkSimMatch();
                broadcastSimOperatorNames();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommandEvents(AppEvent event) {
        switch ((AppEvent.AppEventType) event.type) {
            case PERMISSIONS_ESSENTIALS_GRANTED:
                checkSimMatch();
                break;
            case SIM_CHECK:
                checkSimMatch();
                break;
        }
    }

    /**
     * The pair's second value is used as the MSISDN that picks between several SIMs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InteractionModels.StringPairHolder event) {
        updateIccId(event.second);
        broadcastSimOperatorNames();
    }

    /**
     * Below API 22, checks the configured mcc_mnc entries against the SIM and network values from
     * TelephonyUtils. From API 22, any subscription counts as a match.
     */
    public final boolean isMccMncMatch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            String mccMncs[] = (String[]) ConfigManager.getInstance(context).getResourceValue(R.array.mcc_mnc, ConfigManager.ConfigType.string_array);
            String simOperator = TelephonyUtils.getSimOperatorName(context);
            String networkOperator = TelephonyUtils.getNetworkOperatorName(context);
            boolean mccMncMatch = false;
            for (String mccMnc : mccMncs) {
                if (mccMnc.equals(simOperator) || mccMnc.equals(networkOperator)) {
                    mccMncMatch = true;
                    break;
                }
            }
            return mccMncMatch;
        } else {
            return !NetworkHelper.getSubscriptions(context).isEmpty();
        }
    }

    /**
     * Maps 1 to "false", 2 to "true", and every other value, including 0, to "unknown".
     */
    public static String triStateName(int state) {
        String result = "unknown";
        switch (state) {
            case 1:
                result = "false";
                break;
            case 2:
                result = "true";
                break;
        }
        return result;
    }

    /**
     * Clears iccId first, so when no SIM yields an ICCID the empty value is persisted and
     * overwrites the earlier one.
     */
    private void updateIccId(String msisdn) {

        iccId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<SubscriptionInfo> subs = NetworkHelper.getSubscriptions(context);
            // With a single SIM, its ICCID is taken without comparing numbers.
            if (subs.size() == 1) {
                String id = subs.get(0).getIccId();
                if (null != id && !id.isEmpty()) iccId = id;
            } else if (subs.size() > 1) {
                // Numbers are compared with '+' removed, and either may contain the other:
                // "+123456" matches "123456", and so does "3456". The first match ends the loop
                // even if its ICCID is empty.
                for (SubscriptionInfo info : subs) {
                    String number = info.getNumber();
                    boolean bingo = false;
                    if (null != msisdn && !msisdn.isEmpty() && null != number && !number.isEmpty()) {
                        String numberClean = msisdn.replace("+", "");
                        String numberOfThisSubInfo = number.replace("+", "");
                        bingo = numberClean.contains(numberOfThisSubInfo) || numberOfThisSubInfo.contains(numberClean);
                    }
                    if (bingo) {
                        String id = info.getIccId();
                        if (null != id && !id.isEmpty()) iccId = id;
                        break;
                    }
                }
                // No subscription matched the number: fall back to the first one
                if (iccId == "") {
                    String id = subs.get(0).getIccId();
                    if (null != id && !id.isEmpty()) iccId = id;
                }
            }
        } else {
            // Before API 22, the SIM serial is used unless TelephonyUtils returns its unavailable
            // marker.
            String simSerialNumber = TelephonyUtils.getSimSerialNumber(context);
            if (!"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(simSerialNumber)) iccId = simSerialNumber;
        }

        DatabaseHelper.getInstance(context).putValue(SIM_ICCID_KEY, iccId);
    }

    public final void checkSimMatch() {

        // An unregistered account never matches, but SIM_CHECKED is still posted so that waiters
        // always get a reply.
        if (!Account.getInstance(context).isRegistered()) {
            simMatched.set(false);
            EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.SIM_CHECKED));
            return;
        }

        boolean match = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<SubscriptionInfo> subs = NetworkHelper.getSubscriptions(context);
            for (SubscriptionInfo info : subs) {
                String subId = info.getIccId();
                // SIMs with a null or empty ICCID never match.
                if (null != subId && !subId.isEmpty() && iccId.equals(info.getIccId())) {
                    match = true;
                    break;
                }
            }
        } else {
            match = iccId.equals(TelephonyUtils.getSimSerialNumber(context));
        }

        // The flag is set before SIM_CHECKED is posted, so receivers read the new value.
        simMatched.set(match);
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.SIM_CHECKED));

    }

    /**
     * Posts the display names of the first two subscriptions. A slot without a name stays
     * "unknown", and below API 22 only the first slot can be filled.
     */
    private void broadcastSimOperatorNames() {
        String[] names = new String[]{"unknown", "unknown"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<SubscriptionInfo> subs = TelephonyUtils.getActiveSubscriptionInfoList(context);
            if (subs.size() > 0) {
                CharSequence display = subs.get(0).getDisplayName();
                if (null != display && display.length() > 0) names[0] = display.toString();
            }
            if (subs.size() > 1) {
                CharSequence display = subs.get(1).getDisplayName();
                if (null != display && display.length() > 0) names[1] = display.toString();
            }
        } else {
            TelephonyManager manager = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
            String name = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
            if (null != manager) name = manager.getSimOperatorName();
            // A missing manager, a null name and an empty name all become the unavailable marker,
            // which leaves names[0] as "unknown".
            if (null == name || name.isEmpty()) name = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
            if (!"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(name)) names[0] = name;
        }
        EventBus.getDefault().post(
                new InteractionModels.SimOperatorError(InteractionModels.SimOperatorError.SimOperatorErrorType.SIM_OP_NAMES, names[0], names[1]));
    }

}
