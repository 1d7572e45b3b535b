/*
 * Shows a roaming notice whose single button only closes it. Whether it appears is decided by
 * shouldShow, which asks NetworkHelper for the roaming state and returns its negation.
 */
package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.support.NetworkHelper;

public final class RoamingDialogFragment extends WarningDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built with the shared AlertDialogTheme used by the other warning dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.dialog_roaming_title)
                .setMessage(R.string.dialog_roaming_body)
                .setNegativeButton(R.string.dialog_connected_button_neu, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        // Passed through configureDialog before it is returned, as in the other warning dialogs.
        return configureDialog(builder.create());
    }

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.RoamingDialogFragment.TAG";
    }

    public static boolean shouldShow(Context context) {
        return !NetworkHelper.isRoaming(context);
    }
}
