/*
 * Warning dialog shown when the device has no usable network; the user can dismiss it or go to
 * settings. DialogManager calls shouldShow to decide when to create it. It finds the dialog again
 * through the tag string, so that string must match the one DialogManager uses.
 */
package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.support.NavigationHelper;
import com.veldetia.smpl.support.NetworkHelper;

public final class ConnectedDialogFragment extends WarningDialogFragment {
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        builder.setTitle(R.string.dialog_connected_title)
                .setMessage(R.string.dialog_connected_body)
                .setNegativeButton(R.string.dialog_connected_button_neu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        ConnectedDialogFragment.this.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialog_connected_button_pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The fragment may already be detached when the click arrives. In that
                        // case getActivity returns null and settings are skipped, but the dialog
                        // is still dismissed.
                        final FragmentActivity activity = getActivity();

                        if (activity != null) {
                            NavigationHelper.openSettings(activity);
                        }

                        ConnectedDialogFragment.this.dismiss();
                    }
                });

        return configureDialog(builder.create());
    }

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.ConnectedDialogFragment.TAG";
    }

    /**
     * True only when the device is not connected and the active network info is either absent or
     * not available. Example: disconnected with a null info gives true, while disconnected with an
     * available network gives false.
     */
    public static boolean shouldShow(final Context context) {
        if (!NetworkHelper.isNetworkConnected(context)) {
            final NetworkInfo networkInfo = NetworkHelper.getActiveNetworkInfo(context);
            if (!(networkInfo != null && networkInfo.isAvailable())) {
                return true;
            }
        }
        return false;
    }
}
