package com.veldetia.smpl.jobs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.pojo.RegInfo;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimedNotificationJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @BeforeClass
    public static void clean() {
        // Clears jobs left pending by earlier test classes.
        JobRunner.reset();
    }

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void showsTheNotificationEachIdNamesOnlyForAnActiveAccount() {
        TimedNotificationJob.scheduleNotification(app, 11223344);
        JobRunner.run("fire_timed_notification");
        // No registration info means no active account, so nothing is shown.
        assertNull(notifications.getNotification(11223344));

        Account.getInstance(app).regInfo = new RegInfo();
        // Each notification id has its own title. The ids are used as they stand.
        int[][] idTitle = {{11223344, R.string.notification_expiring_title},
                {12341234, R.string.notification_disable_quick_buy_title},
                {22223333, R.string.notification_rewards_title}, {22223344, R.string.notification_refunds_title},
                {45674567, R.string.notification_top_up_title}, {22334455, R.string.notification_expired_title}};
        for (int[] pair : idTitle) {
            TimedNotificationJob.scheduleNotification(app, pair[0]);
            JobRunner.run("fire_timed_notification");
            Notification shown = notifications.getNotification(pair[0]);
            assertEquals(app.getString(pair[1]), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        // Each id posts its own notification, and none replaces another.
        assertEquals(idTitle.length, notifications.size());

        RegInfo restricted = new RegInfo();
        restricted.setRestrictclient(true);
        Account.getInstance(app).regInfo = restricted;
        // Cleared first, so the count below covers only what the restricted account would show.
        manager.cancelAll();
        TimedNotificationJob.scheduleNotification(app, 45674567);
        JobRunner.run("fire_timed_notification");
        assertEquals(0, notifications.size());
    }

    @Test
    public void oneOffJobsAreFoundByTheirStartAndWindow() {
        // A delayed job is found by its start delay, and a window job by both of its bounds, in
        // milliseconds.
        JobScheduling.scheduleAfter("session_timed_out", 60000L, new PersistableBundleCompat());
        JobScheduling.scheduleWindow("fire_timed_notification", 60000L, 120000L, new PersistableBundleCompat());
        assertTrue(JobScheduling.hasJobWithStartTime("session_timed_out", 60000L));
        assertTrue(JobScheduling.hasJobWithWindow("fire_timed_notification", 60000L, 120000L));
    }
}
