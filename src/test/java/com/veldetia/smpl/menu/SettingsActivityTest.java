package com.veldetia.smpl.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainScreenFixture;
import com.veldetia.smpl.boot.SplashActivity;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.jobs.DialogQueue;
import com.veldetia.smpl.net.JobRunner;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import smplstub.TestBackend;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the in-process stand-in serves TLS with the JDK's provider
public class SettingsActivityTest {

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void drawerSwitchIsStoredAndReachesDialogQueue() throws Exception {
        // A registered account is needed for DialogQueue, which starts with the drawer on.
        Context context = MainScreenFixture.registered();
        DialogQueue queue = DialogQueue.getInstance(context);
        assertTrue(drawerEnabled(queue));

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat drawer = activity.findViewById(R.id.switch_activity_settings_enable_drawer_button);
        // Each click must flip both the stored preference and the live queue, so a queue that only
        // reads the preference at startup fails here.
        drawer.performClick();
        assertFalse(SettingsActivity.readBooleanPreference(context, SettingsActivity.PREF_KEY_DRAWER));
        assertFalse(drawerEnabled(queue));

        drawer.performClick();
        assertTrue(SettingsActivity.readBooleanPreference(context, SettingsActivity.PREF_KEY_DRAWER));
        assertTrue(drawerEnabled(queue));
    }

    @Test
    public void unregisterAsksThenLogsOutOrKeepsTheAccountWhenItFails() {
        Context context = MainScreenFixture.registered();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // With the backend down the confirmed unregister fails, and the account must stay
        // registered.
        TestBackend.setUnavailable(true);
        confirmUnregister(activity);
        assertTrue(Account.getInstance(context).isRegistered());

        TestBackend.setUnavailable(false);
        confirmUnregister(activity);
        assertFalse(Account.getInstance(context).isRegistered());
        // logged out: the app starts over from its launcher screen, which leads to the intro
        assertEquals(SplashActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the confirmation, accepts it, lets the main looper run what the click posted, then
     * runs the queued unregister job.
     */
    private static void confirmUnregister(SettingsActivity activity) {
        activity.findViewById(R.id.relative_layout_activity_settings_unregister).performClick();
        assertTrue(activity.logoutDialog.isShowing());
        activity.logoutDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main thread, so the job is only queued after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        JobRunner.runPending(activity);
    }

    /**
     * Reads the private field by name, so renaming drawerEnabled breaks this test.
     */
    private static boolean drawerEnabled(DialogQueue queue) throws ReflectiveOperationException {
        Field field = DialogQueue.class.getDeclaredField("drawerEnabled");
        field.setAccessible(true);
        return field.getBoolean(queue);
    }
}
