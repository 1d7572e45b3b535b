/*
 * Screen asking the user to grant usage access on Android Lollipop and later, working like the
 * overlay permission prompt. When it closes, it posts the permission state and any never-ask-again
 * choice on the event bus. The grant check is delegated to PermissionManager, and the saved choice
 * lives in its own app-context preferences file.
 */
package com.veldetia.smpl.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class UsageAccessActivity extends AppCompatActivity {
    private static final String PREF_KEY_NEVER_ASK_AGAIN = "com.veldetia.smpl.dialog.UsageAccessActivity.PREF_KEY_NEVER_ASK_AGAIN";
    private SharedPreferences preferences;
    private Button settingsButton;
    private Button mainAppButton;
    private CheckBox checkBox;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_access);
        preferences = getPreferences(this);
        checkBox = (CheckBox) findViewById(R.id.check_box_activity_usage_access_check);
        settingsButton = (Button) findViewById(R.id.button_activity_usage_access_button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onClick(final View v) {
                // Saves the checkbox first, so the choice holds even if the user leaves from the
                // settings screen.
                persistNeverAskAgain();
                try {
                    // Opens the general usage access screen rather than this app's entry. A
                    // missing settings activity leads to an APP_USAGE_NOSETTINGS event and a
                    // toast, and the prompt stays open.
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                } catch (final Exception e) {
                    EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEventType.APP_USAGE_NOSETTINGS));
                    Toast.makeText(UsageAccessActivity.this, R.string.text_usage_access_settings_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });
        mainAppButton = (Button) findViewById(R.id.button_activity_usage_access_button_main_app);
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

        // Also runs on return from settings, closing the prompt as soon as access is granted or
        // asking again has been turned off.
        if (PermissionManager.getInstance(this).isUsageAccessGranted() || isNeverAskAgain(preferences)) {
            finishAndNotify();
        }
    }

    /**
     * Back is routed through finishAndNotify, so the outcome is posted instead of the screen just
     * closing.
     */
    @Override
    public void onBackPressed() {
        persistNeverAskAgain();
        finishAndNotify();
    }

    private static boolean isNeverAskAgain(final SharedPreferences preferences) {
        return preferences != null && preferences.getBoolean(PREF_KEY_NEVER_ASK_AGAIN, false);
    }

    private void persistNeverAskAgain() {
        // Only sets the flag and never clears it; apply persists asynchronously.
        if (checkBox.isChecked()) {
            // save never ask again
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_KEY_NEVER_ASK_AGAIN, true);
            editor.apply();
        }
    }

    /**
     * Posts APP_USAGE_ENABLED or APP_USAGE_DISABLED according to the current grant, then
     * APP_USAGE_NEVER if the flag is saved, and closes with the downward animation.
     */
    private void finishAndNotify() {
        if (PermissionManager.getInstance(this).isUsageAccessGranted()) {
            // app usage enabled
            EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEventType.APP_USAGE_ENABLED));
        } else {
            // app usage disabled
            EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEventType.APP_USAGE_DISABLED));
        }

        if (isNeverAskAgain(preferences)) {
            // never ask again enabled
            EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEventType.APP_USAGE_NEVER));
        }

        finish();

        overridePendingTransition(R.anim.do_nothing_submenu, R.anim.disappear_downward_submenu);
    }

    public static boolean shouldShow(final Context context) {
        final SharedPreferences preferences = getPreferences(context);

        // Example: on API 22 with no saved flag and access not granted, this returns true; on API
        // 19 it is always false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !isNeverAskAgain(preferences)
                && !PermissionManager.getInstance(context).isUsageAccessGranted();
    }

    /**
     * The application context keeps the file the same for static and activity callers.
     */
    private static SharedPreferences getPreferences(final Context context) {
        final Context appContext = context.getApplicationContext();

        return appContext.getSharedPreferences(appContext.getPackageName() + ".UsageAccessActivity", MODE_PRIVATE);
    }
}
