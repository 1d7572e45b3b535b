/*
 * Screen asking the user to allow drawing over other apps on Android M and later. When it closes,
 * it reports the permission state and the user's choice on the event bus. A saved never-ask-again
 * flag, kept in an app-context preferences file, stops both shouldShow and the screen itself from
 * asking again.
 */
package com.veldetia.smpl.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.event.DeviceStateEvent.DeviceStateEventType;

import org.greenrobot.eventbus.EventBus;

public class DrawOverOtherAppsActivity extends AppCompatActivity {
    private static final String PREF_KEY_NEVER_ASK_AGAIN = "com.veldetia.smpl.dialog.DrawOverOtherAppsActivity.PREF_KEY_NEVER_ASK_AGAIN";
    private SharedPreferences preferences;
    private Button settingsButton;
    private Button mainAppButton;
    private CheckBox checkBox;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_over_other_apps);
        preferences = getPreferences(this);
        checkBox = (CheckBox) findViewById(R.id.check_box_activity_draw_over_other_apps_check);
        settingsButton = (Button) findViewById(R.id.button_activity_draw_over_other_apps_button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(21)
            public void onClick(final View v) {
                // The checkbox choice is saved before leaving for settings, so it holds even if
                // the user never comes back through a button.
                persistNeverAskAgain();
                try {
                    // Opens this app's own entry on the overlay permission screen. If no activity
                    // can handle the intent, a NOSETTINGS event is posted, a toast explains it,
                    // and the prompt stays open.
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                } catch (final Exception e) {
                    EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEventType.DRAW_OVER_OTHER_APPS_NOSETTINGS));
                    Toast.makeText(DrawOverOtherAppsActivity.this, R.string.text_draw_over_other_apps_settings_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });
        mainAppButton = (Button) findViewById(R.id.button_activity_draw_over_other_apps_button_main_app);
        mainAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                persistNeverAskAgain();
                finishAndNotify();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on return from settings: once the permission is granted or
        // never-ask-again is saved, the screen closes itself and reports.
        if (canDrawOverlays(this) || isNeverAskAgain(preferences)) {
            finishAndNotify();
        }
    }

    /**
     * Back saves the checkbox and closes through finishAndNotify instead of the default handling,
     * so the outcome is still reported.
     */
    @Override
    public void onBackPressed() {
        persistNeverAskAgain();
        finishAndNotify();
    }

    /**
     * Before API 23 the overlay permission is granted at install time, so it counts as granted
     * here.
     */
    private static boolean canDrawOverlays(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Null-safe; a missing key reads as false.
     */
    private static boolean isNeverAskAgain(final SharedPreferences preferences) {
        return preferences != null && preferences.getBoolean(PREF_KEY_NEVER_ASK_AGAIN, false);
    }

    private void persistNeverAskAgain() {
        // Only ever writes true, so an unchecked box leaves any earlier saved choice in place;
        // apply writes asynchronously.
        if (checkBox.isChecked()) {
            // save never ask again
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_KEY_NEVER_ASK_AGAIN, true);
            editor.apply();
        }
    }

    /**
     * Listeners may receive two events from one close: the permission state first and NEVER
     * second.
     */
    private void finishAndNotify() {
        // post whether enabled or disabled and, if set, never ask again as well
        if (canDrawOverlays(this)) {
            // draw over other apps enabled
            EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEventType.DRAW_OVER_OTHER_APPS_ENABLED));
        } else {
            // draw over other apps disabled
            EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEventType.DRAW_OVER_OTHER_APPS_DISABLED));
        }

        if (isNeverAskAgain(preferences)) {
            // never ask again enabled
            EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEventType.DRAW_OVER_OTHER_APPS_NEVER));
        }

        finish();
        overridePendingTransition(R.anim.do_nothing_submenu, R.anim.disappear_downward_submenu);
    }

    public static boolean shouldShow(final Context context) {
        final SharedPreferences preferences = getPreferences(context);
        // Asks only on API 23 and later, when never-ask-again is unset and the permission is
        // missing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isNeverAskAgain(preferences) && !canDrawOverlays(context);
    }

    /**
     * Uses the application context so the activity and static callers read the same per-package
     * preferences file.
     */
    private static SharedPreferences getPreferences(final Context context) {
        final Context appContext = context.getApplicationContext();

        return appContext.getSharedPreferences(appContext.getPackageName() + ".DrawOverOtherAppsActivity", MODE_PRIVATE);
    }
}
