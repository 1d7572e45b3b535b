/*
 * Drives the permission step of registration through the shared PermissionManager singleton.
 * requestPermissionsOrContinue either attaches this screen's listener, sets the manager's
 * currentActivity and optionalSkipped, and starts the request sequence, or, when everything is
 * already granted, moves on to MainActivity for registered accounts and to InputNumberActivity for
 * the rest. onRequestPermissionsResult posts an allowed or denied PermissionResult for the
 * matching permission type and asks the manager for the next request.
 * PermissionsCheckedListener.onPermissionsChecked re-enters requestPermissionsOrContinue once
 * every permission is granted. After the first request loop, it shows a snackbar leading to the
 * app settings when no required permission still warrants a rationale. onDestroy detaches the
 * listener and currentActivity, so the manager stops pointing at a destroyed screen.
 */
package com.veldetia.smpl.registration;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.config.AppState;
import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionModels.PermissionResult;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.support.NavigationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The permissions screen describes to the users why and what kind of permissions are requested from them.
 * The permissions are requested after the user clicked the allow button.
 * If required permissions can no longer be requested, a snackbar leading to the application settings is shown.
 */
public class PermissionsActivity extends AppCompatActivity {

    /**
     * Package-private so that the static helpers and the nested listener classes can read and
     * assign them.
     */
    RelativeLayout outerLayout;
    Snackbar snackbar;
    PermissionManager.PermissionListener permissionListener;

