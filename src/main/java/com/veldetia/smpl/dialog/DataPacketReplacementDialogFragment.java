/*
 * One-button dialog warning about an active trial packet. Pressing the button sets a process-wide
 * flag that suppresses the dialog afterwards. DialogManager schedules it on
 * DATA_PACKET_REPLACEMENT_DIALOG events through shouldShow.
 */
package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.PacketManager;

public final class DataPacketReplacementDialogFragment extends WarningDialogFragment {
    /**
     * Static and not persisted, so it suppresses the dialog for every instance until the process
     * ends, then starts as false again.
     */
    private static boolean reserved = false;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        builder.setTitle(R.string.dialog_data_packet_reserve_title)
                .setMessage(R.string.dialog_data_packet_reserve_body)
                .setPositiveButton(R.string.dialog_data_packet_reserve_button_pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        reserved = true;
                        DataPacketReplacementDialogFragment.this.dismiss();
                    }
                });

        return configureDialog(builder.create());
    }

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.DataPacketReplacementDialogFragment.TAG";
    }

    public static boolean shouldShow(final Context context) {
        // The flag is checked first, so once the dialog is acknowledged PacketManager is no longer
        // queried.
        return !reserved && PacketManager.getInstance(context).isActiveTrial();
    }
}
