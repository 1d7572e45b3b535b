package com.veldetia.smpl.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.veldetia.smpl.MainScreenFixture;
import com.veldetia.smpl.net.JobRunner;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in's poke (catalogue.json: "poke_day_discount", open link https://localhost/offers) reaches the app with
 * the sync; the notification waits out the do-not-disturb window (22:00-08:00) and its click runs the poke's action.
 */
@RunWith(RobolectricTestRunner.class)
public class PokeNotifierTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void clean() {
        // Static state left by earlier test classes in the same JVM is cleared before the first
        // test here.
        JobRunner.reset();
    }

    @After
    public void tearDown() {
        // The clock is restored before the reset, so a fixed 23:00 cannot leak into later tests.
        DateTimeUtils.setCurrentMillisSystem();
        JobRunner.reset();
    }

    @Test
    public void pokeFromTheSyncIsShownAfterTheQuietHoursAndItsClickOpensItsLink() throws Exception {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // 23:00 today falls inside the 22:00-08:00 window, so the poke from the sync has to wait.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(23, 0, 0, 0).getMillis());
        MainScreenFixture.registered();
        PokeNotifier notifier = PokeNotifier.getInstance(app);
        // The notification is not posted yet, although the poke is already held by the notifier.
        assertNull(notifications.getNotification(66554433));
        assertEquals("poke_day_discount", notifier.notification.getPoke().getId());
        assertFalse(notifier.notification.isShown());

        // the job rescheduled for the end of the window shows it
        assertTrue(JobRunner.pendingTags().contains("fire_timed_notification"));
        // new DateTime() reads the fixed 23:00 clock, so this is 08:30 the next day, after the
        // window closes.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().plusDays(1).withTime(8, 30, 0, 0).getMillis());
        // The job is run by tag because it starts hours later; runPending only takes requests due
        // within a minute.
        JobRunner.run("fire_timed_notification");
        Notification shown = notifications.getNotification(66554433);
        assertEquals("1 Day Unlimited for 29", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notifier.notification.isShown());

        // The click is delivered through the main looper, which has to be idled before the
        // activity start can be seen.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://localhost/offers", opened.getDataString());
        assertTrue(notifier.notification.isInteracted());
    }
}
