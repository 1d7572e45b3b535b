package com.veldetia.smpl.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {

    /**
     * Preference key of the UI 2 upgrade flag.
     */
    private static final String UPGRADE = "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_SHOW_UI_2_UPGRADE";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(DataStatusEvent event) {
        posted.add(event.type);
    }

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // The receiver runs on the main looper; idling makes it finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheQuickBuyCheckAndAnUpdateReportsTheDevice() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(JobRunner.pendingTags().contains("quick_buy_check"));

        // an update from a version before 500 shows the UI 2 upgrade
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        PreferenceStore prefs = PreferenceStore.getInstance(context);
        assertTrue(JobRunner.pendingTags().contains(ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE));
        assertEquals(true, prefs.get(PreferenceStore.PreferenceType.BOOLEAN, UPGRADE));
        // The current version code, 600, is stored, so the next update compares against it and
        // sets no upgrade flag.
        assertEquals(600, prefs.get(PreferenceStore.PreferenceType.INT,
                "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_VERSION_CODE"));

        // later updates do not
        prefs.put(PreferenceStore.PreferenceType.BOOLEAN, UPGRADE, false);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(false, prefs.get(PreferenceStore.PreferenceType.BOOLEAN, UPGRADE));
    }

    @Test
    public void expiryAlarmsOfTheActivePacket() {
        EventBus.getDefault().register(this);
        PacketManager manager = PacketManager.getInstance(context);
        // Activated 60 minutes ago for 2 hours: 60 minutes remain, so both the warning and the end
        // alarm are still ahead.
        manager.setPacketState(PacketManagerTest.active("data", DateTime.now().minusMinutes(60), "PT2H"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<Intent> fired = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The saved intents are delivered by hand below; nothing fires them by time.
            fired.add(shadowOf(alarm.operation).getSavedIntent());
            actions.add(fired.get(fired.size() - 1).getAction());
        }
        assertTrue(actions.contains("expiringDataIntentAction") && actions.contains("expiredDataIntentAction"));

        // the warning alarm, 15 minutes before the end
        for (Intent intent : fired) {
            if ("expiringDataIntentAction".equals(intent.getAction())) {
                // expirationWarning 900 s puts this alarm 15 minutes before the end.
                new EventReceiver().onReceive(context, intent);
            }
        }
        assertTrue(posted.contains(DataStatusEvent.DataStatusEventType.DATA_EXPIRING));
        assertTrue(JobRunner.pendingTags().contains("fire_timed_notification"));

        // the end alarm, once the packet's time is over
        manager.packetState = PacketManagerTest.active("data", DateTime.now().minusHours(3), "PT2H");
        for (Intent intent : fired) {
            if ("expiredDataIntentAction".equals(intent.getAction())) {
                new EventReceiver().onReceive(context, intent);
            }
        }
        assertFalse(manager.hasActivePackets(PacketManager.PacketType.CONNECTIVITY));
        assertTrue(posted.contains(DataStatusEvent.DataStatusEventType.DATA_EXPIRED));
        EventBus.getDefault().unregister(this);
    }
}
