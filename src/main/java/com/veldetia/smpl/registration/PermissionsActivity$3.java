package com.veldetia.smpl.registration;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.veldetia.smpl.dialog.PermissionManager;

final class PermissionsActivity$3 implements PermissionManager.PermissionListener {

    final PermissionsActivity permissionsActivity;

    PermissionsActivity$3(final PermissionsActivity permissionsActivity) {
        this.permissionsActivity = permissionsActivity;
    }

    @Override
    public final void onPermissionsChecked(final AppCompatActivity activity) {
        if (activity != null) {
            if (PermissionManager.getInstance(activity).hasAllPermissions()) {
                PermissionsActivity.requestPermissionsOrContinue(permissionsActivity);
            } else {
                PermissionManager permMan = PermissionManager.getInstance(activity);
                boolean showSnackbar = false;
                // first loop of checks done
                if (permMan.firstLoopDone) {
                    boolean rationaleNeeded = false;
                    for (PermissionManager.PermissionType permissionType : PermissionManager.PermissionType.values()) {
                        if (permissionType.isRequired() && activity != null
                                && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionType.getPermission())) {
                            rationaleNeeded = true;
                            break;
                        }
                    }
                    showSnackbar = !rationaleNeeded && !permMan.hasAllPermissions();
                }
                if (showSnackbar) {
                    PermissionsActivity.showPermissionsDeniedSnackbar(permissionsActivity);
                }
            }
        }
    }
}
