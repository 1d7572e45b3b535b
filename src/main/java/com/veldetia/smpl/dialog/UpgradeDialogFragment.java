/*
 * Tells the user the client is too old and offers to open its store page. shouldShow is true only
 * when ErrorCodeRegistry's current config code equals the resource entry name of err_old_client.
 * The positive button opens the store listing for this package. The neutral button sends
 * unregistered users back home before closing.
 */
package com.veldetia.smpl.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.support.ErrorCodeRegistry;
import com.veldetia.smpl.support.NavigationHelper;

public final class UpgradeDialogFragment extends WarningDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.dialog_default_title)
                .setMessage(R.string.err_old_client)
                .setPositiveButton(R.string.dialog_upgrade_button_pos, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        if(activity != null) {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            String packageName = activity.getApplicationContext().getPackageName();
                            // The package name is read at run time, so the link points to the
                            // package that is actually installed.
                            goToMarket.setData(Uri.parse("market://details?id=" + packageName));
                            try {
                                startActivity(goToMarket);
                            } catch (Exception e) { //Google play cannot be found.
                                // If no app handles the market URI, the same intent is retried
                                // with a web URL; an exception from this second attempt is not
                                // caught here.
                                goToMarket.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                                startActivity(goToMarket);
                            }
                        }
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.dialog_default_button_neu, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // Registered users only close the dialog; unregistered ones are also
                        // navigated home.
                        if(activity != null && !Account.getInstance(activity).isRegistered()) {
                            NavigationHelper.goHome(activity);
                        }
                        dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.UpgradeDialogFragment.TAG";
    }

    public static boolean shouldShow(Context context) {
        Context appContext = context.getApplicationContext();
        // getResourceEntryName returns the bare name err_old_client, not the numeric ID, and that
        // name is what the registry code is compared with.
        String errResId = appContext.getResources().getResourceEntryName(R.string.err_old_client);
        String forcedUpgrade = ErrorCodeRegistry.getInstance().getConfig().code;
        return forcedUpgrade.equals(errResId);
    }
}
