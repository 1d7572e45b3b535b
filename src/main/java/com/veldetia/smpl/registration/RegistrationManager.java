package com.veldetia.smpl.registration;

import android.content.Context;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.SimManager;
import com.veldetia.smpl.interaction.VersionRecorder;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.support.NavigationHelper;

public class RegistrationManager {

    private final String wildcard;
    private static volatile RegistrationManager instance = null;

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
        this.appContext = context.getApplicationContext();
        this.pendingCode = "";
    }
    SmsRetrieverReceiver smsReceiver;
    public volatile String pendingCode;
    public final Context appContext;

    final void startPhaseTwo(String code) {
        unregisterSmsReceiver();
        String phoneNumber = Account.getInstance(this.appContext).phoneNumber;
        InteractionModels.StringPairHolder pair = new InteractionModels.StringPairHolder(code, phoneNumber);
        org.greenrobot.eventbus.EventBus.getDefault().post(pair);
        ClientNetworkJob.schedule(this.appContext, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_TWO", pair);
        SimManager.getInstance(this.appContext).onEvent(pair);
    }

    final void interrupt() {
        if (!Account.getInstance(this.appContext).isRegistered()) {
            Account.getInstance(this.appContext).clear();
            unregisterSmsReceiver();
            org.greenrobot.eventbus.EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.REGISTRATION_FLOW_INTERRUPTED));
            NavigationHelper.goHome(this.appContext);
        }
    }

    final void complete() {
        pendingCode = "";
        org.greenrobot.eventbus.EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.REGISTRATION_FLOW_COMPLETED));
        VersionRecorder.saveVersionCode(this.appContext);
        NavigationHelper.restartMainActivity(this.appContext);
    }

    private void unregisterSmsReceiver() {
        // Removing the SMS receiver

        try {
            this.appContext.unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
            // the receiver was not registered
        }

    }

}
