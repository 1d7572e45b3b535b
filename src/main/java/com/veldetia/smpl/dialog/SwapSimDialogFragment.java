/*
 * Handles a SIM that does not match the registered one, in one of two forms. When the account is
 * registered and SimManager knows the SIM's ICC ID, the dialog offers to unregister the client
 * through ClientNetworkJob, or to carry on, which stores an answer flag. Otherwise it names the
 * account's formatted phone number and offers a single acknowledgement with its own flag.
 * shouldShow hides the dialog once either flag is set or SimManager reports a match.
 * resetSwapFlags clears both flags only on devices below API 22.
 */
package com.veldetia.smpl.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.SimManager;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.support.PhoneNumberHelper;

/**
 * Dialog shown when the SIM card does not match the registered one, offering to unregister the client.
 */
public final class SwapSimDialogFragment extends WarningDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        SimManager simManager = SimManager.getInstance(getActivity());
        boolean isRegistered = Account.getInstance(simManager.context).isRegistered();
        // An empty ICC ID counts as missing SIM information and leads to the phone-number variant,
        // even for a registered account.
        boolean hasIccId = !"".equals(simManager.iccId);
        boolean isNormalClient = isRegistered && hasIccId;
        if(isNormalClient) {
            // registered and the SIM's ICC ID is known
            builder.setTitle(R.string.dialog_default_title_sim)
                    .setMessage(R.string.dialog_swap_sim_body)
                    .setPositiveButton(R.string.dialog_swap_sim_button_pos, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                // Unregistering stores no flag, so shouldShow can return true
                                // again while the SIM is still unmatched.
                                ClientNetworkJob.start(activity, ClientNetworkJob.TYPE_UNREG_CLIENT, null);
                            }
                            dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.dialog_swap_sim_button_neg, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        SharedPreferences prefs = getPreferences(activity);
                        // In this variant only the negative answer is recorded.
                        if(!prefs.getBoolean(PREF_KEY_SWAP_SIM, false)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(PREF_KEY_SWAP_SIM, true);
                            editor.apply();
                        }
                    }
                    dismiss();
                }
            });
        } else {
            Activity activity = getActivity();
            // With no attached Activity the builder gets no title, message or buttons, and an
            // empty dialog is created.
            if (activity != null) {

                String defPhoneNo = Account.getInstance(activity).phoneNumber;
                // The formatted number is inserted into both the title and the body format
                // strings.
                String formattedPhoneNo = PhoneNumberHelper.validateNumber(activity, defPhoneNo);

                String title = getResources().getString(R.string.dialog_swap_sim_title_no_sim_info, formattedPhoneNo);
                String body = getResources().getString(R.string.dialog_swap_sim_body_no_sim_info, formattedPhoneNo);

                builder.setTitle(title)
                        .setMessage(body)
                        .setPositiveButton(R.string.dialog_swap_sim_button_pos_no_sim_info, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the Activity captured when the dialog was built, not
                                // getActivity at click time.
                                SharedPreferences prefs = getPreferences(activity);
                                if(!prefs.getBoolean(PREF_KEY_SWAP_SIM_NO_SIM_INFO, false)) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(PREF_KEY_SWAP_SIM_NO_SIM_INFO, true);
                                    editor.apply();
                                }
                                dismiss();
                            }
                        });
            }
        }
        return configureDialog(builder.create());
    }

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.SwapSimDialogFragment.TAG";
    }

    private static final String PREF_KEY_SWAP_SIM = "com.veldetia.smpl.dialog.SwapSimDialogFragment.PREF_KEY_SWAP_SIM";
    private static final String PREF_KEY_SWAP_SIM_NO_SIM_INFO = "com.veldetia.smpl.dialog.SwapSimDialogFragment.PREF_KEY_SWAP_SIM_NO_SIM_INFO";

    public static boolean shouldShow(Context context) {
        boolean answeredSwapQuestion = getFlag(context, PREF_KEY_SWAP_SIM);
        boolean answeredNoSimQuestion = getFlag(context, PREF_KEY_SWAP_SIM_NO_SIM_INFO);
        // Example: with neither answer stored and simMatched false the result is true; storing
        // either answer makes it false even while the SIM stays unmatched.
        return !answeredSwapQuestion && !answeredNoSimQuestion && !SimManager.getInstance(context).simMatched.get();
    }

    public static void resetSwapFlags(Context context) {
        // On API 22 and later this does nothing, so earlier answers keep suppressing the dialog.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            SharedPreferences.Editor editor = SwapSimDialogFragment.getPreferences(context).edit();
            editor.putBoolean(PREF_KEY_SWAP_SIM, false);
            editor.putBoolean(PREF_KEY_SWAP_SIM_NO_SIM_INFO, false);
            editor.apply();
        }
    }

    private static boolean getFlag(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    private static SharedPreferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        String name = appContext.getPackageName() + ".SwapSimDialogFragment";
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
