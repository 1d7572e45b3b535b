package com.veldetia.smpl;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.support.DeviceInfoCollector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import smplstub.TestBackend;

/**
 * A subscriber registered on the backend stand-in through the app's own jobs, for the main screen's tests.
 */
public final class MainScreenFixture {

    /**
     * Default number for registered(); the no-argument form always registers this one.
     */
    public static final String MSISDN = "01812345678";

    private MainScreenFixture() {
    }

    /** Starts the stand-in, grants the required permission and registers MSISDN (phase 2 brings the first sync). */
    public static Context registered() {
        return registered(MSISDN);
    }

    /** As registered(), with another number (the stand-in answers the subscriber kind of its prefix). */
    public static Context registered(String msisdn) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the phase-one job, which is given the device info DeviceInfoCollector
        // collects.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestBackend.start(app);
        Account account = Account.getInstance(app);
        // Set on the instance and in the preferences, so the current Account and anything reading
        // the stored key see the same number.
        account.phoneNumber = msisdn;
        account.putPreference("com.veldetia.smpl.interaction.Account.PHONE_NUMBER_KEY", msisdn);
        ClientNetworkJob.schedule(app, ClientNetworkJob.TYPE_REG_PHASE_ONE,
                new InteractionModels.DeviceStringHolder(DeviceInfoCollector.collect(app), msisdn));
        JobRunner.runPending(app);
        // The code is group 1 of the app's own SMS regex, matched against the last SMS TestBackend
        // sent; find() must run first or group() throws IllegalStateException.
        Matcher code = Pattern.compile(app.getString(R.string.sms_registration_regex)).matcher(TestBackend.lastSms());
        code.find();
        ClientNetworkJob.schedule(app, ClientNetworkJob.TYPE_REG_PHASE_TWO,
                new InteractionModels.StringPairHolder(code.group(1), msisdn));
        // Running the jobs after each phase keeps the order: phase two needs the SMS that phase
        // one produced.
        JobRunner.runPending(app);
        return app;
    }

    /** Syncs the app with the stand-in (after the test credited the balance there). */
    public static void sync(Context context) {
        ClientNetworkJob.schedule(context, ClientNetworkJob.TYPE_FULL_SYNC, null);
        JobRunner.runPending(context);
    }

    /** Buys a packet the way the screens do, through PacketManager.purchase and the purchase job. */
    public static void buy(Context context, String packetId) {
        PacketManager manager = PacketManager.getInstance(context);
        manager.purchase(manager.findPacket(packetId, "com.veldetia.smpl.data.Item.ACTION_PURCHASE"), null);
        // Runs the purchase job that purchase() scheduled; without it nothing reaches TestBackend.
        JobRunner.runPending(context);
    }
}
