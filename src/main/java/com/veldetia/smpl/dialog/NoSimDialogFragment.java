/*
 * Warns that no SIM is present and lets a registered user acknowledge it permanently. shouldShow
 * first checks a stored acknowledgement flag together with Account registration. It then detects a
 * missing SIM through the active subscription list on API 22 and later, or through
 * TelephonyManager's SIM state on older versions. The only button writes the flag when the account
 * is registered, and that flag is what suppresses the dialog on later checks.
 */
package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.SimManager;
import com.veldetia.smpl.support.TelephonyUtils;

/**
 * Dialog warning that there is no SIM card in the device.
 */
public final class NoSimDialogFragment extends WarningDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.dialog_default_title_sim)
                .setMessage(R.string.dialog_no_sim_body);
        builder.setNegativeButton(R.string.dialog_no_sim_button_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();
                // Nothing is stored for an unregistered account, so the warning can come back
                // after dismissal until registration has happened.
                if(activity != null && Account.getInstance(activity).isRegistered()) {
                    SharedPreferences prefs = getPreferences(activity);
                    if(!prefs.getBoolean(PREF_KEY_NO_SIM_REG, false)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PREF_KEY_NO_SIM_REG, true);
                        editor.apply();
                    }
                }
                dismiss();
            }
        });

        return configureDialog(builder.create());
    }

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.NoSimDialogFragment.TAG";
    }

    private static final String PREF_KEY_NO_SIM_REG = "com.veldetia.smpl.dialog.NoSimDialogFragment.PREF_KEY_NO_SIM_REG";

    public static boolean shouldShow(Context context) {
        SharedPreferences prefs = getPreferences(context);
        boolean regWithoutSim = prefs.getBoolean(PREF_KEY_NO_SIM_REG, false);
        boolean isRegistered = Account.getInstance(context).isRegistered();
        if(regWithoutSim && isRegistered) {
            // Do not get this dialog if the user has already registered once without a SIM.
            return false;
        }

        SimManager simManager = SimManager.getInstance(context);
        // Subscription info is available from LOLLIPOP_MR1 (API 22); below that the single SIM
        // state is read instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // An empty list means no active subscription in any slot, which is treated as no SIM.
            return TelephonyUtils.getActiveSubscriptionInfoList(simManager.context).isEmpty();
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) simManager.context.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Without a telephony service the sentinel -1 matches neither state below, so the
            // method returns false and the dialog is not shown.
            int simState = telephonyManager != null ? telephonyManager.getSimState() : -1;
            // SIM_STATE_UNKNOWN counts as missing too, so a SIM that is still being read can
            // trigger the warning.
            return (simState == TelephonyManager.SIM_STATE_ABSENT ||
                    simState == TelephonyManager.SIM_STATE_UNKNOWN);
        }
    }


    private static SharedPreferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        String name = appContext.getPackageName() + ".NoSimDialogFragment";
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
