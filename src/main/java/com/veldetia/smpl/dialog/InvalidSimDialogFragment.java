/*
 * Decides whether to warn that the SIM's MCC/MNC does not match, and remembers a registered user's
 * acknowledgement in a private SharedPreferences file named from the package plus the class.
 * shouldShow combines that stored flag with Account registration and SimManager's match result.
 * The positive button writes the flag, which keeps the warning away for as long as the account
 * stays registered.
 */
package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.SimManager;

/**
 * Dialog warning that the SIM card in the device is not valid.
 */
public final class InvalidSimDialogFragment extends WarningDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.dialog_default_title_sim)
                .setMessage(R.string.dialog_invalid_sim_body)
                .setPositiveButton(R.string.dialog_invalid_sim_button_pos, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // The flag is only written for a registered account, so an unregistered
                        // user who closes the dialog sees it again on the next check.
                        if(activity != null && Account.getInstance(activity).isRegistered()) {
                            SharedPreferences prefs = getPreferences(activity);
                            // The write is skipped when the flag is already set; apply persists it
                            // asynchronously.
                            if(!prefs.getBoolean(PREF_KEY_INVALID_SIM_REG, false)) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(PREF_KEY_INVALID_SIM_REG, true);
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
        return "com.veldetia.smpl.dialog.InvalidSimDialogFragment.TAG";
    }

    private static final String PREF_KEY_INVALID_SIM_REG = "com.veldetia.smpl.dialog.InvalidSimDialogFragment.PREF_KEY_INVALID_SIM_REG";

    public static boolean shouldShow(Context context) {
        SharedPreferences prefs = getPreferences(context);
        boolean regWithInvalidSim = prefs.getBoolean(PREF_KEY_INVALID_SIM_REG, false);
        boolean isRegistered = Account.getInstance(context).isRegistered();

        // Example: registered with the flag set gives false whatever the SIM; unregistered with a
        // mismatching SIM gives true even if the flag is left over from an earlier registration.
        return !(regWithInvalidSim && isRegistered) && !SimManager.getInstance(context).isMccMncMatch();
    }

    private static SharedPreferences getPreferences(Context context) {
        // The application context yields the same preferences file whichever Activity or Service
        // calls in.
        Context appContext = context.getApplicationContext();
        String name = appContext.getPackageName() + ".InvalidSimDialogFragment";
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
