/*
 * Lets the user change the drawer setting, open the system language settings and start
 * unregistration, and keeps the drawer value in a private preferences file that the static
 * readBooleanPreference helper also reads. onCreate wires each row: the drawer switch is restored
 * from the file before its listener is attached, the language row shows rotating strings, and the
 * unregister row opens a confirmation dialog that is built once and reused. Between onStart and
 * onStop the activity is registered on the EventBus and a Handler loop rotates the language text;
 * onStop undoes both. An UNREG_FAILED event shows a snackbar whose action schedules the unregister
 * job.
 */
package com.veldetia.smpl.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.FeatureCache;
import com.veldetia.smpl.dialog.DialogManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.interaction.InteractionModels.AnalyticsEvent;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.interaction.InteractionModels.ToggleState;
import com.veldetia.smpl.support.ErrorCodeRegistry;
import com.veldetia.smpl.support.LocalizedStrings;
import com.veldetia.smpl.support.StringRotator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * An activity that allows the user to edit the app's settings. Settings for this app are kept in a shared preferences file
 * under the package-specific name <code>getPackageName() + ".SettingsActivity"</code>.
 */

public class SettingsActivity extends AppCompatActivity {

    /** Shared preferences key for the "Enable Drawer button" setting. The value is a boolean.
     */
    public static final String PREF_KEY_DRAWER = "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER";
    
    /** Holds the settings values.*/
    private SharedPreferences preferences;
    /** The default value for the "Enable Drawer button" setting.*/
    private boolean drawerDefault;
    
    /**
     * Anchor view for the unregister-failure snackbar built in createUnregisterSnackbar.
     */
    private RelativeLayout rootLayout;
    private TextSwitcher languageSwitcher;
    /**
     * Filled in onCreate and read by scheduleLanguageRefresh; each next() call supplies the text
     * to show.
     */
    private StringRotator rotatingStrings;
    /**
     * Runs refreshTask after a delay; onStop removes its pending callbacks so the rotation stops
     * while the activity is not visible.
     */
    private final Handler handler = new Handler();
    /**
     * One reusable Runnable; null means no rotation has been set up, and onStop resets it to null
     * so the next onStart builds a new one.
     */
    private Runnable refreshTask;
    /**
     * Built on the first tap of the unregister row and reused on later taps.
     */
    AlertDialog logoutDialog;
    /**
     * Holds the last snackbar built for an UNREG_FAILED event.
     */
    private Snackbar unregisterSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        // Uses the static helper, so the activity and readBooleanPreference read and write the
        // same file.
        preferences = getPreferences(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Lets the window draw the system bar backgrounds on API 21 and above.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        rootLayout = (RelativeLayout)findViewById(R.id.relative_layout_activity_settings);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_activity_settings_toolbar);
        toolbar.setTitle(R.string.action_settings);
        setSupportActionBar(toolbar);
            //
            // Option: "Enable Drawer button".
            //
        drawerDefault = FeatureCache.getInstance(this).readResourceBoolean(R.bool.default_standalone_packet_drawer_setting);
        RelativeLayout drawerToggle = (RelativeLayout)findViewById(R.id.relative_layout_activity_settings_enable_drawer);
        drawerSwitch = (SwitchCompat)findViewById(R.id.switch_activity_settings_enable_drawer_button);
        // Provisional value only; it is replaced further down by the stored preference.
        drawerSwitch.setChecked(drawerDefault);
        
            //
            // Option: "Switch the display language".
            //
        RelativeLayout switchLanguage = (RelativeLayout)findViewById(R.id.relative_layout_activity_settings_switch_language);
        languageSwitcher = (TextSwitcher)findViewById(R.id.text_switcher_activity_settings_switch_language_body);

            //
            // Option: "Unregister".
            //
        RelativeLayout unregister = (RelativeLayout)findViewById(R.id.relative_layout_activity_settings_unregister);
        
        // The drawer row and its divider are hidden, yet the switch inside is still set up and
        // listened to below.
        drawerToggle.setVisibility(View.GONE);
        findViewById(R.id.view_activity_settings_divider_1).setVisibility(View.GONE);

        switchLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Opens the system language settings screen.
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
                    startActivity(intent);
                }
                catch (Exception e) {
                    // Reached when no activity can handle the intent or starting it throws; the
                    // user gets a toast and a DeviceStateEvent is posted.
                    EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.APP_USAGE_NOSETTINGS));
                    Toast.makeText(SettingsActivity.this, R.string.text_settings_switch_language_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Delays the in-animation by the configured milliseconds, so each new language text starts
        // its entry after that delay.
        final Animation animIn = languageSwitcher.getInAnimation();
        if (animIn != null)
            animIn.setStartOffset(getResources().getInteger(R.integer.anim_rotating_strings_ms));
        // The factory must be set before setCurrentText, because TextSwitcher creates its two
        // child views through it.
        languageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public final View makeView() {
                LayoutInflater li = LayoutInflater.from(languageSwitcher.getContext());
                return li.inflate(R.layout.settings_language_body_template, languageSwitcher, false);
            }
        });
        // The field is null on a fresh instance, so the strings are loaded here once per activity
        // instance.
        if (null == rotatingStrings)
            rotatingStrings = LocalizedStrings.getLocalizedStrings(this, R.string.text_settings_switch_language);
        // setCurrentText shows the first string without animation; later strings come from
        // refreshTask through setText, which animates.
        languageSwitcher.setCurrentText(rotatingStrings.next());

        unregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (logoutDialog == null) {
                    AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogTheme);
                    String logoutDialogTitle = getString(R.string.text_settings_unregister_dialog_title);
                    String logoutDialogMsg = getString(R.string.text_settings_unregister_dialog_body);
                    String logoutDialogOkBtn = getString(R.string.text_settings_unregister_dialog_button_ok);
                    String logoutDialogCancelBtn = getString(R.string.text_settings_unregister_dialog_button_cancel);
                    // Not cancelable, so Back and outside taps do not close the dialog; only its
                    // buttons do.
                    logoutDialogBuilder.setTitle(logoutDialogTitle).setMessage(logoutDialogMsg).setCancelable(false);
                    logoutDialog = logoutDialogBuilder.create();
                    // AlertDialog closes itself after a button click, so this listener only
                    // schedules the TYPE_UNREG job, with null as the third argument.
                    logoutDialog.setButton(DialogInterface.BUTTON_POSITIVE, logoutDialogOkBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Schedule the unregistration job
                            ClientNetworkJob.schedule(SettingsActivity.this, ClientNetworkJob.TYPE_UNREG, null);
                        }
                    });
                    logoutDialog.setButton(DialogInterface.BUTTON_NEGATIVE, logoutDialogCancelBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Dismisses only when the dialog exists and is visible.
                            if (logoutDialog != null) {
                                if (logoutDialog.isShowing()) {
                                    logoutDialog.dismiss();
                                }
                            }
                        }
                    });
                }
                // Showing only when not already visible keeps repeated taps from calling show on
                // an open dialog.
                if (logoutDialog != null) {
                    // Finally show the dialog
                    if (!logoutDialog.isShowing())
                        logoutDialog.show();
                }
            }
        });

        // Restore the saved drawer setting
        drawerSwitch.setChecked(preferences.getBoolean(PREF_KEY_DRAWER, drawerDefault));
        // Attached after the stored value is applied, so restoring the switch neither writes the
        // preference nor posts events.
        drawerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes asynchronously; readers of the same SharedPreferences instance
                // see the new value at once.
                preferences.edit().putBoolean(PREF_KEY_DRAWER, isChecked).apply();
                EventBus.getDefault().post(new ToggleState(isChecked));
                // The analytics type follows the new state: checked gives SETTINGS_DRAWER_ENABLE,
                // unchecked gives SETTINGS_DRAWER_DISABLE.
                EventBus.getDefault().post(new AnalyticsEvent(isChecked ? AnalyticsEvent.AnalyticsEventType.SETTINGS_DRAWER_ENABLE
                        : AnalyticsEvent.AnalyticsEventType.SETTINGS_DRAWER_DISABLE));
            }
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Guards against registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // rotatingStrings is already set because onCreate runs before onStart.
        scheduleLanguageRefresh();
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.ACTIVITY_PREFERENCES_IN));
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
        DialogManager.getInstance(this);
        // Paired with the unregister calls in onPause and onDestroy.
        DialogManager.register(this);
    }

    @Override
    protected void onPause() {
        DialogManager.getInstance(this);
        DialogManager.unregister(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // After this, events such as UNREG_FAILED are no longer delivered until the next onStart.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Stops the pending rotation; clearing the field makes scheduleLanguageRefresh build a
        // fresh Runnable on the next onStart.
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.ACTIVITY_PREFERENCES_OUT));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        DialogManager.getInstance(this);
        DialogManager.unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so the handler can create and show views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent event) {
        // Only UNREG_FAILED is handled; every other event type falls through and is ignored.
        switch ((AppEvent.AppEventType) event.type) {
            case UNREG_FAILED:
                if (unregisterSnackbar == null)
                    unregisterSnackbar = createUnregisterSnackbar();
                unregisterSnackbar = createUnregisterSnackbar();
                // Shows the snackbar only when it is not already on screen.
                if (!unregisterSnackbar.isShown()) {
                    unregisterSnackbar.show();
                }
                break;
        }
    }

    /**
     * Helper method for retrieving the value of a boolean settings preference. 
     * 
     * @param context - the Context
     * @param prefKey - the preference name
     * @return the preference value
     */
    public static boolean readBooleanPreference(Context context, String prefKey) {
        // Any key other than PREF_KEY_DRAWER defaults to true; the drawer key defaults to the
        // resource flag. For example, a never-written key "x" returns true.
        boolean readDrawerPref = PREF_KEY_DRAWER.equals(prefKey);
        boolean prefDefault = true;
        if (readDrawerPref)
            prefDefault = FeatureCache.getInstance(context).readResourceBoolean(R.bool.default_standalone_packet_drawer_setting);
        return getPreferences(context).getBoolean(prefKey, prefDefault);
    }
        
	/**
	 * Text comes from the ErrorCodeRegistry config message; the action reuses the unregister
	 * dialog's OK label and schedules the TYPE_UNREG job when tapped.
	 */
	private Snackbar createUnregisterSnackbar() {
		String snackbarText = ErrorCodeRegistry.getInstance().getConfig().message;
		Snackbar snackbar = Snackbar.make(rootLayout, snackbarText, Snackbar.LENGTH_LONG);
		snackbar.setAction(getString(R.string.text_settings_unregister_dialog_button_ok),
		new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            ClientNetworkJob.schedule(SettingsActivity.this, ClientNetworkJob.TYPE_UNREG, null);
        }});
		return snackbar;
	}
	
    /**
     * Each run shows the next string and calls this method again, which posts the same Runnable
     * once more, so the text changes about every 4.5 seconds until onStop removes the callback.
     */
    private void scheduleLanguageRefresh() {
        // With a single string nothing is scheduled and the initial text stays.
        if (rotatingStrings.hasMultiple()) {
            long interval = 4500;
            if (null == refreshTask) {
                refreshTask = new Runnable() {
                    @Override
                    public final void run() {
                        CharSequence newText = rotatingStrings.next();
                        languageSwitcher.setText(newText);
                        scheduleLanguageRefresh();
                    }
                };
            }
            handler.postDelayed(refreshTask, interval);
        }
    }

    /**
     * Uses the application context, so callers passing any Context get the same file, named after
     * the package plus ".SettingsActivity".
     */
    private static SharedPreferences getPreferences(Context context) {
        final Context appContext = context.getApplicationContext();
        final String prefsFileName = appContext.getPackageName() + ".SettingsActivity";
        return appContext.getSharedPreferences(prefsFileName, MODE_PRIVATE);
    }
    
    
    /**
     * Bound in onCreate; its checked state mirrors PREF_KEY_DRAWER.
     */
    private SwitchCompat drawerSwitch;
}