    /**
     * Starts the permission requests if some are missing, otherwise continues to the next screen.
     */
    static void requestPermissionsOrContinue(final PermissionsActivity activity) {
        // Read once per call; it sets the manager's optionalSkipped flag and also chooses the next
        // screen.
        final boolean registered = Account.getInstance(activity).isRegistered();
        if (!PermissionManager.getInstance(activity).hasAllPermissions()) {
            // The listener is created lazily once per activity and reused, and the contains check
            // below keeps repeated button clicks from adding it to the manager twice.
            if (activity.permissionListener == null) {
                activity.permissionListener = new PermissionsCheckedListener(activity);
            }
            PermissionManager permissionManager = PermissionManager.getInstance(activity);
            PermissionManager.PermissionListener listener = activity.permissionListener;
            if (listener != null && !permissionManager.listeners.contains(listener)) {
                permissionManager.listeners.add(listener);
            }
            PermissionManager requester = PermissionManager.getInstance(activity);
            // A non-null currentActivity is what makes onRequestPermissionsResult continue the
            // sequence instead of only notifying listeners.
            requester.currentActivity = activity;
            requester.optionalSkipped = registered;
            requester.startRequests(activity);
        } else if (registered) {
            activity.startActivity(new Intent(activity, MainActivity.class));
            EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.PERMISSIONS_ESSENTIALS_GRANTED));
        } else {
            activity.startActivity(new Intent(activity, InputNumberActivity.class));
            EventBus.getDefault().post(new RFReport(RFReport.Type.PERMISSIONS_CHECK));
        }
    }

    /**
     * Builds the indefinite snackbar once per activity and reuses it; the isShown check keeps
     * repeated denials from re-showing a snackbar that is already visible.
     */
    static void showPermissionsDeniedSnackbar(final PermissionsActivity activity) {
        if (activity.snackbar == null) {
            Snackbar newSnackbar = Snackbar.make(activity.outerLayout,
                    activity.getString(R.string.dialog_permissions_denied_body), Snackbar.LENGTH_INDEFINITE);
            newSnackbar.setAction(activity.getString(R.string.dialog_permissions_denied_button_pos),
                    new OpenAppSettingsClickListener(activity));
            activity.snackbar = newSnackbar;
        }
        if (!activity.snackbar.isShown()) {
            activity.snackbar.show();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_permissions);

        outerLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_registration_permissions_outer);
        Button button = (Button) findViewById(R.id.text_view_activity_registration_permissions_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                requestPermissionsOrContinue(PermissionsActivity.this);
            }
        });

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        EventBus.getDefault().post(new RFReport(RFReport.Type.PERMISSIONS_SCREEN));

    }

    @Override
    protected void onDestroy() {
        PermissionManager permissionManager = PermissionManager.getInstance(PermissionsActivity.this);
        PermissionManager.PermissionListener listener = permissionListener;
        // The listener holds this activity, so it must leave the singleton's list before the
        // activity is destroyed.
        if (listener != null && permissionManager.listeners.contains(listener)) {
            permissionManager.listeners.remove(listener);
        }
        // Cleared only when it still points at this instance, in case another PermissionsActivity
        // has since taken over the manager.
        if (permissionManager.currentActivity == this) {
            permissionManager.currentActivity = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Registered users go home instead of leaving the flow backwards. Unregistered users first
        // request a tech hash update, then get the default back behaviour.
        if (Account.getInstance(this).isRegistered()) {
            NavigationHelper.goHome(this);
        } else {
            AppState.getInstance(this).requestTechHashUpdate();
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        PermissionManager permissionManager = PermissionManager.getInstance(this);
        // Without an active screen, there is no sequence to continue, so listeners are only
        // notified of the current state.
        if (permissionManager.currentActivity == null) {
            permissionManager.notifyListeners();
        } else {
            // Empty permission and result arrays mean the system dialog was interrupted, so the
            // whole sequence restarts rather than advancing.
            if (permissions.length == 0 && grantResults.length == 0) {
                // the request was interrupted, start the requests again
                permissionManager.startRequests(permissionManager.currentActivity);
            } else {
                PermissionManager.PermissionType[] types = PermissionManager.PermissionType.values();
                // Every type whose request code matches gets a PermissionResult. Only
                // grantResults[0] is inspected, so each request is expected to carry a single
                // permission.
                for (PermissionManager.PermissionType type : types) {
                    if (requestCode == type.getRequestCode()) {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            EventBus.getDefault().post(new PermissionResult(PermissionResult.PermissionStatus.PERMISSION_ALLOWED, type.getPermission()));
                        } else {
                            EventBus.getDefault().post(new PermissionResult(PermissionResult.PermissionStatus.PERMISSION_DENIED, type.getPermission()));
                        }
                    }
                }
                // proceed with permissions requests
                permissionManager.requestNext(permissionManager.currentActivity);
            }
        }
    }

    /**
     * Handling interactions with other application components.
     *
     * @param appEvent the event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent appEvent) {
        switch ((AppEvent.AppEventType) appEvent.type) {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED:
                finish();
                break;
            default:
        }
    }

    /**
     * Opens this package's app details settings page; if no activity handles it, it falls back to
     * the general application list, and failing that shows a toast.
     */
    static final class OpenAppSettingsClickListener implements View.OnClickListener {

        final PermissionsActivity activity;

        OpenAppSettingsClickListener(final PermissionsActivity permissionsActivity) {
            activity = permissionsActivity;
        }

        @Override
        public final void onClick(final View view) {
            try {
                // The package: URI scopes the settings page to this application's own package
                // name.
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getApplicationContext().getPackageName())));
            } catch (ActivityNotFoundException ex) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                } catch (ActivityNotFoundException ex2) {
                    Toast.makeText(activity, R.string.text_ui_helper_app_info_page_not_found, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    static final class PermissionsCheckedListener implements PermissionManager.PermissionListener {

        final PermissionsActivity permissionsActivity;

        PermissionsCheckedListener(final PermissionsActivity permissionsActivity) {
            this.permissionsActivity = permissionsActivity;
        }

        @Override
        public final void onPermissionsChecked(final AppCompatActivity activity) {
            // A null activity ends the check without navigation or snackbar.
            if (activity != null) {
                // Re-entering requestPermissionsOrContinue with everything granted performs the
                // navigation to the next screen.
                if (PermissionManager.getInstance(activity).hasAllPermissions()) {
                    PermissionsActivity.requestPermissionsOrContinue(permissionsActivity);
                } else {
                    PermissionManager permMan = PermissionManager.getInstance(activity);
                    boolean showSnackbar = false;
                    // first loop of checks done
                    if (permMan.firstLoopDone) {
                        // The snackbar is only considered after the manager's first request loop,
                        // so a first denial simply lets the sequence go on.
                        boolean rationaleNeeded = false;
                        for (PermissionManager.PermissionType permissionType : PermissionManager.PermissionType.values()) {
                            // shouldShowRequestPermissionRationale returns false for a permission
                            // that was denied with "don't ask again". For example, if the only
                            // missing required permission was refused that way, no rationale is
                            // needed, the system dialog will no longer appear, and the settings
                            // snackbar is shown.
                            if (permissionType.isRequired() && activity != null
                                    && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionType.getPermission())) {
                                rationaleNeeded = true;
                                break;
                            }
                        }
                        // Re-checks hasAllPermissions so that a state where nothing is missing
                        // never shows the snackbar.
                        showSnackbar = !rationaleNeeded && !permMan.hasAllPermissions();
                    }
                    if (showSnackbar) {
                        PermissionsActivity.showPermissionsDeniedSnackbar(permissionsActivity);
                    }
                }
            }
        }
    }
}
