package com.veldetia.smpl.registration;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import bd.com.robi.comptelfwd.smpl.R;

final class PermissionsActivity$2 implements View.OnClickListener {

    final PermissionsActivity activity;

    PermissionsActivity$2(final PermissionsActivity permissionsActivity) {
        activity = permissionsActivity;
    }

    @Override
    public final void onClick(final View view) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getApplicationContext().getPackageName())));
        } catch (ActivityNotFoundException ex) {
            try {
                activity.startActivity(new Intent(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)));
            } catch (ActivityNotFoundException ex2) {
                Toast.makeText(activity, R.string.text_ui_helper_app_info_page_not_found, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
