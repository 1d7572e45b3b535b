package com.veldetia.smpl.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.support.NetworkHelper;

/**
 * Lists what the registration needs from the device (a network connection, a ready SIM), one
 * WarningBottomSheetView row each; shown on the number screen while one of them is missing.
 */
public class WarningsBottomSheet extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        WarningBottomSheetView network = new WarningBottomSheetView(context);
        network.setBody(R.string.registration_warning_network);
        network.showActionButton = true;
        network.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        network.setComplete(NetworkHelper.isNetworkConnected(context));
        layout.addView(network);

        WarningBottomSheetView sim = new WarningBottomSheetView(context);
        sim.setBody(R.string.registration_warning_sim);
        sim.setComplete(isSimReady(context));
        layout.addView(sim);
        return layout;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }

    /**
     * @return whether the sheet is to be shown: a network connection or a ready SIM is missing
     */
    public static boolean isAllowed(Context context) {
        return !NetworkHelper.isNetworkConnected(context) || !isSimReady(context);
    }

    public static void dismiss(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment instanceof WarningsBottomSheet) {
            ((WarningsBottomSheet) fragment).dismissAllowingStateLoss();
        }
    }

    private static boolean isSimReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
