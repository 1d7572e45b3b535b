/*
 * Records each registration-funnel step once per device and forwards only the first occurrence of
 * each step to the event manager. Reports arrive either directly through process or as bus events
 * handled on the main thread by onReport. Each report type maps to a prefixed key in the local
 * database holding "SET" or "UNSET". reset puts every type back to "UNSET" so each step can be
 * reported again. One process-wide instance holds the application context.
 */
package com.veldetia.smpl.registration;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.interaction.EventManager;
import com.veldetia.smpl.pojo.RFReport;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegistrationFunnel {

    /**
     * The stored context is the application context, which lives as long as the process, so the
     * static reference does not hold an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile RegistrationFunnel instance = null;

    private final Context context;

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance. Only the context of the first call is used, and later arguments are ignored.
     */
    public static RegistrationFunnel getInstance(Context context) {
        RegistrationFunnel result;
        if ((result = instance) == null) {
            synchronized (RegistrationFunnel.class) {
                result = instance;
                if (result == null) {
                    instance = result = new RegistrationFunnel(context);
                }
            }
        }
        return result;
    }

    private RegistrationFunnel(Context context) {
        this.context = context.getApplicationContext();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReport(RFReport event) {
        this.process(event);
    }

    public final void process(RFReport report) {
        // For example, type SMS_RECEIVED gives the key
        // "com.veldetia.smpl.registration.RegistrationFunnel.SMS_RECEIVED".
        String key = key(report.getType().toString());

        // A report with an invalid transaction ID is dropped without marking its key, so a later
        // valid report of that type still gets through.
        if (!report.isValidTransactionID()) {
            return;
        }

        // A key never written reads as the default "UNSET", so a type that has never been reported
        // passes this check.
        if ("SET".equals(DatabaseHelper.getInstance(this.context).getString(key, "UNSET"))) {
            return;
        }

        // store value in local database
        DatabaseHelper.getInstance(this.context).putValue(key, "SET");
        // The key is set before the report is queued, so a second report of the same type stops at
        // the check above.
        EventManager.getInstance(this.context).enqueueFunnel(report);
    }

    public final void reset() {
        for (RFReport.Type type : RFReport.Type.values()) {
            String key = key(type.toString());
            DatabaseHelper.getInstance(this.context).putValue(key, "UNSET");
        }
    }

    private static String key(String suffix) {
        return "com.veldetia.smpl.registration.RegistrationFunnel." + suffix;
    }

}
