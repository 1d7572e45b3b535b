/*
 * Holds the shared state of the registration flow in one process-wide instance and drives its end
 * states. A code, whether typed and passed to submitCode or read from an SMS by the receiver, goes
 * through startPhaseTwo. That method stops SMS listening, pairs the code with the account phone
 * number and hands the pair to the event bus, a scheduled network job and the SIM manager.
 * interrupt, complete and cancel end the flow; interrupt and complete post the AppEvents that the
 * warning screens listen for to close themselves. saveReferrer is static and stores the newest
 * install referrer in the account preferences.
 */
package com.veldetia.smpl.registration;

import android.content.Context;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.SimManager;
import com.veldetia.smpl.interaction.VersionRecorder;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.support.NavigationHelper;

import org.greenrobot.eventbus.EventBus;

public class RegistrationManager {

    private final String wildcard;
    private static volatile RegistrationManager instance = null;

    /**
     * Same double-checked singleton as the funnel: only the first caller's context is used.
     */
    public static RegistrationManager getInstance(Context context) {
        RegistrationManager result;
        if ((result = instance) == null) {
                synchronized (RegistrationManager.class) {
                    result = instance;
                    if (result == null) {
                        instance = result = new RegistrationManager(context);
                    }
                }
            }

            return result;
        }

    private RegistrationManager(Context context) {
        this.wildcard = "*";
        // Only the application context is kept, so this long-lived instance holds no activity.
        this.context = context.getApplicationContext();
        this.pendingCode = "";
    }
    SmsRetrieverReceiver smsReceiver;
    /**
     * Volatile so a code written on one thread is seen on others. complete and cancel reset it to
     * an empty string.
     */
    public volatile String pendingCode;
    public final Context context;

    final void startPhaseTwo(String code) {
        // If no receiver is registered, the call is absorbed by the caught exception, so phase two
        // can start from a typed code as well.
        unregisterSmsReceiver();
        String phoneNumber = Account.getInstance(this.context).phoneNumber;
        InteractionModels.StringPairHolder pair = new InteractionModels.StringPairHolder(code, phoneNumber);
        EventBus.getDefault().post(pair);
        // The same pair object goes to all three consumers: bus subscribers, the network job of
        // type TYPE_REG_PHASE_TWO and the SIM manager.
        ClientNetworkJob.schedule(this.context, ClientNetworkJob.TYPE_REG_PHASE_TWO, pair);
        SimManager.getInstance(this.context).onEvent(pair);
    }

    final void interrupt() {
        // Once the account is registered, interrupt does nothing, so leaving a screen after
        // registration keeps the account data.
        if (!Account.getInstance(this.context).isRegistered()) {
            Account.getInstance(this.context).clear();
            unregisterSmsReceiver();
            // Posted before navigating home so every open warning screen receives it and finishes.
            EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.REGISTRATION_FLOW_INTERRUPTED));
            NavigationHelper.goHome(this.context);
        }
    }

    final void complete() {
        pendingCode = "";
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.REGISTRATION_FLOW_COMPLETED));
        // The current version code is saved only when the flow completes.
        VersionRecorder.saveVersionCode(this.context);
        NavigationHelper.restartMainActivity(this.context);
    }

    final void cancel() {
        unregisterSmsReceiver();
        pendingCode = "";
    }

    final void submitCode(String code) {
        pendingCode = code;
        // A typed code takes the same phase-two path as one read from an SMS.
        startPhaseTwo(code);
    }

    /**
     * Keeps the install referrer (received by Adjust's referrer receiver) for phase two of the registration.
     */
    public static void saveReferrer(Context context) {
        org.json.JSONArray referrers = new com.adjust.sdk.SharedPreferencesManager(context).getRawReferrerArray();
        // An empty array saves nothing. Otherwise the last entry is itself an array whose first
        // string is stored; for example, [["a",…],["b",…]] stores "b".
        if (referrers.length() > 0) {
            Account.getInstance(context).putPreference("com.veldetia.smpl.registration.RegistrationManager.REFERRER_KEY",
                    referrers.optJSONArray(referrers.length() - 1).optString(0));
        }
    }

    private void unregisterSmsReceiver() {
        // Removing the SMS receiver

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Catching it makes repeated calls harmless.
            this.context.unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
            // the receiver was not registered
        }

    }

}
